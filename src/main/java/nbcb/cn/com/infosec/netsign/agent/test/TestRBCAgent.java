/*
 * Manual driver for the RBCAgent and PBCAgent2G client APIs against a remote signing server. main
 * runs only test4, which connects once and then raw-signs the same three bytes ten times,
 * Base64-decoding and dumping each result. test1 to test3 are other scenarios that follow the same
 * order: construct an agent, connect, optionally set a mode or encoding, sign, then print. No
 * method here reads the static msg, signedData, dn and plaintext fields.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.UnsupportedEncodingException;

import nbcb.cn.com.infosec.netsign.agent.GenericCertificate;
import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;
import nbcb.cn.com.infosec.netsign.agent.RBCAgent;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class TestRBCAgent {
	public static String msg = "2015100900000714|2015-07-24T14:17:18|yuan|0000WC15100900000676|2015100900000714|OTF|CNY1.00|"
			+ "2015-05-05|URGT|SPDBCNSHXXX|BKCHCNBJXXX|付款行名称|98300154740001532|浦发|农行|"
			+ "ABOCCNBJXXX农行|shkrzh|跨境附言|/Document/FICdtTrf/CdtTrfTxInf|2015-10-09|";
	public static String signedData = "MEMCH1o+zgyrU2nI47H6it/4NTfs+s+SYgOA/DOuocVH3FoCICJr0w4PUW57tC0lvGc/72yrYW67AWhKM9ozhK40KYG9";
	public static String dn = "C=cn,O=CFCA TEST CA,OU=CIPS,OU=Enterprises,CN=041@7SPDBCNSHXXX@cips@00000003";
	public static byte[] plaintext = null;

	public static void main(String[] args) {

		test4();
	}

	private static void test4() {
		RBCAgent agent = new RBCAgent();
		// The connection is opened once, before the loop, and every iteration reuses it.
		agent.Connect("10.20.89.240", "10001", "11111111");
		// Debug is switched on before the loop so that logBinary prints the decoded signatures.
		ConsoleLogger.isDebug = true;
		for(int i=0;i<10;i++){
			String result = agent.rawSign("111".getBytes(), "O=infosec,CN=sm2_rev");
			// rawSign returns Base64 text; decoding it gives the raw signature bytes for the
			// binary dump.
			byte[] sign = Base64.decode(result);
			ConsoleLogger.logBinary("signed", sign);
		}
	}

	private static void test1() {
		RBCAgent agent = new RBCAgent(); // 实例化RBCAgent

		// setConnectionMode is static, so it applies to the class rather than to this agent, and
		// it is set before Connect.
		RBCAgent.setConnectionMode(1);

		// 建立与NetSignServer的连接
		agent.Connect("192.168.2.248", "40019", "11111111");

		// DN可以从密码信封的X509密码证书中提取
		String result = agent.detachedSign("11111111".getBytes(),
				"CN=5year,O=syn080924,C=cn");
		System.out.println(result);
		// Verification gets the same plaintext bytes plus the detached signature text that
		// detachedSign produced; if the returned certificate were null, the next line would throw
		// a NullPointerException.
		GenericCertificate cert = agent.detachedVerify("11111111".getBytes(),
				result);
		System.out.println(cert.getBase64Cert());
	}

	private static void test2() {
		RBCAgent agent = new RBCAgent(); // 实例化RBCAgent

		RBCAgent.setConnectionMode(1);

		// 建立与NetSignServer的连接，连接到执行原始签名服务的服务组件的服务端口
		agent.Connect("10.20.60.115", "6010", "11111111");

		// The encoding is set after connecting and before the signing call.
		agent.setEncoding("UTF-8");

		String result = null;

		// The DN is encoded to UTF-8 and decoded back, then encoded to GBK and decoded back. For a
		// pure-ASCII DN like this one, each step yields the same string. getBytes with a charset
		// name can throw UnsupportedEncodingException, which is caught below.
		try {
			// DN经UTF-8、GBK重新编码后传入
			result = agent
					.rawSign(
							"111".getBytes(),
							new String(
									new String(
											"C=CN,O=CFCA Operation CA2,OU=NCS2,OU=Enterprises,CN=041@Z402100000018@BeiJing@00000002"
													.getBytes("UTF-8"),
											"UTF-8").getBytes("GBK"), "GBK"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(new StringBuffer("RBC ----  ").append(result)
				.toString());
	}

	/**
	 * Uses PBCAgent2G with openSignServer instead of Connect. Only UnsupportedEncodingException is
	 * caught, so if encoding fails, result stays an empty string.
	 */
	private static void test3() {
		// PBC2G
		PBCAgent2G agent = new PBCAgent2G(); // 实例化PBCAgent2G

		// 建立与NetSignServer的连接，连接到执行原始签名服务的服务组件的服务端口
		agent.openSignServer("10.20.60.115", "6010", "11111111");

		// DN可以从密码信封的X509密码证书中提取
		String result = "";
		try {
			// DN经UTF-8、GBK重新编码后传入
			result = agent
					.rawSign(
							"111".getBytes(),
							new String(
									new String(
											"C=CN,O=CFCA Operation CA2,OU=NCS2,OU=Enterprises,CN=041@Z402100000018@BeiJing@00000002"
													.getBytes("UTF-8"),
											"UTF-8").getBytes("GBK"), "GBK"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.out.println(new StringBuffer("PBC2G ----  ").append(result)
				.toString());
	}
}
