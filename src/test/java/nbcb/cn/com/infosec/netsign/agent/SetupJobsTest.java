/*
 * Starts a NetSignServer on a fresh directory and initialises NetSignAgent from the settings on
 * the classpath. It then adds a closed port and the live server as services, and runs a signature
 * round trip with connection pooling, zip mode 1 and encryption under the server's rsaenc
 * certificate. It also checks that a debug writer records error codes and that a missing
 * certificate file is refused.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Arrays;

import netsignserver.NetSignServer;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.service.NSService;

/** Jobs 1-3: the shipped settings found on the classpath, dead services failed over, zip mode, communicate mode 0, debug writer. */
public class SetupJobsTest {

	private static NSService service(int port) {
		NSService s = new NSService();
		s.setIp("127.0.0.1");
		s.setPort(port);
		s.setTimeout(5000);
		return s;
	}

	@Test
	public void shippedSettingsFailoverZipAndEncryption() throws Exception {
		// createTempFile reserves a unique name and delete frees it, giving a directory path that
		// does not yet exist; the server later holds rsaenc.cer there.
		File dir = File.createTempFile("standin", "");
		dir.delete();
		NetSignServer s = new NetSignServer(0, dir, null);
		s.start();
		NetSignAgent.initialize();
		assertEquals(1, NetSignAgentRes.getCommunicateMode());
		// Binding port 0 and then closing the socket gives a port with no listener; it is added
		// first, so calls must move on to the live service.
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		NetSignAgent.cm.addService(service(dead.getLocalPort()));
		NetSignAgent.cm.addService(service(s.getPort()));

		NetSignAgentRes.setUseConnectionPool(true);
		NetSignAgentRes.setZipMode(1);
		NetSignAgentRes.setEncryptMode(new File(dir, "rsaenc.cer").getPath());
		// 5000 bytes of one value give zip mode something to compress.
		byte[] big = new byte[5000];
		Arrays.fill(big, (byte) 'z');
		String p7 = NetSignAgent.attachedSignature(big, null, null, false).getStringResult("Base64_Signed_Text");
		assertArrayEquals(big, NetSignAgent.attachedVerify(p7, null, false).getByteArrayResult("Byte_Array_Plain_Text"));

		StringWriter w = new StringWriter();
		NetSignAgent.setDebugWriter(new PrintWriter(w, true));
		try {
			// The writer, with autoflush on, must record the error code of this refused call.
			NetSignAgent.attachedVerify("bm90IGEgcDc=", null, false);
			fail();
		} catch (ServerProcessException e) {
			assertEquals(-100120, e.getErrorCode());
		}
		assertTrue(w.toString().indexOf("-100120") > 0);
		// Clearing the writer means later calls write no debug output.
		NetSignAgent.clearDebugWriter();
		try {
			NetSignAgentRes.setEncryptMode("nofile");
			fail();
		} catch (NetSignAgentException e) {
			assertEquals("Can not found cert file: nofile", e.getMessage());
		}
		s.close();
	}
}
