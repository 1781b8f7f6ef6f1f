/*
 * JUnit tests for envelope, encryption and working-key jobs against the shared StandIn server,
 * checked mostly as round trips: an output is passed to the matching decrypt or verify call and
 * compared with the input. init caches the server port, the RSA and SM2 encryption certificates,
 * and the subject DNs of the encryption and signing keys. It also opens one PBCAgent2G that the
 * tests share. ENV and PT name the result fields read back from NetSignResult.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import nbcb.cn.com.infosec.netsign.agent.basic.BasicNetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.basic.ShortConnectionSocketHandler;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import netsignserver.NetSignServer;
import netsignserver.ServerKeys;
import netsignserver.StandIn;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 17-19 and 21-29 (envelopes, encryption, working keys, UnionPay profiles) against the stand-in. */
public class EnvelopeJobsTest {
	private static final byte[] PLAIN = "envelope plain text 0123456789".getBytes();
	private static final String ENV = "Base64_Enveloped_Text";
	private static final String PT = "Byte_Array_Plain_Text";
	/**
	 * Encryption certificates for the rsaenc and sm2enc keys; the DN strings below identify keys
	 * to the server by subject.
	 */
	private static X509Certificate rsaCert, sm2Cert;
	private static String rsa, sm2, rsaSign, sm2Sign;
	private static int port;
	/**
	 * One opened agent shared by all tests; none of them closes it.
	 */
	private static PBCAgent2G p;

