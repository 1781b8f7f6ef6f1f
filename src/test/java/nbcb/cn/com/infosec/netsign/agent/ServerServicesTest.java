/*
 * Runs server-side services through the static NetSignAgent set up by StandIn.initAgent, against
 * one NetSignServer started in init and kept in a static field: time-stamp verification,
 * certificate and chain checks, random generation, APK signing, digests, and a one-call verify
 * from a second NetSignAgent class. Expected error codes are read from
 * ServerProcessException.getErrorCode.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;

import netsignserver.NetSignServer;
import netsignserver.ServerCrypto;
import netsignserver.ServerKeys;
import netsignserver.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

/** Jobs 15, 16, 20, 38, 40 and 46 against the stand-in, through NetSignAgent initialised from settings. */
public class ServerServicesTest {
	private static NetSignServer server;

	@BeforeClass
	public static void init() throws Exception {
		StandIn.initAgent();
		server = StandIn.start();
	}

	@Test
	public void timeStampTokenAgainstItsData() throws Exception {
		byte[] data = "stamped".getBytes();
		// The token is made directly by ServerCrypto, so only its verification goes through the
		// agent.
		byte[] token = ServerCrypto.timestamp(data);
		NetSignResult r = NetSignAgent.verifyTSASignature(data, token);
		// The generation time comes back as a 14-character string, and the subject is the toString
		// form of the TSA certificate's subject.
		assertEquals(14, ((String) r.getResult("TSA_Generate_Time")).length());
		assertEquals(server.getKeys().tsa().cert.getSubjectX500Principal().toString(), r.getResult("Sign_Subject"));
		try {
			// The same token checked against different data is refused with -100297.
			NetSignAgent.verifyTSASignature("other".getBytes(), token);
			fail();
		} catch (ServerProcessException e) {
			assertEquals(-100297, e.getErrorCode());
		}
	}

	@Test
	public void certificateValidatedAndRevokedRefused() throws Exception {
		ServerKeys keys = server.getKeys();
		X509Certificate ok = keys.sign(null).cert;
		// The serial comes back as upper-case hex.
		assertEquals(ok.getSerialNumber().toString(16).toUpperCase(),
				NetSignAgent.verifyCertificate(ok).getResult("Sign_Ser_Number"));
		// For a valid chain the result string ends in ",0".
		assertTrue(NetSignAgent.VerifyCertChainProcessor(ok.getSubjectX500Principal().getName()).endsWith(",0"));
		KeyPair kp = TestCerts.rsa();
		// These certificates match the codes below by index: revoked gives -100108, self-signed
		// -100105 and null -100205.
		X509Certificate[] bad = { (X509Certificate) keys.raw.get("revoked"),
				TestCerts.cert("CN=Self", kp.getPublic(), "CN=Self", kp.getPrivate(), 1, false), null };
		int[] codes = { -100108, -100105, -100205 };
		for (int i = 0; i < bad.length; i++) {
			try {
				NetSignAgent.verifyCertificate(bad[i]);
				fail();
			} catch (ServerProcessException e) {
				assertEquals(codes[i], e.getErrorCode());
			}
		}
		PBCAgent2G bank = new PBCAgent2G(true);
		// The bank client looks certificates up by label, and it reports a CRL refusal with the
		// same -100108 as the agent.
		bank.openSignServer("127.0.0.1", server.getPort(), "");
		assertTrue(bank.checkCertChain("rsasign") && bank.checkCertCRL("rsasign"));
		assertFalse(bank.checkCertCRL("revoked"));
		assertEquals(-100108, bank.getReturnCode());
		bank.closeSignServer();
	}

	@Test
	public void randomBytesPlainCipheredAndEnveloped() throws Exception {
		SecurityRandom ran = new SecurityRandom();
		// With no key label and no public key, the 16 bytes come back plain and the envelope is
		// empty.
		NetSignAgent.generateRandom(16, null, null, null, true, null, ran);
		assertEquals(16, ran.getRandom().length);
		assertFalse(ran.isCipher());
		assertEquals(0, ran.getRandomEnvelope().length);

		KeyPair kp = TestCerts.rsa();
		// The same SecurityRandom is reused, and this call overwrites it with bytes encrypted to
		// the given public key and enveloped for the rsaenc label.
		NetSignAgent.generateRandom(16, "rsaenc", null, null, false, kp.getPublic(), ran);
		assertTrue(ran.isCipher());
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		// Decrypting the cipher with the caller's private key and opening the envelope on the
		// server must give the same bytes, so both hold one random value.
		assertArrayEquals(c.doFinal(ran.getRandomCipher()), NetSignAgent.decryptEnvelope(ran.getRandomEnvelope(), null)
				.getByteArrayResult("Byte_Array_Plain_Text"));
	}

	@Test
	public void apkSignedAndVerifiable() throws Exception {
		File apk = File.createTempFile("app", ".apk");
		File signed = File.createTempFile("signed", ".apk");
		apk.deleteOnExit();
		signed.deleteOnExit();
		// A minimal jar with a manifest and one entry serves as the APK.
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		JarOutputStream j = new JarOutputStream(new FileOutputStream(apk), m);
		j.putNextEntry(new JarEntry("classes.dex"));
		j.write("dex".getBytes());
		j.close();
		NetSignAgent.APKSign(apk, new FileOutputStream(signed), null, "SHA256", null);

		// The jar is opened with verification on, and an entry gets its signer information only
		// after its data has been read to the end, which is why the loop below reads it.
		JarFile jar = new JarFile(signed, true);
		assertNotNull(jar.getEntry("META-INF/CERT.SF"));
		assertNotNull(jar.getEntry("META-INF/CERT.RSA"));
		JarEntry e = jar.getJarEntry("classes.dex");
		InputStream in = jar.getInputStream(e);
		while (in.read() >= 0)
			;
		// The first certificate in the signer's path must be the server's default signing
		// certificate.
		assertEquals(server.getKeys().sign(null).cert, e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
		jar.close();
	}

	@Test
	public void digestEqualsTheJdks() throws Exception {
		byte[] data = "digest me".getBytes();
		// The name SHA256 maps to SHA-256, and the result is Base64 text.
		assertEquals(Base64.encode(MessageDigest.getInstance("SHA-256").digest(data)), NetSignAgent.messageDigest(data, "SHA256"));
	}

	@Test
	public void comInfosecOneCallVerify() throws Exception {
		String p7 = NetSignAgent.attachedSignature("checked".getBytes(), null, null, false).getStringResult("Base64_Signed_Text");
		nbcb.com.infosec.NetSignAgent a = new nbcb.com.infosec.NetSignAgent();
		// Returns 0 for a valid signature and -1 for a string that is not one.
		assertEquals(0, a.NetSignSignVerify(p7));
		assertEquals(-1, a.NetSignSignVerify("AAAA"));
	}
}
