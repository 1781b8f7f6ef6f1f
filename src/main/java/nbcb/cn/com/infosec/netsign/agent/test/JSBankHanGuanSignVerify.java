/*
 * Signs and verifies messages with raw signatures through NetSignAgent. Loading the class
 * initializes the agent from a properties file and builds two verification public keys from
 * embedded Base64 certificates. sign signs with a given subject name, and verify checks a
 * signature against a public key supplied by the caller, such as one of the two loaded here.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;

/**
 * 与电子通关系统的网络通信所用之数字签名和验证签名 <br/>
 * 主要依赖于NetSign Agent API
 * 
 */
public class JSBankHanGuanSignVerify {
	public static final String TRANS_SIGN_DN = "123";
	public static final String OPERATION_SIGN_DN = "456";
	public static PublicKey TRANS_VERIFY_KEY;
	private static final String TRANS_VERIFY_CERT_B64 = "xxxx";
	public static PublicKey OPERATION_VERIFY_KEY;
	private static final String OPERATION_VERIFY_CERT_B64 = "xxxx";

	static {
		try {
			// 初始化NetSign Agent
			NetSignAgent.initialize("/etc/netsignagent.properties");
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			// Rethrowing unchecked makes class loading fail, so sign and verify can never run on
			// an uninitialized agent.
			throw new RuntimeException("Init infosec netsignagent failed");
		}

		try {
			// 生成验签公钥
			X509Certificate cert = NetSignAgent.generateCertificate(TRANS_VERIFY_CERT_B64.getBytes());
			System.out.println("Certificate for trans verify " + cert.getSubjectDN());
			// Kept in a public static field so callers can pass it to verify.
			TRANS_VERIFY_KEY = cert.getPublicKey();

			cert = NetSignAgent.generateCertificate(OPERATION_VERIFY_CERT_B64.getBytes());
			System.out.println("Certificate for operation verify " + cert.getSubjectDN());
			OPERATION_VERIFY_KEY = cert.getPublicKey();

		} catch (Exception e) {
			e.printStackTrace();
			// A bad certificate likewise aborts class loading instead of leaving a key field null.
			throw new RuntimeException("Init verify certificate failed");
		}
	}

	// 签名
	public static String sign(byte[] plainText, String subject) throws NetSignAgentException,
			ServerProcessException {
		NetSignResult res = NetSignAgent.rawSignature(plainText, subject, false);
		// Returns the Base64 form of the signature taken from the result.
		return res.getStringResult("Base64_Signed_Text");
	}

	// 验证签名
	public static void verify(byte[] plainText, String signedText, PublicKey key) throws NetSignAgentException,
			ServerProcessException {

		// Nothing is returned, so callers learn of a problem only from an exception thrown here.
		NetSignAgent.rawVerify(plainText, signedText, null, key);
	}
}
