/*
 * Provides a static client for a remote signing server. Each public operation builds a request
 * with NetSignAgentUtil.createMessage, naming a server processor, and fills the request fields. It
 * sends the request through sendMsgAndCheck and turns the checked response into a NetSignResult, a
 * list or a string with a NetSignAgentUtil helper. Payloads go through checkAndZip (checkOrZip for
 * some signed input) and then checkAndEncrypt before they are set on the request. Stream, file and
 * APK methods hash or cipher data on the client and send only digests, envelopes or signature
 * inputs. Shared static state is the debug writer, the communicator used for sending, and a
 * security provider registered at class load.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;

import nbcb.cn.com.infosec.jce.PKCS7SignedDataFX;
import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.jce.provider.JCESM2PublicKey;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.BarCodeParameters;
import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.PDFParameters;
import nbcb.cn.com.infosec.netsign.base.apksign.ApkSignUtil;
import nbcb.cn.com.infosec.netsign.base.util.TimeStampToken;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedData;
import nbcb.cn.com.infosec.netsign.der.util.PKCS7SignedDataParser;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;
import nbcb.cn.com.infosec.oscca.OSCCAMessageDigest;
import nbcb.cn.com.infosec.oscca.encryption.SM3Digest;


/**
 * Every member is static and no instance state exists, so all callers in one JVM share the debug
 * writer, the communicator and the configuration read by sendMsgAndCheck.
 */
public class NetSignAgent
{

    /**
     * getVersion returns this fixed string unchanged; it is not read from the server or from
     * configuration.
     */
    public static final String version = "NetSignServer V5.5.40.12 Build201807261800";
    
    static {
        // Security.insertProviderAt asks for position 100. When fewer providers are installed, the
        // JCA appends this one at the end instead. If a provider with the same name is already
        // installed, the call returns -1 and changes nothing. Later lookups in this class name the
        // provider "INFOSEC" (the X.509FX certificate factory and both PKCS7 parsers) and rely on
        // a provider being registered under that name.
        Security.insertProviderAt(new InfosecProvider(), 100);
    }
    
    /**
     * Optional sink for the failure lines checkResult writes; null turns that logging off. It is a
     * plain static field with no synchronization, so setting or clearing it affects every thread
     * at once.
     */
    private static PrintWriter _writer = null;
    
    static CommunitorManager cm;
    
    /**
     * unstandardDetachedSignature and unstandardDetachedVerify prepend their standard argument to
     * a processor suffix. Passing this value there gives names such as
     * "PBCSHLCDetachedSignProcessor".
     */
    public static final String PKCS7_STANDARD_PBCSHLC = "PBCSHLC";
    
    /**
     * Equal to the processor name that rawVerify4QLBKB sends. Passing it as the standard argument
     * of RAWVerify4UKey2G, or of the 4UKey2G verify methods, reaches that same server processor.
     */
    public static final String ILJ_KEY2G_STANDARD_KLB = "VerifyQLBKeyBusinessProcessor"; 
    
    
    /**
     * The CANONICALTYPE values are W3C canonicalization algorithm identifiers. The XML sign
     * overloads that take canonicalType send it in the request's bankID field without checking it
     * against these constants.
     */
    public static final String CANONICALTYPE_XML10 = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    
    public static final String CANONICALTYPE_XML11 = "http://www.w3.org/2006/12/xml-c14n11";
    
    public static final String CANONICALTYPE_EXCLUSIVE10 = "http://www.w3.org/2001/10/xml-exc-c14n#";

    
    /**
     * The WithComments variants keep XML comments in the canonical form, as the canonicalization
     * specifications define; the plain variants drop them.
     */
    public static final String CANONICALTYPE_XML10_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
    
    
    public static final String CANONICALTYPE_XML11_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
    
    
    public static final String CANONICALTYPE_EXCLUSIVE10_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
    
    /**
     * APKExtSign uses this as the default standard, and it is the only standard value that
     * APKExtSign acts on.
     */
    public static final String APKSIGN_STANDARD_INFOSEC_NEWLANG = "infosec_newland";
    
    /**
     * Separator placed between entries by both makeGroupEnvelope overloads: Base64 certificates in
     * one, subject DNs in the other.
     */
    private static final String GROUP_ENVELOPE_SPLITER = "<>";
    
    
    
    
    
    /**
     * Sends the PDF from para, after the zip and encrypt steps, together with the owner password
     * and the image list. The response is shaped by pdfSignatureResult, the same helper the PDF
     * signing methods use. Unlike the pdfSignature methods, no rectangle list is required here.
     */
    public static NetSignResult addImage2PDF(PDFParameters para)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AddImage2PDFProcessor");
        // checkAndEncrypt works on the output of checkAndZip, so the two calls stay in this order
        // wherever both appear. Both receive req, which gives each step access to the request
        // being built.
        byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setPdfpasswd(para.getOwnerPassword());
        req.setPdfImages(para.getImages());
        // sendMsgAndCheck throws instead of returning when the server reports a negative result
        // code. The lines after it therefore only ever handle successful responses.
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Takes the signed message as Base64 text and decodes it with NetSignAgentUtil.decode, whose
     * failures propagate to the caller. selfCert becomes the transCert flag. Unlike
     * attachedVerify, no TSA text goes through checkAndSetTSA.
     */
    public static NetSignResult attachedAfterwardsVerify(String signedText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedAfterwardsVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        // Signed input goes through checkOrZip rather than checkAndZip, the step that plain text
        // takes in the sign methods. The encrypt step then follows as usual.
        signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
        signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
        req.setCryptoText(signedBytes);
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }

