/*
 * Starts one NetSign server per JVM on request and writes an agent settings file pointing at it
 * for initAgent.
 */
package netsignserver;

import java.io.File;
import java.io.FileOutputStream;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;

/** Test fixture: one NetSign stand-in per JVM and a settings file pointing at it. */
public class StandIn {
	private static NetSignServer server;

	/**
	 * Synchronized so that concurrent callers share the single server held in the static field.
	 */
	public static synchronized NetSignServer start() throws Exception {
		if (server == null) {
			server = new NetSignServer(0, null, null);
			server.start();
		}
		return server;
	}

	public static File settings(NetSignServer s) throws Exception {
		File f = File.createTempFile("netsignagent", ".properties");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		// Port 0 is passed at construction, so the port written here is read back from the started
		// server.
		out.write(("ServerIP=127.0.0.1\nServerPort=" + s.getPort() + "\nCommunicateMode=1\nZipMode=false\ngc=0\n").getBytes("ISO-8859-1"));
		out.close();
		return f;
	}

	public static void initAgent() throws Exception {
		NetSignAgent.initialize(settings(start()).getPath());
	}
}
