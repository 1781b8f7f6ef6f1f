/*
 * Exercises NSSAgent key storage by label against the server set up by StandIn.initAgent:
 * generating, listing, exporting, importing and deleting key pairs, signing with stored and
 * session keys, and building PKCS#10 requests. Each test uses its own labels (k47, k48, k49).
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import netsignserver.StandIn;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 47-49: NSS key pairs, signing with them, PKCS#10 requests. */
public class NSSAgentJobsTest {
	private static final byte[] PLAIN = "nss plain text".getBytes();

	@BeforeClass
	public static void init() throws Exception {
		StandIn.initAgent();
	}

	// job 47
	@Test
	public void keyPairLife() throws Exception {
		// Element 0 of the returned array is the public key, which the export must repeat
		// unchanged.
		String[] kp = NSSAgent.generatedKeyPair("k47", "SM2", false);
		assertTrue(NSSAgent.getKeyLableList().contains("k47"));
		String[] ex = NSSAgent.exportKeyPair("k47");
		assertEquals(kp[0], ex[0]);
		// importKeyPair returns 1 on success, and a second import under the same label throws
		// ServerProcessException.
		assertEquals(1, NSSAgent.importKeyPair("k47b", ex, false));
		try {
			NSSAgent.importKeyPair("k47b", ex, false);
			fail("label taken");
		} catch (ServerProcessException e) {
		}
		// With false, element 1 of the export is a Base64 PKCS#8 PrivateKeyInfo, and getInstance
		// throws if it is not.
		PrivateKeyInfo.getInstance(Base64.decode(NSSAgent.exportKeyPair("k47b", false)[1]));
		assertEquals(1, NSSAgent.deleteKeyPair("k47b"));
		assertFalse(NSSAgent.getKeyLableList().contains("k47b"));
	}

	// job 48, and a deleted key no longer usable
	@Test
	public void signWithStoredAndSessionKeys() throws Exception {
		String pub = NSSAgent.generatedKeyPair("k48", "RSA", true)[0];
		String sig = NSSAgent.rawSign(PLAIN, "k48", "SHA256");
		// The verify methods return 0 on success, and the public key from generation verifies the
		// same signature that the stored label verifies.
		assertEquals(0, NSSAgent.rawSignVerifyByKeyLable(PLAIN, sig, "SHA256", "k48"));
		assertEquals(0, NSSAgent.rawSignVerify(PLAIN, sig, "SHA256", pub));
		String[] types = { "SM2", "ECDSAP256" };
		for (int i = 0; i < types.length; i++) {
			// Each session key pair belongs to the stored label k48, and its element 0 is a public
			// key that the plain rawSignVerify accepts.
			String[] session = NSSAgent.generatedSessionKeyPair("k48", types[i]);
			sig = NSSAgent.rawSignWithSessionKey(PLAIN, "k48", session, types[i], "SHA256");
			assertEquals(0, NSSAgent.rawSignVerifyWithSessionKey(PLAIN, sig, session, types[i], "SHA256"));
			assertEquals(0, NSSAgent.rawSignVerify(PLAIN, sig, "SHA256", session[0]));
		}
		// Once the key is deleted, its label can no longer be used to sign.
		NSSAgent.deleteKeyPair("k48");
		try {
			NSSAgent.rawSign(PLAIN, "k48", "SHA256");
			fail("deleted key used");
		} catch (ServerProcessException e) {
		}
	}

	// job 49
	@Test
	public void pkcs10Request() throws Exception {
		// Element 0 is the Base64 DER request and element 1 the Base64 SubjectPublicKeyInfo it
		// carries.
		String[] r = NSSAgent.genP10("CN=p10 test,O=Infosec,C=CN", "k49", "SM2", false);
		PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(r[0]));
		assertEquals(new X500Name("CN=p10 test,O=Infosec,C=CN"), p10.getSubject());
		assertArrayEquals(Base64.decode(r[1]), p10.getSubjectPublicKeyInfo().getEncoded());
		// Verifying with provider "BC" needs BouncyCastle registered under that name in this JVM.
		assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(
				p10.getSubjectPublicKeyInfo())));
	}
}
