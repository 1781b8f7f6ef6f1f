/* Stand-in for the Infosec JCE provider "INFOSEC": BouncyCastle's algorithms under that name, plus the alias
 * CertificateFactory X.509FX; its X.509 certificates give an SM2 key as JCESM2PublicKey. */
package nbcb.cn.com.infosec.jce.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class InfosecProvider extends Provider {

	public InfosecProvider() {
		super("INFOSEC", 1.0, "Infosec JCE stand-in (BouncyCastle)");
		Iterator it = new BouncyCastleProvider().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (!((String) e.getKey()).startsWith("Provider."))
				put(e.getKey(), e.getValue());
		}
		put("CertificateFactory.X.509", CertFactory.class.getName());
		put("Alg.Alias.CertificateFactory.X.509FX", "X.509");
	}

	public static class CertFactory extends org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory {
		public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
			Certificate c = super.engineGenerateCertificate(in);
			if (c == null)
				return null;
			org.bouncycastle.asn1.x509.Certificate s = org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded());
			SubjectPublicKeyInfo spki = s.getSubjectPublicKeyInfo();
			if (!GMObjectIdentifiers.sm2p256v1.equals(spki.getAlgorithm().getParameters()))
				return c;
			final byte[] pub = spki.getPublicKeyData().getBytes();
			return new X509CertificateObject(s) {
				public PublicKey getPublicKey() {
					return new JCESM2PublicKey(pub);
				}
			};
		}
	}
}
