/*
 * Static entry point that signs and verifies messages, manages a remote certificate pool and
 * computes local digests, sending each request through one shared CommunitorManager. The static
 * initializer registers the Infosec provider and reads the auto-test, test-interval and
 * connection-mode system properties. initialize must run before any sending method, because it
 * creates the manager and also hands it to NetSignAgent. Most operations build a request with
 * NetSignAgentUtil.createMessage and a processor name, then send it through sendMsgAndCheck, which
 * throws ServerProcessException for a negative result code. The public wrappers catch these
 * exceptions and return the error code inside a result object or an int instead.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;
import nbcb.cn.com.infosec.util.encoders.Base64;

/**
 * 类<code> PBCAgent</code>实现了网银使用的接口。使用时，所有的方法均可通过类名直接调用。<br>
 * 网银使用的方法主要包括：<br>
 * 证书上传/删除/下载方法；<br>
 * 签名/验证方法。
 */
public class PBCAgent {
	/**
	 * Shared manager, assigned only by initialize; it stays null until then, so every send or
	 * broadcast method fails with a NullPointerException if called earlier.
	 */
	private static CommunitorManager cm;

	/** 验证成功后将签名证书上传到证书池中 */
	public static final int BOND_OPTION_ADDITIONCERT = 1;
	/** 验证成功后从证书池中删除签名证书 */
	public static final int BOND_OPTION_REVOKECERT = 2;

	/**
	 * DN名的排列存储方式：
	 * 本机排列方式（数字证书对象中的存储方式）
	 */
	public static final int DNORDER_NATIVE = 0;

	/**
	 * DN名的排列存储方式：
	 * 正向排列
	 */
	public static final int DNORDER_POSITIVE = 1;

	/**
	 * DN名的排列存储方式：
	 * HTONL编码方式
	 */
	public static final int DNORDER_HTONL = 2;

