/*
 * Helpers for building and protecting JSON messages: they pad and encrypt text with a
 * caller-supplied symmetric key, read JSON values back as strings, and build the key=value&
 * strings that get signed. The two sign-string builders collect a message's keys, sort them, drop
 * excluded or empty entries through getValueByKey and notEmpty, and join the rest.
 * symmEncryptLocal and symmDecryptLocal wrap paddingText and unPaddingText around
 * NetSignAgentUtil.symmCipher, so a NoPadding model can carry text whose length is not a block
 * multiple. No state is kept between calls; every member is static.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import nbcb.cn.com.infosec.netsign.agent.digest.SHA256Digest;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.json.JsonObject;
import nbcb.cn.com.infosec.netsign.json.JsonParser;
import nbcb.cn.com.infosec.netsign.json.JsonValueArray;
import nbcb.cn.com.infosec.netsign.json.JsonValueBoolean;
import nbcb.cn.com.infosec.netsign.json.JsonValueDirect;
import nbcb.cn.com.infosec.netsign.json.JsonValueNull;
import nbcb.cn.com.infosec.netsign.json.JsonValueNumber;
import nbcb.cn.com.infosec.netsign.json.JsonValueObject;
import nbcb.cn.com.infosec.netsign.json.JsonValueString;

public class PBCAgent2GUtil {
	
	public static final String CUPSTC_JSONKEY_CERFILE = "cerFile";
	
	public static final String CUPSTC_JSONKEY_TXNTYPE = "txnType";
	/**
	 * This key is left out of the sign string by both getCUPSTCSignString and getCUPCQSignString.
	 */
	public static final String CUPSTC_JSONKEY_SIGNATURE = "signature";
	public static final String CUPSTC_JSONKEY_ENCRYPTDATA = "encryptData";
	public static final String CUPSTC_JSONKEY_NEWKEY = "newKey";
	public static final String CUPSTC_JSONKEY_KEYTYPE = "keyTp";
	public static final String CUPSTC_JSONKEY_KEYLABEL = "keyLabel";
	/**
	 * Both image keys are signed as the uppercase hex SHA-256 of their value, not as the value
	 * itself.
	 */
	public static final String CUPSTC_JSONKEY_IDCARDPICP = "idCardPicP";
	public static final String CUPSTC_JSONKEY_IDCARDPICN = "idCardPicN";
	public static final String CUPSTC_JSONKEY_RISKINFO = "riskInfo";
	
	public static final String CUPSTC_TXNTYPE_DOWNLOADCERT = "SA008";
	public static final String CUPSTC_TXNTYPE_RESETKEY = "SA009";
	public static final String CUPSTC_TXNTYPE_IMAGECOLLECTION = "SA029";

	
	public static final String CUPCQP_NOSIGN = "NoSign";
	
	public static final String CUPCQP_Encoding = "utf-8";
	public static final String CUPCQP_SIGN_MODEL = "SHA256";
	public static final String CUPCQP_SYMMENC_ALG = "DESede";
	public static final String CUPCQP_SYMMENC_MODEL = "/ECB/PKCS5Padding";
	
	public static final String CUPCQP_JSONKEY_CARDNO = "cardNo";
	public static final String CUPCQP_JSONKEY_MOBILE = "mobile";
	public static final String CUPCQP_JSONKEY_REALNM = "realNm";
	public static final String CUPCQP_JSONKEY_CERTIFID = "certifId";
	public static final String CUPCQP_JSONKEY_ACCTYPE = "accType";
	public static final String CUPCQP_JSONKEY_CERTTYPE = "certType";
	public static final String CUPCQP_JSONKEY_APPID = "appId";
	public static final String CUPCQP_JSONKEY_INDUSRID = "indUsrId";
	public static final String CUPCQP_JSONKEY_NONCESTR = "nonceStr";
	public static final String CUPCQP_JSONKEY_TIMESTAMP = "timestamp";
	public static final String CUPCQP_JSONKEY_CHNl = "chnl";
	public static final String CUPCQP_JSONKEY_SYMMETRICKEY = "symmetricKey";
	public static final String CUPCQP_JSONKEY_SIGNATURE = "signature";	
	
	/**
	 * Excluded from the sign string built by getCUPCQSignString.
	 */
	public static final String ENC_INFOSEC_ENCODING = "infosecEncoding";

	
	
	
	/**
	 * Zero-fills text up to the next whole cipher block, but only when the model names NOPADDING
	 * (case-insensitive); otherwise the input array itself is returned. Example: 13 bytes with an
	 * 8-byte block gives (13/8)*8+8 = 16 bytes, the last 3 zero; an exact multiple is returned
	 * unchanged.
	 */
	public static byte[] paddingText(byte[] text, String model, String alg) throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException 
	{
		byte[] out = text;
		if (model.toUpperCase().indexOf("NOPADDING") > -1)
		{
			Cipher cp = Cipher.getInstance(alg);
			int blockSize = cp.getBlockSize();
			// A block size of 0 means a stream cipher, so no padding applies.
			if (blockSize != 0)
			{
				if (text.length % blockSize != 0)
				{
					out = new byte[((text.length / blockSize) * blockSize) + blockSize];
					System.arraycopy(text, 0, out, 0, text.length);
				}
			}
		}
		return out;
	}
	
	/**
	 * Reverses paddingText by dropping trailing 0x00 bytes, at most one block's worth, when the
	 * model names NOPADDING. Example: a 16-byte result ending in 3 zeros with an 8-byte block
	 * comes back as 13 bytes.
	 */
	public static byte[] unPaddingText(byte[] text, String model, String alg) throws NoSuchAlgorithmException, NoSuchPaddingException 
	{
		byte[] out = text;
		if (model.toUpperCase().indexOf("NOPADDING") > -1)
		{
			Cipher cp = Cipher.getInstance(alg);
			int blockSize = cp.getBlockSize();
			if (blockSize != 0)
			{
				int i = 0;
				while (i < blockSize && out[out.length - 1 - i] == 0x00)
				{
					i++;
				}
				
				out = new byte[out.length - i];
				System.arraycopy(text, 0, out, 0, out.length);
			}
		}
		return out;
	}

	/**
	 * 使用本地对称密钥明文进行对称加密
	 * @param plainText 待加密数据
	 * @param symmKeyPlain 对称密钥本地明文
	 * @param alg 算法
	 * @param model 模式及填充
	 * @return Base64编码的密文
	 */
	public static String symmEncryptLocal(String plainText, byte[] symmKeyPlain, String alg, String model) {
		// The text is UTF-8 encoded and passed through paddingText before the cipher call, so a
		// NoPadding model receives whole blocks; the cipher output is returned Base64-encoded.
		byte[] symmKeyCipher  = null;
		try {
			symmKeyCipher = NetSignAgentUtil.symmCipher(paddingText(plainText.getBytes(CUPCQP_Encoding), model, alg), symmKeyPlain , null, alg, model, 1);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return Base64.encode(symmKeyCipher);
	}
	
	/**
	 * 使用本地对称密钥明文进行对称解密
	 * @param encData 待解密的Base64编码数据
	 * @param symmKeyPlain 对称密钥本地明文
	 * @param alg 算法
	 * @param model 模式及填充
	 * @return 解密后的明文
	 */
	public static String symmDecryptLocal(String encData, byte[] symmKeyPlain, String alg, String model) {
		byte[] symmKeyCipher  = null;
		try {
			// Any Base64 or cipher failure is printed and yields null.
			symmKeyCipher = NetSignAgentUtil.symmCipher(Base64.decode(encData), symmKeyPlain, null, alg, model, 2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			// Padding zeros are stripped before the bytes are decoded with the platform default
			// charset.
			return new String(unPaddingText(symmKeyCipher, model, alg));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Returns the value stored under key as a String, or "" when the object is null, the key is
	 * empty, or the value is of none of the listed JSON value types; a null from getValue fails
	 * every instanceof test and so also gives "".
	 */
	public static String getValueByKey(JsonObject jsonObject, String key) {
		if (jsonObject == null || "".equals(key)) {
			return "";
		}
		if (jsonObject.getValue(key) instanceof JsonValueString) {
			return (String) ((JsonValueString) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueObject) {
			return (String) ((JsonValueObject) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueArray) {
			return (String) ((JsonValueArray) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueBoolean) {
			return (String) ((JsonValueBoolean) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueDirect) {
			return (String) ((JsonValueDirect) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueNull) {
			return (String) ((JsonValueNull) jsonObject.getValue(key)).getValue();
		} else if (jsonObject.getValue(key) instanceof JsonValueNumber) {
			return (String) ((JsonValueNumber) jsonObject.getValue(key)).getValue();
		} else {
			return "";
		}
	}


	/**
	 * Builds the plain text to sign: keys sorted ascending, symmetricKey, signature and
	 * infosecEncoding skipped regardless of case, empty values skipped, the rest joined as
	 * key=value&, with the final '&' removed. Example: {b:"2", a:"1", signature:"x"} gives
	 * "a=1&b=2".
	 */
	public static String getCUPCQSignString(JsonObject json)
	{
		StringBuffer signPlain = new StringBuffer();

		int count = 0;
		Enumeration k = json.getNames();
		while (k.hasMoreElements())
		{
			k.nextElement();
			count++;
		}
		String[] names = new String[count];

		// The enumeration is fetched again because the counting pass above used it up; counting
		// first is needed to size the array.
		k = json.getNames();
		count = 0;
		while (k.hasMoreElements())
		{
			String e = (String) k.nextElement();
			names[count++] = e;

		}
		// 按照字典升序排序
		Arrays.sort(names);


		for (int i = 0; i < names.length; i++)
		{
			if (CUPCQP_JSONKEY_SYMMETRICKEY.toUpperCase().equals(names[i].toUpperCase()) || CUPCQP_JSONKEY_SIGNATURE.toUpperCase().equals(names[i].toUpperCase())
					|| ENC_INFOSEC_ENCODING.toUpperCase().equals(names[i].toUpperCase()))
			{
				continue;
			}

			// 获取当前key所对应的value值
			String value = getValueByKey(json,names[i]);

			if (notEmpty(value))
			{
				signPlain.append(names[i]).append("=").append(value).append("&");
			}
		}


		String signString = signPlain.toString();


		// Cuts off the trailing '&' left by the last appended pair.
		return signString.substring(0, signString.length() - 1);
	}

	/**
	 * Same sorted key=value& scheme as getCUPCQSignString, but only the signature key is skipped,
	 * image values are replaced by their digest, and the trailing '&' is kept. Example:
	 * {txnType:"SA008", signature:"x"} gives "txnType=SA008&".
	 */
	public static String getCUPSTCSignString(JsonObject json)
	{
		StringBuffer signPlain = new StringBuffer();

		int count = 0;
		Enumeration k = json.getNames();
		while (k.hasMoreElements())
		{
			k.nextElement();
			count++;
		}
		String[] names = new String[count];

		k = json.getNames();
		count = 0;
		while (k.hasMoreElements())
		{
			String e = (String) k.nextElement();
			names[count++] = e;

		}
		// 按照字典升序排序
		Arrays.sort(names);


		for (int i = 0; i < names.length; i++)
		{

			if (CUPSTC_JSONKEY_SIGNATURE.toUpperCase().equals(names[i].toUpperCase()))
			{
				continue;
			}

			String value = getValueByKey(json,names[i]);
			if (notEmpty(value))
			{
				// 身份证图片以其SHA256摘要的十六进制大写形式参与签名
				if (CUPSTC_JSONKEY_IDCARDPICN.equals(names[i]) || CUPSTC_JSONKEY_IDCARDPICP.equals(names[i]))
				{
					byte[] digest = new byte[32];
					// The digest is taken over the value's bytes in the platform default charset.
					byte[] bytes = value.getBytes();
					SHA256Digest sha256Digest = new SHA256Digest();
					sha256Digest.update(bytes, 0, bytes.length);

					sha256Digest.doFinal(digest, 0);
					value = Utils.toHexString(digest).toUpperCase();
				}
				signPlain.append(names[i]).append("=").append(value).append("&");
			}
		}

		String signString = signPlain.toString();

		return signString;
	}
	
	
	/**
	 * 向json中存入一个string类型的值
	 * @param json
	 * @param key
	 * @param value
	 */
	public static void putStringToJson(JsonObject json, String key, String value) {
		JsonValueString j = new JsonValueString();
		j.setValue(value);
		json.put(key, j);
	}
	

	/**
	 * 向json中放入第三个参数中，json格式的值
	 * @param json
	 * @param keyname
	 * @param valueObjstr 格式为json
	 * @param jsonpar
	 */
	public static void putObjectToJson(JsonObject json, String keyname, String valueObjstr, JsonParser jsonpar) {
		// valueObjstr is parsed as JSON with the supplied parser and stored as a nested object
		// under keyname.
		JsonValueObject j = new JsonValueObject();
		j.setValue(jsonpar.parse(valueObjstr.toCharArray()));
		json.put(keyname, j);
	}

	/**
	 * True for any non-null object other than an empty String; a blank such as " " counts as not
	 * empty.
	 */
	public static boolean notEmpty(Object o)
	{
		return (o != null && !"".equals(o));
	}

	public static boolean empty(Object o)
	{
			return (o == null || "".equals(o));
	}
	
	
}
