/*
 * Drives the static PBCAgent, which keeps the NetSignService array given to initialize and sends
 * each call to those services; each test calls initialize again and so replaces the earlier set.
 * Signing is addressed by bank code, and bond verification can add or revoke a signer certificate
 * under a name.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import netsignserver.NetSignServer;
import netsignserver.StandIn;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.frame.util.PBCUtil;

/** Jobs 41, 42 and 43 through PBCAgent: messages by bank code and the certificate pool of every service. */
public class PBCAgentTest {

	private static NetSignService service(NetSignServer s) {
		// The String cast picks the getInstance overload whose third parameter is a String.
		return NetSignService.getInstance("127.0.0.1", s.getPort(), (String) null);
	}

	@Test
	public void p1AndP7MessagesByBankCode() throws Exception {
		NetSignServer s = StandIn.start();
		PBCAgent.initialize(new NetSignService[] { service(s) });
		// The bank code is read from the server's default signing certificate, so signMsg with
		// that code finds its key.
		String code = PBCUtil.getBankID(s.getKeys().sign(null).cert.getSubjectX500Principal().getName());
		byte[] msg = "interbank message".getBytes();

		String p1 = PBCAgent.signMsg(msg, code).getStringResult("Base64_Signed_Text");
		// A result of 0 or more means verified, and below 0 means refused.
		assertTrue(PBCAgent.verifyMsg(msg, p1, code).getResult() >= 0);
		assertTrue(PBCAgent.verifyMsg("forged".getBytes(), p1, code).getResult() < 0);
		// A bank code with no key behind it gives -100204.
		assertEquals(-100204, PBCAgent.signMsg(msg, "999999999999").getResult());

		String p7 = PBCAgent.generateBondMsg(msg, code).getStringResult("Base64_Signed_Text");
		// ADDITIONCERT stores the signer under bond-1, so downloadCert returns it; REVOKECERT then
		// removes it and the download gives null.
		NetSignResult v = PBCAgent.verifyBondMsg(msg, p7, "pool", "bond-1", PBCAgent.BOND_OPTION_ADDITIONCERT);
		assertTrue(v.getResult() >= 0);
		assertEquals(v.getSignCert(), PBCAgent.downloadCert("bond-1"));
		assertTrue(PBCAgent.verifyBondMsg(msg, p7, "pool", "bond-1", PBCAgent.BOND_OPTION_REVOKECERT).getResult() >= 0);
		assertNull(PBCAgent.downloadCert("bond-1"));
	}

	@Test
	public void certificatePoolOnEveryService() throws Exception {
		NetSignServer two = new NetSignServer(0, null, null);
		two.start();
		PBCAgent.initialize(new NetSignService[] { service(StandIn.start()), service(two) });
		KeyPair kp = TestCerts.rsa();
		X509Certificate c = TestCerts.cert("CN=041@Z402100000018@BeiJing@00000002,O=Bank,C=CN", kp.getPublic(), "CN=Bank CA",
				kp.getPrivate(), 9, false);

		// There is one code per service, and both services must store the certificate.
		assertArrayEquals(new int[] { 0, 0 }, PBCAgent.uploadCert("pool", c));
		for (int i = 0; i < 2; i++)
			assertTrue(PBCAgent.getCertList(i).contains("402100000018"));
		assertEquals(c, PBCAgent.downloadCert("402100000018"));
		// After pool is deleted on both services, deleting by the bank code finds nothing on
		// either and gives -100224 for each.
		assertArrayEquals(new int[] { 0, 0 }, PBCAgent.deleteCert("pool"));
		assertArrayEquals(new int[] { -100224, -100224 }, PBCAgent.deleteCert("402100000018", c));
		assertNull(PBCAgent.downloadCert("402100000018"));
		two.close();
	}
}