    /**
     * Signs plainText with the server-held key named by subject. digestAlg and the TSA flag are
     * passed as given, with no null or empty filtering as rawSignature applies. signatureResult
     * shapes the response, as in the other PKCS7 and RAW sign methods.
     */
    public static NetSignResult attachedSignature(byte[] plainText,String subject,String digestAlg,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setSignCertDN(subject);
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Signs with a key the caller supplies as PFX bytes instead of one held by the server. The PFX
     * and its PIN travel in fields named for other data. The PFX is set as both cryptoText and
     * hashValue, and the PIN is set as TSA text, encoded with the platform default charset. A null
     * pfxpin throws NullPointerException before anything is sent.
     */
    public static NetSignResult attachedSignWithPFX(byte[] plainText,String digestAlg,byte[] pfx,String pfxpin,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedSignWithPFXProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setCryptoText(pfx);
        req.setHashValue(pfx);
        req.setTSAText(pfxpin.getBytes());
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }

    /**
     * Four attachedVerify overloads share this body. Two take the signature as raw bytes and two
     * take it as Base64 text, and the digestAlg variants also set the digest algorithm. tsaText is
     * handed to checkAndSetTSA together with the request. selfCert becomes transCert, and
     * attachedVerifyResult shapes the response.
     */
    public static NetSignResult attachedVerify(byte[] signedText,String tsaText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
        byte[] signedBytes = signedText;
        signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
        signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
        req.setCryptoText(signedBytes);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);        
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Same steps as the three-argument byte form, plus digestAlg, which is set even when null or
     * empty.
     */
    public static NetSignResult attachedVerify(byte[] signedText,String digestAlg,String tsaText,boolean selfCert) throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
        byte[] signedBytes = signedText;
        signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
        signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
        req.setCryptoText(signedBytes);
        req.setDigestAlg(digestAlg);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);        
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }

    
    /**
     * Base64 form: NetSignAgentUtil.decode runs first, so a decoding failure stops the call before
     * any zip or encrypt work is done.
     */
    public static NetSignResult attachedVerify(String signedText,String tsaText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
        signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
        req.setCryptoText(signedBytes);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);        
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    
    /**
     * Base64 form with digestAlg; both String parameters before tsaText must be in this order, as
     * the compiler cannot tell them apart.
     */
    public static NetSignResult attachedVerify(String signedText,String digestAlg,String tsaText,boolean selfCert) throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        signedBytes = NetSignAgentUtil.checkOrZip(signedBytes, req);
        signedBytes = NetSignAgentUtil.checkAndEncrypt(signedBytes, req);
        req.setCryptoText(signedBytes);
        req.setDigestAlg(digestAlg);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);        
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.attachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
   /**
    * Parses an attached PKCS7 on the client with the "INFOSEC" provider. It then sends the
    * content, the signing certificate and the extracted signature value to RAWVerify4UKey2G, which
    * uses standard as the processor name. setVerifyResult then adds the content and certificate
    * details to the returned result.
    */
   public static NetSignResult attachedVerify4UKey2G(byte[] signedText, String tsaText,
           boolean selfCert,String standard) throws NetSignAgentException, ServerProcessException
   {
       PKCS7SignedDataFX pkcs7 = null;
       try
       {
           // Any parse failure, whatever its cause, becomes ServerProcessException -100004 with a
           // fixed message, and the original exception is dropped.
           pkcs7 = new PKCS7SignedDataFX(signedText, "INFOSEC");
       } catch (Exception e)
       {
           throw new ServerProcessException(
                   -100004, "Unpackage PKCS7SignedData failed");
       }

       byte[] plainText = pkcs7.getContentData();
       X509Certificate cert = pkcs7.getSigningCertificate();
       byte[] signed = NetSignAgentUtil.getSignatureInPKCS7(signedText, cert);

       String digestAlg = pkcs7.getDigestAlgorithm();
       // The algorithm name is cut at the first "with", so "SHA256withRSA" gives "SHA256". The i >
       // 0 test leaves a name unchanged when it has no "with" or starts with it.
       int i = digestAlg.indexOf("with");
       if (i > 0) {
           digestAlg = digestAlg.substring(0, i);
       }

       NetSignResult result = RAWVerify4UKey2G(plainText, signed, cert, digestAlg,standard);

       // The content taken from the PKCS7 is passed here; the detached form passes null in this
       // position.
       NetSignAgentUtil.setVerifyResult(plainText, cert, selfCert, result);

       return result;
   }
   
   /**
    * Decodes with NetSignAgentUtil.decode, whose failures propagate. base64Decode, used by the
    * detached form, turns the same failures into null instead.
    */
   public static NetSignResult attachedVerify4UKey2G(String signedText, String tsaText,
           boolean selfCert,String standard) throws NetSignAgentException, ServerProcessException
   {
       return attachedVerify4UKey2G(NetSignAgentUtil.decode(signedText), tsaText, selfCert,standard);
   }
   
   /**
    * Null or empty input returns null without decoding, and any exception from the decoder also
    * yields null. Callers cannot tell malformed input from empty input by the return value.
    */
   public static byte[] base64Decode(String b64)
   {
       if (b64 == null || b64.equals("")) {
           return null;
       }
       try
       {
           return NetSignAgentUtil.decode(b64);
       }
       catch (Exception e)
       {
           return null;
       }
   }
   
   
   /**
    * Null or zero-length arrays return null rather than an empty string.
    */
   public static String base64Encode(byte[] bs)
   {
       if (bs == null || bs.length == 0) {
           return null;
       }
       return NetSignAgentUtil.encode(bs);
   }
   
    /**
     * Only a negative result code counts as failure; zero and positive codes pass through. Before
     * throwing, a line with the current time, the code and the server message goes to the debug
     * writer when one is set. The exception carries the same code and message.
     */
    static void checkResult(AbstractMessage res) throws ServerProcessException{
        if(res.getResult() <0){
            if(getDebugWriter() != null)
                getDebugWriter().println( new Date()+ " Server process failed, " + "the error code is "
                        + res.getResult() + ", the error is " + res.getErrMsg());
            throw new ServerProcessException( res.getResult(),res.getErrMsg());
        }       
    }
    
    /**
     * Closes the current writer, if any, and unsets it, so checkResult stops logging until
     * setDebugWriter installs another.
     */
    public static void clearDebugWriter(){
        if(_writer != null)
            _writer.close();
        _writer = null;
    }
    
    /**
     * Same request fields as attachedSignature; only the processor name differs, so any difference
     * in the output comes from the server processor.
     */
    public static NetSignResult CMSAttachedSignature(byte[] plainText,String subject,String digestAlg,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("CMSAttachedSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setSignCertDN(subject);
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Same request fields as detachedSignature; only the processor name differs.
     */
    public static NetSignResult CMSDetachedSignature(byte[] plainText,String subject,String digestAlg,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("CMSDetachedSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setSignCertDN(subject);
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * The envelope is Base64-decoded and passed through checkAndZip only. Unlike the sign and
     * verify methods, no checkAndEncrypt step runs on it. subjectDN is set as the encryption
     * certificate DN, and SHZNFileDecrypt passes null here.
     */
    public static NetSignResult decryptEnvelope(String envelopedText,String subjectDN)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DecryptoEnvelopedMSGProcessor");
        byte[] encBytes = NetSignAgentUtil.decode(envelopedText);
        encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
        req.setCryptoText(encBytes);
        req.setEncCertDN(subjectDN);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Byte form used by SHZNFileDecrypt: the same steps without Base64 decoding.
     */
    public static NetSignResult decryptEnvelope(byte[] envelopedText,String subjectDN)
            throws NetSignAgentException, ServerProcessException
        {
            NSMessage req = NetSignAgentUtil.createMessage("DecryptoEnvelopedMSGProcessor");
            byte[] encBytes = envelopedText;
            encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
            req.setCryptoText(encBytes);
            req.setEncCertDN(subjectDN);
            NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
            freeObjects(req, res);
            return result;
        } 
    
    /**
     * Opens an envelope of the kind makeMSEnvelope builds. The response goes through
     * decryptEnvelopeResult, the same helper as for a plain envelope.
     */
    public static NetSignResult decryptMSEnvelope(String envelopedText,String subjectDN)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DecryptoMSEnvelopedMSGProcessor");
        byte[] encBytes = NetSignAgentUtil.decode(envelopedText);
        encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
        req.setCryptoText(encBytes);
        req.setEncCertDN(subjectDN);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Adds a digest algorithm to the request; otherwise this is identical to the two-argument
     * form.
     */
    public static NetSignResult decryptMSEnvelope(String envelopedText,String subjectDN,String digest)
    throws NetSignAgentException, ServerProcessException
{
        NSMessage req = NetSignAgentUtil.createMessage("DecryptoMSEnvelopedMSGProcessor");
        byte[] encBytes = NetSignAgentUtil.decode(envelopedText);
        encBytes = NetSignAgentUtil.checkAndZip(encBytes, req);
        req.setCryptoText(encBytes);
        req.setEncCertDN(subjectDN);
        req.setDigestAlg(digest);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * The signature is Base64-decoded and sent as it is; only plainText goes through the zip and
     * encrypt steps. selfCert becomes transCert, and detachedVerifyResult shapes the response.
     */
    public static NetSignResult detachedAfterwardsVerify(byte[] plainText,String signedText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedAfterwardsVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainBytes);
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
        freeObjects(req, res);
        return result;       
    }
    
    /**
     * Detached signing with the server-held key for subject. APKSign calls this overload with
     * useTSA false to sign the generated signature-file bytes.
     */
    public static NetSignResult detachedSignature(byte[] plainText,String subject,String digestAlg,boolean useTSA)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setSignCertDN(subject);
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Unlike attachedSignWithPFX, the PFX goes only into hashValue and useTSA is set on the
     * request. The PIN is again carried as TSA text in platform-default bytes, so a null pfxpin
     * throws before sending.
     */
    public static NetSignResult detachedSignWithPFX(byte[] plainText,String digestAlg,byte[] pfx,String pfxpin,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedSignWithPFXProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setDigestAlg(digestAlg);
        req.setHashValue(pfx);
        req.setTSAText(pfxpin.getBytes());
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Four overloads take byte[] plain text, with the signature as raw bytes or Base64 text and
     * with or without digestAlg. In all of them the signature is never zipped or encrypted; only
     * plainText is.
     */
    public static NetSignResult detachedVerify(byte[] plainText,byte[] signedBytes,String tsaText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
        byte[] signedBytes2 = signedBytes;
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setCryptoText(signedBytes2);
        req.setPlainText(plainBytes);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req); 
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
   /**
    * digestAlg comes before tsaText here. Both are String, so swapping the arguments still
    * compiles and sends each value in the other's field.
    */
   public static NetSignResult detachedVerify(byte[] plainText,byte[] signedBytes,String digestAlg,String tsaText,boolean selfCert)
       throws NetSignAgentException, ServerProcessException
   {
       NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
       byte[] signedBytes2 = signedBytes;
       byte[] plainBytes = plainText;
       plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
       plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
       req.setCryptoText(signedBytes2);
       req.setPlainText(plainBytes);
       NetSignAgentUtil.checkAndSetTSA(tsaText, req); 
       req.setTransCert(selfCert);
       req.setDigestAlg(digestAlg);
       NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
       NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
       freeObjects(req, res);
       return result;
   }

    
    /**
     * The signature arrives as Base64 text and is decoded before the plain text is processed.
     */
    public static NetSignResult detachedVerify(byte[] plainText,String signedText,String tsaText,boolean selfCert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainBytes);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req); 
        req.setTransCert(selfCert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
   /**
    * Base64 form with digestAlg, set after the TSA text and the transCert flag.
    */
   public static NetSignResult detachedVerify(byte[] plainText,String signedText,String digestAlg,String tsaText,boolean selfCert)
       throws NetSignAgentException, ServerProcessException
   {
       NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
       byte[] signedBytes = NetSignAgentUtil.decode(signedText);
       byte[] plainBytes = plainText;
       plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
       plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
       req.setCryptoText(signedBytes);
       req.setPlainText(plainBytes);
       NetSignAgentUtil.checkAndSetTSA(tsaText, req); 
       req.setTransCert(selfCert);
       req.setDigestAlg(digestAlg);
       NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
       NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
       freeObjects(req, res);
       return result;
   }
   
    /**
     * Verifies a time-stamp token against data hashed on the client. The token is parsed locally
     * to learn its hash algorithm, plaintext is hashed with that algorithm, and only the digest
     * and the raw token are sent. The digest travels as TSA text and the token as cryptoText.
     */
    public static NetSignResult verifyTSASignature(byte[] plaintext,byte[] token)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("VerifyTSASignatureProcessor");
        TimeStampToken stampToken = null;
        try
        {
            stampToken = new TimeStampToken(token);
        }
        catch (Exception e)
        {
            // Parse failures lose the original exception; only this fixed message reaches the
            // caller.
            throw new NetSignAgentException("Parse stamptoken error.");
        }
        String alg = stampToken.getMessageHashAlg();
        byte[] digestText = null;

        // SM3 is computed directly into a 32-byte buffer, the size of an SM3 digest. Any other
        // algorithm name from the token is passed unchanged to NetSignAgentUtil.digest.
        if (alg.equals("SM3")) {
            digestText = new byte[32];
            SM3Digest sm3 = new SM3Digest();
            sm3.update(plaintext);
            sm3.digest(digestText);
        } else {
            digestText = NetSignAgentUtil.digest(plaintext, alg);
        }
        
        // Only the digest goes through the zip and encrypt steps; the token is set exactly as the
        // caller gave it.
        digestText = NetSignAgentUtil.checkAndZip(digestText, req);
        digestText = NetSignAgentUtil.checkAndEncrypt(digestText, req);
        
        req.setCryptoText(token);
        req.setTSAText(digestText);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.TSASigVerifyResult(res);
        return result;        
    }
    
    /**
     * Detached counterpart of attachedVerify4UKey2G. The caller supplies plainText, and only the
     * signing certificate, the signature value and the digest name are taken from the PKCS7. Parse
     * failures become -100004 in the same way.
     */
    public static NetSignResult detachedVerify4UKey2G(byte[] plainText,byte[] signedText,String tsaText,boolean selfCert,String standard)
        throws NetSignAgentException, ServerProcessException
    {
        PKCS7SignedDataFX pkcs7 = null;
       try {
        pkcs7 = new PKCS7SignedDataFX(signedText, "INFOSEC");
    } catch (Exception e) {
        throw new ServerProcessException(-100004,
                "Unpackage PKCS7SignedData failed");
    }

    X509Certificate cert = pkcs7.getSigningCertificate();
    byte[] signed = NetSignAgentUtil.getSignatureInPKCS7(signedText,cert);
    
    String digestAlg = pkcs7.getDigestAlgorithm();
    int i = digestAlg.indexOf("with");
    if (i > 0)
    {
        digestAlg = digestAlg.substring(0, i);
    }
    NetSignResult result = RAWVerify4UKey2G( plainText, signed,cert, digestAlg,standard);
    
    NetSignAgentUtil.setVerifyResult(null, cert, selfCert, result);
    
    return result;
    }
    /**
     * Decodes with base64Decode, so malformed Base64 reaches the PKCS7 parser as null and comes
     * out as ServerProcessException -100004.
     */
    public static NetSignResult detachedVerify4UKey2G(byte[] plainText,String signedText,String tsaText,boolean selfCert,String standard)
    throws NetSignAgentException, ServerProcessException
{
    return detachedVerify4UKey2G(plainText,base64Decode(signedText), tsaText, selfCert,standard);  
    
}
    
    /**
     * Returns nothing: success is the absence of an exception, because sendMsgAndCheck throws on a
     * negative result. The digest, the certificate and the signature are sent without zip or
     * encrypt steps.
     */
    public static void digestVerify(byte[] digest,byte[] signedText,java.security.cert.X509Certificate cert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DigestSignVerifyProcessor");
        req.setHashValue(digest);
        req.setCert(cert);
        req.setCryptoText(signedText);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        freeObjects(req, res);
    }
    
    protected static void freeObjects(AbstractMessage req,AbstractMessage resp){
        req = null;
        resp = null;
    }
    
   /**
    * getBytes uses the platform default charset, so the same text can give different bytes on
    * hosts configured differently. Layout and size come from para, and barcodeResult shapes the
    * response.
    */
   public static NetSignResult generateBarCode128(BarCodeParameters para,String msg)
       throws NetSignAgentException, ServerProcessException
   {
       NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCode128Processor");
       byte[] plainBytes = msg.getBytes();
       req.setPlainText(plainBytes);
       req.setBarCodeParameters(para);
       NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
       NetSignResult result = NetSignAgentUtil.barcodeResult(res);
       freeObjects(req, res);  
       return result;
   }
   
  /**
   * The Code 39 options travel in their own request fields. The wide factor, the checksum flag and
   * the start/stop display flag are not checked here.
   */
  public static NetSignResult generateBarCode39(BarCodeParameters para,String msg,
          boolean addCheckSUM,float wideFactor,boolean displayStartStop)
          throws NetSignAgentException, ServerProcessException
  {
      NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCode39Processor");
      byte[] plainBytes = msg.getBytes();
      req.setPlainText(plainBytes);
      req.setBarCodeParameters(para);
      req.setBcAddCheckSUM(addCheckSUM);
      req.setBcWideFactor(wideFactor);
      req.setBcDisplayHumanReadableStartStop(displayStartStop);
      NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
      NetSignResult result = NetSignAgentUtil.barcodeResult(res);
      freeObjects(req, res);
      return result;
  }
  
 /**
  * Takes raw bytes instead of text and has no BarCodeParameters. isBinary maps to encoding mode 0
  * when true and 1 when false. The error-correction level, aspect ratio, height and return format
  * are passed on unchecked.
  */
 public static NetSignResult generateBarCode417(byte[] msg,boolean isBinary,int errorCorrectLevel,float aspectRatio,float yheight,int returnFormat)
         throws NetSignAgentException, ServerProcessException
 {
     NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodePDF417Processor");
     req.setPlainText(msg);
     req.setBcEncodingMode(isBinary?0:1);
     req.setBcErrorCorrectingLevel(errorCorrectLevel);
     req.setBcAspectRatio(aspectRatio);
     req.setBcYHeight(yheight);
     req.setBcReturnFormat(returnFormat);
     NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
     NetSignResult result = NetSignAgentUtil.barcodeResult(res);
     freeObjects(req, res);
     return result;
 }
 
 /**
  * Codabar options: a wide factor and the start/stop display flag. The text is encoded with the
  * platform default charset.
  */
 public static NetSignResult generateBarCodeCodabar(BarCodeParameters para,String msg,float wideFactor,boolean displayStartStop)
         throws NetSignAgentException, ServerProcessException
 {
     NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeCodabarProcessor");
     byte[] plainBytes = msg.getBytes();
     req.setPlainText(plainBytes);
     req.setBarCodeParameters(para);
     req.setBcWideFactor(wideFactor);
     req.setBcDisplayHumanReadableStartStop(displayStartStop);
     NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
     NetSignResult result = NetSignAgentUtil.barcodeResult(res);
     freeObjects(req, res);
     return result;
 }
 
 
 /**
  * Interleaved 2 of 5 options: a checksum flag and a wide factor, with no start/stop setting.
  */
 public static NetSignResult generateBarCodeInter25(BarCodeParameters para,String msg,boolean addCheckSUM,float wideFactor)
         throws NetSignAgentException, ServerProcessException
 {
     NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeInter25Processor");
     byte[] plainBytes = msg.getBytes();
     req.setPlainText(plainBytes);
     req.setBarCodeParameters(para);
     req.setBcAddCheckSUM(addCheckSUM);
     req.setBcWideFactor(wideFactor);
     NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
     NetSignResult result = NetSignAgentUtil.barcodeResult(res);
     freeObjects(req, res);
     return result;
 }
 
 /**
  * Unlike the PDF417 method, encodeMode is passed as given rather than derived from a flag.
  * barSize sets the symbol size field.
  */
 public static NetSignResult generateBarCodeQRCode(byte[] msg,int encodeMode,int errorCorrecting,int barSize,int returnFormat)
         throws NetSignAgentException, ServerProcessException
 {
     NSMessage req = NetSignAgentUtil.createMessage("GenerateBarCodeQRCodeProcessor");
     req.setPlainText(msg);
     req.setBcEncodingMode(encodeMode);
     req.setBcErrorCorrectingLevel(errorCorrecting);
     req.setBcBarSize(barSize);
     req.setBcReturnFormat(returnFormat);
     NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
     NetSignResult result = NetSignAgentUtil.barcodeResult(res);
     freeObjects(req, res);
     return result;
 }
 
 /**
  * Hashes on the server. plain is sent without zip or encrypt steps, and the digest comes back in
  * cryptoText, which is returned Base64-encoded.
  */
 public static String messageDigest(byte[] plain,String digestAlg)
     throws NetSignAgentException, ServerProcessException
 {
     NSMessage req = NetSignAgentUtil.createMessage("MessageDigestProcessor");
     req.setPlainText(plain);
     req.setDigestAlg(digestAlg);
     NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
     String result = Base64.encode(res.getCryptoText());
     freeObjects(req, res);
     return result;
 }
 
    
    
    /**
     * Accepts a DER certificate or Base64 text, with or without PEM armour, and parses it with the
     * X.509FX factory of the "INFOSEC" provider. Input whose first byte is 0x30 is treated as DER;
     * anything else is treated as text.
     */
    public static X509Certificate generateCertificate(byte[] cert) throws Exception
    {
        ByteArrayInputStream in = null;
        if (cert[0] == 0x30) {
            // DER input: long-form length, check it against the actual size
            int tagLength = (cert[1] & 0xff) - 0x80;
            // A short-form length byte below 0x80 gives tagLength <= 0 and is rejected. Only DER
            // with a long-form length passes, which any certificate with 128 or more content bytes
            // has.
            if (tagLength <= 0)
                throw new CertificateException("Illegal code: 30 " + (cert[1] & 0xff));
            byte[] lengthBytes = new byte[tagLength];
            System.arraycopy(cert, 2, lengthBytes, 0, tagLength);

            // BigInteger reads the length bytes as signed, so a first length byte of 0x80 or more
            // gives a negative value that the next check rejects. Example: 30 82 03 A0 gives
            // tagLength 2 and length 0x03A0 = 928. The array must then be exactly 2 + 2 + 928 =
            // 932 bytes long.
            int length = new BigInteger(lengthBytes).intValue();

            // Trailing bytes and truncation both change cert.length, so either one fails this
            // equality.
            if (length <= 0 || length != cert.length - 2 - tagLength) {
                throw new CertificateException("Illegal length: " + length);
            }
            in = new ByteArrayInputStream(cert);
        } else {
            String head = "-----BEGIN CERTIFICATE-----";
            String tail = "-----END CERTIFICATE-----";
            String b64Cert = new String(cert);
            // replaceFirst treats its first argument as a regular expression. The dashes and
            // letters in these markers have no special meaning there, so each marker is removed
            // once, as literal text.
            if(b64Cert.indexOf(head) > -1) {
                b64Cert = b64Cert.replaceFirst(head, "").replaceFirst(tail, "");
            }
            // base64Decode returns null for text it cannot decode. new ByteArrayInputStream(null)
            // then throws NullPointerException, not CertificateException.
            byte[] certTmp = NetSignAgent.base64Decode(b64Cert.trim());

            in = new ByteArrayInputStream(certTmp);
        }
        CertificateFactory cf = CertificateFactory.getInstance("X.509FX", "INFOSEC");
        return (X509Certificate)cf.generateCertificate(in);
    }
    
    /**
     * A new ExtendInfoUtil is created for each call; type is passed through without any check
     * here.
     */
    public static String getCertificateDetail(X509Certificate cert,final int type)
    {
        return new ExtendInfoUtil() .getCertificateDetail(cert,type);
    }
    
    /**
     * Returns the shared writer, or null; checkResult reads it on each failure.
     */
    public static PrintWriter getDebugWriter(){
        return _writer;
    }

    /**
     * Delegates to a fresh ExtendInfoUtil; Oid is passed as given.
     */
    public static String GetUserInfoByOid(X509Certificate certificate,String Oid)
    {
        return new ExtendInfoUtil() .GetUserInfoByOid(certificate, Oid);
    }
    
    public static String getVersion(){
        return version;
    }

    /**
     * The three initialize methods all end in NetSignAgentRes.initialize. This one passes no
     * bundle, and the ResourceBundle form passes the caller's bundle.
     */
    public static void initialize() throws NetSignAgentException{
        NetSignAgentRes.initialize((ResourceBundle) null);
    }
    
    public static void initialize(ResourceBundle res) throws NetSignAgentException{
        NetSignAgentRes.initialize(res);
    }
    
    /**
     * Returns at once if NetSignAgentRes.hasDone is already set, so a second call with a different
     * file has no effect and the file is not opened. The file is read as a Java properties file.
     * Any failure to open or parse it prints a message and a stack trace and throws
     * NetSignAgentException -1 with the exception text.
     */
    public static void initialize(String file) throws NetSignAgentException{
        if(NetSignAgentRes.hasDone)
            return;
        ResourceBundle res = null;
        FileInputStream in = null;
        try{
            in = new FileInputStream(file);
            res = new PropertyResourceBundle(in);
        }
        catch(Exception e){
            System.out.println("NetSignAgent initialize failed");
            e.printStackTrace();
            throw new NetSignAgentException(-1,e.toString());
        }finally{
            // The stream is closed whether loading worked or not; a failure while closing is
            // ignored.
            try{
                if(in != null) in.close();
            }
            catch(Exception e){
                
            }
        }
        // Only this overload checks hasDone itself; the other two delegate straight to
        // NetSignAgentRes.
        NetSignAgentRes.initialize(res);
    }
    
    /**
     * Envelopes plainText for the certificate that the server knows by subject DN, using symmetric
     * algorithm sAlg. envelopeResult shapes the response.
     */
    public static NetSignResult makeEnvelope(byte[] plainText,String subject,String sAlg)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("MakeEnvelopedMSGProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setEncCertDN(subject);
        req.setSymmetricalAlg(sAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.envelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Certificate form: transCert is set, and the certificate goes through
     * NetSignAgentUtil.transcertificate before it is attached, instead of naming a server-held
     * certificate by DN. Parameter order differs from the DN form, with plainText last.
     */
    public static NetSignResult makeEnvelope(X509Certificate encCert,String sAlg,byte[] plainText)
            throws NetSignAgentException, ServerProcessException
        {
            NSMessage req = NetSignAgentUtil.createMessage("MakeEnvelopedMSGProcessor");
            byte[] plainBytes = plainText;
            plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
            plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
            req.setPlainText(plainBytes);
            req.setTransCert(true);
            req.setCert(NetSignAgentUtil.transcertificate(encCert));
            req.setSymmetricalAlg(sAlg);
            NSMessage res = sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.envelopeResult(res);
            freeObjects(req, res);
            return result;
        }
    
    /**
     * Builds a signed-and-enveloped message in one request. signSubject names the signing key and
     * encSubject the recipient, with digestAlg for the signature and sAlg for encryption.
     */
    public static NetSignResult makeMSEnvelope(byte[] plainText,String signSubject,String encSubject,String digestAlg,String sAlg)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("MakeMSEnvelopedMSGProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setEncCertDN(encSubject);
        req.setSignCertDN(signSubject);
        req.setSymmetricalAlg(sAlg);
        req.setDigestAlg(digestAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.envelopeResult(res);
        freeObjects(req, res);
        return result;
    }

    /**
     * The recipient is given as a certificate, converted by transcertificate and flagged with
     * transCert, as in the certificate form of makeEnvelope.
     */
    public static NetSignResult makeMSEnvelope(String signSubject,X509Certificate encCert,String digestAlg,String sAlg,byte[] plainText)
            throws NetSignAgentException, ServerProcessException
        {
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
            NSMessage res = sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.envelopeResult(res);
            freeObjects(req, res);
            return result;
        }
    
    // Layout: 8-byte header, 8-digit sub-total length, then
    // [8-digit total length][8-digit name length][file name][file content]
    public static byte[] makePlainTextWithFile(String fileName,byte[] filecontent){
        // The file name is encoded as GBK when that charset is available; otherwise getBytes falls
        // back to the platform default. The name length counted below follows whichever encoding
        // succeeded.
        byte[] fileNameBs = null;
        
        try{
            fileNameBs = fileName.getBytes("GBK");
        }catch(Exception e){
            fileNameBs = fileName.getBytes();
        }
        byte[] pad = "00000000".getBytes();
        byte[] lenBytes = "0".getBytes();
        byte[] header = "00000000".getBytes();
        
        int fileLen = filecontent.length;
        int nameLen = fileNameBs.length;
        
        // totalLen counts the 8-digit name-length field, the name and the content, which is
        // everything after the first field of the sub-total. Example: name "a.txt" (5 bytes) with
        // 10 content bytes gives totalLen 23, written as "00000023", and nameLen 5, written as
        // "00000005".
        int totalLen = fileLen + nameLen + 8;
        lenBytes = Integer.toString(nameLen, 10).getBytes();
        byte[] totalLenBytes = Integer.toString(totalLen,10).getBytes();
        
        // The sub-total holds the two 8-digit fields plus the name and the content: 16 + 5 + 10 =
        // 31 bytes in the example.
        byte[] fileSubTotal = new byte[16+nameLen+filecontent.length];
        
        // Each number is left-padded with '0' to 8 digits by first copying part of pad. A value
        // with more than 8 digits makes 8 - length negative, and arraycopy then throws
        // IndexOutOfBoundsException.
        System.arraycopy(pad, 0, fileSubTotal, 0, 8-totalLenBytes.length);
        System.arraycopy(totalLenBytes, 0, fileSubTotal, 8-totalLenBytes.length, totalLenBytes.length); 
        System.arraycopy(pad, 0, fileSubTotal, 8, 8-lenBytes.length);
        System.arraycopy(lenBytes, 0, fileSubTotal, 16-lenBytes.length, lenBytes.length); 
        System.arraycopy(fileNameBs, 0, fileSubTotal, 16, fileNameBs.length);
        System.arraycopy(filecontent, 0, fileSubTotal, 16+fileNameBs.length, filecontent.length);
        
        // The outer length is the sub-total's size, 31 in the example. The whole array is then 8 +
        // 8 + 31 = 47 bytes: "00000000", "00000031", then the sub-total.
        lenBytes = Integer.toString(fileSubTotal.length,10).getBytes();
        byte[] strFinal = new byte[fileSubTotal.length+16];
        System.arraycopy(header, 0, strFinal, 0, 8); 
        System.arraycopy(pad, 0, strFinal, 8, 8-lenBytes.length);
        System.arraycopy(lenBytes, 0, strFinal, 16-lenBytes.length, lenBytes.length); 
        System.arraycopy(fileSubTotal, 0,strFinal, 16 , fileSubTotal.length);
        
        return strFinal;
    }
    
    /**
     * Uses the same processor as detachedSignature, but never asks for a TSA and sends no digest
     * algorithm. It adds pwd in the API password field.
     */
    public static NetSignResult PBCDetachedSignature(byte[] plainText,String subject,byte[] pwd)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("DetachedSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(false);
        req.setSignCertDN(subject);
        req.setApiPasswd(pwd);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * RAW-processor counterpart of PBCDetachedSignature, with the same fixed TSA flag and API
     * password field.
     */
    public static NetSignResult PBCRAWSignature(byte[] plainText,String subject,byte[] pwd)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(false);
        req.setSignCertDN(subject);
        req.setApiPasswd(pwd);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Encrypts the PDF for encCert after converting the certificate with transcertificate; the
     * owner password is set only when present. No transCert flag is set here, unlike the
     * certificate form of makeEnvelope.
     */
    public static NetSignResult pdfEncrypt(X509Certificate encCert,PDFParameters para)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("EncryptPDFByCertProcessor");
        byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setCert(NetSignAgentUtil.transcertificate(encCert));
        if(para.getOwnerPassword() != null)
            req.setPdfpasswd(para.getOwnerPassword());
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.pdfEncryptResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * At least one signature rectangle is required. A null or empty list from para fails with
     * -1028 after the PDF has been zipped and encrypted, but before anything is sent. The images
     * from para are attached together with the rectangles.
     */
    public static NetSignResult pdfSignature(PDFParameters para)
            throws NetSignAgentException, ServerProcessException
        {
            NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
            byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
            plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
            req.setPlainText(plainBytes);
            
            if(para.getOwnerPassword() != null)
                req.setPdfpasswd(para.getOwnerPassword());
            ArrayList pdfRequests =  para.getRectangles();
            if(pdfRequests != null && pdfRequests.size()>0)
            {
                req.setPDFSignatureRectangles(pdfRequests);
                req.setPdfImages(para.getImages());
                NSMessage res = sendMsgAndCheck(req);
                NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
                freeObjects(req, res);
                return result;
            }
            else
                throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");
        }
    
    /**
     * PFX signing of a PDF. The PFX goes in cryptoText and its password, in platform-default
     * bytes, as TSA text, the field the other PFX methods use for the PIN. The rectangle rule and
     * -1028 apply as in pdfSignature.
     */
    public static NetSignResult pdfSignWithPFX(PDFParameters para,byte[] pfx,String pfxpwd,boolean useTSA)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureWithPFXProcessor");
        byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        
        if(para.getOwnerPassword() != null)
            req.setPdfpasswd(para.getOwnerPassword());
        ArrayList pdfRequests =  para.getRectangles();
        if(pdfRequests != null && pdfRequests.size()>0)
            {
                req.setPDFSignatureRectangles(pdfRequests);
                req.setPdfImages(para.getImages());
                req.setUsedTSA(useTSA);
                req.setCryptoText(pfx);
                req.setTSAText(pfxpwd.getBytes());
                NSMessage res = sendMsgAndCheck(req);
                NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
                freeObjects(req, res);
                return result;
            }
            else
                throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");
    }
    
    /**
     * Same processor and rectangle check as pdfSignature(para, useTSA), plus the stamps from para
     * when they are non-null.
     */
    public static NetSignResult pdfSignatureWithExtStamp(PDFParameters para,boolean istsa)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
        byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        
        if(para.getOwnerPassword() != null)
            req.setPdfpasswd(para.getOwnerPassword());
        ArrayList pdfRequests =  para.getRectangles();
        if(pdfRequests != null && pdfRequests.size()>0)
        {
            req.setPDFSignatureRectangles(pdfRequests);
            req.setPdfImages(para.getImages());
            if(para.getPdfStamps() != null) req.setPdfStamps(para.getPdfStamps());
            req.setUsedTSA(istsa);
            NSMessage res = sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
            freeObjects(req, res);
            return result;
        }
        else
            throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");
    }
    
    /**
     * Like pdfSignature(para), with the TSA flag taken from useTSA.
     */
    public static NetSignResult pdfSignature(PDFParameters para,boolean useTSA)
            throws NetSignAgentException, ServerProcessException
        {
            NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
            byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
            plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
            req.setPlainText(plainBytes);
            
            if(para.getOwnerPassword() != null)
                req.setPdfpasswd(para.getOwnerPassword());
            ArrayList pdfRequests =  para.getRectangles();
            if(pdfRequests != null && pdfRequests.size()>0)
            {
                req.setPDFSignatureRectangles(pdfRequests);
                req.setPdfImages(para.getImages());
                req.setUsedTSA(useTSA);
                NSMessage res = sendMsgAndCheck(req);
                NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
                freeObjects(req, res);
                return result;
            }
            else
                throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");
        }

    
    
   /**
    * Returns the list built by pdfVerifyResult rather than one NetSignResult, and no rectangle is
    * needed. selfCert becomes transCert; the owner password is sent only when present.
    */
   public static ArrayList pdfVerify(PDFParameters para,boolean selfCert)
           throws NetSignAgentException, ServerProcessException
       {
           NSMessage req = NetSignAgentUtil.createMessage("PDFVerifyProcessor");
           byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
           plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
           req.setTransCert(selfCert);
           req.setPlainText(plainBytes);
           if(para.getOwnerPassword() != null)
               req.setPdfpasswd(para.getOwnerPassword());
           NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
           ArrayList result = NetSignAgentUtil.pdfVerifyResult(res);
           freeObjects(req, res);
           return result;
       }
    
    /**
     * Verifies a RAW signature with the caller's certificate, converted by transcertificate. The
     * signature text is Base64-decoded and sent without zip or encrypt steps.
     */
    public static NetSignResult rawAfterwardsVerify(byte[] plainText,String signedText,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
     {
             NSMessage req = NetSignAgentUtil.createMessage("RAWAfterwardsVerifyProcessor");
             byte[] signedBytes = NetSignAgentUtil.decode(signedText);
             plainText = NetSignAgentUtil.checkAndZip(plainText, req);
             plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
             req.setCryptoText(signedBytes);
             req.setPlainText(plainText);
             req.setCert(NetSignAgentUtil.transcertificate(cert));
             NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
             NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
             freeObjects(req, res);
             return result;
     }
    
    /**
     * digestAlg is set only when it is non-null and non-empty, so "" leaves the request without a
     * digest algorithm instead of sending an empty name.
     */
    public static NetSignResult rawAfterwardsVerify(byte[] plainText,String signedText,String digestAlg,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
     {
             NSMessage req = NetSignAgentUtil.createMessage("RAWAfterwardsVerifyProcessor");
             byte[] signedBytes = NetSignAgentUtil.decode(signedText);
             plainText = NetSignAgentUtil.checkAndZip(plainText, req);
             plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
             req.setCryptoText(signedBytes);
             req.setPlainText(plainText);
             req.setCert(NetSignAgentUtil.transcertificate(cert));
             if(digestAlg != null && !"".equals(digestAlg)) req.setDigestAlg(digestAlg);
             NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
             NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
             freeObjects(req, res);
             return result;
     }
    
    
    
    /**
     * No digestAlg parameter, so the request carries no digest algorithm and the server processor
     * picks its own.
     */
    public static NetSignResult rawSignature(byte[] plainText,String subject,boolean useTSA)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        req.setSignCertDN(subject);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * A null or empty digestAlg is skipped, which makes the call the same as the three-argument
     * form.
     */
    public static NetSignResult rawSignature(byte[] plainText,String subject,String digestAlg,boolean useTSA)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        if(digestAlg!= null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        req.setSignCertDN(subject);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * The PFX goes in hashValue and the PIN in TSA text, as in detachedSignWithPFX, and digestAlg
     * gets the null/empty filter.
     */
    public static NetSignResult rawSignWithPFX(byte[] plainText,String digestAlg,byte[] pfx,String pfxpin,boolean useTSA)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWSignWithPFXProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setUsedTSA(useTSA);
        if(digestAlg!= null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        req.setHashValue(pfx);
        req.setTSAText(pfxpin.getBytes());
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    
    /**
     * The byte[]-plaintext rawVerify overloads all use RAWVerifyProcessor and rawVerifyResult.
     * They differ in how the key is named: a public key converted by transpublickey, a certificate
     * DN known to the server, or a certificate converted by transcertificate. They also differ in
     * whether the signature is raw bytes or Base64 text.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedBytes,String tsaText,PublicKey publickey)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    
    /**
     * digestAlg comes last here but before tsaText in the certificate forms; all are Strings, so
     * argument order at call sites is not checked by the compiler.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedBytes,String tsaText,PublicKey publickey,String digestAlg)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));
        if(digestAlg != null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    
    /**
     * DN form: the server finds the certificate by certDN; the raw signature is sent as given.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedText,String tsaText,String certDN)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = signedText;
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setSignCertDN(certDN);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * The order is tsaText, certDN, digestAlg; the Base64 DN counterpart takes tsaText, digestAlg,
     * certDN.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedText,String tsaText,String certDN,String digestAlg)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = signedText;
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setSignCertDN(certDN);
        if(digestAlg != null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Certificate form with an optional digestAlg, filtered for null or empty.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedText,String digestAlg,String tsaText,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedText);
        if(digestAlg != null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setCert(NetSignAgentUtil.transcertificate(cert));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    

    /**
     * Certificate form without a digest algorithm.
     */
    public static NetSignResult rawVerify(byte[] plainText,byte[] signedText,String tsaText,X509Certificate cert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedText);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setCert(NetSignAgentUtil.transcertificate(cert));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Public-key form with a Base64 signature, decoded by NetSignAgentUtil.decode, whose errors
     * propagate.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String tsaText,PublicKey publickey)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Public-key form with Base64 signature and optional digestAlg placed between tsaText and the
     * key.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String tsaText,String digestAlg,PublicKey publickey)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        if(digestAlg != null && !"".equals(digestAlg)) req.setDigestAlg(digestAlg);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setPublicKey(NetSignAgentUtil.transpublickey(publickey));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * DN form with Base64 signature.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String tsaText,String certDN)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setSignCertDN(certDN);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * DN form with Base64 signature and optional digestAlg.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String tsaText,String digestAlg,String certDN)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        if(digestAlg != null && !"".equals(digestAlg)) req.setDigestAlg(digestAlg);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setSignCertDN(certDN);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Certificate form with Base64 signature; here the decoding runs before the zip and encrypt
     * steps.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String digestAlg,String tsaText,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        if(digestAlg != null && !"".equals(digestAlg))
            req.setDigestAlg(digestAlg);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setCert(NetSignAgentUtil.transcertificate(cert));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Certificate form with Base64 signature and no digest algorithm.
     */
    public static NetSignResult rawVerify(byte[] plainText,String signedText,String tsaText,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signedText);
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(signedBytes);
        req.setPlainText(plainText);
        NetSignAgentUtil.checkAndSetTSA(tsaText, req);
        req.setCert(NetSignAgentUtil.transcertificate(cert));
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    /**
     * Sends the certificate with transCert set and the given digest name. signedText goes through
     * base64Decode, so undecodable text is sent as a null cryptoText instead of failing here.
     */
    public static NetSignResult rawVerify4QLBKB(byte[] plainText,String signedText,String digest,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage( "VerifyQLBKeyBusinessProcessor");
        plainText = NetSignAgentUtil.checkAndZip(plainText, req);
        plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
        req.setCryptoText(base64Decode(signedText));
        req.setDigestAlg(digest);
        req.setPlainText(plainText);
        req.setCert(NetSignAgentUtil.transcertificate(cert));
        req.setTransCert(true);
        NSMessageOpt res =  (NSMessageOpt) sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
        
   /**
    * standard is used as the whole processor name, not as a prefix; ILJ_KEY2G_STANDARD_KLB is one
    * such name. The digest name, the certificate and the transCert flag are set as in
    * rawVerify4QLBKB.
    */
   public static NetSignResult RAWVerify4UKey2G(byte[] plainText,byte[] signed,X509Certificate cert,String digestAlg,String standard)
       throws NetSignAgentException, ServerProcessException
   {
       NSMessage req = NetSignAgentUtil.createMessage(standard);
       plainText = NetSignAgentUtil.checkAndZip(plainText, req);
       plainText = NetSignAgentUtil.checkAndEncrypt(plainText, req);
       req.setCryptoText(signed);
       req.setDigestAlg(digestAlg);
       req.setPlainText(plainText);
       req.setCert(NetSignAgentUtil.transcertificate(cert));
       req.setTransCert(true);
       NSMessageOpt res =  (NSMessageOpt) sendMsgAndCheck(req);
       NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
       freeObjects(req, res);
       return result;
   }
   
   /**
    * base64Decode turns malformed or empty text into a null signature rather than an exception.
    */
   public static NetSignResult RAWVerify4UKey2G(byte[] plainText,String signedText,X509Certificate cert,String digestAlg,String standard)
   throws NetSignAgentException, ServerProcessException
   {
       return RAWVerify4UKey2G(plainText, base64Decode(signedText), cert, digestAlg, standard);
   }

    
    /**
     * Every request in this class reaches the server through here. The connection mode is read
     * from NetSignAgentRes on each call and selects the pooled long connection or a new short one.
     * A NetSignAgentException from sending is rethrown as it is, after logging. Any other
     * exception becomes NetSignAgentException -1006 carrying its text. checkResult then rejects
     * negative results, so callers only receive successful responses.
     */
    static NSMessageOpt sendMsgAndCheck(NSMessage req)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessageOpt resp = null;

        try
        {
            if (NetSignAgentRes.isUseConnectionPool()) {
                resp = (NSMessageOpt) cm.sendMessageUsingLongConnection(req);
            } else {
                resp = (NSMessageOpt) cm.sendMessageUsingShrotConnection(req);
            }
        }
        catch (Exception e)
        {
            ConsoleLogger.logException(e);
            if ((e instanceof NetSignAgentException)) {
                throw ((NetSignAgentException)e);
            }
            
                NetSignAgentException nsae = new NetSignAgentException(-1006, e.toString());
                throw nsae;
        }

        checkResult(resp);
        return resp;
    }
    
    /**
     * Replaces the writer without closing the previous one; call clearDebugWriter first when the
     * old writer should be closed.
     */
    public static void setDebugWriter(PrintWriter writer){
        _writer = writer;
    }
    
    /**
     * The processor name is standard followed by "DetachedSignProcessor". With
     * PKCS7_STANDARD_PBCSHLC it becomes "PBCSHLCDetachedSignProcessor", and a null standard gives
     * "nullDetachedSignProcessor". No digest algorithm is sent.
     */
    public static NetSignResult unstandardDetachedSignature(byte[] plainText,String subject,boolean useTSA,String standard)
    throws NetSignAgentException, ServerProcessException
{
    NSMessage req = NetSignAgentUtil.createMessage(standard+"DetachedSignProcessor");
    byte[] plainBytes = plainText;
    plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
    plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
    req.setPlainText(plainBytes);
    req.setUsedTSA(useTSA);
    req.setSignCertDN(subject);
    NSMessage res = sendMsgAndCheck(req);
    NetSignResult result = NetSignAgentUtil.signatureResult(res);
    freeObjects(req, res);
    return result;
}

/**
 * Same naming rule with "DetachedVerifyProcessor". The signature is Base64 text decoded with
 * NetSignAgentUtil.decode, and only the plain text is zipped and encrypted.
 */
public static NetSignResult unstandardDetachedVerify(byte[] plainText,String signedText,String tsaText,boolean selfCert,String standard)
    throws NetSignAgentException, ServerProcessException
{
    NSMessage req = NetSignAgentUtil.createMessage(standard+"DetachedVerifyProcessor");
    byte[] signedBytes = NetSignAgentUtil.decode(signedText);
    byte[] plainBytes = plainText;
    plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
    plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
    req.setCryptoText(signedBytes);
    req.setPlainText(plainBytes);
    NetSignAgentUtil.checkAndSetTSA(tsaText, req); 
    req.setTransCert(selfCert);
    NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
    NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
    freeObjects(req, res);
    return result;
}
    
    
    /**
     * Returns six response fields joined by commas, in this order: issuer subject, end time,
     * serial number, start time, certificate, result code. Each field goes through string
     * conversion, so a null field appears as "null" and the certificate as its toString text.
     */
    public static String VerifyCertChainProcessor(String certDN) throws NetSignAgentException, ServerProcessException{
        
        NSMessage req = NetSignAgentUtil.createMessage("VerifyCertChainProcessor");
        req.setSignCertDN(certDN);
        NSMessageOpt resp = (NSMessageOpt) sendMsgAndCheck(req);
        StringBuffer sb = new StringBuffer();
        sb.append(resp.getSignIssuerSubject()).append(",");
        sb.append(resp.getSignEndtime()).append(",");
        sb.append(resp.getSignSerNumber()).append(",");
        sb.append(resp.getSignStartTime()).append(",");
        sb.append(resp.getCert()).append(",");
        sb.append(resp.getResult());
        
        return sb.toString();
    }
    
    /**
     * The certificate is sent as given, without transcertificate. The returned map holds five
     * entries under fixed keys: subject, serial number, issuer, start time and end time. No
     * NetSignAgentUtil result helper is used.
     */
    public static NetSignResult verifyCertificate(X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("VerifyCertProcessor");
        req.setTransCert(true);
        req.setCert(cert);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        
        HashMap map = new HashMap();
        
        map.put("Sign_Subject", res.getSignSubject());
        map.put("Sign_Ser_Number", res.getSignSerNumber());
        map.put("Sign_Issuer_Subject", res.getSignIssuerSubject());
        map.put("Sign_Start_Time", res.getSignStartTime());
        map.put("Sign_End_Time", res.getSignEndtime());
        
        return new NetSignResult(map);
        
    }
    
    /**
     * Signs an XML document with a processor specific to this method. The signer subject is set
     * only when non-empty, and the client does no canonicalization.
     */
    public static NetSignResult XMLAlipaySign(byte[] xml,String subjectDN)
            throws NetSignAgentException, ServerProcessException
    {
            NSMessage req = NetSignAgentUtil.createMessage("XMLAlipaySignProcessor");
            xml = NetSignAgentUtil.checkAndZip(xml, req);
            xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
            req.setPlainText(xml);
            if(subjectDN != null && !subjectDN.equals(""))
                req.setSignCertDN(subjectDN);

            NSMessage resp = sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
            freeObjects(req, resp);
            xml = null;
            return result;
    }

    
    /**
     * Verifies with the supplied certificate set directly on the request, without transcertificate
     * or a transCert flag. Returns the list built by xmlVerifyResult.
     */
    public static ArrayList XMLAlipayVerify(byte[] xml,X509Certificate cert)
            throws NetSignAgentException, ServerProcessException
        {
            NSMessage req = NetSignAgentUtil.createMessage("XMLAlipayVerifyProcessor");
            
            xml = NetSignAgentUtil.checkAndZip(xml, req);
            xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
            req.setPlainText(xml);
            req.setCert(cert);
            NSMessageOpt resp = (NSMessageOpt)sendMsgAndCheck(req);
            ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
            freeObjects(req, resp);
            xml = null;
            return result;
        }
    
/**
 * Same request shape as the verify method above, with a different processor name; the certificate
 * is set as given.
 */
public static ArrayList XMLVerifyByCert(byte[] xml,X509Certificate cert)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("XMLVerifyByCertProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        req.setCert(cert);
        NSMessageOpt resp = (NSMessageOpt)sendMsgAndCheck(req);
        ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;
    }
    
    /**
     * When needCanonial is true, the XML is canonicalized on the client before the zip and encrypt
     * steps; a failure there prints a stack trace and becomes -1029. tbsID is sent as the
     * reference URI even when null. sigID and the signer subject are set only when non-empty.
     */
    public static NetSignResult XMLDetachedSign(byte[] xml,boolean needCanonial,String tbsID,String signCertSubject,String sigID)
            throws NetSignAgentException, ServerProcessException
    {
        if(needCanonial)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);
        req.setXmlReferenceURI(tbsID);

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
        
        freeObjects(req, resp);
        xml = null;
        return result;  
    }
    
    /**
     * digestAlg is sent without filtering, and canonicalType travels in the bankID field, for
     * which the CANONICALTYPE constants supply values.
     */
    public static NetSignResult XMLDetachedSign(byte[] xml,boolean needCanonial,String tbsID,String signCertSubject,String sigID,
                                                String digestAlg,String canonicalType)
    throws NetSignAgentException, ServerProcessException
{
    if(needCanonial)
    {
        try
        {
            xml = NetSignAgentUtil.xmlCanonical(xml);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new NetSignAgentException(-1029,e.toString());
        }
    }
    
    NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
    
    xml = NetSignAgentUtil.checkAndZip(xml, req);
    xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
    req.setPlainText(xml);
    if(signCertSubject != null && !signCertSubject.equals(""))
        req.setSignCertDN(signCertSubject);
    if(sigID != null && !sigID.equals(""))
        req.setXmlSigID(sigID);
    req.setXmlReferenceURI(tbsID);
    req.setDigestAlg(digestAlg);
    req.setBankID(canonicalType);

    NSMessage resp = sendMsgAndCheck(req);
    NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
    
    freeObjects(req, resp);
    xml = null;
    return result;
}
    
    
    /**
     * Several reference IDs are joined with commas and no spaces: {"a","b","c"} becomes "a,b,c",
     * and an empty array gives "".
     */
    public static NetSignResult XMLDetachedSign(byte[] xml,boolean needCanonial,String[] tbsID,String signCertSubject,String sigID)
            throws NetSignAgentException, ServerProcessException
    {
        if(needCanonial)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);
        StringBuffer sb = new StringBuffer();
        // The separator is added only before indices below the last one, so no trailing comma
        // appears.
        for(int i=0;i<tbsID.length;i++)
        {
            sb.append(tbsID[i]);
            if(i<tbsID.length -1) sb.append(",");
        }
        req.setXmlReferenceURI(sb.toString());

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
        
        freeObjects(req, resp);
        xml = null;
        return result;  
    }
    
    
    /**
     * Array form plus digestAlg and canonicalType in bankID.
     */
    public static NetSignResult XMLDetachedSign(byte[] xml,boolean needCanonial,String[] tbsID,String signCertSubject,String sigID,
                                                String digestAlg,String canonicalType)
    throws NetSignAgentException, ServerProcessException
{
    if(needCanonial)
    {
        try
        {
            xml = NetSignAgentUtil.xmlCanonical(xml);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new NetSignAgentException(-1029,e.toString());
        }
    }
    
    NSMessage req = NetSignAgentUtil.createMessage("XMLDatechedSignProcessor");
    
    xml = NetSignAgentUtil.checkAndZip(xml, req);
    xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
    req.setPlainText(xml);
    if(signCertSubject != null && !signCertSubject.equals(""))
        req.setSignCertDN(signCertSubject);
    if(sigID != null && !sigID.equals(""))
        req.setXmlSigID(sigID);
    StringBuffer sb = new StringBuffer();
    for(int i=0;i<tbsID.length;i++)
    {
        sb.append(tbsID[i]);
        if(i<tbsID.length -1) sb.append(",");
    }
    req.setXmlReferenceURI(sb.toString());
    req.setDigestAlg(digestAlg);
    req.setBankID(canonicalType);

    NSMessage resp = sendMsgAndCheck(req);
    NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
    
    freeObjects(req, resp);
    xml = null;
    return result;
}
    
    /**
     * Unlike the detached and enveloping forms, this also sets the needCanonial flag on the
     * request. The flag the client acted on is therefore also visible to the server processor.
     */
    public static NetSignResult XMLEnvelopedSign(byte[] xml,boolean needCanonial,String signCertSubject,String sigID)
            throws NetSignAgentException, ServerProcessException
    {
        if(needCanonial)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopedSignProcessor");
        req.setNeedCanonial(needCanonial);
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);

        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;
    }
    
    /**
     * Adds digestAlg and canonicalType (in bankID) to the enveloped form; both are sent
     * unfiltered.
     */
    public static NetSignResult XMLEnvelopedSign(byte[] xml,boolean needCanonial,String signCertSubject,String sigID,
                                                String digestAlg,String canonicalType)
    throws NetSignAgentException, ServerProcessException
{
    if(needCanonial)
    {
        try
        {
            xml = NetSignAgentUtil.xmlCanonical(xml);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new NetSignAgentException(-1029,e.toString());
        }
    }
    
    NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopedSignProcessor");
    req.setNeedCanonial(needCanonial);
    xml = NetSignAgentUtil.checkAndZip(xml, req);
    xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
    req.setPlainText(xml);

    if(signCertSubject != null && !signCertSubject.equals(""))
        req.setSignCertDN(signCertSubject);
    
    if(sigID != null && !sigID.equals(""))
        req.setXmlSigID(sigID);
    req.setDigestAlg(digestAlg);
    req.setBankID(canonicalType);

    NSMessage resp = sendMsgAndCheck(req);
    NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
    freeObjects(req, resp);
    xml = null;
    return result;
}
    
    /**
     * No reference URI is set here, unlike the detached forms; the signer subject and sigID are
     * set only when non-empty.
     */
    public static NetSignResult XMLEnvelopingSign(byte[] xml,boolean needCanonial,String signCertSubject,String sigID)
            throws NetSignAgentException, ServerProcessException
    {
        if(needCanonial)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopingSignProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);

        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;    
    }
    
    /**
     * Enveloping form plus digestAlg and canonicalType in bankID.
     */
    public static NetSignResult XMLEnvelopingSign(byte[] xml,boolean needCanonial,String signCertSubject,String sigID,
                                                    String digestAlg,String canonicalType)
        throws NetSignAgentException, ServerProcessException
    {
        if(needCanonial)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLEnvelopingSignProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);

        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);
        req.setDigestAlg(digestAlg);
        req.setBankID(canonicalType);

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.xmlSignatureResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;    
    }
    
    /**
     * Canonicalizes on the client when nCanonical is true and also sends that flag; needCert
     * becomes transCert. Results come back as the list from xmlVerifyResult.
     */
    public static ArrayList XMLSignatureAfterwardsVerify(byte[] xml,boolean nCanonical,boolean needCert)
        throws NetSignAgentException, ServerProcessException
    {
        if(nCanonical)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLSignatureAfterwardsVerifyProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        req.setTransCert(needCert);
        req.setNeedCanonial(nCanonical);

        NSMessageOpt resp = (NSMessageOpt)sendMsgAndCheck(req);
        ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;      
    }

    
    /**
     * Same steps as XMLSignatureAfterwardsVerify with a different processor name.
     */
    public static ArrayList XMLSignatureVerify(byte[] xml,boolean nCanonical,boolean needCert)
        throws NetSignAgentException, ServerProcessException
    {
        if(nCanonical)
        {
            try
            {
                xml = NetSignAgentUtil.xmlCanonical(xml);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new NetSignAgentException(-1029,e.toString());
            }
        }
        
        NSMessage req = NetSignAgentUtil.createMessage("XMLSignatureVerifyProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        req.setTransCert(needCert);
        req.setNeedCanonial(nCanonical);

        NSMessageOpt resp = (NSMessageOpt)sendMsgAndCheck(req);
        ArrayList result = NetSignAgentUtil.xmlVerifyResult(resp);
        freeObjects(req, resp);
        xml = null;
        return result;      
    }
    
    
    
    /**
     * Sends tbsID as the reference URI to a processor specific to this method; there is no
     * canonicalization option.
     */
    public static NetSignResult XMLTenPaySign(byte[] xml,String tbsID,String signCertSubject,String sigID)
        throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("XMLTenPaySignProcessor");
        
        xml = NetSignAgentUtil.checkAndZip(xml, req);
        xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
        req.setPlainText(xml);
        if(signCertSubject != null && !signCertSubject.equals(""))
            req.setSignCertDN(signCertSubject);
        if(sigID != null && !sigID.equals(""))
            req.setXmlSigID(sigID);
        req.setXmlReferenceURI(tbsID);

        NSMessage resp = sendMsgAndCheck(req);
        NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
        
        freeObjects(req, resp);
        xml = null;
        return result;      
        
    }
    
   /**
    * Same request shape as the method above, with its own processor name.
    */
   public static NetSignResult XMLBaiFuBaoSign(byte[] xml,String tbsID,String signCertSubject,String sigID)
       throws NetSignAgentException, ServerProcessException
   {
       NSMessage req = NetSignAgentUtil.createMessage("XMLBaiFuBaoSignProcessor");
       
       xml = NetSignAgentUtil.checkAndZip(xml, req);
       xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
       req.setPlainText(xml);
       if(signCertSubject != null && !signCertSubject.equals(""))
           req.setSignCertDN(signCertSubject);
       if(sigID != null && !sigID.equals(""))
           req.setXmlSigID(sigID);
       req.setXmlReferenceURI(tbsID);

       NSMessage resp = sendMsgAndCheck(req);
       NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
       
       freeObjects(req, resp);
       xml = null;
       return result;      
       
   }
   
   
   /**
    * Sets an empty reference URI and passes keyName in the bankName field. hasPubCert travels as
    * "1" or "0" in the encCertDN field, which this processor reads as a flag instead of a DN.
    */
   public static NetSignResult XMLChinaPortSign(byte[] xml,String signCertSubject,String sigID,String keyName,boolean hasPubCert)
           throws NetSignAgentException, ServerProcessException
       {
           NSMessage req = NetSignAgentUtil.createMessage("XMLChinaPortSignProcessor");
           
           xml = NetSignAgentUtil.checkAndZip(xml, req);
           xml = NetSignAgentUtil.checkAndEncrypt(xml, req);
           req.setPlainText(xml);
           if(signCertSubject != null && !signCertSubject.equals(""))
               req.setSignCertDN(signCertSubject);
           if(sigID != null && !sigID.equals(""))
               req.setXmlSigID(sigID);
           req.setXmlReferenceURI("");
           req.setBankName(keyName);
           req.setEncCertDN(hasPubCert?"1":"0");

           NSMessage resp = sendMsgAndCheck(req);
           NetSignResult result =  NetSignAgentUtil.xmlSignatureResult(resp);
           
           freeObjects(req, resp);
           xml = null;
           return result;      
           
       }
    
    /**
     * Signs a stream without sending it. The server is asked for the signer's digest settings, the
     * stream is hashed locally with computeStreamDigest, and only the digest goes to the
     * hash-signing processor. Because cert is null, getSignCert always makes the server call. This
     * method reads the stream to its end and does not close it.
     */
    public static NetSignResult detachedSignature(InputStream plainText, String signSubject, String digestAlg)
        throws NetSignAgentException, ServerProcessException
{   
    
    NSMessageOpt resp = getSignCert(signSubject,digestAlg,null,false);
    
    // The server's digest algorithm replaces the caller's, so the name sent with the digest
    // matches the one used to compute it.
    digestAlg = resp.getDigestAlg();
    byte[] digestValue = computeStreamDigest(resp, plainText);
    
    NSMessage req = NetSignAgentUtil.createMessage("DetachedSignHashProcessor");
    req.setSignCertDN(signSubject);
    req.setPlainText(digestValue);
    req.setDigestAlg(digestAlg);
    NSMessage res = sendMsgAndCheck(req);
    NetSignResult result = NetSignAgentUtil.signatureResult(res);

    return result;  
}
    
    
    /**
     * The PKCS7 is parsed on the client to get the digest OID and the signer certificate.
     * digestOIDName maps the OID to a name, and an OID missing from that map leaves digestAlg
     * null. The plaintext stream is hashed locally, and only the digest and the signature are sent
     * to the hash-verify processor.
     */
    public static NetSignResult detachedVerify(InputStream plaintext, String signedText, boolean needCert)
            throws NetSignAgentException, ServerProcessException
    {
        String digestAlg = null;
        X509Certificate cert = null;
        byte[] cryptoBytes = null;
        try
        {
            cryptoBytes = Base64.decode(signedText);
            PKCS7SignedData pkcs7 = PKCS7SignedDataParser.parse(cryptoBytes, "INFOSEC");
            String digestAlgOID = pkcs7.getDigestAlgOid();
            digestAlg = (String)NetSignAgentUtil.digestOIDName.get(digestAlgOID);
            cert = pkcs7.getSignCert();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            // -1026 covers both bad Base64 and an unparsable PKCS7; the stack trace goes to
            // standard output.
            throw new NetSignAgentException(-1026, 
                    "Decode signedtext failed:" + e.toString());
        }
        // With an RSA signer and a known digest name, no server lookup is made. With any other key
        // type, or with a null name, the server supplies the digest settings.
        NSMessageOpt resp = getSignCert(null,digestAlg,cert,false);
        byte[] digestValue = computeStreamDigest(resp, plaintext);

        NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyHashProcessor");
        req.setPlainText(digestValue);
        req.setCryptoText(cryptoBytes);
        // transCert stays false on the request. When needCert is set, the parsed certificate is
        // put on the response before detachedVerifyResult builds the result.
        req.setTransCert(false);
        req.setDigestAlg(digestAlg);
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);

        if (needCert)
        {
            res.setTransCert(true);
            res.setCert(cert);
        }
        NetSignResult result = NetSignAgentUtil.detachedVerifyResult(res);
        freeObjects(req, res);
        return result;
    }
    
    
    
    /**
     * Stream counterpart of rawSignature: the digest settings come from the server, the hash is
     * computed locally, and only the digest goes to the RAW hash-signing processor.
     * APKInfosecNewlandExtSign uses it to sign the whole package file.
     */
    public static NetSignResult rawSignature(InputStream plainText, String signSubject,String digestAlg)
            throws NetSignAgentException, ServerProcessException
    {
           
        NSMessageOpt resp = getSignCert(signSubject,digestAlg,null,false);
        digestAlg = resp.getDigestAlg();
        byte[] digestValue = computeStreamDigest(resp, plainText);
        
        NSMessage req = NetSignAgentUtil.createMessage("RAWSignHashProcessor");
        
        req.setPlainText(digestValue);
        req.setDigestAlg(digestAlg);
        req.setSignCertDN(signSubject);
        
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.signatureResult(res);
        freeObjects(req, res);  
        return result;
    }
    
    /**
     * The certificate is set on the request as given, without transcertificate. For an RSA
     * certificate with a non-null digestAlg, no lookup is made and the stream is hashed with an
     * empty hash value.
     */
    public static NetSignResult rawVerify(InputStream plainText,String signature,X509Certificate cert,String digestAlg)
            throws NetSignAgentException, ServerProcessException
    {
        byte[] digestValue = null;
        NSMessageOpt resp = getSignCert(null,digestAlg,cert,false);
        digestAlg = resp.getDigestAlg();
        
        digestValue = computeStreamDigest(resp, plainText);
        
        NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyHashProcessor");
        byte[] signedBytes = NetSignAgentUtil.decode(signature);
        req.setCryptoText(signedBytes);
        req.setPlainText(digestValue);
        req.setDigestAlg(digestAlg);
        req.setCert(cert);
        
        NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
        
        NetSignResult result = NetSignAgentUtil.rawVerifyResult(res);
        
        freeObjects(req, res);  
        return result;
    }
    
    // An RSA certificate with a known digest needs no server round trip
    private static NSMessageOpt getSignCert(String subject,String digestAlg,X509Certificate cert,boolean getX509Cert) throws NetSignAgentException, ServerProcessException
    {
        // The local response carries only the digest name and the certificate. Its hash value
        // stays null, which computeStreamDigest replaces with an empty array.
        if(cert != null && cert.getPublicKey() instanceof RSAPublicKey && digestAlg != null)
        {
            NSMessageOpt resp = new NSMessageOpt();
            resp.setDigestAlg(digestAlg);
            
            resp.setCert(cert);
            return resp;
        }
        else
        {
            // Otherwise the server is asked, by subject or by certificate, for the signing
            // certificate and the digest settings. getX509Cert becomes transCert; the APK methods
            // pass true because they read the certificate from the response.
            NSMessage req = NetSignAgentUtil.createMessage("GetSignCertProcessor");
            req.setSignCertDN(subject);
            req.setCert(cert);
            req.setDigestAlg(digestAlg);
            req.setTransCert(getX509Cert);
            return (NSMessageOpt)sendMsgAndCheck(req);
        }
        
    }
    
    /**
     * Hashes the stream with the algorithm named in resp, passing resp's hash value, or an empty
     * array when there is none, as the first argument. "SM3" selects the SM3 routine; any other
     * name goes to SHADigest. A null name throws NullPointerException inside the try, which is
     * reported as -1023 "Digest failed". I/O errors become -1023 "Read plaintext failed".
     */
    private static byte[] computeStreamDigest(NSMessageOpt resp,InputStream plainText) throws NetSignAgentException
    {
        String digestAlg = resp.getDigestAlg();
        byte[] digestValue = null;
        byte[] hashValue = resp.getHashValue();
        if(hashValue == null ) hashValue = new byte[0];      

        try
        {
            if(digestAlg.equals("SM3"))
                digestValue = OSCCAMessageDigest.SM3Digest(hashValue, plainText);
            else
                digestValue = OSCCAMessageDigest.SHADigest(hashValue, plainText, digestAlg);
        }
        catch (IOException e)
        {
            e.printStackTrace(System.out);
            throw new NetSignAgentException(-1023,"Read plaintext failed:" + e.toString());
        }
        catch (Exception e){
            e.printStackTrace(System.out);
            throw new NetSignAgentException(-1023,"Digest failed:" + e.toString());
        }
        return digestValue;
    }
    
    /**
     * Sends plainText without zip or encrypt steps and marks the request with bankID "enc".
     * envelopeResult shapes the response.
     */
    public static NetSignResult unsymmEncrypt(byte[] plainText,String encCertDN)
    throws NetSignAgentException, ServerProcessException
{
    NSMessage req = NetSignAgentUtil.createMessage("UnSymmEncryptionProcessor");
    req.setPlainText(plainText);
    req.setEncCertDN(encCertDN);
    req.setBankID("enc");
    NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
    NetSignResult result = NetSignAgentUtil.envelopeResult(res);
    freeObjects(req, res);
    return result;
}
    
    
    
    
    /**
     * A PDFSignatureProcessor request like pdfSignature, with CSR parameters attached when csr is
     * non-null. The -1028 rectangle rule applies.
     */
    public static NetSignResult pdfSignWithSceneCert(PDFParameters para,CSRParameters csr)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
        byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        
        if(para.getOwnerPassword() != null)
            req.setPdfpasswd(para.getOwnerPassword());
        ArrayList pdfRequests =  para.getRectangles();
        if(pdfRequests != null && pdfRequests.size()>0)
        {
            req.setPDFSignatureRectangles(pdfRequests);
            req.setPdfImages(para.getImages());
            if(csr != null)
                req.setCSRParameters(csr);
            NSMessage res = sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
            freeObjects(req, res);
            return result;
        }
        else
            throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");        
    }
    
    /**
     * Same as the two-argument form, plus the TSA flag.
     */
    public static NetSignResult pdfSignWithSceneCert(PDFParameters para,CSRParameters csr,boolean isuseTSA)
        throws NetSignAgentException, ServerProcessException
{
    NSMessage req = NetSignAgentUtil.createMessage("PDFSignatureProcessor");
    byte[] plainBytes = NetSignAgentUtil.checkAndZip(para.getPdf(), req);
    plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
    req.setPlainText(plainBytes);
    
    if(para.getOwnerPassword() != null)
        req.setPdfpasswd(para.getOwnerPassword());
    ArrayList pdfRequests =  para.getRectangles();
    if(pdfRequests != null && pdfRequests.size()>0)
    {
        req.setPDFSignatureRectangles(pdfRequests);
        req.setPdfImages(para.getImages());
        if(csr != null)
            req.setCSRParameters(csr);
        req.setUsedTSA(isuseTSA);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.pdfSignatureResult(res);
        freeObjects(req, res);
        return result;
    }
    else
        throw new NetSignAgentException(-1028, "Pdf signature rectangle is null");        
}
    
    /**
     * Asks the server for ranLength random bytes, optionally wrapped for a recipient named by DN,
     * certificate or public key. The length travels as decimal text, so 32 becomes "32"; noEnc
     * maps to bankID "yes" or "no". The response cryptoText is parsed into the caller's ran, so a
     * null ran throws NullPointerException after the server call.
     */
    public static NetSignResult generateRandom(int ranLength,String encCertDN,X509Certificate encCert,String encalg,boolean noEnc,PublicKey pubk,SecurityRandom ran)
            throws NetSignAgentException, ServerProcessException
    {
        // Zero and negative lengths fail here with -1027, before any request is built.
        if(ranLength <= 0) throw new NetSignAgentException(-1027, "illagel random length " + ranLength);
        NSMessage req = NetSignAgentUtil.createMessage("GenerateRandomProcessor");
        req.setPlainText(String.valueOf(ranLength).getBytes());
        req.setEncCertDN(encCertDN);
        req.setBankID(noEnc?"yes":"no");
        req.setPublicKey(pubk);
        req.setSymmetricalAlg(encalg);
        if (encCert != null)
        {
            req.setTransCert(true);
            req.setCert(encCert);
        }
        NSMessage res = sendMsgAndCheck(req);
        
        ran.parse(res.getCryptoText());
        NetSignResult result = NetSignAgentUtil.envelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    /**
     * Sends an existing envelope together with the new recipient, given by DN, by certificate
     * (with transCert set) or by public key, and shapes the response with envelopeResult.
     */
    public static NetSignResult rewarpEnvelope(byte[] envelope,String encCertDN,X509Certificate encCert,String encalg,PublicKey pubk)
            throws NetSignAgentException, ServerProcessException
    {
        NSMessage req = NetSignAgentUtil.createMessage("RewarpEnvelopeProcessor");
        req.setCryptoText(envelope);
        req.setEncCertDN(encCertDN);
        if(encCert != null)
        {
            req.setTransCert(true);
            req.setCert(encCert);
        }
        req.setSymmetricalAlg(encalg);
        req.setPublicKey(pubk);        
        NSMessage res = sendMsgAndCheck(req);        
        NetSignResult result = NetSignAgentUtil.envelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
    // Output: [envelope length][envelope of the random][3DES-CBC ciphertext];
    // key and IV come from SHA256 of the server-generated random
    public static void SHZNFileEncrypt(String plainFile,String cipherFile,String encCertID) throws NetSignAgentException, ServerProcessException{
        // Both files are opened before the server is contacted, so a bad path fails early: -1026
        // for the input and -1022 for the output. The output's parent directories are created
        // first. A bare file name has no parent, so getParentFile returns null, and that exception
        // is also reported as -1022.
        FileInputStream infile = null;
        FileOutputStream outfile = null;
        try{
            try{
                infile = new FileInputStream(plainFile);
            }
            catch(Exception e){
                e.printStackTrace();
                throw new NetSignAgentException(-1026,
                        "read resource from " + plainFile + " failed:" + e.toString());
            }
            
            try{
                File target = new File(cipherFile);
                target.getParentFile().mkdirs();
                outfile = new FileOutputStream(cipherFile);
            }
            catch(Exception e){
                e.printStackTrace();
                throw new NetSignAgentException(-1022,
                        "open cipher file " + cipherFile + " failed:" + e.toString());
            }
            
            byte[] key;
            byte[] iv;
            byte[] randomBytes;
            SecurityRandom ran = new SecurityRandom();
            // Requests 32 random bytes enveloped for encCertID with noEnc true. The random and its
            // envelope come back through ran; the returned result is not used.
            generateRandom(32,encCertID,null,null,true,null,ran);         
            byte[] env = ran.getRandomEnvelope();
            randomBytes = ran.getRandom();
            
            // SHA-256 of the random gives 32 bytes. The first 24 become the triple-DES key and
            // bytes 24 to 31 the IV, so each digest byte is used exactly once.
            randomBytes = NetSignAgentUtil.digest(randomBytes, "SHA256");
            
            key = new byte[24];
            System.arraycopy(randomBytes, 0, key, 0, 24);
            iv = new byte[8];
            System.arraycopy(randomBytes, 24, iv, 0, 8);
            
            try{
                // The length prefix comes before the envelope. SHZNFileDecrypt reads exactly 4
                // length bytes and then the envelope, so getDataLength's output must stay 4 bytes
                // for the two methods to match.
                byte[] envl = NetSignAgentUtil.getDataLength(env.length);
                outfile.write(envl);
                outfile.write(env);
                outfile.flush();
                // The cipher runs over the whole input after the header has been flushed.
                // IOExceptions map to -1022 and any other failure to ServerProcessException
                // -100116.
                NetSignAgentUtil.symmCipher(infile,outfile,key,iv,"DESEde","/CBC/PKCS5Padding",Cipher.ENCRYPT_MODE);
            }
            catch(IOException e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1022,"write cipher to "+cipherFile+" failed:" + e.toString());
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
                throw new ServerProcessException(-100116,"encrypt failed:"+e.toString());
            }
        }finally{
            if(infile != null) try{infile.close();}catch(Exception ee){}
            if(outfile != null) try{outfile.close();}catch(Exception ee){}
        }
    }
    
    /**
     * Reverses SHZNFileEncrypt. It reads the 4-byte length and the envelope, has the server open
     * the envelope through decryptEnvelope with no DN, and derives the same key and IV from
     * SHA-256 of the recovered random. It then decrypts the rest of the file into plainFile.
     */
    public static void SHZNFileDecrypt(String cipherFile,String plainFile) throws NetSignAgentException,ServerProcessException{
        FileInputStream infile = null;
        FileOutputStream outfile = null;

        int envl;
        byte[] env = null;
        try{
            try{
                infile = new FileInputStream(cipherFile);
                byte[] envLenBytes = new byte[4];
                infile.read(envLenBytes);
                // bytes2Int is called with false; that byte order must match the one getDataLength
                // uses when the file is written.
                envl = NetSignAgentUtil.bytes2Int(envLenBytes, false);
                env = new byte[envl];
                // After this read, infile is positioned just past the envelope, where the
                // ciphertext starts.
                infile.read(env);
            }
            catch(Exception e){
                e.printStackTrace();
                throw new NetSignAgentException(-1027,
                        "read resource from " + cipherFile + " failed:" + e.toString());
            }
            
            try{
                File target = new File(plainFile);
                // As in the encrypt method, a path with no parent directory ends in -1022 here.
                target.getParentFile().mkdirs();
                outfile = new FileOutputStream(plainFile);
            }
            catch(Exception e){
                e.printStackTrace();
                throw new NetSignAgentException(-1022,
                        "write cipher to " + plainFile + " failed:" + e.toString());
            }
                 
            NetSignResult result = decryptEnvelope(env,null);
            byte[] key;
            byte[] iv;
            // Byte_Array_Plain_Text is the result key for the decrypted envelope content, here the
            // random from which the key is derived.
            byte[] randomBytes = result.getByteArrayResult("Byte_Array_Plain_Text");

            randomBytes = NetSignAgentUtil.digest(randomBytes, "SHA256");
            
            key = new byte[24];
            System.arraycopy(randomBytes, 0, key, 0, 24);
            iv = new byte[8];
            System.arraycopy(randomBytes, 24, iv, 0, 8);
            
            try{
                NetSignAgentUtil.symmCipher(infile,outfile,key,iv,"DESEde","/CBC/PKCS5Padding",Cipher.DECRYPT_MODE);
            }
            catch(IOException e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1022,"write cipher to "+cipherFile+" failed:" + e.toString());
            }
            catch(Exception e)
            {
                e.printStackTrace(System.out);
                throw new ServerProcessException(-100116,"encrypt failed:"+e.toString());
            }
        }finally{
            if(infile != null) try{infile.close();}catch(Exception ee){}
            if(outfile != null) try{outfile.close();}catch(Exception ee){}
        }
    }

    
    /**
     * Delegates with iscover true, so an already signed package is signed again rather than
     * copied.
     */
    public static void APKSign(File tbsapk,OutputStream apkSigned,String signDN,String digestAlg,String certType)
            throws NetSignAgentException, ServerProcessException{
        NetSignAgent.APKSign(tbsapk, apkSigned, signDN, digestAlg, certType, true);
    }
    
    /**
     * Writes a JAR-signed package. It adds digests to the manifest and writes it, writes a
     * signature file, has the server make a detached signature over those signature-file bytes,
     * writes that signature as the block entry, and copies the remaining entries. Each stage has
     * its own error code, -1030 to -1035. apkSigned is closed on return, either by the copy branch
     * or by closing the JarOutputStream.
     */
    public static void APKSign(File tbsapk,OutputStream apkSigned,String signDN,String digestAlg,String certType,boolean iscover)
            throws NetSignAgentException, ServerProcessException{
        // A null digestAlg defaults to "SHA1". The same name is used for the manifest digests, the
        // signature file and the server signature.
        digestAlg = (digestAlg == null?"SHA1":digestAlg);
        NSMessageOpt resp;
        // With no certType given, the signer certificate is fetched with transCert true, and its
        // key decides the type. An SM2 key gives "SM2"; others give their JCA algorithm name, such
        // as "RSA", which later names the block entry META-INF/CERT.RSA.
        if(certType == null){
            resp = NetSignAgent.getSignCert(signDN, digestAlg, null, true);
            X509Certificate signCert = resp.getCert();
            PublicKey pubk = signCert.getPublicKey();
            if(pubk instanceof JCESM2PublicKey)
                certType = "SM2";
            else 
                certType = pubk.getAlgorithm();
        }

        
        JarFile inputJar = null;
        JarOutputStream outputJar = null;
        
        Manifest manifest = null;
        try{
            try{
                inputJar = new JarFile(tbsapk,false);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1030, e.toString());
            }
            
            try{
                // The check looks for an entry named META-INF/CERT.SF among the manifest's
                // per-entry sections. Any exception here, including the NullPointerException for a
                // JAR with no manifest, is swallowed and signing continues.
                Object certSf = inputJar.getManifest().getEntries().get("META-INF/CERT.SF");

                // Already signed and no overwrite wanted: copy the package unchanged
                if(certSf != null && !iscover){
                    try{inputJar.close();}catch(Exception eeee){}
                    InputStream in = null;
                    try{
                        in = new FileInputStream(tbsapk);
                        // Copies the original file byte for byte in 100 KiB chunks and returns.
                        // The inner finally closes the input and apkSigned. inputJar was already
                        // closed above; the outer finally closes it again and ignores any
                        // exception.
                        byte[] buf = new byte[1024*100];
                        int count = 0;
                        while((count = in.read(buf)) > 0)
                            apkSigned.write(buf, 0, count);
                        return;
                    }catch(Exception e){
                        e.printStackTrace(System.out);
                    }finally{
                        try{in.close();}catch(Exception e){    }
                        try{apkSigned.close();}catch(Exception eeeee){}
                    }
                }
            }catch(Exception wwww){
            }
            
            try{
                // ApkSignUtil.addDigestsToManifest builds the manifest from inputJar using
                // digestAlg; any failure here becomes -1031.
                manifest = ApkSignUtil.addDigestsToManifest(inputJar,digestAlg);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1031, e.toString());
            }
            
            try{
                outputJar = new JarOutputStream(apkSigned);
                outputJar.setLevel(9);
                JarEntry mfe = new JarEntry(JarFile.MANIFEST_NAME);
                outputJar.putNextEntry(mfe);
                // Entries for an earlier signature file and RSA block are removed before the
                // manifest is written, so they do not appear in the new manifest.
                manifest.getEntries().remove("META-INF/CERT.SF");
                manifest.getEntries().remove("META-INF/CERT.RSA");
                manifest.write(outputJar);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1032,e.toString());
            }
            
            byte[] tbs = null;
            try{
                outputJar.putNextEntry(new JarEntry("META-INF/CERT.SF"));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The signature-file bytes are written to the output and also kept in tbs, because
                // they are what the server signs next.
                ApkSignUtil.writeSignatureFile(manifest, out, digestAlg);
                tbs = out.toByteArray();
                outputJar.write(tbs, 0, tbs.length);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1033,e.toString());
            }
            
            // Signs tbs detached, with useTSA false. The bytes under Base64_Signed_Text become the
            // block entry's content unchanged.
            NetSignResult res = NetSignAgent.detachedSignature(tbs, signDN, digestAlg,false);
            byte[] p7 = res.getByteArrayResult("Base64_Signed_Text");
                
            try{

                // Both branches produce META-INF/CERT. followed by the type, for example CERT.SM2
                // or CERT.RSA.
                if(certType.equals("SM2"))
                    outputJar.putNextEntry(new JarEntry("META-INF/CERT.SM2"));
                else
                    outputJar.putNextEntry(new JarEntry("META-INF/CERT." + certType));
                outputJar.write(p7, 0, p7.length);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1034, e.toString());
            }
            
            try{
                // The remaining entries are copied last, so the manifest, the signature file and
                // the block come first in the output archive.
                ApkSignUtil.copyFiles(manifest, inputJar, outputJar);
                outputJar.flush();
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1035, e.toString());
            }
        }finally{
            // Closing outputJar also closes apkSigned, because JarOutputStream closes the stream
            // it wraps.
            try{if(inputJar != null) inputJar.close();}catch(Exception e){}
            try{if(outputJar != null) outputJar.close();}catch(Exception e){}
        }
    }
    
    /**
     * Defaults digestAlg to "SHA1" and standard to APKSIGN_STANDARD_INFOSEC_NEWLANG. Any other
     * standard returns without writing to apkSigned or closing it.
     */
    public static void APKExtSign(File tbsapk,OutputStream apkSigned,String signDN,String digestAlg,String standard)
            throws NetSignAgentException, ServerProcessException{
        
        digestAlg = (digestAlg == null?"SHA1":digestAlg);
        standard = (standard == null?APKSIGN_STANDARD_INFOSEC_NEWLANG:standard);
        
        if(standard.equals(APKSIGN_STANDARD_INFOSEC_NEWLANG))
            APKInfosecNewlandExtSign(tbsapk,apkSigned,signDN,digestAlg);
    }
    
    
    // Output: "INSAPK01", package length, package bytes, extension length, XML extension
    public static void APKInfosecNewlandExtSign(File tbsapk,OutputStream apkSigned,String signDN,String digestAlg)
            throws NetSignAgentException, ServerProcessException{
        // Writes the original package followed by an XML extension. The extension holds a
        // signature over the whole file, the algorithm name, the signer certificate and, when the
        // server returned plain text with the certificate, that text as a second certificate
        // element. apkSigned is closed when the method ends, whether or not it succeeded.
        InputStream in = null;
        try{
            try{
                in = new FileInputStream(tbsapk);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
                throw new NetSignAgentException(-1030, e.toString());
            }
            
            // getSignCert is called with transCert true so that the response carries the signer
            // certificate. rawSignature below then makes a lookup of its own.
            NSMessageOpt resp = NetSignAgent.getSignCert(signDN, digestAlg, null, true);
            X509Certificate signCert = resp.getCert();
            PublicKey pubk = signCert.getPublicKey();
            String certType = null;
            if(pubk instanceof JCESM2PublicKey)
                    certType = "SM2";
            else 
                    certType = pubk.getAlgorithm();
            
            byte[] issuerbs = resp.getPlainText();
            // The package is read once here through in, for hashing, and again later through
            // apkin, to copy it to the output.
            NetSignResult res = NetSignAgent.rawSignature(in, signDN, digestAlg);
            byte[] signature  = res.getByteArrayResult("Base64_Signed_Text");
            
            StringBuffer buf = new StringBuffer();
            buf.append("<insinfo>");
            buf.append("<version>insinfo1.0</version>");
            // signalg joins the digest name and the key type, giving for example "SHA1withRSA" or
            // "SHA1withSM2".
            buf.append("<signalg>").append(digestAlg).append("with").append(certType).append("</signalg>");
            // The bytes returned under Base64_Signed_Text are Base64-encoded for the XML element.
            buf.append("<signature>").append(Base64.encode(signature)).append("</signature>");
            buf.append("<certchain>");
            
           try
            {
               // If encoding fails, the stack trace is printed and this element is left out. The
               // chain then holds only the second certificate, or none.
               buf.append("<certificate>").append(Base64.encode(signCert.getEncoded())).append("</certificate>");
            }
            catch (CertificateEncodingException e1)
            {
                e1.printStackTrace();
            }
           
            if(issuerbs != null)
                buf.append("<certificate>").append(Base64.encode(issuerbs)).append("</certificate>");
            
            buf.append("</certchain>");
            buf.append("</insinfo>");
            FileInputStream apkin = null;
            
            try{
                apkSigned.write("INSAPK01".getBytes());
                // The length field comes from Utils.generateBytes applied to the file length cast
                // to int.
                byte[] length = Utils.generateBytes((int)tbsapk.length());
                apkSigned.write(length);
                apkin = new FileInputStream(tbsapk);
                byte[] readbuf = new byte[1024*100];
                int readed = 0;
                while((readed = apkin.read(readbuf)) > 0){
                    apkSigned.write(readbuf, 0, readed);
                    apkSigned.flush();
                }
                // The extension text is encoded with the platform default charset, and its length
                // field is computed from those bytes.
                byte[] ext = buf.toString().getBytes();
                length = Utils.generateBytes(ext.length);
                apkSigned.write(length);
                apkSigned.write(ext);
                apkSigned.flush();
            }
            catch(Exception e){
                e.printStackTrace();
                throw new NetSignAgentException(-1036,e.toString());
            }
            finally{
                try{
                    if(apkin != null) apkin.close();
                }catch(Exception e){}
            }
        }finally{
            try{if(in != null){in.close();}}catch(Exception e_1){}
            try{if(apkSigned != null) apkSigned.close();}catch(Exception e_2){}
        }
    }
    
    /**
     * Each certificate's DER encoding is Base64-encoded and joined with "<>", so three
     * certificates give "A<>B<>C", sent as the cryptoText bytes. A null or empty array leaves
     * cryptoText unset. A failure while encoding becomes -1090.
     */
    public static NetSignResult makeGroupEnvelope(X509Certificate[] encCert,String sAlg,byte[] plainText)
            throws NetSignAgentException, ServerProcessException{
        NSMessage req = NetSignAgentUtil.createMessage("MakeGroupEnvelopedMsgProcessor");
        byte[] plainBytes = plainText;
        plainBytes = NetSignAgentUtil.checkAndZip(plainBytes, req);
        plainBytes = NetSignAgentUtil.checkAndEncrypt(plainBytes, req);
        req.setPlainText(plainBytes);
        req.setTransCert(true);
        
        try{
            if(encCert != null && encCert.length > 0){
                StringBuffer buf = new StringBuffer();
                    buf.append(Base64.encode(encCert[0].getEncoded()));
                for(int i = 1 ;i < encCert.length; i++)
                    buf.append(GROUP_ENVELOPE_SPLITER).append(Base64.encode(encCert[i].getEncoded()));
                req.setCryptoText(buf.toString().getBytes());
            }
        }
        catch(Exception e){
            e.printStackTrace(System.out);
            throw new NetSignAgentException(-1090, e.toString());
        }
        req.setSymmetricalAlg(sAlg);
        NSMessage res = sendMsgAndCheck(req);
        NetSignResult result = NetSignAgentUtil.envelopeResult(res);
        freeObjects(req, res);
        return result;
    }
    
     /**
      * DN form: the DNs are joined with "<>" into the encCertDN field. plainText is sent without
      * the zip and encrypt steps that the certificate form applies, and transCert is still set to
      * true.
      */
     public static NetSignResult makeGroupEnvelope(String[] encDN,String sAlg,byte[] plainText)
             throws NetSignAgentException, ServerProcessException{
         NSMessage req = NetSignAgentUtil.createMessage("MakeGroupEnvelopedMsgProcessor");
         byte[] plainBytes = plainText;
         req.setPlainText(plainBytes);
         req.setTransCert(true);
         
         try{
             if(encDN != null && encDN.length > 0){
                 StringBuffer buf = new StringBuffer();
                     buf.append(encDN[0]);
                 for(int i = 1 ;i < encDN.length; i++)
                     buf.append(GROUP_ENVELOPE_SPLITER).append(encDN[i]);
                 req.setEncCertDN(buf.toString());
             }
         }
         catch(Exception e){
             e.printStackTrace(System.out);
             throw new NetSignAgentException(-1090, e.toString());
         }
         req.setSymmetricalAlg(sAlg);
         NSMessage res = sendMsgAndCheck(req);
         NetSignResult result = NetSignAgentUtil.envelopeResult(res);
         freeObjects(req, res);
         return result;
     } 
    
    
    /**
     * Sends the group envelope without zip or encrypt steps; subject is set as the encryption
     * certificate DN.
     */
    public static NetSignResult decryptGroupEnvelope(byte[] env,String subject)
            throws NetSignAgentException,ServerProcessException{
            NSMessage req = NetSignAgentUtil.createMessage("DecryptoGroupEnvelopedMSGProcessor");
            req.setCryptoText(env);
            req.setEncCertDN(subject);
            NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
            freeObjects(req, res);
            return result;
    }
    
    /**
     * Decodes with Base64.decode directly, not with the NetSignAgentUtil.decode helper used by the
     * other Base64 entry points.
     */
    public static NetSignResult decryptGroupEnvelope(String env,String subject)
            throws NetSignAgentException,ServerProcessException{
            NSMessage req = NetSignAgentUtil.createMessage("DecryptoGroupEnvelopedMSGProcessor");
            byte[] envBs = Base64.decode(env);
            req.setCryptoText(envBs);
            req.setEncCertDN(subject);
            NSMessageOpt res = (NSMessageOpt)sendMsgAndCheck(req);
            NetSignResult result = NetSignAgentUtil.decryptEnvelopeResult(res);
            freeObjects(req, res);
            return result;
    }

}
