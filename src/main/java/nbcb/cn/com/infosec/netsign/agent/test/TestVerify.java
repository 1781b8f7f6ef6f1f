/*
 * Verifies an enveloping XML signature file through NetSignAgent and prints the size of the list
 * it returns. init must run before verify, as main does.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;

public class TestVerify {

	public static void init() {
		try {
			FileInputStream in = new FileInputStream(
					"D:\\netsignagent.properties");
			PropertyResourceBundle prb = new PropertyResourceBundle(in);

			NetSignAgent.initialize(prb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void verify() throws Exception {
		FileInputStream fis = new FileInputStream(
				"d:\\test_sig_enveloping.xml");
		// The buffer is sized from available() and filled with a single read call, and the stream
		// is closed before verification.
		byte[] xml = new byte[fis.available()];
		fis.read(xml);
		fis.close();

		ArrayList list = NetSignAgent.XMLSignatureVerify(xml, false, false);
		System.out.println(list.size());
	}

	public static void main(String[] args) throws Exception {
		TestVerify.init();
		TestVerify.verify();
	}
}
