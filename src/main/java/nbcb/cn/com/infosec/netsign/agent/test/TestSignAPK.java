/*
 * Signs an Android package file through NetSignAgent.APKExtSign, with the certificate chosen by DN
 * and a SHA1 digest, and writes the signed package to a second file. The static initializer loads
 * agent settings from a fixed properties file before main runs. testSignAPK makes the same call
 * with the same arguments as testExtSignAPK.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.File;
import java.io.FileOutputStream;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;

public class TestSignAPK {

	static {
		try {
			NetSignAgent
					.initialize("D:\\WORK\\myjava\\infosec\\netsign\\PBC2_COM_NetSign\\netsignagent.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		testExtSignAPK();
	}

	private static void testExtSignAPK() throws Exception {
		File f = new File("D:\\TEMP\\testapk\\123\\xinhe-1.1.26-20180322.apk");
		// out starts as null so the finally block can tell whether the stream was opened. Close
		// errors are swallowed so they cannot replace an exception thrown by the signing call.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(
					"D:\\TEMP\\testapk\\123\\xinhe-1.1.26-20180322.signed.apk");
			String signcertdn = "C=cn,O=INFOSEC Technologies RSA,CN=rsa2048withpfx";
			NetSignAgent.APKExtSign(f, out, signcertdn, "SHA1",
					"infosec_newland");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	private static void testSignAPK() throws Exception {
		File f = new File("D:\\TEMP\\testapk\\123\\xinhe-1.1.26-20180322.apk");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(
					"D:\\TEMP\\testapk\\123\\xinhe-1.1.26-20180322.signed.apk");
			String signcertdn = "C=cn,O=INFOSEC Technologies RSA,CN=rsa2048withpfx";
			NetSignAgent.APKExtSign(f, out, signcertdn, "SHA1",
					"infosec_newland");
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
