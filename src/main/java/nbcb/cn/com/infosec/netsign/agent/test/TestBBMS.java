/*
 * Runs two sign-then-verify round trips against a remote signing service through
 * ISignatureServiceImpl: first with the p7 calls, then with the p1 calls. Every call gets the
 * host, port and password again, and each test builds its own service instance. A failure shows up
 * as a null or false return; the test then reads getReturnCode from that same instance, prints it
 * and stops.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.cncc.bbms.common.X509CertInfo;
import nbcb.cn.com.infosec.netsign.agent.ISignatureServiceImpl;

public class TestBBMS {
	private static String ip = "10.20.89.240";
	private static int port = 10001;
	private static String passwd = "11111111";
	public static void main(String[] args) {
		testP7Sign();
		testP1Sign();
	}
	
	private static void testP7Sign() {
		String certname = "C=cn,O=rsaRAgw,CN=10year";
		String plainText = "11111111";
		ISignatureServiceImpl infosig = new ISignatureServiceImpl();
		// Returns the signed text as a String, or null on failure. A null stops the round trip
		// before verification.
		String p7 = infosig.p7SignMsg(plainText
				.getBytes(), certname, passwd, ip, port);
		if(p7==null){
			System.out.println("return code:" + infosig.getReturnCode());
			return;
		}
		System.out.println("p7sign successed");
		System.out.println("signed text:\n" + p7);
		// Verification takes the same plaintext bytes and the signed text and returns certificate
		// info; null means it failed. On success the certificate body bytes are printed as text.
		X509CertInfo ci = infosig.p7VerifySignMsg(plainText.getBytes(), p7, ip, port, passwd);
		if(ci==null){
			System.out.println("return code:" + infosig.getReturnCode());
			return;
		}
		System.out.println("p7verify successed");
		System.out.println("cert:\n"+ new String(ci.getBody()));
	}
	
	private static void testP1Sign() {
		String certname = "C=cn,O=rsaRAgw,CN=10year";
		String plainText = "11111111";
		ISignatureServiceImpl infosig = new ISignatureServiceImpl();
		String p7 = infosig.p1SignMsg(plainText.getBytes(),certname, passwd, ip, port);
		if(p7==null){
			System.out.println("return code:" + infosig.getReturnCode());
			return;
		}
		System.out.println("p1sign successed");
		System.out.println("signed text:\n" + p7);
		// The p1 verify gets the certificate name again next to the signature and returns a plain
		// boolean.
		boolean ret = infosig.p1VerifySignMsg(plainText.getBytes(), p7, certname, null, ip, port, passwd);
		if(!ret){
			System.out.println("return code:" + infosig.getReturnCode());
			return;
		}
		System.out.println("p1verify successed");
	}
}
