/* Stand-in for the Infosec ASN.1 class ASN1OctetString (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1;

public abstract class ASN1OctetString extends DERObject {

	ASN1OctetString(byte[] octets) {
		super(new org.bouncycastle.asn1.DEROctetString(octets));
	}

	public byte[] getOctets() {
		return ((org.bouncycastle.asn1.ASN1OctetString) bc).getOctets();
	}

	public static ASN1OctetString getInstance(Object o) {
		return new DEROctetString(org.bouncycastle.asn1.ASN1OctetString.getInstance(unwrap(o)).getOctets());
	}
}
