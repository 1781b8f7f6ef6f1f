/*
 * Client-side agent that turns signing, verification, envelope, PDF, barcode, XML and certificate
 * operations into request messages for a remote signing server. Most public methods follow one
 * path: create a message named after a server processor, compress and then encrypt the payload
 * through NetSignAgentUtil, set the operation fields, send it through sendMsgAndCheck, and turn
 * the reply into a NetSignResult or list with a NetSignAgentUtil builder. sendMsgAndCheck is the
 * only point that touches the network: it takes a socket from the SocketHandler, retries once on a
 * fresh socket, and converts a negative server result code into ServerProcessException. The
 * InputStream methods hash the data locally, after getSignCert has settled the algorithm, and send
 * only the digest. A few static helpers need no server: base64 conversion, certificate parsing and
 * a length-prefixed file packaging format.
 */
package nbcb.cn.com.infosec.netsign.agent.basic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nbcb.cn.com.infosec.jce.PKCS7SignedDataFX;
import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.agent.ExtendInfoUtil;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.BarCodeParameters;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.PDFParameters;
import nbcb.cn.com.infosec.netsign.base.util.TimeStampToken;
import nbcb.cn.com.infosec.netsign.communication.multiple.MultiCommunicator;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedData;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedDataParser;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;
import nbcb.cn.com.infosec.oscca.OSCCAMessageDigest;
import nbcb.cn.com.infosec.oscca.encryption.SM3Digest;

/**
 * Apart from the constant version string, the only state an instance holds is its SocketHandler;
 * every request message and reply is local to one method call.
 */
public class BasicNetSignAgent {
	/**
	 * Fixed build string returned unchanged by getVersion.
	 */
	public static final String version = "NetSignServer V5.5.40.12 Build201807261800";

	/**
	 * Source of connections for sendMsgAndCheck, which borrows a socket on each request and
	 * returns it through close or forceClose.
	 */
	private SocketHandler sh = null;

	/**
	 * 构造函数
	 * @param sh
	 */
	public BasicNetSignAgent(SocketHandler sh){
		// Rejecting null here turns a later failure inside sendMsgAndCheck into an immediate,
		// clearly named error at construction.
		if(sh==null){
			throw new NullPointerException("SocketHandler is null");
		}
		this.sh = sh;
	}
	
