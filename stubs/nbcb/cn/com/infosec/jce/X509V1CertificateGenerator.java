/* Stand-in for the Infosec JCE X509V1CertificateGenerator: BouncyCastle's generator of that name, which signs without
 * needing a provider named "BC". */
package nbcb.cn.com.infosec.jce;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class X509V1CertificateGenerator extends org.bouncycastle.x509.X509V1CertificateGenerator {

	public X509Certificate generateX509Certificate(PrivateKey key) throws SignatureException, InvalidKeyException {
		try {
			return generate(key);
		} catch (GeneralSecurityException e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}
}
