/*
 * Test fixtures that generate throwaway key pairs and certificates. rsa yields 1024-bit RSA pairs
 * from the default provider, and sm2 yields EC pairs on the sm2p256v1 curve from the shared
 * BouncyCastle provider. cert issues a version-3 certificate through BouncyCastle's builder and
 * signs it with the key it is given.
 */
package nbcb.cn.com.infosec.netsign;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made with BouncyCastle for the tests. */
public class TestCerts {
	/**
	 * One provider instance, passed by object to each JCA call that needs it.
	 */
	public static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	public static KeyPair sm2() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		return g.generateKeyPair();
	}

	/** A certificate for pub, issued by issuer and signed with signer; tsa adds the critical time-stamping usage. */
	public static X509Certificate cert(String subject, PublicKey pub, String issuer, PrivateKey signer, long serial,
			boolean tsa) throws Exception {
		long now = System.currentTimeMillis();
		// Validity starts 60000 ms (one minute) before now and ends 86400000 ms (one day) after
		// it, so the certificate is usable as soon as it is made.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.valueOf(serial),
				new Date(now - 60000), new Date(now + 86400000L), new X500Principal(subject), pub);
		if (tsa)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		// Any EC signing key, whatever its curve, gets SM3withSM2; every other key algorithm gets
		// SHA256withRSA.
		String alg = "EC".equals(signer.getAlgorithm()) ? "SM3withSM2" : "SHA256withRSA";
		// The signed holder from build is turned into a JCA X509Certificate through the same
		// BouncyCastle provider used to sign it.
		return new JcaX509CertificateConverter().setProvider(BC)
				.getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(signer)));
	}
}
