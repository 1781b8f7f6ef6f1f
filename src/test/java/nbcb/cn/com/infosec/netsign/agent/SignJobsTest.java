/*
 * Signs and verifies through the static NetSignAgent against one NetSignServer, once for each
 * entry of IDS. Covers the attached, detached, raw, stream, PFX, PBCSHLC, digest and UKey2G
 * variants, checking the returned certificate, serial, subject and plain text, and the error code
 * each tampered input gives. refused runs an Exec and requires a ServerProcessException with the
 * given code; Exec lets the anonymous classes throw checked exceptions.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import netsignserver.ServerKeys;
import netsignserver.StandIn;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.oscca.sm2.SM2PublicKey;

/** Jobs 7-14 through NetSignAgent, initialised from a settings file (job 1), with the stand-in's RSA and SM2 keys. */
public class SignJobsTest {
	private static final byte[] MSG = "plain text".getBytes();
	private static final String SM2 = "C=CN, O=Infosec Stand-in, OU=NetSign, CN=sm2sign";
	/**
	 * Index 0 must stay null, so both cert() and the agent use the default key; index 1 names the
	 * SM2 signer.
	 */
	private static final String[] IDS = { null, SM2 };
	private static ServerKeys keys;

	@BeforeClass
	public static void init() throws Exception {
		StandIn.initAgent();
		keys = StandIn.start().getKeys();
	}

	private static X509Certificate cert(String id) throws Exception {
		// null maps to the label rsasign, the key the agent signs with when no id is given.
		return keys.sign(id == null ? "rsasign" : id).cert;
	}

	private static String b64(NetSignResult r) {
		return r.getStringResult("Base64_Signed_Text");
	}

	/**
	 * Passes only if run throws ServerProcessException with exactly that code; any other exception
	 * type escapes and fails the test.
	 */
	private static void refused(int code, Exec e) throws Exception {
		try {
			e.run();
			fail("not refused");
		} catch (ServerProcessException x) {
			assertEquals(code, x.getErrorCode());
		}
	}

	interface Exec {
		void run() throws Exception;
	}

