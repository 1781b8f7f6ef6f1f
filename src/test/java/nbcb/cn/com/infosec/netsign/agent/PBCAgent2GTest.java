/*
 * Drives PBCAgent2G, a client object opened with openSignServer, and two ISignatureService
 * plug-ins against one NetSignServer started once in init. Failures show as false or null results
 * plus a code from getReturnCode, so the tests check both. The port and signer certificate are
 * static and shared, and each test that opens a client also closes it.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import netsignserver.NetSignServer;
import netsignserver.ServerKeys;
import netsignserver.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cn.cncc.bbms.common.ISignatureService;
import nbcb.cn.cncc.bbms.common.X509CertInfo;
import nbcb.cn.cncc.bbms.sign.InfosecSignatureServiceImpl;
import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

/** Jobs 43, 44, 45 and 50 through PBCAgent2G and the bank host's plug-ins. */
public class PBCAgent2GTest {
	private static final String IP = "127.0.0.1";
	private static int port;
	private static X509Certificate signer;

	@BeforeClass
	public static void init() throws Exception {
		NetSignServer s = StandIn.start();
		port = s.getPort();
		// The server's default signing certificate, which every signature made here must carry.
		signer = s.getKeys().sign(null).cert;
	}

	private static PBCAgent2G open() {
		// open() fails the test at once if the connection is refused, so no later assertion runs
		// on a closed client.
		PBCAgent2G a = new PBCAgent2G(true);
		assertTrue(a.openSignServer(IP, port, "pwd"));
		return a;
	}

	@Test
	public void certificatePool() throws Exception {
		PBCAgent2G a = open();
		KeyPair kp = TestCerts.rsa();
		X509Certificate c = TestCerts.cert("CN=041@Z402100000018@BeiJing@00000002,O=Bank,C=CN", kp.getPublic(), "CN=Bank CA",
				kp.getPrivate(), 7, false);
		assertTrue(a.uploadCert(null, c));
		// The array holds one return code per configured service, and 0 means stored.
		int[] all = a.uploadCert2AllServices("402100000018", c);
		for (int i = 0; i < all.length; i++)
			assertEquals(0, all[i]);
		// The certificate is filed under the bank code from its CN (Z402100000018 gives
		// 402100000018), both in the full map and in the lookup by code.
		assertEquals(c, ((GenericCertificate[]) a.getGenericCertificate().get("402100000018"))[0].getCert());
		assertEquals(c, a.getGenericCertificate("402100000018")[0].getCert());
		assertTrue(a.deleteCert("402100000018", c));
		// A lookup after deletion returns null and sets -100224, and deleting the same code again
		// fails with that same code.
		assertNull(a.getGenericCertificate("402100000018"));
		assertEquals(-100224, a.getReturnCode());
		assertFalse(a.deleteCert("402100000018"));
		assertEquals(-100224, a.getReturnCode());
		a.closeSignServer();
	}

	@Test
	public void pbccrcSignaturesWithSigningTime() throws Exception {
		PBCAgent2G a = open();
		byte[] data = "credit report".getBytes();
		// A null second argument signs with the server's default key, as the signer check below
		// shows.
		PBCCRCAgentResult d = a.PBCCRCDettachedVerify(data, a.PBCCRCDettachedSign(data, null).getCryptoData());
		PBCCRCAgentResult t = a.PBCCRCAttachedVerify(a.PBCCRCAttachedSign(data, null).getCryptoData());
		assertArrayEquals(data, t.getPlaintext());
		PBCCRCAgentResult[] rs = { d, t };
		for (int i = 0; i < rs.length; i++) {
			assertEquals(0, rs[i].getReturncode());
			assertEquals(signer, rs[i].getCertificate().getCert());
			// The signing time comes as yyyy-MM-dd HH:mm:ss and must be within 60 seconds of now.
			long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rs[i].getSignTime()).getTime();
			assertTrue(Math.abs(at - System.currentTimeMillis()) < 60000);
		}
		// An empty signature gives null, not an exception, and getReturnCode then gives -1026.
		assertNull(a.PBCCRCDettachedVerify(data, ""));
		assertEquals(-1026, a.getReturnCode());
		a.closeSignServer();
	}

	@Test
	public void hostPlugIns() throws Exception {
		byte[] msg = "bbms message".getBytes();
		String dn = signer.getSubjectX500Principal().getName();
		// Both plug-ins must pass the same checks with the same DN, password, host and port.
		ISignatureService[] plugins = { new ISignatureServiceImpl(), new InfosecSignatureServiceImpl() };
		for (int i = 0; i < plugins.length; i++) {
			ISignatureService s = plugins[i];
			String p1 = s.p1SignMsg(msg, dn, "pwd", IP, port);
			assertTrue(s.p1VerifySignMsg(msg, p1, dn, null, IP, port, "pwd"));
			assertFalse(s.p1VerifySignMsg("forged".getBytes(), p1, dn, null, IP, port, "pwd"));
			X509CertInfo info = s.p7VerifySignMsg(msg, s.p7SignMsg(msg, dn, "pwd", IP, port), IP, port, "pwd");
			// The body holds the certificate as Base64 text and the serial comes as upper-case
			// hex; the DN is compared through ServerKeys.matches, not with equals.
			assertEquals(signer, NetSignAgent.generateCertificate(Base64.decode(new String(info.getBody()))));
			assertEquals(signer.getSerialNumber().toString(16).toUpperCase(), info.getSn());
			assertTrue(info.getDn(), ServerKeys.matches(signer, info.getDn()));
		}
	}

	@Test
	public void serverInfoAndDebugLine() {
		PBCAgent2G a = open();
		assertTrue(a.getServerInfo("hsm").indexOf("cavium") >= 0);
		// clientDebug must leave the return code at 0.
		a.clientDebug("debug line".getBytes());
		assertEquals(0, a.getReturnCode());
		a.closeSignServer();
	}
}
