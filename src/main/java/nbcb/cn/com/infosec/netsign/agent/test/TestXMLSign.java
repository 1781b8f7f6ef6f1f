/*
 * Initializes NetSignAgent from a properties file path, then signs an XML file with an enveloping
 * signature and writes it out. It verifies the same signature bytes at once and prints each
 * verification result. main runs init and testSign. testChinaPort instead signs a file for a named
 * certificate subject and writes the Base64_Signed_Text result beside it. testSign prints the
 * checked exceptions it catches, while testChinaPort declares throws Exception.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;

/**
 * 自签自验
 */
public class TestXMLSign {

	public static void init() {
		try {
			// Uses the initialize overload that takes a file path rather than a resource bundle.
			NetSignAgent
					.initialize("D:/Workspaces/MAIN_NetSignAgent_14_2016/MAIN_NetSignAgent_14_2016/netsignagent.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void testChinaPort() throws Exception {
		FileInputStream in=new FileInputStream("D:\\TEMP\\\ufffd\ufffd\ufffd\u063f\u7fb3\ufffd\ufffd\ufffd\ufffd\\002.xml");
		// Buffer sized from available() and filled by one read.
		byte[] bs=new byte[in.available()];
		in.read(bs);
		
		NetSignResult result=NetSignAgent.XMLChinaPortSign(bs,"C=cn,O=rsaRAgw,CN=10year",null,"dd8ef9",true);
		byte[] signed=result.getByteArrayResult("Base64_Signed_Text");
		FileOutputStream out=new FileOutputStream("D:\\TEMP\\\ufffd\ufffd\ufffd\u063f\u7fb3\ufffd\ufffd\ufffd\ufffd\\002_signed.xml");
		out.write(signed);
		out.flush();
	}
	public static void testSign() {
		File xf = new File("E:\\1.xml");
		FileInputStream fis = null;
		OutputStream os = null;
		String signCertSubject = "C=cn,O=INFOSEC Technologies RSA,CN=10year";
		NetSignResult result = null;
		try {
			fis = new FileInputStream(xf);
			byte[] xml = new byte[((int) xf.length())];
			fis.read(xml);
			// Signs with sha256 and the exclusive XML canonicalization URI; the other arguments
			// are passed as false and null.
			result = NetSignAgent.XMLEnvelopingSign(xml, false, null, null,"sha256","http://www.w3.org/2001/10/xml-exc-c14n#");
			byte[] sig = result.getByteArrayResult("Base64_Signed_Text");
			System.out.println(new String(sig));
			os = new FileOutputStream("E:\\1.sig.xml");
			os.write(sig);

			// Verifies the signature bytes just produced, without rereading the written file; a
			// null list ends the method early, and the finally block still closes both streams.
			ArrayList results = NetSignAgent.XMLSignatureVerify(sig, false, false);
			if (results == null)
				return;
			for (int i = 0; i < results.size(); i++) {
				// Entries come from a raw ArrayList, so each is cast to XMLVerifyResult and
				// printed through its toString.
				XMLVerifyResult xvr = (XMLVerifyResult) results.get(i);
				System.out.println(xvr.toString());
			}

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
		testSign();
	}
}