	@Test
	public void attachedSignatures() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			X509Certificate c = cert(IDS[i]);
			// Read as bytes, the result is the decoded DER signature, not its Base64 text, and
			// attachedVerify takes those bytes directly.
			final byte[] p7 = NetSignAgent.attachedSignature(MSG, IDS[i], "SHA256", false).getByteArrayResult("Base64_Signed_Text");
			// With the last argument true the result carries the signer certificate; with false,
			// as in the CMS case below, getSignCert is null but Sign_Subject is still set.
			NetSignResult v = NetSignAgent.attachedVerify(p7, null, true);
			assertArrayEquals(MSG, v.getByteArrayResult("Byte_Array_Plain_Text"));
			assertEquals(c, v.getSignCert());
			assertEquals(c.getSerialNumber().toString(16).toUpperCase(), v.getStringResult("Sign_Ser_Number"));
			v = NetSignAgent.attachedVerify(b64(NetSignAgent.CMSAttachedSignature(MSG, IDS[i], null, true)), null, false);
			assertArrayEquals(MSG, v.getByteArrayResult("Byte_Array_Plain_Text"));
			assertNull(v.getSignCert());
			assertEquals(c.getSubjectX500Principal().toString(), v.getStringResult("Sign_Subject"));
			// Flipping one bit of the last DER byte breaks the signature, and the Afterwards
			// verify refuses it with -100104.
			p7[p7.length - 1] ^= 1;
			refused(-100104, new Exec() {
				public void run() throws Exception {
					NetSignAgent.attachedAfterwardsVerify(NetSignAgent.base64Encode(p7), true);
				}
			});
		}
	}

	@Test
	public void detachedSignatures() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			X509Certificate c = cert(IDS[i]);
			// Three signatures of the same text: a detached one over SHA1, a CMS one over SHA256,
			// and a PBC one with the default digest.
			String[] p7 = { b64(NetSignAgent.detachedSignature(MSG, IDS[i], "SHA1", false)),
					b64(NetSignAgent.CMSDetachedSignature(MSG, IDS[i], "SHA256", true)),
					b64(NetSignAgent.PBCDetachedSignature(MSG, IDS[i], null)) };
			for (int j = 0; j < p7.length; j++) {
				final String s = p7[j];
				assertEquals(c, NetSignAgent.detachedVerify(MSG, s, null, true).getSignCert());
				assertEquals(c, NetSignAgent.detachedAfterwardsVerify(MSG, s, true).getSignCert());
				// Changed data gives -100127 for the CMS signature at index 1 and -100104 for the
				// other two.
				refused(j == 1 ? -100127 : -100104, new Exec() {
					public void run() throws Exception {
						NetSignAgent.detachedVerify("changed".getBytes(), s, null, true);
					}
				});
			}
		}
	}

	@Test
	public void rawSignatures() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			X509Certificate c = cert(IDS[i]);
			final String sig = b64(NetSignAgent.rawSignature(MSG, IDS[i], "SHA256", false));
			// rawVerify accepts the signer as a certificate, a DN string, a PublicKey or, for SM2,
			// a bare SM2PublicKey, and each must pass for the same signature.
			NetSignResult v = NetSignAgent.rawVerify(MSG, sig, null, c);
			assertEquals(c.getSubjectX500Principal().toString(), v.getStringResult("Sign_Subject"));
			NetSignAgent.rawVerify(MSG, sig, null, c.getSubjectX500Principal().getName());
			NetSignAgent.rawVerify(MSG, sig, null, c.getPublicKey());
			byte[] spki = c.getPublicKey().getEncoded();
			if (i == 1) // the raw 64-byte point of the SM2 key
				NetSignAgent.rawVerify(MSG, sig, null, new SM2PublicKey(Arrays.copyOfRange(spki, spki.length - 64, spki.length)));
			NetSignAgent.rawAfterwardsVerify(MSG, sig, "SHA256", c);
			NetSignAgent.rawVerify(MSG, b64(NetSignAgent.PBCRAWSignature(MSG, IDS[i], null)), null, c);
			// The changed data is checked against the RSA certificate for both keys, and in both
			// cases the result is -100104.
			refused(-100104, new Exec() {
				public void run() throws Exception {
					NetSignAgent.rawVerify("changed".getBytes(), sig, null, cert(null));
				}
			});
		}
	}

	@Test
	public void streamSignatures() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			X509Certificate c = cert(IDS[i]);
			// Each call gets a fresh ByteArrayInputStream, because a stream is used up once it has
			// been read.
			String p7 = b64(NetSignAgent.detachedSignature(new ByteArrayInputStream(MSG), IDS[i], "SHA256"));
			assertEquals(c, NetSignAgent.detachedVerify(new ByteArrayInputStream(MSG), p7, true).getSignCert());
			String sig = b64(NetSignAgent.rawSignature(new ByteArrayInputStream(MSG), IDS[i], "SHA256"));
			NetSignAgent.rawVerify(new ByteArrayInputStream(MSG), sig, c, "SHA256");
		}
		// A bad signature through the stream overload is caught as NetSignAgentException with code
		// -1026.
		try {
			NetSignAgent.detachedVerify(new ByteArrayInputStream(MSG), "bm90IGEgcDc=", true);
			fail();
		} catch (NetSignAgentException e) {
			assertEquals(-1026, e.getErrorCode());
		}
	}

	@Test
	public void pfxSignaturesWithAnExpiredCertificate() throws Exception {
		KeyPair[] kps = { TestCerts.rsa(), TestCerts.sm2() };
		for (int i = 0; i < kps.length; i++) {
			// The certificate is valid from two days before now until one day before now (86400000
			// ms is one day), so it has expired when used.
			long now = System.currentTimeMillis();
			String alg = i == 0 ? "SHA256withRSA" : "SM3withSM2";
			final X509Certificate c = new JcaX509CertificateConverter().setProvider(TestCerts.BC).getCertificate(
					new JcaX509v3CertificateBuilder(new X500Principal("CN=pfx"), BigInteger.ONE, new Date(now - 2 * 86400000L),
							new Date(now - 86400000L), new X500Principal("CN=pfx"), kps[i].getPublic())
							.build(new JcaContentSignerBuilder(alg).setProvider(TestCerts.BC).build(kps[i].getPrivate())));
			KeyStore ks = KeyStore.getInstance("PKCS12", TestCerts.BC);
			ks.load(null, null);
			// The same password, 1234, protects the key entry and the PKCS#12 store, and the sign
			// calls receive it too.
			ks.setKeyEntry("k", kps[i].getPrivate(), "1234".toCharArray(), new X509Certificate[] { c });
			ByteArrayOutputStream pfx = new ByteArrayOutputStream();
			ks.store(pfx, "1234".toCharArray());

			final String att = b64(NetSignAgent.attachedSignWithPFX(MSG, "SHA256", pfx.toByteArray(), "1234", false));
			final String det = b64(NetSignAgent.detachedSignWithPFX(MSG, "SHA256", pfx.toByteArray(), "1234", false));
			final String raw = b64(NetSignAgent.rawSignWithPFX(MSG, "SHA256", pfx.toByteArray(), "1234", false));
			// The Afterwards variants accept the expired signer, while attachedVerify and
			// rawVerify below refuse it with -100106.
			assertArrayEquals(MSG, NetSignAgent.attachedAfterwardsVerify(att, true).getByteArrayResult("Byte_Array_Plain_Text"));
			assertEquals(c, NetSignAgent.detachedAfterwardsVerify(MSG, det, true).getSignCert());
			NetSignAgent.rawAfterwardsVerify(MSG, raw, c);
			refused(-100106, new Exec() {
				public void run() throws Exception {
					NetSignAgent.attachedVerify(att, null, true);
				}
			});
			refused(-100106, new Exec() {
				public void run() throws Exception {
					NetSignAgent.rawVerify(MSG, raw, null, c);
				}
			});
		}
	}

	@Test
	public void pbcshlcProfile() throws Exception {
		for (int i = 0; i < IDS.length; i++) {
			// The same profile constant must be passed to both sign and verify.
			String p7 = b64(NetSignAgent.unstandardDetachedSignature(MSG, IDS[i], false, NetSignAgent.PKCS7_STANDARD_PBCSHLC));
			NetSignResult v = NetSignAgent.unstandardDetachedVerify(MSG, p7, null, true, NetSignAgent.PKCS7_STANDARD_PBCSHLC);
			assertEquals(cert(IDS[i]), v.getSignCert());
		}
		// A null profile is refused with -100002.
		refused(-100002, new Exec() {
			public void run() throws Exception {
				NetSignAgent.unstandardDetachedSignature(MSG, null, false, null);
			}
		});
	}

	@Test
	public void digestVerify() throws Exception {
		final byte[] sig = NetSignAgent.rawSignature(MSG, null, "SHA256", false).getByteArrayResult("Base64_Signed_Text");
		// The signature was made over MSG with SHA256, so a SHA-256 digest of MSG verifies, and a
		// digest of other text gives -100104.
		NetSignAgent.digestVerify(MessageDigest.getInstance("SHA-256").digest(MSG), sig, cert(null));
		refused(-100104, new Exec() {
			public void run() throws Exception {
				NetSignAgent.digestVerify(MessageDigest.getInstance("SHA-256").digest("changed".getBytes()), sig, cert(null));
			}
		});
	}

	@Test
	public void uKey2GVerification() throws Exception {
		// One profile constant is used for every UKey2G call below.
		String k = NetSignAgent.ILJ_KEY2G_STANDARD_KLB;
		for (int i = 0; i < IDS.length; i++) {
			X509Certificate c = cert(IDS[i]);
			NetSignResult v = NetSignAgent.attachedVerify4UKey2G(b64(NetSignAgent.attachedSignature(MSG, IDS[i], null, false)), null, true, k);
			assertArrayEquals(MSG, v.getByteArrayResult("Byte_Array_Plain_Text"));
			assertEquals(c, v.getSignCert());
			v = NetSignAgent.detachedVerify4UKey2G(MSG, b64(NetSignAgent.detachedSignature(MSG, IDS[i], null, false)), null, true, k);
			// The detached result is checked only by its subject, through ServerKeys.matches.
			assertTrue(ServerKeys.matches(c, v.getStringResult("Sign_Subject")));
			String sig = b64(NetSignAgent.rawSignature(MSG, IDS[i], "SHA1", false));
			NetSignAgent.RAWVerify4UKey2G(MSG, sig, c, "SHA1", k);
			NetSignAgent.rawVerify4QLBKB(MSG, sig, "SHA1", c);
		}
		// A bad attached signature under this profile gives -100004.
		try {
			NetSignAgent.attachedVerify4UKey2G("bm90IGEgcDc=", null, true, k);
			fail();
		} catch (ServerProcessException e) {
			assertEquals(-100004, e.getErrorCode());
		}
	}
}
