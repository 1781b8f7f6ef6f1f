/*
 * Exercises the static helpers of SoftCryptoImpl and checks each one against standard JCA or
 * Bouncy Castle code. The helpers cover raw and PKCS#7 signing and verification, hashing,
 * symmetric and RSA encryption round trips, self-signed certificate generation and importing a CA
 * reply into a JKS keystore. The Infosec provider is registered once before any test runs, and
 * every test shares the RSA key pair and self-signed certificate made at that point.
 */
package nbcb.cn.com.infosec.netsign.crypto.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.crypto.exception.CryptoException;

public class SoftCryptoImplTest {
	private static final String DN = "CN=Me,O=Test,C=CN";
	private static final byte[] DATA = "data to protect".getBytes();
	private static KeyPair kp;
	private static X509Certificate cert;

	@BeforeClass
	public static void init() throws Exception {
		Security.addProvider(new InfosecProvider());
		kp = TestCerts.rsa();
		cert = TestCerts.cert(DN, kp.getPublic(), DN, kp.getPrivate(), 1, false);
	}

	@Test
	public void signAndP7() throws Exception {
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(kp.getPublic());
		v.update(DATA);
		// The raw signature from sign must verify with plain SHA256withRSA over the same data.
		assertTrue(v.verify(SoftCryptoImpl.sign(kp.getPrivate(), DATA, "SHA256")));

		Certificate[] chain = { cert };
		// p7sign takes the private key either as encoded bytes or as a PrivateKey, and its boolean
		// picks attached (true) or detached (false).
		byte[] attached = SoftCryptoImpl.p7sign(kp.getPrivate().getEncoded(), chain, DATA, true);
		assertArrayEquals(DATA, SoftCryptoImpl.p7verify(attached));
		byte[] detached = SoftCryptoImpl.p7sign(kp.getPrivate(), chain, DATA, false);
		// A detached signature carries no content, so the data is supplied separately in order to
		// verify it.
		SignerInformation si = (SignerInformation) new CMSSignedData(new CMSProcessableByteArray(DATA), detached)
				.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

		String s = new String(attached, "ISO-8859-1");
		// ISO-8859-1 maps each byte to one char, so the index of the plaintext in the string is
		// its byte offset; flipping the low bit of its first byte corrupts the signed content.
		attached[s.indexOf(new String(DATA, "ISO-8859-1"))] ^= 1;
		try {
			SoftCryptoImpl.p7verify(attached);
			fail();
		} catch (CryptoException e) {
			assertEquals("Can not Verify GssAMessage", e.getMessage());
		}
		try {
			// Three bytes do not parse as a private key, so signing fails with a P7Sign Error
			// message.
			SoftCryptoImpl.p7sign(new byte[] { 1, 2, 3 }, chain, DATA, true);
			fail();
		} catch (CryptoException e) {
			assertTrue(e.getMessage().startsWith("P7Sign Error :"));
		}
	}

	@Test
	public void hashEncryptAndKeys() throws Exception {
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), SoftCryptoImpl.hash("SHA-256", DATA));

		// The four arrays run in parallel; only 3DES-CBC gets an IV, eight zero bytes to match the
		// DES block size.
		int[] algs = { SoftCryptoImpl.AES, SoftCryptoImpl.TRIPLEDES, SoftCryptoImpl.TRIPLEDESCBC, SoftCryptoImpl.RC4 };
		int[] sizes = { 128, 168, 192, 128 };
		byte[][] ivs = { null, null, new byte[8], null };
		for (int i = 0; i < algs.length; i++) {
			byte[] key = SoftCryptoImpl.genSecretKey(algs[i], sizes[i]);
			byte[] enc = SoftCryptoImpl.encrypt(algs[i], key, DATA, ivs[i]);
			// The ciphertext must not contain the plaintext word.
			assertFalse(new String(enc, "ISO-8859-1").contains("protect"));
			assertArrayEquals(DATA, SoftCryptoImpl.decrypt(algs[i], key, enc, ivs[i]));
		}
		byte[] enc = SoftCryptoImpl.encryptWithRSAPubkey(kp.getPublic(), DATA);
		assertArrayEquals(DATA, SoftCryptoImpl.decryptWithRSAprivatekey(kp.getPrivate(), enc));

		try {
			SoftCryptoImpl.getDesc(999);
			fail();
		} catch (CryptoException e) {
			assertEquals("Algorithmic 999 not yet implemented.", e.getMessage());
		}
	}

	@Test
	public void selfSignedCertAndJksImport() throws Exception {
		X509Certificate self = SoftCryptoImpl.generateCert(DN, kp.getPublic(), kp.getPrivate(), "SHA256withRSA");
		self.verify(kp.getPublic());
		// getVersion returns 1 for a version 1 certificate, which has no extensions.
		assertEquals(1, self.getVersion());
		assertEquals(self.getSubjectX500Principal(), self.getIssuerX500Principal());

		File jks = File.createTempFile("test", ".jks");
		jks.deleteOnExit();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// Alias me holds the key with its self-signed chain, and the keystore and key passwords
		// are both pw.
		ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { self });
		FileOutputStream out = new FileOutputStream(jks);
		ks.store(out, "pw".toCharArray());
		out.close();

		KeyPair ca = TestCerts.rsa();
		// The reply certifies the same public key under a different issuer, so it can replace the
		// self-signed chain.
		X509Certificate reply = TestCerts.cert(DN, kp.getPublic(), "CN=CA", ca.getPrivate(), 2, false);
		SoftCryptoImpl.importCAReplay(reply, jks.getPath(), "pw", "me", "pw");
		ks = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(jks);
		ks.load(in, "pw".toCharArray());
		in.close();
		assertEquals(reply, ks.getCertificate("me"));

		assertEquals("JKS File Is Not Exists", importError(reply, jks.getPath() + ".none", "me"));
		assertEquals("The Alias Is Not Exists", importError(reply, jks.getPath(), "other"));
		assertEquals("The CA reply is invalid",
				importError(TestCerts.cert(DN, ca.getPublic(), "CN=CA", ca.getPrivate(), 3, false), jks.getPath(), "me"));
	}

	/**
	 * Returns the CryptoException message, or null if the import succeeds.
	 */
	private static String importError(X509Certificate c, String jks, String alias) {
		try {
			SoftCryptoImpl.importCAReplay(c, jks, "pw", alias, "pw");
			return null;
		} catch (CryptoException e) {
			return e.getMessage();
		}
	}
}
