/* Stand-in for the Infosec ASN.1 class DERObject (old BouncyCastle API): holds a BouncyCastle ASN.1 object;
 * the base of the other asn1 stand-ins. */
package nbcb.cn.com.infosec.asn1;

import org.bouncycastle.asn1.ASN1Encodable;

public class DERObject implements DEREncodable {

	protected ASN1Encodable bc;

	public DERObject(ASN1Encodable bc) {
		this.bc = bc;
	}

	public static DERObject wrap(ASN1Encodable o) {
		if (o instanceof org.bouncycastle.asn1.ASN1OctetString)
			return new DEROctetString(((org.bouncycastle.asn1.ASN1OctetString) o).getOctets());
		return new DERObject(o);
	}

	public static ASN1Encodable unwrap(Object o) {
		return o instanceof DERObject ? ((DERObject) o).bc : (ASN1Encodable) o;
	}

	public boolean equals(Object o) {
		return o instanceof DERObject && bc.equals(((DERObject) o).bc);
	}

	public int hashCode() {
		return bc.hashCode();
	}
}
