/* Stand-in for the Infosec JCE PKCS7SignedDataFX, the reader of PKCS#7 (also GM/T 0010 SM2) signed data:
 * BouncyCastle's CMS classes, signer certificate made by the named provider. */
package nbcb.cn.com.infosec.jce;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class PKCS7SignedDataFX extends PKCS7SignedData {

	private X509Certificate cert;

	public PKCS7SignedDataFX(byte[] p7, String provider) throws Exception {
		super(p7);
		cert = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
				.generateCertificate(new ByteArrayInputStream(signerCert().getEncoded()));
	}

	public X509Certificate getSigningCertificate() {
		return cert;
	}

	public String getDigestAlgorithm() {
		DefaultAlgorithmNameFinder f = new DefaultAlgorithmNameFinder();
		String enc = signer.getEncryptionAlgOID();
		return f.getAlgorithmName(signer.getDigestAlgorithmID()) + "with"
				+ (enc.startsWith("1.2.156.10197.") ? "SM2" : enc.startsWith("1.2.840.113549.1.1.") ? "RSA"
						: f.getAlgorithmName(new ASN1ObjectIdentifier(enc)));
	}
}
