/*
 * Static client calls that send key-pair management, raw signing, raw verification and P10
 * requests to remote signing services, and turn the replies into strings, arrays or result codes.
 * initialize turns connection pooling on or off, creates the shared CommunitorManager cm if it is
 * not already set, adds each given service to it and sets the encoding to GBK. Most other calls
 * follow one path: createMessage with a processor name, check the arguments, fill request fields,
 * sendMsgAndCheck, parse the reply with a NetSignAgentUtil helper, then freeObjects. The
 * *AllService calls instead use cm.sendAll and record each service's outcome in a map supplied by
 * the caller, rather than throwing.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;

/**
 * Requests reuse general NSMessage fields for this API: BankID carries the key label, SignCertType
 * the key type, TransCert the overwrite flag, UsedTSA the encryption-key-pair flag, and CryptoText
 * or BankName the "public:private" key text.
 */
public class NSSAgent extends NetSignAgent
{
	public static String KEYTYPE_SM2 = "SM2";
	public static String KEYTYPE_RSA = "RSA";

	/**
	 * 初始化接口
	 * 
	 * @return 操作结果
	 */
	public static int initialize(NetSignService[] services, boolean poolFlag)
	{
		if (services == null || services.length == 0)
		{
			// An empty or null service list is rejected before any shared setting is changed.
			return -1026;
		}
		NetSignAgentRes.setUseConnectionPool(poolFlag);
		if (poolFlag)
		{
			// The pool size is taken from the first service only, even when several services are
			// passed.
			NetSignAgentRes.setMaxPoolSize(services[0].getPoolSize());
		}
		// cm is created only when it is null, so a second call adds its services to the existing
		// manager rather than replacing it.
		if (cm == null)
		{
			cm = new CommunitorManager(false);
		}
		int length = services.length;
		for (int i = 0; i < length; i++)
		{
			cm.addService(services[i]);
		}
		ExtendedConfig.setEncoding("GBK");
		return 1;
	}