	/**
	 * Sends the PDF held by para to the server processor that stamps images into it; the reply
	 * goes through the same builder as pdfSignature.
	 */
	public NetSignResult addImage2PDF(PDFParameters para)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("AddImage2PDFProcessor");
		// Compression runs before encryption in every method here, because encrypted bytes no
		// longer compress; both helpers receive req so the request can carry what was applied to
		// the payload.
		byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		// The owner password is set even when null, unlike pdfEncrypt, pdfSignature and pdfVerify,
		// which set it only when present.
		req.setPdfpasswd(para.getOwnerPassword());
		req.setPdfImages(para.getImages());
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
		freeObjects(req, res);
		return result;
	}
	
        /**
         * 附加签名事后验证
         * @param signedText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult attachedAfterwardsVerify(String signedText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		// The signed text arrives as base64 and is decoded locally, so only raw bytes go over the
		// wire.
		NSMessage req = NetSignAgentUtil.createMessage("AttachedAfterwardsVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);	
		// Attached-verify methods pass signed data through checkOrZip rather than checkAndZip,
		// then encrypt it like any other payload.
		signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
		signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
		req.setCryptoText(signedBytes);
		// When needCert is true the server is asked to include the signer certificate in its
		// reply, which attachedVerifyResult can then expose.
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
       /**
        * 带原文签名
        * @param plainText
        * @param subject
        * @param digestAlg
        * @param useTSA
        * @return
        * @throws NetSignAgentException
        * @throws ServerProcessException
        */
	public NetSignResult attachedSignature(byte[] plainText, String subject, String digestAlg, boolean useTSA)
			throws NetSignAgentException, ServerProcessException{
		// Produces a signature that embeds the original text; subject selects the server-side
		// signing certificate and digestAlg the hash.
		NSMessage req = NetSignAgentUtil.createMessage("AttachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		
		req.setPlainText(plainBytes);
		// useTSA asks the server to add a timestamp to the signature.
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	/**
	 * Verifies attached signed bytes; tsaText is handed to checkAndSetTSA, which decides whether
	 * and how the timestamp goes into the request.
	 */
	public NetSignResult attachedVerify(byte[] signedText, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		byte[] signedBytes = signedText;
		signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
		signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
		req.setCryptoText(signedBytes);
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
	/**
	 * Same as the three-argument byte overload but also forces the digest algorithm the server
	 * should use when verifying.
	 */
	public NetSignResult attachedVerify(byte[] signedText, String digestAlg, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		byte[] signedBytes = signedText;
		signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
		signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
		req.setCryptoText(signedBytes);
		req.setDigestAlg(digestAlg);
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
        /**
         * 附加签名验证
         * @param signedText
         * @param tsaText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult attachedVerify(String signedText, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		// String form of attachedVerify: the base64 signed text is decoded with
		// NetSignAgentUtil.decode before the usual compress-then-encrypt step.
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
		signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
		req.setCryptoText(signedBytes);
                NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
        
	/**
	 * String form that also carries an explicit digest algorithm.
	 */
	public NetSignResult attachedVerify(String signedText, String digestAlg, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
		signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
		req.setCryptoText(signedBytes);
		req.setDigestAlg(digestAlg);
                NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
        
        /**
         * UKEY 2.0 签名验证
         * @param signedText
         * @param tsaText
         * @param needCert
         * @param standard
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
        public NetSignResult attachedVerify4UKey2G(byte[] signedText, String tsaText, boolean needCert, String standard)
			throws NetSignAgentException, ServerProcessException{
		// Unlike the other attached verifications, the PKCS#7 structure is parsed locally through
		// the INFOSEC provider and only a raw signature check is sent, with standard naming the
		// server processor; any parse failure becomes ServerProcessException -100004 without
		// contacting the server.
		PKCS7SignedDataFX p7 = null;
		try{
			p7 = new PKCS7SignedDataFX(signedText, "INFOSEC");
		}catch(Exception e){
			throw new ServerProcessException(-100004, "Unpackage PKCS7SignedData failed");
		}
		// Content, signer certificate and raw signature value are pulled out here so
		// RAWVerify4UKey2G can verify them as a plain raw signature.
		byte[] plainText = p7.getContentData();
		X509Certificate cert = p7.getSigningCertificate();
		byte[] signed = NetSignAgentUtil.getSignatureInPKCS7(signedText, cert);
		String digestAlg = p7.getDigestAlgorithm();
		// A combined name keeps only the part before "with": "SM3withSM2" becomes "SM3". When
		// "with" is absent (index -1) or at index 0, the name is left unchanged.
		int i = digestAlg.indexOf("with");
		if(i>0){
			digestAlg = digestAlg.substring(0, i);
		}
		NetSignResult result = this.RAWVerify4UKey2G(plainText, signed, cert, digestAlg, standard);
		// Passing the embedded plain text lets the result carry the recovered content, since an
		// attached signature holds it; the detached variant passes null.
		NetSignAgentUtil.setVerifyResult(plainText, cert, needCert, result);
		return result;
	}

	/**
	 * Decodes with NetSignAgentUtil.decode, so malformed base64 fails there rather than becoming
	 * null as with base64Decode.
	 */
	public NetSignResult attachedVerify4UKey2G(String signedText, String tsaText, boolean needCert, String standard)
			throws NetSignAgentException, ServerProcessException{
		return attachedVerify4UKey2G(NetSignAgentUtil.decode(signedText),
				tsaText, needCert, standard);
	}
	
	/**
	 * Lenient decoder: null, empty text or any decoding exception all yield null instead of
	 * throwing, so callers must check for null.
	 */
	public static byte[] base64Decode(String b64){
		if(b64==null||b64.equals("")){
			return null;
		}
		try{
			return NetSignAgentUtil.decode(b64);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Returns null for a null or zero-length array rather than an empty string.
	 */
	public static String base64Encode(byte[] bs){
		if(bs==null||bs.length==0){
			return null;
		}else{
			return NetSignAgentUtil.encode(bs);
		}
	}
	
	/**
	 * 辅助方法，判断服务器返回消息是否为正常的。
	 * @param res
	 * @throws ServerProcessException 当返回结果为错误时抛出此异常。
	 */
	static void checkResult(AbstractMessage res) throws ServerProcessException{
		// Any negative result code counts as a server failure; zero and positive codes pass, so
		// callers of sendMsgAndCheck only ever see replies with a non-negative result.
		if(res.getResult() < 0){
			// Logging happens only when a debug writer has been installed on NetSignAgent; the
			// exception is thrown either way with the server's code and message.
			if(NetSignAgent.getDebugWriter() != null){
				NetSignAgent.getDebugWriter().println(
						new StringBuffer().append(new Date())
						.append(" Server process failed, ")
						.append("the error code is ").append(res.getResult())
						.append(", the error is ").append(res.getErrMsg()).toString());
			}
			throw new ServerProcessException(res.getResult(), res.getErrMsg());
		}
	}
	

	/**
	 * CMS attached signing: same request fields as attachedSignature, sent to a separate CMS
	 * processor.
	 */
	public NetSignResult CMSAttachedSignature(byte[] plainText, String subject, String digestAlg, boolean useTSA)
			throws NetSignAgentException, ServerProcessException{	
		NSMessage req = NetSignAgentUtil.createMessage("CMSAttachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	/**
	 * CMS detached signing, so the returned signature does not contain the plain text.
	 */
	public NetSignResult CMSDetachedSignature(byte[] plainText, String subject, String digestAlg, boolean useTSA)
			throws NetSignAgentException, ServerProcessException{	
		NSMessage req = NetSignAgentUtil.createMessage("CMSDetachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	public NetSignResult decryptEnvelope(String encText, String subject)
			throws NetSignAgentException, ServerProcessException {
		// Envelope ciphertext is decoded from base64 and compressed but not passed through
		// checkAndEncrypt, then sent as crypto text; subject selects the server's decryption
		// certificate.
		NSMessage req = NetSignAgentUtil.createMessage("DecryptoEnvelopedMSGProcessor");
		byte[] encBytes = NetSignAgentUtil.decode(encText);
		encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
		req.setCryptoText(encBytes);
		req.setEncCertDN(subject);
		NSMessageOpt res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult decryptMSEnvelope(String encText, String subject)
			throws NetSignAgentException, ServerProcessException {
		// Decrypts a signed-and-enveloped message; the reply is read with the same builder as a
		// plain envelope.
		NSMessage req = NetSignAgentUtil.createMessage("DecryptoMSEnvelopedMSGProcessor");
		byte[] encBytes = NetSignAgentUtil.decode(encText);
		encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
		req.setCryptoText(encBytes);
		req.setEncCertDN(subject);
		NSMessageOpt res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult decryptMSEnvelope(String encText, String subject, String digestAlg)
			throws NetSignAgentException, ServerProcessException{
		// Variant that also tells the server which digest algorithm the inner signature uses.
		NSMessage req = NetSignAgentUtil.createMessage("DecryptoMSEnvelopedMSGProcessor");
		byte[] encBytes = NetSignAgentUtil.decode(encText);
		encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
		req.setCryptoText(encBytes);
		req.setEncCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
        /**
         * 分离签名事后验证
         * @param plainText
         * @param signedText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult detachedAfterwardsVerify(byte[] plainText, String signedText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		// Only the plain text is compressed and encrypted; the decoded signature goes into the
		// request unchanged.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedAfterwardsVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult detachedSignature(byte[] plainText, String subject, String digestAlg, boolean useTSA)
			throws NetSignAgentException, ServerProcessException{
		// Detached signing of an in-memory array; for large data the InputStream overload sends
		// only a locally computed digest.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);	
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
        /**
         * 分离签名验证
         * @param plainText
         * @param signedBytes
         * @param tsaText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult detachedVerify(byte[] plainText, byte[] signedBytes, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		// Signature bytes are passed as given, with no base64 decoding, so callers must supply DER
		// bytes.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult detachedVerify(byte[] plainText, byte[] signedBytes, String digestAlg, String tsaText, 
			boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		// Byte overload that also fixes the digest algorithm, set after the timestamp handling.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
        /**
         * 分离签名验证
         * @param plainText
         * @param signedText
         * @param tsaText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult detachedVerify(byte[] plainText, String signedText, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		// Base64 form of detachedVerify; decoding happens before the plain text is processed so a
		// bad signature string fails before any compression work.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
        /**
         * 分离签名验证
         * @param plainText
         * @param signedText
         * @param digestAlg
         * @param tsaText
         * @param needCert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult detachedVerify(byte[] plainText, String signedText, String digestAlg, String tsaText, boolean needCert)
			throws NetSignAgentException, ServerProcessException {
		// Base64 form with an explicit digest algorithm.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
				
	public NetSignResult verifyTSASignature(byte[] plaintext, byte[] token)
			throws NetSignAgentException, ServerProcessException{
		// Verifies a timestamp token against data by hashing the data locally with the token's own
		// hash algorithm and sending only that hash plus the token.
		NSMessage req = NetSignAgentUtil.createMessage("VerifyTSASignatureProcessor");
		TimeStampToken stampToken = null;
		try{
			// A token that cannot be parsed is reported as a client-side NetSignAgentException,
			// before any connection is made.
			stampToken = new TimeStampToken(token);
		}catch(Exception e){
			throw new NetSignAgentException("Parse stamptoken error.");
		}
		String alg = stampToken.getMessageHashAlg();
		byte[] digestText = null;
		// SM3 is computed with SM3Digest into a 32-byte buffer, its fixed output size; any other
		// algorithm name is passed to NetSignAgentUtil.digest.
		if(alg.equals("SM3")){
			digestText = new byte[32];
			SM3Digest sm3 = new SM3Digest();
			sm3.update(plaintext);
			sm3.digest(digestText);
		}else{
			digestText = NetSignAgentUtil.digest(plaintext, alg);
		}
		// The digest, not the plain text, is what gets compressed and encrypted and then carried
		// in the TSA field.
		digestText = NetSignAgentUtil.checkAndZip(digestText, req);
		digestText = NetSignAgentUtil.checkAndEncrypt(digestText, req);
		// The raw token travels as crypto text, the processed digest as TSA text.
		req.setCryptoText(token);	
		req.setTSAText(digestText);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.TSASigVerifyResult(res);
		return result;
	}
	
        /**
         * UKEY 2.0 签名验证
         * @param plainText
         * @param signedText
         * @param tsaText
         * @param needCert
         * @param standard
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult detachedVerify4UKey2G(byte[] plainText, byte[] signedText, String tsaText, boolean needCert,
				String standard)
			throws NetSignAgentException, ServerProcessException{
		// Local PKCS#7 parse as in attachedVerify4UKey2G, failing with -100004; the caller
		// supplies the plain text because a detached signature does not contain it.
		PKCS7SignedDataFX p7 = null;
		try{
			p7 = new PKCS7SignedDataFX(signedText, "INFOSEC");
		}catch(Exception e){
			throw new ServerProcessException(-100004, "Unpackage PKCS7SignedData failed");
		}
		X509Certificate cert = p7.getSigningCertificate();
		byte[] signed = NetSignAgentUtil.getSignatureInPKCS7(signedText, cert);
		String digestAlg = p7.getDigestAlgorithm();
		int i = digestAlg.indexOf("with");
		if(i>0){
			digestAlg = digestAlg.substring(0, i);
		}
		NetSignResult result = this.RAWVerify4UKey2G(plainText, signed, cert, digestAlg, standard);
		// null plain text here, as the original content was supplied by the caller rather than
		// recovered from the signature.
		NetSignAgentUtil.setVerifyResult(null, cert, needCert, result);
		return result;
	}

	public NetSignResult detachedVerify4UKey2G(byte[] plainText, String signedText, String tsaText, boolean needCert,
			String standard)
			throws NetSignAgentException, ServerProcessException {
		// Uses the lenient base64Decode, so malformed text reaches the PKCS#7 parse as null
		// instead of raising a decode exception here.
		return this.detachedVerify4UKey2G(plainText, 
			base64Decode(signedText), tsaText, needCert, standard);
	}
        
        /**
         * 摘要签名验证
         * @param digest
         * @param signedText
         * @param cert
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public void digestVerify(byte[] digest, byte[] signedText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		// Verifies a signature over a precomputed digest; nothing is returned, so success means
		// the call finished without a ServerProcessException.
		NSMessage req = NetSignAgentUtil.createMessage("DigestSignVerifyProcessor");
		req.setHashValue(digest);
		req.setCert(cert);
		req.setCryptoText(signedText);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		freeObjects(req, res);
	}
		
                
	private static void freeObjects(AbstractMessage req, AbstractMessage resp){
		req = null;
		resp = null;
	}

	/**
	 * msg is converted with the platform default charset, so non-ASCII content depends on the
	 * JVM's settings.
	 */
	public NetSignResult generateBarCode128(BarCodeParameters para, String msg)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCode128Processor");
		byte[] plainBytes = msg.getBytes();
		req.setPlainText(plainBytes);
		req.setBarCodeParameters(para);
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;	
	}
	
	/**
	 * Code 39 barcode; addCheckSUM, the wide-bar factor and the start/stop display flag are
	 * forwarded as-is.
	 */
	public NetSignResult generateBarCode39(BarCodeParameters para, String msg, boolean addCheckSUM,
			float wideFactor, boolean displayStartStop)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCode39Processor");
		byte[] plainBytes = msg.getBytes();
		req.setPlainText(plainBytes);
		req.setBarCodeParameters(para);
		req.setBcAddCheckSUM(addCheckSUM);
		req.setBcWideFactor(wideFactor);
		req.setBcDisplayHumanReadableStartStop(displayStartStop);
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;	
	}
			
	/**
	 * isBinary maps to encoding mode 0, otherwise mode 1; the message bytes are sent without
	 * compression or encryption, as for every barcode method.
	 */
	public NetSignResult generateBarCode417(byte[] msg, boolean isBinary, int errorCorrectLevel, 
			float aspectRatio, float yheight, int returnFormat)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodePDF417Processor");
		req.setPlainText(msg);
		req.setBcEncodingMode(isBinary?0:1);
		req.setBcErrorCorrectingLevel(errorCorrectLevel);
		req.setBcAspectRatio(aspectRatio);
		req.setBcYHeight(yheight);
		req.setBcReturnFormat(returnFormat);
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;	
	}
	
	/**
	 * Codabar barcode with wide-bar factor and start/stop display flag.
	 */
	public NetSignResult generateBarCodeCodabar(BarCodeParameters para, String msg,
			float wideFactor, boolean displayStartStop)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeCodabarProcessor");
		byte[] plainBytes = msg.getBytes();
		req.setPlainText(plainBytes);
		req.setBarCodeParameters(para);	
		req.setBcWideFactor(wideFactor);
		req.setBcDisplayHumanReadableStartStop(displayStartStop);
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;	
	}
	
	/**
	 * Interleaved 2 of 5 barcode with optional checksum.
	 */
	public NetSignResult generateBarCodeInter25(BarCodeParameters para, String msg, 
			boolean addCheckSUM, float wideFactor)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeInter25Processor");
		byte[] plainBytes = msg.getBytes();
		req.setPlainText(plainBytes);
		req.setBarCodeParameters(para);	
		req.setBcAddCheckSUM(addCheckSUM);
		req.setBcWideFactor(wideFactor);
		NSMessageOpt res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;	
	}
	
	/**
	 * QR code; encodeMode, error level, size and return format are raw integers whose meaning is
	 * defined by the server.
	 */
	public NetSignResult generateBarCodeQRCode(byte[] msg, int encodeMode,
			int errorCorrecting, int barSize, int returnFormat)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeQRCodeProcessor");
		req.setPlainText(msg);
		req.setBcEncodingMode(encodeMode);
		req.setBcErrorCorrectingLevel(errorCorrecting);
		req.setBcBarSize(barSize);
		req.setBcReturnFormat(returnFormat);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.barcodeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Accepts either DER bytes or base64/PEM text. DER input must use the long length form and its
	 * declared length must match exactly; for example 30 82 03 A5 gives tl 2 and length 0x03A5 =
	 * 933, so the array must be 933 + 2 + 2 = 937 bytes.
	 */
	public static X509Certificate generateCertificate(byte[] cert) throws Exception{
		ByteArrayInputStream in = null;
		if(cert[0]==0x30){
			// Subtracting 0x80 gives the count of length bytes; a short-form length byte (below
			// 0x80) or 0x80 itself leaves tl at zero or below and is rejected.
			int tl = (cert[1]&0xff)-0x80;
			if(tl<=0) throw new CertificateException("Illegal code: 30 "+(cert[1]&0xff));
			byte[] ltmp = new byte[tl];
			System.arraycopy(cert, 2, ltmp, 0, tl);
			int length = (new BigInteger(ltmp)).intValue();
			// The check rejects trailing data or truncation, since the body length must equal the
			// array length minus the tag byte, the first length byte and the tl length bytes.
			if(length<=0||length!=cert.length-2-tl) throw new CertificateException("Illegal length: "+length);
			in = new ByteArrayInputStream(cert);
		}else{
			// Anything not starting with 0x30 is read as text; PEM armour lines are stripped when
			// present so the remaining base64 can be decoded.
			String head = "-----BEGIN CERTIFICATE-----";
			String tail = "-----END CERTIFICATE-----";
			String b64Cert = new String(cert);
			if(b64Cert.indexOf(head)>-1){
				b64Cert = b64Cert.replaceFirst(head, "").replaceFirst(tail, "");
			}
			// base64Decode yields null on bad input rather than throwing.
			byte[] certTmp = base64Decode(b64Cert.trim());
			in = new ByteArrayInputStream(certTmp);
		}
		// The X.509FX certificate factory comes from the INFOSEC provider registered in the static
		// block below.
		CertificateFactory cf = CertificateFactory.getInstance("X.509FX", "INFOSEC");
		return (X509Certificate)cf.generateCertificate(in);
	}
	
	/**
	 * Delegates to a fresh ExtendInfoUtil; type selects which detail is returned.
	 */
	public static String getCertificateDetail(X509Certificate cert, int type){
		return new ExtendInfoUtil().getCertificateDetail(cert, type);
	}
	
	/**
	 * Delegates to a fresh ExtendInfoUtil to read a subject attribute by OID.
	 */
	public static String GetUserInfoByOid(X509Certificate certificate, String Oid){
		return new ExtendInfoUtil().GetUserInfoByOid(certificate, Oid);
	}

	public static String getVersion(){
		return version;
	}
	
	/**
	 * Digital envelope addressed to the certificate the server finds by subject DN; sAlg names the
	 * symmetric cipher.
	 */
	public NetSignResult makeEnvelope(byte[] plainText, String subject, String sAlg)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("MakeEnvelopedMSGProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setEncCertDN(subject);
		req.setSymmetricalAlg(sAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.envelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Envelope for a caller-supplied certificate: the certificate is converted with
	 * transcertificate and transCert is set so the server uses it instead of a stored one.
	 */
	public NetSignResult makeEnvelope(X509Certificate encCert, String sAlg, byte[] plainText)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("MakeEnvelopedMSGProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setTransCert(true);
		req.setCert(NetSignAgentUtil.transcertificate(encCert));
		req.setSymmetricalAlg(sAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.envelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Signs with the certificate named by signSubject and envelopes for the one named by
	 * encSubject in a single request.
	 */
	public NetSignResult makeMSEnvelope(byte[] plainText, String signSubject, String encSubject, String digestAlg, String sAlg)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("MakeMSEnvelopedMSGProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setEncCertDN(encSubject);
		req.setSignCertDN(signSubject);
		req.setSymmetricalAlg(sAlg);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.envelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Same as above but with the encryption certificate supplied by the caller.
	 */
	public NetSignResult makeMSEnvelope(String signSubject, X509Certificate encCert, String digestAlg, String sAlg, byte[] plainText)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("MakeMSEnvelopedMSGProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setTransCert(true);
		req.setCert(NetSignAgentUtil.transcertificate(encCert));
		req.setSignCertDN(signSubject);
		req.setSymmetricalAlg(sAlg);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.envelopeResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Packs a file name and contents into a format built from 8-byte zero-padded decimal length
	 * fields. For name "a.txt" (5 bytes) and 10 content bytes the inner block is "00000023" +
	 * "00000005" + name + content (31 bytes), and the result is "00000000" + "00000031" + that
	 * block, 47 bytes in all.
	 */
	public static byte[] makePlainTextWithFile(String fileName, byte[] filecontent){
		byte[] fileNameBs = null;
		try{
			// The name is encoded as GBK, falling back to the platform default charset if GBK is
			// unavailable; nameLen is the encoded byte count, not the character count.
			fileNameBs = fileName.getBytes("GBK");
		}catch(Exception e){
			fileNameBs = fileName.getBytes();
		}		
		byte[] str1 = "00000000".getBytes();
		byte[] str2 = "0".getBytes();
		byte[] strForm = "00000000".getBytes();

		int fileLen = filecontent.length;
		int nameLen = fileNameBs.length;
		str2 = Integer.toString(nameLen,10).getBytes();
		// The first inner length counts everything after itself: the 8-byte name-length field, the
		// name and the content, hence fileLen + nameLen + 8.
		byte[] str3 =Integer.toString(fileLen + nameLen + 8,10).getBytes();
		
		byte[] StrFileSubTotal = new byte[16+nameLen+filecontent.length];
		// Each number is right-aligned by copying 8 minus its digit count zeros first; a number
		// with more than 8 digits makes that count negative and arraycopy throws.
		System.arraycopy(str1,0,StrFileSubTotal,0,8-str3.length);
		System.arraycopy(str3,0,StrFileSubTotal,8-str3.length,str3.length);
		System.arraycopy(str1,0,StrFileSubTotal,8,8-str2.length);
		System.arraycopy(str2,0,StrFileSubTotal,16-str2.length,str2.length);		
		System.arraycopy(fileNameBs,0,StrFileSubTotal,16,fileNameBs.length);		
		System.arraycopy(filecontent,0,StrFileSubTotal,16+fileNameBs.length,filecontent.length);
		
		// The outer length is the whole inner block, including its own 16 header bytes.
		str2 = Integer.toString(StrFileSubTotal.length,10).getBytes();		
		byte[] strFinal = new byte[16+StrFileSubTotal.length];		
		System.arraycopy(strForm,0,strFinal,0,8);
		System.arraycopy(str1,0,strFinal,8,8-str2.length);		
		System.arraycopy(str2,0,strFinal,16-str2.length,str2.length);	
		System.arraycopy(StrFileSubTotal,0,strFinal,16,StrFileSubTotal.length);		
		
		return strFinal;
	}
	
	/**
	 * Password-authorised detached signing: reuses the standard detached processor, forces TSA
	 * off, sends no digest algorithm and adds the API password.
	 */
	public NetSignResult PBCDetachedSignature(byte[] plainText, String subject, byte[] pwd)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("DetachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);	
		req.setPlainText(plainBytes);
		req.setUsedTSA(false);
		req.setSignCertDN(subject);
		req.setApiPasswd(pwd);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	/**
	 * Password-authorised raw signing through the standard raw processor, with TSA off.
	 */
	public NetSignResult PBCRAWSignature(byte[] plainText, String subject, byte[] pwd)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setUsedTSA(false);
		req.setSignCertDN(subject);
		req.setApiPasswd(pwd);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	/**
	 * Encrypts a PDF for the given certificate; the owner password is sent only when para has one.
	 */
	public NetSignResult pdfEncrypt(X509Certificate encCert, PDFParameters para)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("EncryptPDFByCertProcessor");
		byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setCert(NetSignAgentUtil.transcertificate(encCert));
		if(para.getOwnerPassword()!=null){
			req.setPdfpasswd(para.getOwnerPassword());
		}
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.pdfEncryptResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Image signature on a PDF; at least one rectangle is required, and images are attached only
	 * alongside rectangles.
	 */
	public NetSignResult pdfSignature(PDFParameters para)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
		byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		if(para.getOwnerPassword()!=null){
			req.setPdfpasswd(para.getOwnerPassword());
		}
		ArrayList pdfRequests = para.getRectangles();
		// A null or empty rectangle list aborts with -1028 after the local compression and
		// encryption but before anything is sent.
		if(pdfRequests!=null&&pdfRequests.size()>0){
			req.setPDFSignatureRectangles(pdfRequests);
			req.setPdfImages(para.getImages());
		}else{//pdf加盖签名图片，签名位置不能为空
			throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");
		}
		NSMessage res = this.sendMsgAndCheck(req);	
		NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * pdf签名验证服务。
	 * @return 签名验证结果列表
	 * @param para 需要验证签名的pdf参数
	 * @param needCert 是否返回证书
	 * @exception NetSignAgentException 客户端处理发生异常。
	 * @exception ServerProcessException e 服务器处理发生异常。
	 */
	public ArrayList pdfVerify(PDFParameters para, boolean needCert)
				throws NetSignAgentException, ServerProcessException{
		// Returns a list from pdfVerifyResult rather than a single NetSignResult, as a PDF can
		// carry several signatures.
		NSMessage req = NetSignAgentUtil.createMessage("PDFVerifyProcessor");
		byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setTransCert(needCert);
		req.setPlainText(plainBytes);
		if(para.getOwnerPassword()!=null){
			req.setPdfpasswd(para.getOwnerPassword());
		}
		NSMessageOpt res = this.sendMsgAndCheck(req);
		ArrayList result = NetSignAgentUtil.pdfVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Raw signature check against a caller-supplied certificate; the signature is base64-decoded
	 * and the plain text compressed and encrypted.
	 */
	public NetSignResult rawAfterwardsVerify(byte[] plainText, String signedText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWAfterwardsVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult rawAfterwardsVerify(byte[] plainText, String signedText, String digestAlg, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("RAWAfterwardsVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		// An empty or null digestAlg is left unset so the server keeps its own default.
		if(digestAlg!=null&&!"".equals(digestAlg)){
			req.setDigestAlg(digestAlg);
		}
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * raw签名
	 * @return raw签名结果
	 * @param plainText 需要签名的原文
	 * @param subject 签名证书主题项
	 * @param useTSA 是否使用时间戳服务
	 * @exception NetSignAgentException 客户端处理发生异常。
	 * @exception ServerProcessException e 服务器处理发生异常。
	 */
	public NetSignResult rawSignature(byte[] plainText, String subject, boolean useTSA)
			throws NetSignAgentException, ServerProcessException {	
		// Raw signature, with no PKCS#7 wrapping, using the server certificate named by subject.
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return result;
	}
	
	public NetSignResult rawSignature(byte[] plainText, String subject, String digestAlg, boolean useTSA)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);	
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		// As in rawAfterwardsVerify, the digest algorithm is sent only when non-empty.
		if(digestAlg!=null&&!"".equals(digestAlg)){
			req.setDigestAlg(digestAlg);
		}
		req.setSignCertDN(subject);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return result;
	}
	
        /**
         * raw签名验证
         * @param plainText
         * @param signedBytes
         * @param tsaText
         * @param publickey
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult rawVerify(byte[] plainText, byte[] signedBytes, String tsaText, PublicKey publickey)
			throws NetSignAgentException, ServerProcessException{
		// Raw verification with a bare public key converted through transpublickey; tsaText goes
		// through checkAndSetTSA.
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));	
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Raw verification where the server looks up the certificate by DN instead of receiving one.
	 */
	public NetSignResult rawVerify(byte[] plainText, byte[] signedText, String tsaText, String certDN)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		byte[] signedBytes = signedText;
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setSignCertDN(certDN);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Byte-signature variant with a certificate and an optional digest algorithm, set only when
	 * non-empty.
	 */
	public NetSignResult rawVerify(byte[] plainText, byte[] signedBytes, String digestAlg, String tsaText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		if(digestAlg!=null&&!"".equals(digestAlg)){
			req.setDigestAlg(digestAlg);
		}
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
	/**
	 * Byte-signature variant with a certificate and the server's default digest.
	 */
	public NetSignResult rawVerify(byte[] plainText, byte[] signedBytes, String tsaText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
	/**
	 * Base64 form of the public-key variant; decoding happens after the plain text has been
	 * processed.
	 */
	public NetSignResult rawVerify(byte[] plainText, String signedText, String tsaText, PublicKey publickey)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));	
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	/**
	 * Base64 form of the DN variant.
	 */
	public NetSignResult rawVerify(byte[] plainText, String signedText, String tsaText, String certDN)
			throws NetSignAgentException, ServerProcessException {
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setSignCertDN(certDN);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
	/**
	 * Base64 form with a certificate; unlike the byte variant, digestAlg is set even when null or
	 * empty.
	 */
	public NetSignResult rawVerify(byte[] plainText,String signedText, String digestAlg, String tsaText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		req.setDigestAlg(digestAlg);
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
        /**
         * raw签名验证
         * @param plainText
         * @param signedText
         * @param tsaText
         * @param cert
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult rawVerify(byte[] plainText, String signedText, String tsaText, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException {
		// Base64 form with a certificate and no digest override.
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signedBytes);
		req.setPlainText(plainText);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
		
	public NetSignResult rawVerify4QLBKB(byte[] plainText, String signedText, String digestAlg, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		// Raw verification routed to a dedicated processor; always requests the certificate back
		// and decodes the signature leniently, so bad base64 is sent as null.
		NSMessage req = NetSignAgentUtil.createMessage("VerifyQLBKeyBusinessProcessor");
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(base64Decode(signedText));
		req.setDigestAlg(digestAlg);
		req.setPlainText(plainText);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		req.setTransCert(true);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
			
        /**
         * UKEY 2.0 签名验证
         * @param plainText
         * @param signed
         * @param cert
         * @param digestAlg
         * @param standard
         * @return
         * @throws NetSignAgentException
         * @throws ServerProcessException
         */
	public NetSignResult RAWVerify4UKey2G(byte[] plainText, byte[] signed, X509Certificate cert, String digestAlg,
			String standard)
			throws NetSignAgentException, ServerProcessException{
		// standard is used directly as the processor name, so callers must pass a processor the
		// server recognises.
		NSMessage req = NetSignAgentUtil.createMessage(standard);
		plainText = NetSignAgentUtil.checkAndZip(plainText, req);
		plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
		req.setCryptoText(signed);
		req.setDigestAlg(digestAlg);
		req.setPlainText(plainText);
		req.setCert(NetSignAgentUtil.transcertificate(cert));
		req.setTransCert(true);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		freeObjects(req, res);
		return result;
	}

	public NetSignResult RAWVerify4UKey2G(byte[] plainText, String signedText, X509Certificate cert, String digestAlg,
			String standard)
			throws NetSignAgentException, ServerProcessException {
		// Lenient base64 decoding before delegating to the byte overload.
		return this.RAWVerify4UKey2G(plainText, base64Decode(signedText), cert, 
			digestAlg, standard);
	}
	
	/**
	 * 发送消息并接收返回结果。消息发送不成功时，处理逻辑为：尝试连接重发一次消息。
	 * @param req
	 * @return
	 * @throws ServerProcessException
	 * @throws NetSignAgentException
	 */
	NSMessageOpt sendMsgAndCheck(NSMessage req) throws NetSignAgentException, ServerProcessException{
		// One request, at most two attempts. Any exception during the first send or receive
		// discards that socket and repeats the exchange once on a new socket; a second failure is
		// logged and raised as NetSignAgentException -1006 carrying the first failure's text.
		NSMessageOpt resp = null;
		Socket conn = null;
		try{
			conn = sh.getSocket();
			MultiCommunicator mc = new MultiCommunicator(conn);
			mc.send(req);
			resp = (NSMessageOpt)mc.recv();
		}catch(Exception e){
			// The failed socket is force-closed before a replacement is requested so it is not
			// handed out again.
			sh.forceClose(conn);
			try{
				// newSocket is used rather than getSocket so the retry does not receive another
				// possibly stale pooled socket.
				conn = sh.newSocket();
				MultiCommunicator mc = new MultiCommunicator(conn);
				mc.send(req);
				resp = (NSMessageOpt)mc.recv();
			}catch(Exception e2){
				SocketAddress sa = conn.getRemoteSocketAddress();
				ConsoleLogger.logException(e2, 
						new StringBuffer("Send message to ").append(sa).append(" failed").toString());
				sh.forceClose(conn);
				throw new NetSignAgentException(-1006, e.toString());
			}
		}finally{
			// Runs on every path, including after forceClose, so the socket handler always sees
			// the last socket used.
			sh.close(conn);
		}
		// Server error codes are checked only after the exchange, so a negative result is never
		// retried and reaches the caller as ServerProcessException.
		checkResult(resp);
		return resp;
	}
	
	public NetSignResult unstandardDetachedSignature(byte[] plainText, String subject, boolean useTSA, String standard)
			throws NetSignAgentException, ServerProcessException{
		// The processor name is standard followed by "DetachedSignProcessor", so standard acts as
		// a prefix selecting a server-side variant.
		NSMessage req = NetSignAgentUtil.createMessage(standard+"DetachedSignProcessor");
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setPlainText(plainBytes);
		req.setUsedTSA(useTSA);
		req.setSignCertDN(subject);
		NSMessage res = this.sendMsgAndCheck(req);		
		NetSignResult signResult = NetSignAgentUtil.signatureResult(res);
		freeObjects(req, res);
		return signResult;
	}
	
	public NetSignResult unstandardDetachedVerify(byte[] plainText, String signedText, String tsaText, boolean needCert, String standard)
			throws NetSignAgentException, ServerProcessException {
		// Verification counterpart, with the same prefix rule for the processor name.
		NSMessage req = NetSignAgentUtil.createMessage(standard+"DetachedVerifyProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signedText);
		byte[] plainBytes = plainText;
		plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
		plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
		req.setCryptoText(signedBytes);	
		req.setPlainText(plainBytes);	
		NetSignAgentUtil.checkAndSetTSA(tsaText, req);
		req.setTransCert(needCert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		freeObjects(req, res);
		return result;
	}
	
	 public String VerifyCertChainProcessor(String certDN)
	   			throws NetSignAgentException, ServerProcessException{
		 // Returns the reply fields joined by commas in the order issuer subject, end time, serial
		 // number, start time, certificate, result code; a missing field appears as "null", and
		 // the result code is never negative here because sendMsgAndCheck would have thrown.
		 NSMessage req = NetSignAgentUtil.createMessage("VerifyCertChainProcessor");
		 req.setSignCertDN(certDN);
		 NSMessageOpt resp = this.sendMsgAndCheck(req);
		 
		 StringBuffer sb = new StringBuffer();
		 sb.append(resp.getSignIssuerSubject()).append(",");
		 sb.append(resp.getSignEndtime()).append(",");
		 sb.append(resp.getSignSerNumber()).append(",");
		 sb.append(resp.getSignStartTime()).append(",");
		 sb.append(resp.getCert()).append(",");
		 sb.append(resp.getResult());
		 
		 return sb.toString();
	}
	 
	public NetSignResult verifyCertificate(X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		 // Sends the certificate itself with transCert set, and builds the result directly from
		 // five reply fields rather than through a NetSignAgentUtil builder.
		 NSMessage req = NetSignAgentUtil.createMessage("VerifyCertProcessor");
		 req.setTransCert(true);
		 req.setCert(cert);
		 NSMessageOpt res = this.sendMsgAndCheck(req);
		 
		 // The keys chosen here are the names callers must use to read the values from the
		 // NetSignResult.
		 HashMap map = new HashMap();
		 map.put("Sign_Subject", res.getSignSubject());
		 map.put("Sign_Ser_Number", res.getSignSerNumber());
		 map.put("Sign_Issuer_Subject", res.getSignIssuerSubject());
		 map.put("Sign_Start_Time", res.getSignStartTime());
		 map.put("Sign_End_Time", res.getSignEndtime());
		 
		 return new NetSignResult(map);
	}
	
	public NetSignResult XMLAlipaySign(byte[] xml, String subjectDN)
			throws NetSignAgentException, ServerProcessException{
		
		// XML signing for a dedicated processor; the signer DN is sent only when non-empty, so
		// otherwise the server picks its default certificate.
		NSMessage req = NetSignAgentUtil.createMessage("XMLAlipaySignProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		
		if(subjectDN!=null&&!subjectDN.equals("")){
			req.setSignCertDN(subjectDN);
		}
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public ArrayList XMLAlipayVerify(byte[] xml, X509Certificate cert)
			throws NetSignAgentException, ServerProcessException{
		
		// XML verification for the same processor family, returning a list of results; the
		// certificate is passed without conversion.
		NSMessage req = NetSignAgentUtil.createMessage("XMLAlipayVerifyProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		req.setCert(cert);
		
		NSMessageOpt resp = this.sendMsgAndCheck(req);
		
		ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public NetSignResult XMLDetachedSign(byte[] xml, boolean needCanonial, String tbsID, String signCertSubject, String sigID)
			throws NetSignAgentException, ServerProcessException {
		
		// Canonicalisation, when asked for, runs locally before compression; a failure prints the
		// trace and becomes NetSignAgentException -1029.
		if(needCanonial){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		
		if(signCertSubject!=null&&!signCertSubject.equals("")){
			req.setSignCertDN(signCertSubject);
		}
		if(sigID!=null&&!sigID.equals("")){
			req.setXmlSigID(sigID);
		}
		// tbsID is sent unchecked as the reference URI to sign, even when null or empty.
		req.setXmlReferenceURI(tbsID);
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public NetSignResult XMLDetachedSign(byte[] xml, boolean needCanonial, String[] tbsID, String signCertSubject, String sigID)
			throws NetSignAgentException, ServerProcessException {
		
		if(needCanonial){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		
		if(signCertSubject!=null&&!signCertSubject.equals("")){
			req.setSignCertDN(signCertSubject);
		}
		if(sigID!=null&&!sigID.equals("")){
			req.setXmlSigID(sigID);
		}
		
		// Several reference IDs are joined with commas, e.g. {"a","b","c"} becomes "a,b,c"; an
		// empty array gives an empty string.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<tbsID.length;i++){
			sb.append(tbsID[i]);
			if(i<tbsID.length-1){
				sb.append(",");
			}
		}
		req.setXmlReferenceURI(sb.toString());
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public NetSignResult XMLEnvelopedSign(byte[] xml, boolean needCanonial, String signCertSubject, String sigID)
			throws NetSignAgentException, ServerProcessException{
		
		if(needCanonial){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		
		NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopedSignProcessor");
		
		// Only the enveloped variant among the signing methods also tells the server that
		// canonicalisation was requested.
		req.setNeedCanonial(needCanonial);
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		if(signCertSubject!=null&&!signCertSubject.equals("")){
			
			req.setSignCertDN(signCertSubject);
		}
		if(sigID!=null&&!sigID.equals("")){
			
			req.setXmlSigID(sigID);
		}
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public NetSignResult XMLEnvelopingSign(byte[] xml, boolean needCanonial, String signCertSubject, String sigID)
			throws NetSignAgentException, ServerProcessException{
		
		if(needCanonial){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		
		// Enveloping XML signature with the same optional DN and signature ID handling as the
		// enveloped variant.
		NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopingSignProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		
		if(signCertSubject!=null&&!signCertSubject.equals("")){
			
			req.setSignCertDN(signCertSubject);
		}
		if(sigID!=null&&!sigID.equals("")){
			
			req.setXmlSigID(sigID);
		}
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public ArrayList XMLSignatureAfterwardsVerify(byte[] xml, boolean needCanonical, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		
		if(needCanonical){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		
		NSMessage req = NetSignAgentUtil.createMessage("XMLSignatureAfterwardsVerifyProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		req.setTransCert(needCert);
		// Verification tells the server about canonicalisation as well as canonicalising locally.
		req.setNeedCanonial(needCanonical);
		
		NSMessageOpt resp = this.sendMsgAndCheck(req);
		
		ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public ArrayList XMLSignatureVerify(byte[] xml, boolean needCanonical, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		
		// Same as the afterwards variant but sent to the ordinary XML verification processor.
		if(needCanonical){
			try {
				xml = NetSignAgentUtil.xmlCanonical(xml);
			} catch (Exception e) {
				e.printStackTrace();
				throw new NetSignAgentException(-1029, e.toString());
			}
		}
		
		NSMessage req = NetSignAgentUtil.createMessage("XMLSignatureVerifyProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		req.setTransCert(needCert);
		req.setNeedCanonial(needCanonical);
		
		NSMessageOpt resp = this.sendMsgAndCheck(req);
		
		ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
        
	public NetSignResult XMLTenPaySign(byte[] xml, String tbsID, String signCertSubject, String sigID)
			throws NetSignAgentException, ServerProcessException{
		
		// XML signing for a dedicated processor; no canonicalisation step is offered here.
		NSMessage req = NetSignAgentUtil.createMessage("XMLTenPaySignProcessor");
		
		xml = NetSignAgentUtil.checkAndZip(xml, req);
		xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
		
		req.setPlainText(xml);
		
		if(signCertSubject!=null&&!signCertSubject.equals("")){
			
			req.setSignCertDN(signCertSubject);
		}
		if(sigID!=null&&!sigID.equals("")){
			
			req.setXmlSigID(sigID);
		}
		
		req.setXmlReferenceURI(tbsID);
		
		NSMessage resp = this.sendMsgAndCheck(req);
		
		NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
		
		freeObjects(req, resp);
		xml = null;
		
		return result;
	}
	
	public NetSignResult detachedSignature(InputStream plainText, String signSubject, String digestAlg)
			throws NetSignAgentException, ServerProcessException{
		// Two round trips: getSignCert fixes the digest algorithm the server will accept for this
		// signer, the stream is hashed locally, and only the digest is signed.
		NSMessageOpt resp = this.getSignCert(signSubject, digestAlg, null, false);
		digestAlg = resp.getDigestAlg();
		byte[] digestValue = computeStreamDigest(resp, plainText);
		
		// The hash processor receives the digest as plain text, so it must match the algorithm
		// sent alongside it.
		NSMessage req = NetSignAgentUtil.createMessage("DetachedSignHashProcessor");
		req.setSignCertDN(signSubject);
		req.setPlainText(digestValue);
		req.setDigestAlg(digestAlg);
		NSMessage res = this.sendMsgAndCheck(req);
		return NetSignAgentUtil.signatureResult(res);		
	}
		
	public NetSignResult detachedVerify(InputStream plaintext, String signedText, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		String digestAlg = null;
		X509Certificate cert = null;
		byte[] cryptoBytes = null;
		try{
			// The signature is decoded and parsed locally to learn the digest algorithm and signer
			// certificate; any failure becomes NetSignAgentException -1026 before the server is
			// contacted.
			cryptoBytes = Base64.decode(signedText);
			PKCS7SignedData p7 = PKCS7SignedDataParser.parse(cryptoBytes, "INFOSEC");
			String digestAlgOID = p7.getDigestAlgOid();
			// The OID is mapped to a name through NetSignAgentUtil.digestOIDName; an OID missing
			// from that table leaves digestAlg null, which makes getSignCert ask the server.
			digestAlg = (String)NetSignAgentUtil.digestOIDName.get(digestAlgOID);
			cert = p7.getSignCert();
		}catch(Exception e){
			e.printStackTrace(System.out);
			throw new NetSignAgentException(-1026, 
				new StringBuffer("Decode signedtext failed:").append(e.toString()).toString());
		}		
		// Passing the certificate from the signature can let getSignCert skip the server for RSA
		// keys.
		NSMessageOpt resp = this.getSignCert(null, digestAlg, cert, false);
		byte[] digestValue = computeStreamDigest(resp, plaintext);
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyHashProcessor");
		req.setPlainText(digestValue);
		req.setCryptoText(cryptoBytes);
		// The server is not asked for the certificate; when needCert is set, the certificate
		// already parsed from the signature is placed on the reply before the result is built.
		req.setTransCert(false);
		req.setDigestAlg(digestAlg);
		
		NSMessageOpt res = this.sendMsgAndCheck(req);
		if(needCert){
			res.setTransCert(true);
			res.setCert(cert);
		}
		NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
		
		BasicNetSignAgent.freeObjects(req, res);
		return result;
	}
	
	public NetSignResult rawSignature(InputStream plainText, String signSubject, String digestAlg)
			throws NetSignAgentException, ServerProcessException{
		// Same two-step flow as the stream detachedSignature, ending at the raw hash-signing
		// processor.
		NSMessageOpt resp = this.getSignCert(signSubject, digestAlg, null, false);
		digestAlg = resp.getDigestAlg();
		byte[] digestValue = computeStreamDigest(resp, plainText);
		
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignHashProcessor");
		req.setPlainText(digestValue);
		req.setDigestAlg(digestAlg);
		req.setSignCertDN(signSubject);
		
		NSMessage res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.signatureResult(res);
		
		BasicNetSignAgent.freeObjects(req, res);
		return result;
	}
	
	public NetSignResult rawVerify(InputStream plainText, String signature, X509Certificate cert, String digestAlg)
			throws NetSignAgentException, ServerProcessException{
		byte[] digestValue = null;
		// The caller's certificate and algorithm may let getSignCert answer locally; either way
		// the algorithm actually used is read back from its reply.
		NSMessageOpt resp = this.getSignCert(null, digestAlg, cert, false);
		digestAlg = resp.getDigestAlg();
		digestValue = computeStreamDigest(resp, plainText);
		
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyHashProcessor");
		byte[] signedBytes = NetSignAgentUtil.decode(signature);
		req.setCryptoText(signedBytes);
		req.setPlainText(digestValue);
		req.setDigestAlg(digestAlg);
		req.setCert(cert);
		NSMessageOpt res = this.sendMsgAndCheck(req);
		NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
		
		BasicNetSignAgent.freeObjects(req, res);
		return result;
	}
	
	private NSMessageOpt getSignCert(String subject, String digestAlg, X509Certificate cert, boolean needCert)
			throws NetSignAgentException, ServerProcessException{
		// Only an RSA certificate with a known digest algorithm is handled locally; a missing
		// certificate, any other key type or a null algorithm triggers a server query, whose reply
		// may also carry a hash value.
		if(cert==null || !(cert.getPublicKey() instanceof RSAPublicKey) || digestAlg==null){
			NSMessage req = NetSignAgentUtil.createMessage("GetSignCertProcessor");
			req.setSignCertDN(subject);
			req.setCert(cert);
			req.setDigestAlg(digestAlg);
			req.setTransCert(needCert);
			return this.sendMsgAndCheck(req);
		}else{
			// The locally built reply has no hash value, so computeStreamDigest hashes the stream
			// with an empty prefix.
			NSMessageOpt resp = new NSMessageOpt();
			resp.setDigestAlg(digestAlg);
			resp.setCert(cert);
			return resp;
		}
	}
	
	private static byte[] computeStreamDigest(NSMessageOpt resp, InputStream plainText) throws NetSignAgentException {
		// The reply's hash value, if any, is fed to the digest ahead of the stream contents; SM3
		// uses the SM3 routine and every other name goes to SHADigest.
		String digestAlg = resp.getDigestAlg();
		byte[] digestValue = null;
		byte[] hashValue = resp.getHashValue();
		// A missing hash value becomes an empty array so both digest routines always receive a
		// non-null prefix.
		if(hashValue==null) hashValue = new byte[0];
		try{
			// A null algorithm fails inside this try and is reported as "Digest failed" with code
			// -1023.
			if(digestAlg.equals("SM3")){
				digestValue = OSCCAMessageDigest.SM3Digest(hashValue, plainText);
			}else{
				digestValue = OSCCAMessageDigest.SHADigest(hashValue, plainText, digestAlg);
			}
		}catch(IOException e){
			// Read errors and other digest errors share code -1023 and differ only in the message
			// prefix.
			e.printStackTrace(System.out);
			throw new NetSignAgentException(-1023, 
				new StringBuffer("Read plaintext failed:").append(e.toString()).toString());
		}catch(Exception e){
			e.printStackTrace(System.out);
			throw new NetSignAgentException(-1023, 
				new StringBuffer("Digest failed:").append(e.toString()).toString());
		}
		return digestValue;
	}
	
	static{
		// Registers the INFOSEC provider once, when the class loads; the factory in
		// generateCertificate and the "INFOSEC" PKCS#7 parsers depend on it. Per the JCA rules a
		// position beyond the installed providers places it last, and a second registration is
		// ignored.
		Security.insertProviderAt(new InfosecProvider(), 100);
	}
}
