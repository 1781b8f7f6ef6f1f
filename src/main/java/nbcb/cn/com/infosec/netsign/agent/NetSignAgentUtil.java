/*
 * Builds outgoing requests, prepares their payloads and turns server replies into NetSignResult
 * maps, alongside local Base64, DN, serial, digest, key and symmetric-cipher helpers. A request
 * starts with createMessage, and its payload bytes then pass through checkAndZip and
 * checkAndEncrypt, each of which marks the request only when it changes the bytes. On the way
 * back, the *Result methods call open, which reads the reply's own zip and encrypt flags, and
 * store each value under a fixed key such as Base64_Signed_Text or Byte_Array_Plain_Text. The zip
 * threshold, communicate mode, keys, DN order and serial format all come from NetSignAgentRes.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;

import nbcb.cn.com.infosec.jce.provider.JCESM2PublicKey;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.resource.AgentErrorRes;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.TransUtil;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.crypto.util.SoftCryptoImpl;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedData;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedDataParser;
import nbcb.cn.com.infosec.oscca.encryption.SM4ECB;

/**
 * 请求报文的生成、压缩加密，应答报文到 NetSignResult 的转换，以及本地编码与加解密工具
 */
public final class NetSignAgentUtil {

	/**
	 * Maps digest algorithm OIDs to the algorithm names used in this package; the map is mutable
	 * and is filled once by the static block below.
	 */
	public static final Map digestOIDName = new HashMap();

	static {
		digestOIDName.put("1.3.14.3.2.26", "SHA1");
		digestOIDName.put("2.16.840.1.101.3.4.2.4", "SHA224");
		digestOIDName.put("2.16.840.1.101.3.4.2.1", "SHA256");
		digestOIDName.put("2.16.840.1.101.3.4.2.2", "SHA384");
		digestOIDName.put("2.16.840.1.101.3.4.2.3", "SHA512");
		digestOIDName.put("1.2.840.113549.2.5", "MD5");
		digestOIDName.put("1.2.156.10197.1.401", "SM3");
	}

	/**
	 * Sets the processor, marks the message as a request and stamps the configured client id;
	 * payload fields are left to the caller.
	 */
	public static NSMessage createMessage(String processor) {
		NSMessage req = new NSMessage();
		req.setProcessor(processor);
		req.setType(TransUtil.REQUEST);
		req.setClientId(NetSignAgentRes.getClientId());
		return req;
	}