	static {
		//插入Infosec Provider
		Security.insertProviderAt(new InfosecProvider(), 100);
		//读取启动参数设置agent属性。
		//自动测试开关
		String autotest = System
				.getProperty("nbcb.cn.com.infosec.netsign.agent.servicetest.isautotest");
		// Only the exact string "yes" turns auto-test on, and any other value turns it off; when
		// the property is unset the existing setting is kept.
		if (autotest != null) {
			if (autotest.equals("yes")) {
				NetSignAgentRes.setAutoTest(true);
			} else {
				NetSignAgentRes.setAutoTest(false);
			}
		}

		//自动测试间隔
		String interval = System
				.getProperty("nbcb.cn.com.infosec.netsign.agent.servicetest.interval");
		if (interval != null) {
			// A value that does not parse as a long is ignored silently, and so is a negative
			// number such as "-5", leaving the previous interval in place.
			try {
				long i = Long.parseLong(interval);
				if (i >= 0) {
					NetSignAgentRes.setTestInterval(i);
				}
			} catch (Exception e) {
			}
		}
		//连接模式，取值0到3
		String mode = System
				.getProperty("nbcb.cn.com.infosec.netsign.agent.connection.mode");
		if (mode != null) {
			try {
				int mode0 = Integer.parseInt(mode);
				// 4 - mode0 > 0 means mode0 < 4, so only 0 to 3 are accepted; "4" or "-1" is
				// dropped, and text such as "abc" throws inside the try and is ignored.
				if (4 - mode0 > 0 && mode0 >= 0) {
					NetSignAgentRes.setConnectionMode(mode0);
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * 设置nbcb.cn.com.infosec.netsign.agent.servicetest.interval参数。<br>
	 * 此实例方法多次调用，以最后一次调用为准。为负数时无效。
	 * 
	 * @param interval
	 *            --测试的时间间隔。
	 */
	public static void setServiceTestInterval(long interval) {
		// A negative interval, for example -1, is ignored and the last valid value stays in force.
		if (interval >= 0) {
			NetSignAgentRes.setTestInterval(interval);
		}
	}

	/**
	 * 设置nbcb.cn.com.infosec.netsign.agent.servicetest.isautotest
	 * 参数。<br>此实例方法多次调用，以最后一次调用为准。
	 * 
	 * @param test
	 *            --true：测试与服务器的连通性；false:不测试
	 */
	public static void setServiceTestIsTest(boolean test) {
		NetSignAgentRes.setAutoTest(test);
	}

	/**
	 * 设置nbcb.cn.com.infosec.netsign.agent.connection.mode
	 * 参数。<br>此实例方法多次调用，以最后一次调用为准。
	 * 
	 * @param mode
	 *            --连接模式
	 */
	public static void setConnectionMode(int mode) {
		// Unlike the startup property, this value is passed on without the 0 to 3 range check.
		NetSignAgentRes.setConnectionMode(mode);
	}

	/**
	 * 根据服务配置列表初始化代理。必须首先调用一次此方法。<br>
	 * 连接池的最大连接数取第一个服务的poolSize属性。
	 * 
	 * @param ns
	 *            --NetSignService数组。
	 * @return < 0 返回失败。
	 */
	public static int initialize(NetSignService[] ns) {
		// An empty or null list fails with -1026 before any state changes, so an earlier manager,
		// if there is one, stays in use.
		if (ns == null || ns.length == 0) {
			return -1026;
		}
		// With the pool flag on, the one-argument sendMsgAndCheck uses long connections.
		NetSignAgentRes.setUseConnectionPool(true);

		//最大连接数量
		int coreSize = ns[0].getPoolSize();
		NetSignAgentRes.setMaxPoolSize(coreSize);

		// Each call builds a fresh manager and replaces the previous one.
		cm = new CommunitorManager(false);
		int size = ns.length;
		for (int i = 0; i < size; i++) {
			// The order in which services are added is the order of the int arrays returned by
			// uploadCert and deleteCert.
			cm.addService(ns[i]);
		}
		//初始化NetSignAgent。
		NetSignAgent.cm = cm;
		//初始化结束。
		//设置编码格式为GBK
		ExtendedConfig.setEncoding("GBK");
		// 1 signals success; failure is the only negative return.
		return 1;
	}

	/**
	 * 根据DER编码格式的数字证书生成X509Certificate对象。
	 * 
	 * @param der
	 *            --DER编码格式的数字证书。
	 * @return --X509Certificate对象。
	 * @throws Exception
	 * @see nbcb.cn.com.infosec.netsign.agent.NetSignAgent#generateCertificate(byte[])
	 */
	public static X509Certificate generateCert(byte[] der) throws Exception {
		// Pure delegation; any parse error propagates to the caller as an Exception.
		return NetSignAgent.generateCertificate(der);
	}

	/**
	 * 上传数字证书。
	 * 
	 * @param sysID
	 *            --指定将证书上传到对应系统的证书池中
	 * @param cert
	 *            --X509Certificate对象
	 * @return 结果int数组，与服务配置列表的顺序对应。
	 */
	public static int[] uploadCert(String sysID, X509Certificate cert) {
		NSMessage req = NetSignAgentUtil
				.createMessage("UploadRAWCertProcessor");
		req.setCert(cert);
		// The pool system ID travels in the bank-name field of the request.
		req.setBankName(sysID);

		// sendAll sends the request to every configured service and returns one response slot per
		// service. A slot that comes back null leaves its int at the array default of 0.
		NSMessageOpt[] res = cm.sendAll(req);
		int[] result = new int[res.length];
		for (int i = 0; i < result.length; i++) {
			if (res[i] != null) {
				result[i] = res[i].getResult();
			}
		}
		return result;
	}

	/**
	 * 上传数字证书。
	 * 
	 * @param sysID
	 *            --指定将证书上传到对应系统的证书池中
	 * @param certID
	 *            --证书链ID
	 * @param cert
	 *            --X509Certificate对象
	 * @return 结果int数组，与服务配置列表的顺序对应。
	 */
	public static int[] uploadCert(String sysID, String certID,
			X509Certificate cert) {
		NSMessage req = NetSignAgentUtil
				.createMessage("UploadRAWCertProcessor");
		req.setCert(cert);
		req.setBankName(sysID);
		// Same as the two-argument overload, except that the chain ID is also carried in the
		// bank-ID field.
		req.setBankID(certID);

		NSMessageOpt[] res = cm.sendAll(req);
		int[] result = new int[res.length];
		for (int i = 0; i < result.length; i++) {
			if (res[i] != null) {
				result[i] = res[i].getResult();
			}
		}
		return result;
	}

	/**
	 * 删除数字证书链。
	 * 
	 * @param sysID
	 *            --证书链ID
	 * @return 结果int数组，与服务配置列表的顺序对应。
	 */
	public static int[] deleteCert(String sysID) {
		NSMessage req = NetSignAgentUtil
				.createMessage("DeleteRAWCertProcessor");
		// The chain ID is sent in the sign-certificate-DN field, the field that the download and
		// list processors also use for their keys.
		req.setSignCertDN(sysID);

		NSMessageOpt[] res = cm.sendAll(req);
		int[] result = new int[res.length];
		for (int i = 0; i < result.length; i++) {
			if (res[i] != null) {
				result[i] = res[i].getResult();
			}
		}
		return result;
	}

	/**
	 * 删除数字证书链。<br>
	 * 
	 * @param sysID
	 *            --证书链ID
	 * @param cert
	 *            --X509Certificate对象
	 * @return 结果int数组，与服务配置列表的顺序对应。
	 */
	public static int[] deleteCert(String sysID, X509Certificate cert) {

		NSMessage req = NetSignAgentUtil
				.createMessage("DeleteRAWCertProcessor");
		req.setSignCertDN(sysID);
		// Same request as the single-argument delete, with the certificate attached so that the
		// server can identify the exact entry.
		req.setCert(cert);

		NSMessageOpt[] res = cm.sendAll(req);
		int[] result = new int[res.length];
		for (int i = 0; i < result.length; i++) {
			if (res[i] != null) {
				result[i] = res[i].getResult();
			}
		}
		return result;
	}

	/**
	 * 下载数字证书。
	 * 
	 * @param certID
	 *            --数字证书链
	 * @return X509Certificate对象。
	 */
	public static X509Certificate downloadCert(String certID) {
		NSMessage req = NetSignAgentUtil
				.createMessage("DownloadRAWCertProcessor");
		req.setSignCertDN(certID);
		NSMessageOpt result;
		try {
			// Any send failure or negative server result is caught below and turns into null, so
			// callers cannot tell from the return value why a download failed.
			result = sendMsgAndCheck(req);
			return result.getCert();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			return null;
		} catch (ServerProcessException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 为P1、P2类银行系统生成P7D格式的数字签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signCertDN
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult generateBondMsg(byte[] plainText,
			String signCertDN) {
		// The result object is created up front so that the catch blocks have something to hold
		// the error code; in that case its other fields keep their defaults.
		NetSignResult result = new NetSignResult();
		try {
			result = PBCDetachedSignature(plainText, signCertDN);
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());

		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}

		return result;
	}

	/**
	 * 为P1、P2类银行系统生成P7D格式数字签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param subject
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static NetSignResult PBCDetachedSignature(byte[] plainText,
			String subject) throws NetSignAgentException,
			ServerProcessException {
		NSMessage req = NetSignAgentUtil
				.createMessage("DetachedSignProcessor");
		byte[] content = plainText;

		// The content goes through checkAndZip and then checkAndEncrypt. Each call may return a
		// new array that replaces content, and the final array is what gets sent as the plain
		// text.
		content = NetSignAgentUtil.checkAndZip(content, req);
		content = NetSignAgentUtil.checkAndEncrypt(content, req);
		req.setPlainText(content);
		// Time-stamping is turned off for this signature.
		req.setUsedTSA(false);
		req.setSignCertDN(subject);
		NSMessage res = sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		return result;
	}

	/**
	 * 按指定的定制标准生成P7D格式数字签名消息，处理器名称为标准名加"DetachedSignProcessor"。
	 */
	public static NetSignResult generateUnstandardBondMsg(byte[] plainText,
			String subject, String standard)
			throws NetSignAgentException, ServerProcessException {
		// The processor name is plain string concatenation: standard "X" yields
		// "XDetachedSignProcessor", and a null standard yields "nullDetachedSignProcessor" by
		// Java's rules.
		NSMessage req = NetSignAgentUtil.createMessage(standard+"DetachedSignProcessor");
		byte[] content = plainText;

		content = NetSignAgentUtil.checkAndZip(content, req);
		content = NetSignAgentUtil.checkAndEncrypt(content, req);
		req.setPlainText(content);
		req.setUsedTSA(false);
		req.setSignCertDN(subject);
		NSMessage res = sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		return result;
	}

	/**
	 * 验证P1、P2类银行系统生成的P7D格式数字签名消息。
	 * 
	 * @param detachedText
	 *            --原始数据。
	 * @param signMsg
	 *            --签名消息（DER编码格式）。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult verifyBondMsg(byte[] detachedText,
			byte[] signMsg) {
		NetSignResult result = new NetSignResult();
		try {
			// The DER signature is handed to NetSignAgent.detachedVerify; any failure is reported
			// only through the result code of the returned object.
			result = NetSignAgent.detachedVerify(detachedText, signMsg, null,
					true);
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}

		return result;
	}

	/**
	 * 验证P1、P2类银行系统生成的P7D格式数字签名消息。
	 * 
	 * @param detachedText
	 *            --原始数据。
	 * @param signMsg
	 *            --签名消息（Base64编码格式）。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult verifyBondMsg(byte[] detachedText,
			String signMsg) {
		NetSignResult result = new NetSignResult();
		try {
			// Base64 variant; the decoding is left to the NetSignAgent overload that takes a
			// String.
			result = NetSignAgent.detachedVerify(detachedText, signMsg, null,
					true);
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}
		return result;
	}
	/**
	 * 按指定的定制标准验证P7D格式数字签名消息。
	 * 
	 * @param detachedText
	 *            --原始数据。
	 * @param signMsg
	 *            --签名消息（Base64编码格式）。
	 * @param standard
	 *            --定制标准。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult verifyUnstandardBondMsg(byte[] detachedText,
			String signMsg,String standard){
		NetSignResult result = new NetSignResult();
		try {
			// Same as verifyBondMsg, except that the custom standard is forwarded so that
			// NetSignAgent can choose the matching verifier.
			result = NetSignAgent.unstandardDetachedVerify(detachedText, signMsg, null,
					true,standard);
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}
		return result;
	}

	/**
	 * 实现对P1、P2类银行验证方法的扩展。
	 * 
	 * @param detachedText
	 *            --原始数据。
	 * @param signMsg
	 *            --签名消息（Base64编码格式）。
	 * @param bankName
	 *            --证书池代码
	 * @param bankID
	 *            --证书链ID
	 * @param option
	 *            --BOND_OPTION_ADDITIONCERT：上传证书到证书池中；BOND_OPTION_
	 *            REVOKECERT：从证书池中删除证书；其他：不操作
	 * @return NetSignResult对象。
	 * @see #BOND_OPTION_ADDITIONCERT
	 * @see #BOND_OPTION_REVOKECERT
	 */
	public static NetSignResult verifyBondMsg(byte[] detachedText,
			String signMsg, String bankName, String bankID, int option) {
		// The pool action runs only when verification succeeds, meaning the result is 0 or
		// greater; a failed verification returns its own code unchanged.
		NetSignResult r = verifyBondMsg(detachedText, signMsg);
		if (r.getResult() > -1) {
			if (option == BOND_OPTION_ADDITIONCERT) {
				// The signer's certificate is uploaded to every service. The first negative code
				// in service order replaces the result and returns at once, so for codes [0, -5,
				// -7] the caller sees -5.
				int[] tokResult = uploadCert(bankName, bankID, r.getSignCert());
				int size = tokResult.length;
				for (int i = 0; i < size; i++) {
					if (tokResult[i] < 0) {
						r.setResult(tokResult[i]);
						return r;
					}
				}
			} else if (option == BOND_OPTION_REVOKECERT) {
				X509Certificate x509 = r.getSignCert();
				// A non-empty bankID is used as the chain ID; otherwise the subject DN name of the
				// signing certificate is used.
				String certID = "";
				if (bankID != null && !bankID.equals("")) {
					certID = bankID;
				} else {
					certID = r.getSignCert().getSubjectDN().getName();
				}
				// The chosen ID goes in as sysID, and the certificate identifies the entry; the
				// first negative code is reported in the same way as for upload.
				int[] delResult = deleteCert(certID, x509);
				int size = delResult.length;
				for (int i = 0; i < size; i++) {
					if (delResult[i] < 0) {
						r.setResult(delResult[i]);
						return r;
					}
				}
			}
		}
		// Any option other than the two constants, or a failed verification, returns the
		// verification result untouched.
		return r;
	}

	/**
	 * 为P1、P2类银行系统生成原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signCertDN
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult signMsg(byte[] plainText, String signCertDN) {
		NetSignResult result = new NetSignResult();
		try {
			// Exceptions from the raw signer become an error code on an otherwise empty result.
			result = PBCRAWSignature(plainText, signCertDN);
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());

		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}
		return result;
	}

	/**
	 * 为P1、P2类银行系统生成原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param subject
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static NetSignResult PBCRAWSignature(byte[] plainText, String subject)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil
				.createMessage("RAWSignProcessor");
		byte[] content = plainText;

		content = NetSignAgentUtil.checkAndZip(content, req);
		content = NetSignAgentUtil.checkAndEncrypt(content, req);
		req.setPlainText(content);
		req.setUsedTSA(false);
		req.setSignCertDN(subject);
		NSMessage res = sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		return result;
	}

	/**
	 * 验证P1、P2类银行系统生成的原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signMsg
	 *            --DER编码格式的原始签名消息。
	 * @param signCertID
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult verifyMsg(byte[] plainText, byte[] signMsg,
			String signCertID) {
		NetSignResult result = new NetSignResult();
		NSMessage req = NetSignAgentUtil
				.createMessage("PBCRAWVerifyProcessor");
		NSMessageOpt res = null;
		try {
			byte[] content = plainText;
			// For verification the plain text is only zipped, not encrypted, and the signature
			// goes in the crypto-text field.
			content = NetSignAgentUtil.checkAndZip(content, req);
			req.setCryptoText(signMsg);
			req.setPlainText(content);
			req.setSignCertDN(signCertID);

			res = sendMsgAndCheck(req);
			result = NetSignAgentUtil.rawVerifyResult(res);
			res = null;

		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}
		req = null;
		return result;
	}

	/**
	 * 验证P1、P2类银行系统生成的原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signMsgB64
	 *            --Base64编码格式的原始签名消息。
	 * @param signCertID
	 *            --证书链ID, 银行代码。
	 * @return NetSignResult对象。
	 */
	public static NetSignResult verifyMsg(byte[] plainText, String signMsgB64,
			String signCertID) {
		NetSignResult result = new NetSignResult();
		NSMessage req = NetSignAgentUtil
				.createMessage("PBCRAWVerifyProcessor");
		NSMessageOpt res = null;
		try {
			byte[] content = plainText;
			content = NetSignAgentUtil.checkAndZip(content, req);
			// The Base64 text is decoded locally before sending; a null signMsgB64 throws a
			// NullPointerException, which these catch blocks do not handle.
			req.setCryptoText(Base64.decode(signMsgB64.getBytes()));
			req.setPlainText(content);
			req.setSignCertDN(signCertID);

			res = sendMsgAndCheck(req);
			result = NetSignAgentUtil.rawVerifyResult(res);
			res = null;

		} catch (NetSignAgentException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			result.setResult(e.getErrorCode());
		}
		req = null;
		return result;
	}

	/**
	 * 验证P1、P2类银行系统生成的原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signMsg
	 *            --DER编码格式的原始签名消息。
	 * @param signCert
	 *            --X509Certificate对象。
	 * @return 0：验证成功；否则为错误码。
	 */
	public static int verifyMsg(byte[] plainText, byte[] signMsg,
			X509Certificate signCert) {

		try {
			// Success is inferred from rawVerify returning without an exception; its return value
			// is not used, and 0 is returned.
			NetSignAgent.rawVerify(plainText, signMsg, null, signCert);
			return 0;
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			return e.getErrorCode();
		} catch (ServerProcessException e) {
			e.printStackTrace();
			return e.getErrorCode();
		}

	}

	/**
	 * 验证P1、P2类银行系统生成的原始签名消息。
	 * 
	 * @param plainText
	 *            --组报文。
	 * @param signMsgB64
	 *            --Base64编码格式的原始签名消息。
	 * @param signCert
	 *            --X509Certificate对象。
	 * @return 0：验证成功；否则为错误码。
	 */
	public static int verifyMsg(byte[] plainText, String signMsgB64,
			X509Certificate signCert) {
		try {
			// Same as the DER overload, but the Base64 form is passed to NetSignAgent.rawVerify to
			// decode.
			NetSignAgent.rawVerify(plainText, signMsgB64, null, signCert);
			return 0;
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			return e.getErrorCode();
		} catch (ServerProcessException e) {
			e.printStackTrace();
			return e.getErrorCode();
		}

	}

	/**
	 * 计算摘要值。
	 * 
	 * @param content
	 * @param algorithm
	 * 
	 */
	public static byte[] messageDigest(byte[] content, String algorithm) {
		try {
			// Null content returns null straight away; a null or empty algorithm defaults to SHA1,
			// and any provider or algorithm error also ends in null.
			if (content == null) {
				return null;
			}
			if (algorithm == null || algorithm.equals("")) {
				algorithm = "SHA1";
			}

			MessageDigest md = MessageDigest.getInstance(algorithm, "INFOSEC");
			byte digest[] = md.digest(content);
			return digest;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 验证摘要值。
	 * 
	 * @param content
	 * @param digest
	 * @param algorithm
	 */
	public static boolean verifyMessageDigest(byte[] content, byte[] digest,
			String algorithm) {
		try {
			if (content == null || digest == null) {
				return false;
			}
			if (algorithm == null || algorithm.equals("")) {
				algorithm = "SHA1";
			}

			MessageDigest md = MessageDigest.getInstance(algorithm, "INFOSEC");
			byte dig[] = md.digest(content);
			// Arrays.equals checks both length and every byte, so a digest produced with a
			// different algorithm can never match; any exception yields false.
			return Arrays.equals(dig, digest);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * 取证书池证书列表。
	 * @param service
	 *            --指定到哪台服务器取证书链列表；为负时默认服务列表中的第一个配置。
	 * @return 返回证书链列表。--null：发生问题，无结果返回。
	 */
	public static List getCertList(int service) {
		// A negative index falls back to service 0, the first configured service.
		if (service < 0) {
			service = 0;
		}
		NSMessage req = NetSignAgentUtil
				.createMessage("GetRAWCertListProcessor");
		NSMessageOpt res = null;
		try {
			// The keyword "all" in the DN field asks the server for the whole list, sent over a
			// short connection to the chosen service.
			req.setSignCertDN("all");
			res = sendMsgAndCheck(req, service);

			String rcvList = res.getSignCertDN();
			if (rcvList != null && !rcvList.equals("")) {
				List list = new ArrayList();
				// The reply is split on "|" (escaped because split takes a regex), and entries are
				// trimmed with blanks dropped, so "A| B||C " gives [A, B, C]. An empty reply
				// returns null, the same value as a failure.
				String[] nameList = rcvList.split("\\|");

				int i = 0;
				for (i = 0; i < nameList.length; i++) {
					if (!nameList[i].trim().equals("")) {
						list.add(nameList[i].trim());
					}
				}

				return list;
			} else {
				return null;
			}
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			return null;
		} catch (ServerProcessException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Base64解码。
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decodeBase64(String data) {
		// Thin wrapper over the Base64 decoder.
		return Base64.decode(data);
	}

	/**
	 * Base64编码。
	 * 
	 * @param data
	 * @return
	 */
	public static String encodeBase64(byte[] data) {
		// The encoded bytes become a String through the platform's default charset.
		return new String(Base64.encode(data));
	}
	
	/**
	 * 设置DN中各属性的存储顺序。
	 * 
	 * @param order 0:本机存储顺序
	 * 			  1:正向排列
	 * 			  2:HTONL存储顺序
	 */
	public static void setDNOrder(int order){
		// The order value is stored without a range check; the DNORDER_ constants name the values
		// 0 to 2.
		NetSignAgentRes.setOrderDN(order);
	}

	/**
	 * 使用短连接向指定服务发送消息，同时检查回传结果。
	 * 
	 * @param req
	 *            --消息。
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	static NSMessageOpt sendMsgAndCheck(NSMessage req, int service)
			throws NetSignAgentException, ServerProcessException {
		NSMessageOpt resp = null;
		// Always uses a short connection to the given service index, whatever the pool flag says.
		resp = cm.sendMessageUsingShrotConnection(req, service);
		checkResult(resp);
		return resp;
	}

	/**
	 * 发送消息，同时检查回传结果。
	 * 
	 * @param req
	 *            --消息。
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	static NSMessageOpt sendMsgAndCheck(NSMessage req)
			throws NetSignAgentException, ServerProcessException {
		NSMessageOpt resp = null;
		// The pool flag is set to true by initialize, so after a normal startup this branch takes
		// the long-connection path.
		if (NetSignAgentRes.isUseConnectionPool()) {
			resp = cm.sendMessageUsingLongConnection(req);
		} else {
			resp = cm.sendMessageUsingShrotConnection(req);
		}
		checkResult(resp);
		return resp;
	}

	/**
	 * 检查回传信息中的错误码，出错时抛出ServerProcessException。
	 * 
	 * @param res
	 * @throws ServerProcessException
	 */
	static void checkResult(AbstractMessage res) throws ServerProcessException {
		//若出错，写入Agent Debug流。
		if (res.getResult() < 0) {
			// The debug writer is optional; the failure line is written only when one is set.
			if (NetSignAgent.getDebugWriter() != null) {
				NetSignAgent.getDebugWriter().println(
						new Date()
								+ " Server process failed, "
								+ "the error code is " + res.getResult()
								+ ", the error is " + res.getErrMsg());
			}

			// Any negative result becomes an exception carrying the server's code and message,
			// while 0 or positive results pass through; a null response fails here with a
			// NullPointerException.
			throw new ServerProcessException(res.getResult(), res.getErrMsg());
		}
	}
}
