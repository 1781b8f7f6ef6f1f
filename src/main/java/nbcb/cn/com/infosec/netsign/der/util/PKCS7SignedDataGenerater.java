/*
 * Assembles a complete single-signer PKCS#7 SignedData DER message from the values held in a
 * PKCS7SignedData. Each part (digest algorithm set, ContentInfo, certificate set,
 * issuer-and-serial) is built into a field and reused on later calls, so a caller can preset a
 * part through its setter to have it used as given. setParas clears the built parts so a new
 * parameter object starts from scratch. The result is SEQUENCE { signedData OID, [0] SignedData
 * SEQUENCE }.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;

public class PKCS7SignedDataGenerater extends DERObjectGenerater {
	private PKCS7SignedData paras;

	/**
	 * INTEGER 1 as a full TLV, used both as the SignedData version and as the SignerInfo version.
	 */
	private byte[] version = {0x02,0x01,0x01};
	
	/**
	 * Each of these part fields holds a finished DER element once built. A non-null value is
	 * reused on the next generation, except digestEncryptionAlgorithm and encryptDigest, which
	 * generateSignerInfo rebuilds on every call.
	 */
	private byte[] digestAlgorithms;
	
	private byte[] contentInfo;

	private byte[] certificates;
	
	private byte[] issuerAndSerialNumber;
	
	private byte[] digestAlgorithm;
	
	private byte[] digestEncryptionAlgorithm;
	
	private byte[] encryptDigest;
	
	public PKCS7SignedDataGenerater(PKCS7SignedData paras){
		this.paras = paras;
	}
	
	/**
	 * Concatenates version, digest algorithm SET, ContentInfo, optional certificates and the
	 * SignerInfo SET into the SignedData SEQUENCE.
	 */
	public byte[] generatePKCS7SignedData() throws CertificateEncodingException, IOException {
		byte[] content = new byte[0];
		//设置版本
		content = DERUtil.connect(content, version);
		//设置digest算法
		if(digestAlgorithm==null){
			digestAlgorithm = generateAlgorithmIdentifier(paras.getDigestAlgOid());
		}
		// The SET holds only the single digest algorithm, since one signer is written.
		if(digestAlgorithms==null){
			digestAlgorithms = DERUtil.generateDERCode(0x31, digestAlgorithm);
		}
		content = DERUtil.connect(content, digestAlgorithms);
		//设置ContentInfo
		if(contentInfo==null){
			// The content type defaults to the signedData OID when none is set. A bare OID value
			// is wrapped in an OBJECT IDENTIFIER header, while bytes starting with 0x06 are taken
			// as a complete TLV.
			if(paras.getSignedDataOID()!=null){
				byte[] tmpoid = paras.getSignedDataOID();
				if(tmpoid[0]!=0x06){
					contentInfo = DERUtil.generateDERCode(0x06, tmpoid);
				}else{
					contentInfo = tmpoid;
				}
			}else{
				contentInfo = OID_PKCS7_SIGNEDDATA;
			}
			// Null content is replaced in the parameters by an empty array, so it is written as an
			// empty OCTET STRING.
			if(paras.getContent()==null){
				paras.setContent(new byte[0]);
			}
			byte[] plainText = paras.getContent();
			// The content goes in as an OCTET STRING inside tag 0xA0, and the type OID plus that
			// field form the ContentInfo SEQUENCE. For example, 3 content bytes become 04 03 then
			// the bytes (5 bytes), then A0 05 in front of those (7 bytes).
			plainText = DERUtil.generateDERCode(0x04, plainText);
			plainText = DERUtil.generateDERCode(0xA0, plainText);
			contentInfo = DERUtil.connect(contentInfo, plainText);
			contentInfo = DERUtil.generateDERCode(0x30, contentInfo);
		}
		content = DERUtil.connect(content, contentInfo);
		//设置证书
		if(certificates!=null){
			content = DERUtil.connect(content, certificates);
		}else if(paras.getCerts()!=null && paras.getCerts().length>0){
			certificates = new byte[0];
			java.security.cert.Certificate[] certs = paras.getCerts();
			for(int i = 0;i < certs.length;i++){
				certificates = DERUtil.connect(certificates, certs[i].getEncoded());
			}
			certificates = DERUtil.generateDERCode(0xA0, certificates);
			content = DERUtil.connect(content, certificates);
		}
		//签名
		byte[] signerInfo = generateSignerInfo();
		content = DERUtil.connect(content, signerInfo);
		// The SignedData SEQUENCE is wrapped in 0xA0 and placed after the signedData OID constant,
		// whatever content type was used inside, to form the outer SEQUENCE.
		content = DERUtil.generateDERCode(0x30, content);
		content = DERUtil.generateDERCode(0xA0, content);
		content = DERUtil.connect(OID_PKCS7_SIGNEDDATA, content);
		content = DERUtil.generateDERCode(0x30, content);
		return content;
	}

	/**
	 * Builds SignerInfo { version, issuerAndSerialNumber, digest algorithm, signature algorithm,
	 * encrypted digest } and returns it wrapped in a SET. It reads the digestAlgorithm field, so
	 * it must run after generatePKCS7SignedData has set it.
	 */
	private byte[] generateSignerInfo() throws IOException {
		byte[] signerInfo = new byte[0];
		//设置版本
		signerInfo = DERUtil.connect(signerInfo, version);
		//设置证书Issuer及SerialNumber
		if(issuerAndSerialNumber==null){
			//设置证书Issuer
			if(paras.getSignCertIssuerSubjectDer()==null){
				issuerAndSerialNumber = this.generateDN(paras.getSignCertIssuerSubject());
			}else{
				issuerAndSerialNumber = paras.getSignCertIssuerSubjectDer();
			}
			//设置证书SerialNumber
			byte[] serialNum = paras.getSignCertSN().toByteArray();
			serialNum = DERUtil.generateDERCode(0x02, serialNum);
			issuerAndSerialNumber = DERUtil.connect(issuerAndSerialNumber, serialNum);
			issuerAndSerialNumber = DERUtil.generateDERCode(0x30, issuerAndSerialNumber);
		}
		signerInfo = DERUtil.connect(signerInfo, issuerAndSerialNumber);
		//设置摘要算法
		signerInfo = DERUtil.connect(signerInfo, digestAlgorithm);
		//设置签名算法
		digestEncryptionAlgorithm = generateAlgorithmIdentifier(paras.getDigestEncryptionAlgOid());
		signerInfo = DERUtil.connect(signerInfo, digestEncryptionAlgorithm);
		//设置密文摘要
		encryptDigest = DERUtil.generateDERCode(0x04, paras.getSignature());
		signerInfo = DERUtil.connect(signerInfo, encryptDigest);
		signerInfo = DERUtil.generateDERCode(0x30, signerInfo);
		// Wrapped in a SET because SignedData holds its signer infos as a SET, here with one
		// entry.
		signerInfo = DERUtil.generateDERCode(0x31, signerInfo);
		return signerInfo;
	}

	public PKCS7SignedData getParas() {
		return paras;
	}

	/**
	 * Replacing the parameters drops every cached part except version, so the next generation
	 * rebuilds them from the new object.
	 */
	public void setParas(PKCS7SignedData paras) {
		this.paras = paras;
		this.digestAlgorithms = null;
		this.contentInfo = null;
		this.certificates = null;
		this.issuerAndSerialNumber = null;
		this.digestAlgorithm = null;
		this.digestEncryptionAlgorithm = null;
		this.encryptDigest = null;
	}

	public byte[] getDigestAlgorithms() {
		return digestAlgorithms;
	}

	/**
	 * Setting this does not change digestAlgorithm, which the SignerInfo still uses.
	 */
	public void setDigestAlgorithms(byte[] digestAlgorithms) {
		this.digestAlgorithms = digestAlgorithms;
	}

	public byte[] getContentInfo() {
		return contentInfo;
	}

	public void setContentInfo(byte[] contentInfo) {
		this.contentInfo = contentInfo;
	}

	public byte[] getCertificates() {
		return certificates;
	}

	public void setCertificates(byte[] certificates) {
		this.certificates = certificates;
	}

	public byte[] getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	public void setIssuerAndSerialNumber(byte[] issuerAndSerialNumber) {
		this.issuerAndSerialNumber = issuerAndSerialNumber;
	}

	public byte[] getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(byte[] digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public byte[] getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}

	public void setDigestEncryptionAlgorithm(byte[] digestEncryptionAlgorithm) {
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
	}

	public byte[] getEncryptDigest() {
		return encryptDigest;
	}

	public void setEncryptDigest(byte[] encryptDigest) {
		this.encryptDigest = encryptDigest;
	}

	public byte[] getVersion() {
		return version;
	}

	public void setVersion(byte[] version) {
		this.version = version;
	}
}