	/**
	 * A fresh temporary directory for each test, used by the file job.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void init() throws Exception {
		StandIn.initAgent();
		NetSignServer s = StandIn.start();
		ServerKeys k = s.getKeys();
		port = s.getPort();
		rsaCert = k.enc("rsaenc").cert;
		sm2Cert = k.enc("sm2enc").cert;
		rsa = rsaCert.getSubjectDN().getName();
		sm2 = sm2Cert.getSubjectDN().getName();
		rsaSign = k.sign("rsasign").cert.getSubjectDN().getName();
		sm2Sign = k.sign("sm2sign").cert.getSubjectDN().getName();
		p = new PBCAgent2G();
		assertTrue(p.openSignServer("127.0.0.1", port, "11111111"));
	}

	// job 17
	@Test
	public void envelopeMadeOpenedAndRewrapped() throws Exception {
		// The DN form of makeEnvelope is read as Base64 text and the certificate form as bytes;
		// decryptEnvelope accepts both.
		String env = NetSignAgent.makeEnvelope(PLAIN, rsa, "DESede").getStringResult(ENV);
		assertArrayEquals(PLAIN, NetSignAgent.decryptEnvelope(env, rsa).getByteArrayResult(PT));
		byte[] env2 = NetSignAgent.makeEnvelope(sm2Cert, "SM4", PLAIN).getByteArrayResult(ENV);
		// A null DN still opens the SM4 envelope, as the assertion shows.
		assertArrayEquals(PLAIN, NetSignAgent.decryptEnvelope(env2, null).getByteArrayResult(PT));
		// rewarpEnvelope re-encrypts the SM2 envelope's content to the rsa key with AES, and the
		// result opens with that key.
		byte[] re = NetSignAgent.rewarpEnvelope(env2, rsa, null, "AES", null).getByteArrayResult(ENV);
		assertArrayEquals(PLAIN, NetSignAgent.decryptEnvelope(re, rsa).getByteArrayResult(PT));
		// A short-connection agent, with makeEnvelope called with a null algorithm.
		BasicNetSignAgent b = new BasicNetSignAgent(new ShortConnectionSocketHandler(new InetSocketAddress("127.0.0.1",
				port), 5000, 30000));
		assertArrayEquals(PLAIN, b.decryptEnvelope(b.makeEnvelope(rsaCert, null, PLAIN).getStringResult(ENV), rsa)
				.getByteArrayResult(PT));
		// PBCAgent2G returns an array: element 0 is the plaintext in Base64, element 1 the
		// recipient certificate, whose serial is reported in uppercase hex.
		Object[] r = p.decryptEnvelope(p.makeEnvelope(sm2Cert, "SM4", PLAIN), sm2);
		assertEquals(Base64.encode(PLAIN), r[0]);
		assertEquals(sm2Cert.getSerialNumber().toString(16).toUpperCase(), ((GenericCertificate) r[1]).getSer_number());
		try {
			// Opening with the wrong key's DN throws with -100202.
			NetSignAgent.decryptEnvelope(env, sm2);
			fail("opened with the wrong key");
		} catch (ServerProcessException e) {
			assertEquals(-100202, e.getErrorCode());
		}
	}

	// job 18
	@Test
	public void signedAndEnveloped() throws Exception {
		// Signed-and-enveloped round trip with SHA256 and DESede; the result also names the signer
		// in Sign_Subject.
		NetSignResult r = NetSignAgent.decryptMSEnvelope(NetSignAgent.makeMSEnvelope(PLAIN, rsaSign, rsa, "SHA256",
				"DESede").getStringResult(ENV), rsa, "SHA256");
		assertArrayEquals(PLAIN, r.getByteArrayResult(PT));
		assertTrue(r.getStringResult("Sign_Subject").indexOf("CN=rsasign") >= 0);
		// The PBCAgent2G form returns the plaintext in Base64 at index 0 and the signer
		// certificate at index 2.
		Object[] o = p.decryptMSEnvelope(p.makeMSEnvelope(sm2Sign, sm2Cert, "SM3", "SM4", PLAIN), sm2);
		assertEquals(Base64.encode(PLAIN), o[0]);
		assertTrue(((GenericCertificate) o[2]).getSubject().indexOf("sm2sign") >= 0);
	}

	// job 19
	@Test
	public void groupEnvelopeOpenedByEachRecipient() throws Exception {
		// One envelope for two recipients, built once from certificates with SM4 and once from DNs
		// with a null algorithm; each recipient's key opens both.
		byte[] env = NetSignAgent.makeGroupEnvelope(new X509Certificate[] { rsaCert, sm2Cert }, "SM4", PLAIN)
				.getByteArrayResult(ENV);
		String env2 = NetSignAgent.makeGroupEnvelope(new String[] { rsa, sm2 }, null, PLAIN).getStringResult(ENV);
		String[] dns = { rsa, sm2 };
		for (int i = 0; i < dns.length; i++) {
			assertArrayEquals(PLAIN, NetSignAgent.decryptGroupEnvelope(env, dns[i]).getByteArrayResult(PT));
			assertArrayEquals(PLAIN, NetSignAgent.decryptGroupEnvelope(env2, dns[i]).getByteArrayResult(PT));
		}
	}

	// job 21
	@Test
	public void shznFileEncryptedAndDecrypted() throws Exception {
		File plain = tmp.newFile("plain.txt");
		FileOutputStream out = new FileOutputStream(plain);
		out.write(PLAIN);
		out.close();
		// The c and p subdirectories are not created by the test, so the calls have to produce
		// them.
		File cipher = new File(tmp.getRoot(), "c/cipher.bin");
		File back = new File(tmp.getRoot(), "p/back.txt");
		NetSignAgent.SHZNFileEncrypt(plain.getPath(), cipher.getPath(), rsa);
		// Decryption takes only the two paths, no DN.
		NetSignAgent.SHZNFileDecrypt(cipher.getPath(), back.getPath());
		assertArrayEquals(PLAIN, Files.readAllBytes(back.toPath()));
	}

	// job 22
	@Test
	public void asymmetricRoundTrips() throws Exception {
		// The ciphertext is read from the ENV field as bytes and opened by asymmDecrypt in PKCS1
		// mode.
		byte[] c = NetSignAgent.unsymmEncrypt(PLAIN, rsa).getByteArrayResult(ENV);
		assertArrayEquals(PLAIN, p.asymmDecrypt(c, "/ECB/PKCS1Padding", rsa));
		// The same mode string is accepted for the SM2 key.
		assertArrayEquals(PLAIN, p.asymmDecrypt(p.asymmEncrypt(PLAIN, "/ECB/PKCS1Padding", sm2), "/ECB/PKCS1Padding", sm2));
		// A null mode gives null with code -1026.
		assertNull(p.asymmEncrypt(PLAIN, null, rsa));
		assertEquals(-1026, p.getReturnCode());
	}

	// job 23
	@Test
	public void symmetricRoundTripsWithWorkingKeys() throws Exception {
		// 24 bytes make a three-key DESede key, stored under the label wk23 and then referenced
		// only by that label.
		byte[] k = "0123456789abcdef01234567".getBytes();
		assertTrue(p.setWorkingKey("wk23", k, "DESede", true));
		assertArrayEquals(PLAIN, p.symmDecrypt(p.symmEncrypt(PLAIN, "wk23", "/ECB/PKCS5Padding"), "wk23",
				"/ECB/PKCS5Padding"));
		byte[] aes = "0123456789abcdef".getBytes();
		// Raw-key variant with a 16-byte AES key passed on each call.
		assertArrayEquals(PLAIN, p.symmDecrypt(p.symmEncrypt(PLAIN, aes, "AES", "/ECB/PKCS5Padding"), aes, "AES",
				"/ECB/PKCS5Padding"));
		// With a null IV for SM4 in CBC mode, the call returns the ciphertext at index 0 and a
		// 16-byte IV, one SM4 block, at index 1, and decryption needs that IV back.
		byte[][] ci = p.symmEncrypt(PLAIN, aes, null, "SM4", "/CBC/PKCS5Padding");
		assertEquals(16, ci[1].length);
		assertArrayEquals(PLAIN, p.symmDecrypt(ci[0], aes, ci[1], "SM4", "/CBC/PKCS5Padding"));
		try {
			// An unsupported algorithm name throws, and the message names it.
			p.symmEncrypt(PLAIN, aes, null, "SM1", "/ECB/PKCS5Padding");
			fail("unknown algorithm");
		} catch (ServerProcessException e) {
			assertTrue(e.getMessage().indexOf("SM1") >= 0);
		}
	}

	// job 24
	@Test
	public void wangLianEnvelopeBytesAndStreams() throws Exception {
		// The middle part is null, and it comes back as an empty array.
		byte[][] parts = { "a".getBytes(), null, PLAIN };
		String[] env = p.makeWangLianEnvelope(parts, rsa, "AES");
		// The envelope has one more element than there are parts.
		assertEquals(4, env.length);
		byte[][] back = p.decryptWangLianEnvelope(env, rsa);
		assertEquals(3, back.length);
		assertEquals(0, back[1].length);
		assertArrayEquals(PLAIN, back[2]);
		String[] algs = { "SM4", "DESede" };
		for (int i = 0; i < algs.length; i++) {
			ByteArrayOutputStream c = new ByteArrayOutputStream();
			// Stream form: the ciphertext goes to c, and decryption needs both the returned string
			// and that ciphertext stream.
			String e = p.makeWangLianEnvelope(new ByteArrayInputStream(PLAIN), sm2, algs[i], c);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			p.decryptWangLianEnvelope(e, new ByteArrayInputStream(c.toByteArray()), sm2, o);
			assertArrayEquals(PLAIN, o.toByteArray());
		}
	}

	// job 25
	@Test
	public void pcacEnvelope() throws Exception {
		// An empty middle part must also round-trip unchanged.
		byte[][] parts = { PLAIN, new byte[0], "b".getBytes() };
		byte[][] back = p.decryptPCACEnvelope(p.makePCACEnvelope(parts, sm2, "SM4"), sm2, "SM4");
		for (int i = 0; i < parts.length; i++)
			assertArrayEquals(parts[i], back[i]);
	}

	// job 26
	@Test
	public void cupncpSignVerifyEncryptDecrypt() throws Exception {
		// Each row holds a signing DN, an encryption DN and a mode string that is passed unchanged
		// to every call for that key type.
		String[][] cases = { { rsaSign, rsa, "0" }, { sm2Sign, sm2, "1" } };
		for (int i = 0; i < cases.length; i++) {
			String sig = p.CUPNCPRawSign(PLAIN, cases[i][0], cases[i][2]);
			assertTrue(p.CUPNCPRawVerify(PLAIN, sig, cases[i][0], cases[i][2]));
			assertArrayEquals(PLAIN, p.CUPNCPDecrypt(p.CUPNCPEncrypt(PLAIN, cases[i][1], cases[i][2]), cases[i][1],
					cases[i][2]));
		}
	}

	// job 27
	@Test
	public void cupbcpSignVerifyEncryptDecrypt() throws Exception {
		// The last argument is null on both sign and verify.
		String sig = p.CUPBCPRawSign(PLAIN, rsaSign, null);
		assertTrue(p.CUPBCPRawVerify(PLAIN, sig, rsaSign, null));
		assertArrayEquals(PLAIN, p.CUPBCPDecrypt(p.CUPBCPEncrypt(PLAIN, rsa), rsa));
	}

	// job 28, and a decryption that falls back to the previous key (label.bak)
	@Test
	public void cupstcMessagesAndWorkingKeys() throws Exception {
		// Working key under label 3, set from 32 hex digits, which is 16 bytes.
		assertTrue(p.CUPSTCSetWorkingKey("0123456789ABCDEFFEDCBA9876543210", "3"));
		String msg = p.CUPSTCEncryptAndSign("{\"txnType\":\"SA001\",\"encryptData\":{\"cardNo\":\"6222\"}}", rsa, rsaSign);
		// The card number inside encryptData must not appear in the clear in the signed message,
		// and it is back after decrypting.
		assertTrue(msg.indexOf("6222") < 0);
		assertTrue(p.CUPSTCDecryptAndVerify(msg, rsa, rsaSign).indexOf("6222") > 0);
		// A working-key value is encrypted to the rsa key and decrypted back.
		assertEquals("k1", p.CUPSTCDecryptWorkingKey(p.CUPSTCEncryptWorkingKey("k1", rsa), rsa));
		String c = p.CUPSTCEncrypt("{\"a\":\"1\"}".getBytes(), "3");
		// The key under label 3 is replaced after encrypting, yet decryption still succeeds; trim
		// drops leading and trailing characters up to space before the comparison.
		assertTrue(p.CUPSTCSetWorkingKey("00112233445566778899AABBCCDDEEFF", "3"));
		assertEquals("{\"a\":\"1\"}", new String(p.CUPSTCDecrypt(c, "3")).trim());
	}

	// job 29
	@Test
	public void cupcqpSensitiveFields() throws Exception {
		// A request carrying the sensitive fields cardNo, mobile, realNm and certifId.
		String json = "{\"appId\":\"a\",\"indUsrId\":\"u\",\"nonceStr\":\"n\",\"timestamp\":\"t\",\"chnl\":\"c\","
				+ "\"cardNo\":\"6222\",\"mobile\":\"138\",\"realNm\":\"Zhang\",\"certifId\":\"110\"}";
		String m = p.CUPCQPEncryptAndSign(json, rsa, rsaSign);
		// Both variant pairs put a symmetricKey into the message and hide the card number, and
		// decrypting restores the field values.
		assertTrue(m.indexOf("symmetricKey") > 0 && m.indexOf("6222") < 0);
		assertTrue(p.CUPCQPDecryptAndVerify(m, rsa, rsaSign).indexOf("\"Zhang\"") > 0);
		m = p.CUPCQPEncAndSign(json, rsa, rsaSign);
		assertTrue(m.indexOf("symmetricKey") > 0 && m.indexOf("6222") < 0);
		assertTrue(p.CUPCQPVerifyAndDec(m, rsa, rsaSign).indexOf("\"6222\"") > 0);
	}
}
