/* Stand-in for the Infosec ASN.1 class ASN1Set (old BouncyCastle API), over BouncyCastle's ASN1Set. */
package nbcb.cn.com.infosec.asn1;

public class ASN1Set extends DERObject {

	public ASN1Set(org.bouncycastle.asn1.ASN1Set set) {
		super(set);
	}

	public int size() {
		return ((org.bouncycastle.asn1.ASN1Set) bc).size();
	}

	public DEREncodable getObjectAt(int i) {
		return wrap(((org.bouncycastle.asn1.ASN1Set) bc).getObjectAt(i));
	}
}
