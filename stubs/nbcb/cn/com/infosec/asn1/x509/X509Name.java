/* Stand-in for the Infosec X.509 class X509Name: BouncyCastle's X509Name. */
package nbcb.cn.com.infosec.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

	public X509Name(String dn) {
		super(dn);
	}

	public X509Name(ASN1Sequence seq) {
		super(seq);
	}
}
