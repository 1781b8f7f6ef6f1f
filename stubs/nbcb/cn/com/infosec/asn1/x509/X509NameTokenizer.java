/* Stand-in for the Infosec X.509 class X509NameTokenizer: BouncyCastle's X509NameTokenizer. */
package nbcb.cn.com.infosec.asn1.x509;

public class X509NameTokenizer extends org.bouncycastle.asn1.x509.X509NameTokenizer {

	public X509NameTokenizer(String dn) {
		super(dn);
	}
}
