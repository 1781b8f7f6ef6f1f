/* Stand-in for the Infosec ASN.1 type DEREncodable (old BouncyCastle API). */
package nbcb.cn.com.infosec.asn1;

public interface DEREncodable {
}