	/**
	 * 生成密钥对
	 * 
	 * @return 密钥对结果数组
	 */
	public static String[] generatedKeyPair(String keyLable, String keyType, boolean isCover)
			throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSGenKeyPairProcessor");
		// The message is created before the checks, so a failed check throws without sending
		// anything.
		if (keyLable == null || keyLable.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keylable is null.");
		}
		req.setBankID(keyLable);
		if (keyType == null || keyType.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keyType is null.");
		}
		req.setSignCertType(keyType);
		// isCover goes into TransCert; it decides whether an existing key under the same label is
		// overwritten.
		req.setTransCert(isCover);
		NSMessage res = sendMsgAndCheck(req);
		String[] result = NetSignAgentUtil.genKeyPairResult(res);
		freeObjects(req, res);
		return result;
	}

	public static String[] generatedSessionKeyPair(String encKeyLable, String keyType)
			throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSGenKeyPairProcessor");
		// Only keyType is checked here; encKeyLable may be null or empty and is sent in EncCertDN,
		// and no BankID is set.
		if (keyType == null || keyType.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keyType is null.");
		}
		req.setSignCertType(keyType);
		req.setEncCertDN(encKeyLable);
		NSMessage res = sendMsgAndCheck(req);
		String[] result = NetSignAgentUtil.genKeyPairResult(res);
		freeObjects(req, res);
		return result;
	}

	/**
	 * 取得密钥标识列表
	 * 
	 * @return 密钥标识列表，无结果时为null
	 */
	public static List getKeyLableList() throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSGetKeyPairListProcessor");
		NSMessage res = sendMsgAndCheck(req);
		ArrayList list = null;
		// The server returns every label in SignCertDN as one string joined by '$'.
		String kpls = res.getSignCertDN();
		// A null or empty string gives null, not an empty list. A string holding only separators
		// or blanks, such as "$ $", gives an empty list.
		if ((kpls != null) && (!kpls.equals("")))
		{
			list = new ArrayList();
			// Each piece is trimmed and blank pieces are dropped, so " a$$b " yields ["a", "b"].
			String[] pieces = kpls.split("\\$");
			for (int i = 0; i < pieces.length; i++)
			{
				if (!pieces[i].trim().equals(""))
				{
					list.add(pieces[i].trim());
				}
			}
		}
		freeObjects(req, res);
		return list;
	}

	/**
	 * 删除密钥对
	 */
	public static int deleteKeyPair(String keyLable) throws NetSignAgentException, ServerProcessException
	{
		// The method returns 1 only on success. On failure the exception propagates, so the error
		// codes assigned in the catch blocks are not returned.
		int result = 1;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSDeleteKeyPairProcessor");
			if (keyLable == null || keyLable.equals(""))
			{
				throw new NetSignAgentException("Parameter error: keylable is null.");
			}
			req.setBankID(keyLable);
			NSMessage res = sendMsgAndCheck(req);
			freeObjects(req, res);
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 从所有服务删除密钥对
	 * 
	 * @param keyLable
	 * @return
	 */
	public static int deleteKeyPairFromAllService(String keyLable, HashMap resultsMap)
	{
		int result = 1;
		NSMessage req = NetSignAgentUtil.createMessage("NSSDeleteKeyPairProcessor");
		// These checks set -1050 instead of throwing, and the method returns it before anything is
		// sent.
		if (keyLable == null || keyLable.equals(""))
		{
			result = -1050;
		}
		if (resultsMap == null)
		{
			result = -1050;
		}
		if (result < 0)
		{
			return result;
		}
		req.setBankID(keyLable);
		// sendAll sends the same request to every service in cm. Each reply goes into its own slot
		// of the returned array, and a slot may be null.
		NSMessageOpt[] resps = cm.sendAll(req);
		int[] results = new int[resps.length];
		for (int i = 0; i < results.length; i++)
		{
			if (resps[i] == null)
			{
				// A null reply is skipped, so that service has no entry in resultsMap.
				continue;
			}
			results[i] = resps[i].getResult();
			String res = String.valueOf(results[i]);
			if (resps[i].getErrMsg() != null && !resps[i].getErrMsg().equals(""))
			{
				// The map value is the result code, with ":" and the server's message appended
				// when there is one. For example, code -1 with message "x" becomes "-1:x".
				res = new StringBuffer(String.valueOf(res)).append(":").append(resps[i].getErrMsg()).toString();
			}
			// Entries are keyed by service address. An existing entry for the same address is
			// overwritten.
			resultsMap.put(resps[i].getAddress(), res);
		}
		// The return value reports only whether the arguments passed the checks. Each service's
		// success or failure is read from resultsMap.
		return result;
	}

	/**
	 * 导出密钥对
	 * 
	 * @param keyLable
	 *            密钥标识
	 * @return 密钥对
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static String[] exportKeyPair(String keyLable, boolean isEncKeyPair)
			throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSExportKeyPairProcessor");
		if (keyLable == null || keyLable.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keylable is null.");
		}
		req.setBankID(keyLable);
		// UsedTSA carries isEncKeyPair here; the one-argument overload below always sends true.
		req.setUsedTSA(isEncKeyPair);
		NSMessage res = sendMsgAndCheck(req);
		// genKeyPairResult turns the reply into the string array that is returned.
		String[] kps = NetSignAgentUtil.genKeyPairResult(res);
		freeObjects(req, res);
		return kps;
	}

	/**
	 * 导出密钥对
	 * 
	 * @param keyLable
	 *            密钥标识
	 * @return 密钥对
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static String[] exportKeyPair(String keyLable)
			throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSExportKeyPairProcessor");
		if (keyLable == null || keyLable.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keylable is null.");
		}
		req.setBankID(keyLable);
		// This always sends true, the same as calling the two-argument overload with isEncKeyPair
		// true.
		req.setUsedTSA(true);
		NSMessage res = sendMsgAndCheck(req);
		String[] kps = NetSignAgentUtil.genKeyPairResult(res);
		freeObjects(req, res);
		return kps;
	}

	/**
	 * 导入密钥对
	 * 
	 * @param keyLable
	 *            密钥标识
	 * @param keypair
	 *            密钥对
	 * @param isCover
	 *            键标识已存在时,是否覆盖 true:覆盖; false:不覆盖
	 * @return
	 */
	public static int importKeyPair(String keyLable, String[] keypair, boolean isCover)
			throws NetSignAgentException, ServerProcessException
	{
		// keypair must be non-null with at least two elements. Otherwise indexing it throws a
		// runtime exception, which the catch blocks below do not handle.
		int result = 1;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSImportKeyPairProcessor");
			if (keyLable == null || keyLable.equals(""))
			{
				throw new NetSignAgentException("Parameter error: keylable is null.");
			}
			req.setBankID(keyLable);
			if (keypair[0] == null || keypair[0].equals(""))
			{
				throw new NetSignAgentException("Parameter error: publickey is null.");
			}
			if (keypair[1] == null || keypair[1].equals(""))
			{
				throw new NetSignAgentException("Parameter error: privatekey is null.");
			}
			// The public and private key strings are joined as "public:private" and turned into
			// bytes with the platform default charset.
			req.setCryptoText(new StringBuffer(String.valueOf(keypair[0])).append(":").append(keypair[1]).toString()
					.getBytes());
			req.setTransCert(isCover);
			// UsedTSA is fixed at true, the same as the five-argument overload with isEncKeyPair
			// true.
			req.setUsedTSA(true);
			NSMessage res = sendMsgAndCheck(req);
			freeObjects(req, res);
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	public static int importKeyPair(String keyLable, String[] keypair, boolean isCover, boolean isEncKeyPair)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSImportKeyPairProcessor");
			if (keyLable == null || keyLable.equals(""))
			{
				throw new NetSignAgentException("Parameter error: keylable is null.");
			}
			req.setBankID(keyLable);
			// Both elements must be non-empty before the key-type check below, so the null tests
			// inside it can never fail.
			if (keypair[0] == null || keypair[0].equals("") || keypair[1] == null || keypair[1].equals(""))
			{
				throw new NetSignAgentException("Parameter error: keypair input illegality.");
			}
			// A three-character element is read as a key type: it is upper-cased into SignCertType
			// and blanked in the caller's array. For example, {"sm2", "PRIV"} sends type "SM2" and
			// text ":PRIV". Element 0 is tested first, so when both elements have three characters
			// only element 0 is used.
			if (keypair[0] != null && keypair[0].length() == 3)
			{
				req.setSignCertType(keypair[0].toUpperCase());
				keypair[0] = "";
			} else if (keypair[1] != null && keypair[1].length() == 3)
			{
				req.setSignCertType(keypair[1].toUpperCase());
				keypair[1] = "";
			}
			req.setCryptoText(new StringBuffer(String.valueOf(keypair[0])).append(":").append(keypair[1]).toString()
					.getBytes());
			req.setTransCert(isCover);
			// Unlike the three-argument overload, the encryption-key-pair flag comes from the
			// caller.
			req.setUsedTSA(isEncKeyPair);
			NSMessage res = sendMsgAndCheck(req);
			freeObjects(req, res);
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 导入密钥对到所有服务
	 * 
	 * @param keyLable
	 *            密钥标识
	 * @param keypair
	 *            密钥对
	 * @param isCover
	 *            键标识已存在时,是否覆盖 true:覆盖; false:不覆盖
	 * @return
	 */
	public static int importKeyPair2AllService(String keyLable, String[] keypair, boolean isCover, HashMap resultsMap)
	{
		int result = 1;
		NSMessage req = NetSignAgentUtil.createMessage("NSSImportKeyPairProcessor");
		if (keyLable == null || keyLable.equals(""))
		{
			result = -1050;
		}
		// BankID is set before the result of the checks is known. If the checks fail, the request
		// is never sent.
		req.setBankID(keyLable);
		if (keypair[0] == null || keypair[0].equals(""))
		{
			result = -1050;
		}
		if (keypair[1] == null || keypair[1].equals(""))
		{
			result = -1050;
		}
		if (resultsMap == null)
		{
			result = -1050;
		}
		if (result < 0)
		{
			// Every failed check gives the same -1050, so the caller cannot tell which argument
			// was rejected.
			return result;
		}
		req.setCryptoText(new StringBuffer(String.valueOf(keypair[0])).append(":").append(keypair[1]).toString()
				.getBytes());
		req.setTransCert(isCover);
		// UsedTSA is fixed at true, as in the single-service three-argument import.
		req.setUsedTSA(true);
		NSMessageOpt[] resps = cm.sendAll(req);
		int[] results = new int[resps.length];
		for (int i = 0; i < results.length; i++)
		{
			if (resps[i] == null)
			{
				continue;
			}
			results[i] = resps[i].getResult();
			String res = String.valueOf(results[i]);
			if (resps[i].getErrMsg() != null && !resps[i].getErrMsg().equals(""))
			{
				res = new StringBuffer(String.valueOf(res)).append(":").append(resps[i].getErrMsg()).toString();
			}
			resultsMap.put(resps[i].getAddress(), res);
		}
		return result;
	}

	public static int importKeyPair2AllService(String keyLable, String[] keypair, boolean isCover, HashMap resultsMap,
			boolean isEncKeyPair)
	{
		int result = 1;
		NSMessage req = NetSignAgentUtil.createMessage("NSSImportKeyPairProcessor");
		if (keyLable == null || keyLable.equals(""))
		{
			result = -1050;
		}
		if (keypair[0] == null || keypair[0].equals("") || keypair[1] == null || keypair[1].equals(""))
		{
			result = -1050;
		}
		// The key-type check runs before the resultsMap check, so the caller's keypair array can
		// have an element blanked even when -1050 is returned.
		if (keypair[0] != null && keypair[0].length() == 3)
		{
			req.setSignCertType(keypair[0].toUpperCase());
			keypair[0] = "";
		} else if (keypair[1] != null && keypair[1].length() == 3)
		{
			req.setSignCertType(keypair[1].toUpperCase());
			keypair[1] = "";
		}
		req.setBankID(keyLable);
		if (resultsMap == null)
		{
			result = -1050;
		}
		if (result < 0)
		{
			return result;
		}
		req.setCryptoText(new StringBuffer(String.valueOf(keypair[0])).append(":").append(keypair[1]).toString()
				.getBytes());
		req.setTransCert(isCover);
		// The caller's isEncKeyPair goes into UsedTSA. The reply handling below works the same way
		// as in the four-argument overload.
		req.setUsedTSA(isEncKeyPair);
		NSMessageOpt[] resps = cm.sendAll(req);
		int[] results = new int[resps.length];
		for (int i = 0; i < results.length; i++)
		{
			if (resps[i] == null)
			{
				continue;
			}
			results[i] = resps[i].getResult();
			String res = String.valueOf(results[i]);
			if (resps[i].getErrMsg() != null && !resps[i].getErrMsg().equals(""))
			{
				res = new StringBuffer(String.valueOf(res)).append(":").append(resps[i].getErrMsg()).toString();
			}
			resultsMap.put(resps[i].getAddress(), res);
		}
		return result;
	}

	/**
	 * 原文签名
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param keyLable
	 *            密钥标识
	 * @param algHash
	 *            杂凑算法
	 * @return 签名结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static String rawSign(byte[] plainText, String keyLable, String algHash)
			throws NetSignAgentException, ServerProcessException
	{
		// The label is checked before the message is created. algHash is sent without any check.
		if (keyLable == null || keyLable.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keylable is null.");
		}
		NSMessage req = NetSignAgentUtil.createMessage("NSSRAWSignProcessor");
		byte[] plainBytes = plainText;
		// The plaintext goes through checkAndZip and then checkAndEncrypt. Each helper is given
		// the request, and the bytes they return, not the caller's array, are what is sent.
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setBankID(keyLable);
		req.setDigestAlg(algHash);
		NSMessage res = sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		// Only the "Base64_Signed_Text" entry of the parsed result is returned.
		return result.getStringResult("Base64_Signed_Text");
	}

	/**
	 * 原文签名
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param encKeyLabel
	 *            第二密钥标识
	 * @param keyPair
	 *            密钥对
	 * @param keyType
	 *            密钥类型
	 * @param algHash
	 *            杂凑算法
	 * @return 签名结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static String rawSignWithSessionKey(byte[] plainText, String encKeyLabel, String[] keyPair, String keyType,
			String algHash)
			throws NetSignAgentException, ServerProcessException
	{
		// The only check is for a null or empty array. keyPair needs at least two elements,
		// because keyPair[1] is read below.
		if (keyPair == null || keyPair.length == 0)
		{
			throw new NetSignAgentException("Parameter error: keyPair is null.");
		}
		NSMessage req = NetSignAgentUtil.createMessage("NSSRAWSignProcessor");
		byte[] plainBytes = plainText;
		// Unlike rawSign, the plaintext here is sent as given, without the zip and encrypt
		// helpers.
		req.setPlainText(plainBytes);
		req.setEncCertDN(encKeyLabel);
		req.setSignCertType(keyType);
		req.setDigestAlg(algHash);
		// The session key pair goes in CryptoText as "keyPair[0]:keyPair[1]", and encKeyLabel goes
		// in EncCertDN, rather than a label in BankID.
		req.setCryptoText(new StringBuffer(String.valueOf(keyPair[0])).append(":").append(keyPair[1]).toString()
				.getBytes());
		NSMessage res = sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return result.getStringResult("Base64_Signed_Text");
	}

	/**
	 * 原文验签
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param signedData
	 *            签名结果
	 * @param keyPair
	 *            密钥对BASE64格式
	 * @param algHash
	 *            杂凑算法
	 * @return 验签结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static int rawSignVerifyWithSessionKey(byte[] plainText, String signedData, String[] keyPair, String keyType,
			String algHash)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		NetSignResult re;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSRAWVerifyProcessor");
			plainText = NetSignAgentUtil.checkAndZip(plainText, req);
			plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
			// signedData is a string that NetSignAgentUtil.decode turns into bytes for CryptoText;
			// the byte[] overloads below skip this step.
			byte[] signedBytes = NetSignAgentUtil.decode(signedData);
			req.setCryptoText(signedBytes);
			req.setPlainText(plainText);
			// For verification the key pair goes in BankName, not in CryptoText, because
			// CryptoText already holds the signature.
			req.setBankName(new StringBuffer(String.valueOf(keyPair[0])).append(":").append(keyPair[1]).toString());
			req.setDigestAlg(algHash);
			req.setSignCertType(keyType);
			NSMessageOpt res = sendMsgAndCheck(req);
			re = NetSignAgentUtil.rawVerifyResult(res);
			freeObjects(req, res);
			// On success the verification result code from rawVerifyResult is returned. On failure
			// the exception propagates.
			result = re.getResult();
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 原文验签
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param signedData
	 *            签名结果
	 * @param algHash
	 *            杂凑算法
	 * @param pubkey
	 *            公钥BASE64格式
	 * @return 验签结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static int rawSignVerify(byte[] plainText, String signedData, String algHash, String pubkey)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		NetSignResult re;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSRAWVerifyProcessor");
			plainText = NetSignAgentUtil.checkAndZip(plainText, req);
			plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
			byte[] signedBytes = NetSignAgentUtil.decode(signedData);
			req.setCryptoText(signedBytes);
			req.setPlainText(plainText);
			// pubkey must be Base64 text. It is decoded and rebuilt with getRSAPublicKey, and no
			// key type is sent with it.
			req.setPublicKey(NetSignAgentUtil.getRSAPublicKey(Base64.decode(pubkey)));
			req.setDigestAlg(algHash);
			NSMessageOpt res = sendMsgAndCheck(req);
			re = NetSignAgentUtil.rawVerifyResult(res);
			freeObjects(req, res);
			result = re.getResult();
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 原文验签
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param signedData
	 *            签名结果
	 * @param algHash
	 *            杂凑算法
	 * @param pubkey
	 *            公钥BASE64格式
	 * @return 验签结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static int rawSignVerify(byte[] plainText, byte[] signedData, String algHash, String pubkey)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		NetSignResult re;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSRAWVerifyProcessor");
			plainText = NetSignAgentUtil.checkAndZip(plainText, req);
			plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
			// The signature bytes are sent as given, with no decoding.
			req.setCryptoText(signedData);
			req.setPlainText(plainText);
			req.setPublicKey(NetSignAgentUtil.getRSAPublicKey(Base64.decode(pubkey)));
			req.setDigestAlg(algHash);
			NSMessageOpt res = sendMsgAndCheck(req);
			re = NetSignAgentUtil.rawVerifyResult(res);
			freeObjects(req, res);
			result = re.getResult();
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 原文验签
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param signedData
	 *            签名结果
	 * @param algHash
	 *            杂凑算法
	 * @param keylable
	 *            密钥标识
	 * @return 验签结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static int rawSignVerifyByKeyLable(byte[] plainText, String signedData, String algHash, String keylable)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		NetSignResult re;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSRAWVerifyProcessor");
			plainText = NetSignAgentUtil.checkAndZip(plainText, req);
			plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
			byte[] signedBytes = NetSignAgentUtil.decode(signedData);
			req.setCryptoText(signedBytes);
			req.setPlainText(plainText);
			// The server looks up the verifying key by label in BankID. Unlike rawSign, the label
			// is not checked here.
			req.setBankID(keylable);
			req.setDigestAlg(algHash);
			NSMessageOpt res = sendMsgAndCheck(req);
			re = NetSignAgentUtil.rawVerifyResult(res);
			freeObjects(req, res);
			result = re.getResult();
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/**
	 * 原文验签
	 * 
	 * @param plainText
	 *            原文字节数组
	 * @param signedData
	 *            签名结果
	 * @param algHash
	 *            杂凑算法
	 * @param keylable
	 *            密钥标识
	 * @return 验签结果
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public static int rawSignVerifyByKeyLable(byte[] plainText, byte[] signedData, String algHash, String keylable)
			throws NetSignAgentException, ServerProcessException
	{
		int result = 1;
		NetSignResult re;
		try
		{
			NSMessage req = NetSignAgentUtil.createMessage("NSSRAWVerifyProcessor");
			plainText = NetSignAgentUtil.checkAndZip(plainText, req);
			plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
			req.setCryptoText(signedData);
			req.setPlainText(plainText);
			// This is the same as the string-signature overload, except that the raw signature
			// bytes go into CryptoText directly.
			req.setBankID(keylable);
			req.setDigestAlg(algHash);
			NSMessageOpt res = sendMsgAndCheck(req);
			re = NetSignAgentUtil.rawVerifyResult(res);
			freeObjects(req, res);
			result = re.getResult();
		} catch (NetSignAgentException e)
		{
			result = e.getErrorCode();
			throw e;
		} catch (ServerProcessException e)
		{
			result = e.getErrorCode();
			throw e;
		}
		return result;
	}

	/*
	 * 生成P10请求
	 */
	public static String[] genP10(String certDN, String keyLable, String keyType, boolean isCover)
			throws NetSignAgentException, ServerProcessException
	{
		NSMessage req = NetSignAgentUtil.createMessage("NSSGenP10Processor");
		if (keyType == null || keyType.equals(""))
		{
			throw new NetSignAgentException("Parameter error: keyType is null ");
		}
		// This check trims the label first, so a label of spaces only is rejected here, while
		// other calls only reject an empty string.
		if (keyLable == null || keyLable.trim().equals(""))
		{
			throw new NetSignAgentException("Parameter error: keyLable is null ");
		}
		// A label containing '&' is rejected before the request is sent.
		if (keyLable.contains("&"))
		{
			throw new NetSignAgentException("Parameter error: keyLable contains & ");
		}
		if (certDN == null || certDN.equals(""))
		{
			throw new NetSignAgentException("Parameter error: certDN is null ");
		}
		// The subject DN goes in SignCertDN, and the reply is parsed as a string array by the same
		// genKeyPairResult used for key generation.
		req.setSignCertDN(certDN);
		req.setBankID(keyLable);
		req.setSignCertType(keyType);
		req.setTransCert(isCover);
		NSMessage res = sendMsgAndCheck(req);
		String[] result = NetSignAgentUtil.genKeyPairResult(res);
		freeObjects(req, res);
		return result;
	}
}