	/**
	 * Compresses only when zip mode is on and the data is at least the configured minimum length.
	 * Null or short data comes back unchanged and the request's zip flag stays unset, so the flag
	 * is set only when the bytes really are deflated.
	 */
	public static byte[] checkAndZip(byte[] data, NSMessage req) throws NetSignAgentException {
		if (!NetSignAgentRes.isZipMode() || data == null || data.length < NetSignAgentRes.getMinZipSize())
			return data;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(out);
			z.write(data);
			// Closing the deflater finishes the compressed stream; reading the buffer before this
			// would give truncated data.
			z.close();
			req.setZipMode(true);
			return out.toByteArray();
		} catch (IOException e) {
			throw new NetSignAgentException(AgentErrorRes.ZIP_MSG_ERROR, e.toString());
		}
	}

	public static byte[] checkOrZip(byte[] data, NSMessage req) throws NetSignAgentException {
		return checkAndZip(data, req);
	}

	/**
	 * Encrypts with RC4 under the configured session key, and only in encrypt mode; null data is
	 * returned untouched and leaves the request unmarked.
	 */
	public static byte[] checkAndEncrypt(byte[] data, NSMessage req) throws NetSignAgentException {
		if (NetSignAgentRes.getCommunicateMode() != TransUtil.COMMUNICATE_ENCRYPT_MODE || data == null)
			return data;
		try {
			data = SoftCryptoImpl.encrypt(SoftCryptoImpl.RC4, NetSignAgentRes.getSecKey(), data, null);
		} catch (Exception e) {
			throw new NetSignAgentException(AgentErrorRes.ENCRYPT_MSG_ERROR, e.toString());
		}
		// The mode, the encrypted key and its hash are set only after encryption succeeds, so a
		// failure leaves the request without encryption markers.
		req.setCommunicateMode(TransUtil.COMMUNICATE_ENCRYPT_MODE);
		req.setEncKey(NetSignAgentRes.getEncSecKey());
		req.setKeyHash(NetSignAgentRes.getKeyHash());
		return data;
	}

	/** 按应答自身的标志解密、解压一个数据项 */
	private static byte[] open(NSMessage res, byte[] v) throws NetSignAgentException {
		// Undoes the transforms in reverse order, decrypting first and then inflating. Each step
		// runs only if the reply's own flag says so, whatever the local settings are.
		if (v == null)
			return null;
		if (res.getCommunicateMode() == TransUtil.COMMUNICATE_ENCRYPT_MODE) {
			try {
				v = SoftCryptoImpl.decrypt(SoftCryptoImpl.RC4, NetSignAgentRes.getSecKey(), v, null);
			} catch (Exception e) {
				throw new NetSignAgentException(AgentErrorRes.DECRYPT_MSG_ERROR, e.toString());
			}
		}
		if (!res.isZipMode())
			return v;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(new InflaterInputStream(new ByteArrayInputStream(v)), out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new NetSignAgentException(AgentErrorRes.UNZIP_MSG_ERROR, e.toString());
		}
	}

	/**
	 * Copies to end of stream in 4096-byte chunks; neither stream is closed.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;)
			out.write(b, 0, n);
	}

	/**
	 * A null or empty timestamp text leaves the request unchanged; otherwise the TSA flag is set
	 * and the text is Base64-decoded into the request.
	 */
	public static void checkAndSetTSA(String tsaText, NSMessage req) throws NetSignAgentException {
		if (tsaText == null || tsaText.length() == 0)
			return;
		req.setUsedTSA(true);
		req.setTSAText(decode(tsaText));
	}

	public static byte[] decode(String b64) throws NetSignAgentException {
		try {
			return Base64.decode(b64);
		} catch (Exception e) {
			throw new NetSignAgentException(AgentErrorRes.BASE64_DECODE_ERROR, e.toString());
		}
	}

	public static String encode(byte[] b) {
		return Base64.encode(b);
	}

	/**
	 * Logs only when NetSignAgent has a debug writer. NSMessage contents are appended through
	 * getString, while other messages log just the text, and each line is flushed at once.
	 */
	public static void debug(String text, AbstractMessage msg) {
		PrintWriter w = NetSignAgent.getDebugWriter();
		if (w == null)
			return;
		w.println(new Date() + " " + text + (msg instanceof NSMessage ? ((NSMessage) msg).getString() : ""));
		w.flush();
	}

	/**
	 * Every reply result starts here, with the numeric result stored both as the int field and as
	 * the Result_Num string.
	 */
	private static NetSignResult result(NSMessage res) {
		NetSignResult r = new NetSignResult();
		r.setResult(res.getResult());
		r.put("Result_Num", String.valueOf(res.getResult()));
		return r;
	}

	private static NetSignResult result(NSMessage res, String key, byte[] v) throws NetSignAgentException {
		NetSignResult r = result(res);
		r.put(key, open(res, v));
		return r;
	}

	/** 签名证书信息，模板同 NetSignAgent.verifyCertificate */
	private static NetSignResult signer(NSMessageOpt res) {
		NetSignResult r = result(res);
		r.put("Sign_Subject", res.getSignSubject());
		r.put("Sign_Ser_Number", res.getSignSerNumber());
		r.put("Sign_Issuer_Subject", res.getSignIssuerSubject());
		r.put("Sign_Start_Time", res.getSignStartTime());
		r.put("Sign_End_Time", res.getSignEndtime());
		r.setSignCert(res.getCert());
		return r;
	}

	/**
	 * Signature bytes are kept raw under Base64_Signed_Text, and NetSignResult.getStringResult
	 * gives their Base64 text. XML and PDF signatures reuse this key.
	 */
	public static NetSignResult signatureResult(NSMessage res) throws NetSignAgentException {
		return result(res, "Base64_Signed_Text", res.getCryptoText());
	}

	public static NetSignResult xmlSignatureResult(NSMessage res) throws NetSignAgentException {
		return signatureResult(res);
	}

	public static NetSignResult pdfSignatureResult(NSMessage res) throws NetSignAgentException {
		return signatureResult(res);
	}

	public static NetSignResult pdfEncryptResult(NSMessage res) throws NetSignAgentException {
		return result(res, "Pdf_Encrypt_Text", res.getCryptoText());
	}

	public static NetSignResult envelopeResult(NSMessage res) throws NetSignAgentException {
		return result(res, "Base64_Enveloped_Text", res.getCryptoText());
	}

	public static NetSignResult barcodeResult(NSMessageOpt res) {
		NetSignResult r = result(res);
		r.put("Byte_Array_Bar_Code", res.getBcSymbology());
		return r;
	}

	/**
	 * Adds the attached plain text, opened according to the reply's flags, to the signer fields.
	 * Envelope decryption reuses this method, so its plain text sits under the same key.
	 */
	public static NetSignResult attachedVerifyResult(NSMessageOpt res) throws NetSignAgentException {
		NetSignResult r = signer(res);
		r.put("Byte_Array_Plain_Text", open(res, res.getPlainText()));
		return r;
	}

	public static NetSignResult decryptEnvelopeResult(NSMessageOpt res) throws NetSignAgentException {
		return attachedVerifyResult(res);
	}

	public static NetSignResult detachedVerifyResult(NSMessageOpt res) {
		return signer(res);
	}

	public static NetSignResult rawVerifyResult(NSMessageOpt res) {
		return signer(res);
	}

	public static NetSignResult TSASigVerifyResult(NSMessageOpt res) {
		NetSignResult r = signer(res);
		r.put("TSA_Generate_Time", res.getTSAGenerateTime());
		return r;
	}

	public static ArrayList pdfVerifyResult(NSMessageOpt res) {
		return res.getPDFVerifyResults();
	}

	public static ArrayList xmlVerifyResult(NSMessageOpt res) {
		return res.getXmlVerifyResults();
	}

	/**
	 * The opened value is split on ':' with limit -1 so trailing empty fields survive; for example
	 * "a:b:" gives a, b and an empty third part. The bytes are decoded with the platform charset.
	 */
	public static String[] genKeyPairResult(NSMessage res) throws NetSignAgentException {
		byte[] v = open(res, res.getCryptoText());
		return v == null ? null : new String(v).split(":", -1);
	}

	/**
	 * Fills verification fields from a locally checked certificate. Plain text is stored only when
	 * it is non-null, and the certificate object only when needCert is true. The subject, serial,
	 * issuer and time fields are still filled whenever cert is non-null.
	 */
	public static void setVerifyResult(byte[] plain, X509Certificate cert, boolean needCert, NetSignResult r) {
		if (plain != null)
			r.put("Byte_Array_Plain_Text", plain);
		r.setSignCert(needCert ? cert : null);
		if (cert == null)
			return;
		GenericCertificate g = new GenericCertificate(cert);
		ExtendInfoUtil x = new ExtendInfoUtil();
		r.put("Sign_Subject", g.getSubject());
		r.put("Sign_Ser_Number", g.getSer_number());
		r.put("Sign_Issuer_Subject", g.getIssuer_subject());
		r.put("Sign_Start_Time", x.getCertificateDetail(cert, 11));
		r.put("Sign_End_Time", x.getCertificateDetail(cert, 12));
	}

	public static X509Certificate transcertificate(X509Certificate c) throws NetSignAgentException {
		if (c == null)
			return null;
		try {
			return NetSignAgent.generateCertificate(c.getEncoded());
		} catch (Exception e) {
			throw new NetSignAgentException(AgentErrorRes.INVALID_BYTEARRAY_CONTENT, e.toString());
		}
	}

	/** 同 Byte2StringRotator 对公钥（tag 32）的处理 */
	public static PublicKey transpublickey(PublicKey k) throws NetSignAgentException {
		if (k == null)
			return null;
		return getRSAPublicKey(k.getEncoded());
	}

	/** 非 RSA 公钥（SM2 等，或裸的 64 字节公钥点）交给 JCESM2PublicKey */
	public static PublicKey getRSAPublicKey(byte[] enc) throws NetSignAgentException {
		try {
			// Encodings of 65 bytes or fewer, and any that Utils does not classify as
			// CERTIFICATE_TYPE_OTHER, go to JCESM2PublicKey; only the rest are parsed as X.509 RSA
			// keys. A null array fails inside the try and is reported as
			// INVALID_BYTEARRAY_CONTENT, like any other failure.
			if (enc.length <= 65 || Utils.getPublicKeyType(enc) != Utils.CERTIFICATE_TYPE_OTHER)
				return new JCESM2PublicKey(enc);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(enc));
		} catch (Exception e) {
			throw new NetSignAgentException(AgentErrorRes.INVALID_BYTEARRAY_CONTENT, e.toString());
		}
	}

	/**
	 * Prefers the signer certificate and falls back to the first embedded one. Bad Base64, a parse
	 * failure or a message without certificates all yield null rather than an exception.
	 */
	public static X509Certificate getCertificateFromP7(String b64P7) {
		try {
			PKCS7SignedData p7 = PKCS7SignedDataParser.parse(Base64.decode(b64P7), "INFOSEC");
			X509Certificate c = p7.getSignCert();
			return c != null ? c : (X509Certificate) p7.getCerts()[0];
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] getSignatureInPKCS7(byte[] p7, X509Certificate signer) throws ServerProcessException {
		try {
			return PKCS7SignedDataParser.parse(p7, "INFOSEC").getSignature();
		} catch (Exception e) {
			throw new ServerProcessException(-100004, "Unpackage PKCS7SignedData failed");
		}
	}

	/** orderdn：0 保持证书中的顺序，1 正向（C 在前、CN 在后），2 HTONL（CN 在前） */
	public static String getDN(String dn) {
		int order = NetSignAgentRes.getOrderDN();
		if (dn == null || order == 0)
			return dn;
		// Splits on commas or semicolons that are not preceded by a backslash, so escaped
		// separators stay inside their RDN.
		String[] p = dn.split("(?<!\\\\)[,;]");
		boolean cnFirst = p[0].trim().toUpperCase().startsWith("CN=");
		// Reverses when the wanted order disagrees with the current one. With order 1 and "CN=a,
		// O=b, C=CN", cnFirst is true, so reverse is true and the result is "C=CN,O=b,CN=a"; with
		// order 2 the same DN keeps its order. Any order other than 0 or 1 acts like 2, and parts
		// are trimmed and rejoined with plain commas.
		boolean reverse = (order == 1) == cnFirst;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < p.length; i++)
			b.append(i == 0 ? "" : ",").append(p[reverse ? p.length - 1 - i : i].trim());
		return b.toString();
	}

	/** snmode 0：十进制；其他：十六进制原样 */
	public static String dealSN(String hexSn) {
		// In mode 0 the hex serial is read as an unsigned number and printed in decimal, so "1F"
		// becomes "31"; a non-hex string throws NumberFormatException.
		return NetSignAgentRes.getSNMode() == 0 ? new BigInteger(hexSn, 16).toString() : hexSn;
	}

	public static byte[] digest(byte[] data, String alg) {
		return PBCAgent.messageDigest(data, alg);
	}

	public static byte[] getDataLength(int len) {
		return Utils.generateBytes(len);
	}

	/** flag 为 true 时按小端序 */
	public static int bytes2Int(byte[] b, boolean flag) {
		// With flag true only the first four bytes are used, and fewer than four throws
		// ArrayIndexOutOfBoundsException.
		return Utils.generateInt(flag ? new byte[] { b[3], b[2], b[1], b[0] } : b);
	}

	/** 重复的 [4 字节大端长度][内容]；截断的尾部被忽略 */
	public static byte[][] splitTextFromTransValue(byte[] v) {
		if (v == null)
			return null;
		ArrayList l = new ArrayList();
		int i = 0;
		while (i + 4 <= v.length) {
			byte[] len = new byte[4];
			System.arraycopy(v, i, len, 0, 4);
			int n = Utils.generateInt(len);
			i += 4;
			// A negative length, or one that runs past the end, stops parsing and keeps the parts
			// already read. For example, a header giving 2 followed by two bytes, then a header
			// giving 5 with only one byte left, yields a single part.
			if (n < 0 || n > v.length - i)
				break;
			byte[] part = new byte[n];
			System.arraycopy(v, i, part, 0, n);
			l.add(part);
			i += n;
		}
		return (byte[][]) l.toArray(new byte[l.size()][]);
	}

	public static byte[] xmlCanonical(byte[] xml) throws Exception {
		TransformService t = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
		t.init(null);
		OctetStreamData d = (OctetStreamData) t.transform(new OctetStreamData(new ByteArrayInputStream(xml)), null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(d.getOctetStream(), out);
		return out.toByteArray();
	}

	/**
	 * The transformation is alg + modePadding, so modePadding must carry its leading slash, as in
	 * "AES" + "/CBC/PKCS5Padding". A null iv initialises without IV parameters, and mode is a
	 * Cipher constant such as Cipher.ENCRYPT_MODE.
	 */
	private static Cipher cipher(byte[] key, byte[] iv, String alg, String modePadding, int mode) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(alg + modePadding);
		SecretKeySpec k = new SecretKeySpec(key, alg);
		if (iv == null)
			c.init(mode, k);
		else
			c.init(mode, k, new IvParameterSpec(iv));
		return c;
	}

	public static byte[] symmCipher(byte[] data, byte[] key, byte[] iv, String alg, String modePadding, int mode)
			throws GeneralSecurityException {
		return cipher(key, iv, alg, modePadding, mode).doFinal(data);
	}

	/** 流式加解密，不关闭流 */
	public static void symmCipher(InputStream in, OutputStream out, byte[] key, byte[] iv, String alg, String modePadding,
			int mode) throws IOException, GeneralSecurityException {
		copy(new CipherInputStream(in, cipher(key, iv, alg, modePadding, mode)), out);
	}

	/**
	 * Reads the input in 4096-byte chunks and copies each into an exact-size array for update.
	 * doFinal's output is written last so any bytes the cipher held back are emitted. The streams
	 * are left open.
	 */
	public static void symmCipherSM4(InputStream in, OutputStream out, byte[] key, byte[] iv, int mode) throws Exception {
		SM4ECB e = new SM4ECB(mode);
		e.init(key);
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			byte[] part = new byte[n];
			System.arraycopy(b, 0, part, 0, n);
			out.write(e.update(part));
		}
		out.write(e.doFinal());
	}
}
