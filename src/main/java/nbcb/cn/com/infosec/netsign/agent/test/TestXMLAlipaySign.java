/*
 * Loads agent settings from a properties file into NetSignAgent, then signs an XML file's bytes
 * with the certificate named by a subject DN. The Base64_Signed_Text result is written to another
 * file. main calls init first, so NetSignAgent is initialized before the static signing call.
 * Failures in init are printed rather than thrown, so signing still runs after a failed init.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;

public class TestXMLAlipaySign {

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
	public static void testAlipaySign() {
		File xf = new File("d:\\test.xml");
		FileInputStream fis = null;
		OutputStream os = null;
		// The backslash escapes the comma inside the O value, so it stays one attribute instead of
		// being split into two RDNs.
		String signCertSubject = "O=iTruschina Co.\\, Ltd.,OU=支付宝,CN=卡通模拟银行,E=tester@mail.example";
		NetSignResult result = null;
		try {
			fis = new FileInputStream(xf);
			// The buffer is sized from the file length cast to int and filled by a single read
			// call.
			byte[] xml = new byte[((int) xf.length())];
			fis.read(xml);
			result = NetSignAgent.XMLAlipaySign(xml, signCertSubject);
			byte[] sig = result.getByteArrayResult("Base64_Signed_Text");
			os = new FileOutputStream("d:\\taobao_sig.xml");
			os.write(sig);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
		} catch (ServerProcessException e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public static void main(String[] args) throws Exception {
		init();
		testAlipaySign();
	}
}
