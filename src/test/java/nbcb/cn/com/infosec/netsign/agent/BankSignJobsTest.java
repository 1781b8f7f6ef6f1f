/*
 * JUnit tests that sign and verify over the loopback interface against a NetSignServer. Most tests
 * use the shared one from StandIn.start; the password test builds its own. A signature counts as
 * correct when the certificate reported by the verify call equals the matching certificate in the
 * server's key set. Failure paths are checked through getReturnCode after a call returns false or
 * null.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import netsignserver.NetSignServer;
import netsignserver.StandIn;

import org.junit.Test;

/** Jobs 5, 6, 12 and 13 through PBCAgent, NSSAgent, PBCAgent2G and RBCAgent; the API password. */
public class BankSignJobsTest {
	private static final byte[] MSG = "interbank".getBytes();

	@Test
	public void serverListsForPbcAndNss() throws Exception {
		NetSignService[] ns = { NetSignService.getInstance("127.0.0.1", StandIn.start().getPort(), "pwd") };
		// -1026 comes back for a null or empty server list.
		assertEquals(-1026, PBCAgent.initialize(null));
		assertEquals(-1026, NSSAgent.initialize(new NetSignService[0], true));
		// 1 means the list was accepted.
		assertEquals(1, PBCAgent.initialize(ns));
		assertEquals(1, NSSAgent.initialize(ns, true));
		String p7 = PBCAgent.PBCDetachedSignature(MSG, null).getStringResult("Base64_Signed_Text");
		// With no key label, signing uses rsasign, so the signer certificate reported by
		// verification must be the rsasign certificate.
		assertEquals(StandIn.start().getKeys().sign("rsasign").cert, PBCAgent.verifyBondMsg(MSG, p7).getSignCert());
		String u = PBCAgent.generateUnstandardBondMsg(MSG, "sm2sign", NetSignAgent.PKCS7_STANDARD_PBCSHLC).getStringResult("Base64_Signed_Text");
		assertTrue(PBCAgent.verifyUnstandardBondMsg(MSG, u, NetSignAgent.PKCS7_STANDARD_PBCSHLC).getResult() >= 0);
	}

	@Test
	public void pbc2gOpenSignVerifyClose() throws Exception {
		NetSignServer s = StandIn.start();
		PBCAgent2G a = new PBCAgent2G();
		assertTrue(a.openSignServer("127.0.0.1", s.getPort(), "pwd"));
		// A null label exercises the server's default key, which the loop expects to be rsasign.
		String[] ids = { null, "sm2sign" };
		for (int i = 0; i < ids.length; i++) {
			X509Certificate c = s.getKeys().sign(ids[i] == null ? "rsasign" : ids[i]).cert;
			assertEquals(c, a.dettachedVerify(MSG, a.dettachedSign(MSG, ids[i])).getCert());
			assertEquals(c, a.unstandardDettachedVerify(MSG, a.unstandardDettachedSign(MSG, ids[i], "PBCSHLC"), "PBCSHLC").getCert());
			String sig = a.rawSign(MSG, ids[i], "SHA256");
			assertTrue(a.rawVerify(MSG, sig, c.getSubjectX500Principal().getName(), "SHA256"));
			// The three-argument rawVerify on changed data returns false and leaves -100104 as the
			// return code.
			assertFalse(a.rawVerify("changed".getBytes(), sig, c.getSubjectX500Principal().getName()));
			assertEquals(-100104, a.getReturnCode());
		}
		// The digest is computed locally, so rawSignHash signs a ready SHA-256 hash; the second
		// assertion shows that the same signature also verifies against the original message
		// through rawVerify.
		byte[] h = MessageDigest.getInstance("SHA-256").digest(MSG);
		assertTrue(a.rawVerifyHash(h, a.rawSignHash(h, "rsasign", "SHA256"), "rsasign", "SHA256"));
		assertTrue(a.rawVerify(MSG, a.rawSignHash(h, "rsasign", "SHA256"), "rsasign"));
		// All-null arguments return null with return code -1026 instead of throwing.
		assertNull(a.rawSignHash(null, null, null));
		assertEquals(-1026, a.getReturnCode());
		assertTrue(a.closeSignServer());
	}

	@Test
	public void rbcOpenSignVerifyClose() throws Exception {
		NetSignServer s = StandIn.start();
		RBCAgent a = new RBCAgent();
		assertTrue(a.openSignServer("127.0.0.1", s.getPort(), "pwd"));
		X509Certificate c = s.getKeys().sign("rsasign").cert;
		assertEquals(c, a.detachedVerify(MSG, a.detachedSign(MSG, null)).getCert());
		assertTrue(a.rawVerify(MSG, a.rawSign(MSG, "sm2sign"), "sm2sign"));
		// A tampered message yields null rather than an exception, with code -100104.
		assertNull(a.detachedVerify("changed".getBytes(), a.detachedSign(MSG, null)));
		assertEquals(-100104, a.getReturnCode());
		a.Disconnect();
	}

	@Test
	public void wrongApiPasswordRefused() throws Exception {
		NetSignServer s = new NetSignServer(0, null, "secret");
		s.start();
		PBCAgent2G a = new PBCAgent2G(false);
		// Opening succeeds even with the wrong password; the refusal only shows on the first
		// signing call, as -100045.
		assertTrue(a.openSignServer("127.0.0.1", s.getPort(), "wrong"));
		assertNull(a.dettachedSign(MSG, null));
		assertEquals(-100045, a.getReturnCode());
		// A fresh agent is opened with the right password, and signing then returns a result.
		a = new PBCAgent2G(false);
		assertTrue(a.openSignServer("127.0.0.1", s.getPort(), "secret"));
		assertNotNull(a.dettachedSign(MSG, null));
		s.close();
	}
}
