package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;

/** Job 1: settings without a file or a required key are refused (a JVM of its own: the first settings read stay cached). */
public class InitRefusedTest {

	@Test
	public void missingFileOrRequiredKeyRefused() throws Exception {
		try {
			NetSignAgent.initialize("no/such/netsignagent.properties");
			fail();
		} catch (NetSignAgentException e) {
			assertEquals(-1, e.getErrorCode());
		}
		File f = File.createTempFile("netsignagent", ".properties");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write("ServerIP=127.0.0.1\nCommunicateMode=1\nZipMode=false\ngc=0\n".getBytes());
		out.close();
		try {
			NetSignAgent.initialize(f.getPath());
			fail();
		} catch (NetSignAgentException e) {
			assertEquals("ServerPort can not be null", e.getMessage());
		}
	}
}
