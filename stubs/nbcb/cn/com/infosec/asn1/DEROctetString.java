/* Stand-in for the Infosec ASN.1 class DEROctetString (old BouncyCastle API). */
package nbcb.cn.com.infosec.asn1;

public class DEROctetString extends ASN1OctetString {

	public DEROctetString(byte[] octets) {
		super(octets);
	}
}
