/*
 * Runs attached, detached and raw sign/verify round trips through BasicNetSignAgent over both a
 * short-lived and a pooled socket handler. It uses the server and keys from StandIn.start(), first
 * with the default key and then with the sm2sign key.
 */
package nbcb.cn.com.infosec.netsign.agent.basic;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;

import netsignserver.ServerKeys;
import netsignserver.StandIn;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;

/** Job 4: BasicNetSignAgent over the short and the pooled socket handler, with RSA and SM2 keys. */
public class BasicNetSignAgentTest {
	private static final byte[] MSG = "basic agent".getBytes();

	@Test
	public void signAndVerifyOverBothHandlers() throws Exception {
		ServerKeys keys = StandIn.start().getKeys();
		InetSocketAddress sa = new InetSocketAddress("127.0.0.1", StandIn.start().getPort());
		BasicNetSignAgent[] agents = { new BasicNetSignAgent(new ShortConnectionSocketHandler(sa, 5000, 5000)),
				new BasicNetSignAgent(new PooledConnectionSocketHandler(sa, 2, 5000, 5000)) };
		// A null key id leaves the choice of key to the server, and the certificate lookup below
		// expects that default to be rsasign.
		String[] ids = { null, "sm2sign" };
		for (int i = 0; i < agents.length; i++) {
			BasicNetSignAgent a = agents[i];
			for (int j = 0; j < ids.length; j++) {
				X509Certificate c = keys.sign(ids[j] == null ? "rsasign" : ids[j]).cert;
				String p7 = a.attachedSignature(MSG, ids[j], null, false).getStringResult("Base64_Signed_Text");
				assertArrayEquals(MSG, a.attachedVerify(p7, null, true).getByteArrayResult("Byte_Array_Plain_Text"));
				p7 = a.detachedSignature(MSG, ids[j], "SHA256", false).getStringResult("Base64_Signed_Text");
				// Detached verification reports the signer certificate, which must equal the one
				// held for the chosen key.
				assertEquals(c, a.detachedVerify(MSG, p7, null, true).getSignCert());
				String sig = a.rawSignature(MSG, ids[j], false).getStringResult("Base64_Signed_Text");
				a.rawVerify(MSG, sig, null, c);
				try {
					// Verifying the same signature over other data must fail on the server with
					// -100104.
					a.rawVerify("changed".getBytes(), sig, null, c);
					fail();
				} catch (ServerProcessException e) {
					assertEquals(-100104, e.getErrorCode());
				}
			}
		}
	}
}
