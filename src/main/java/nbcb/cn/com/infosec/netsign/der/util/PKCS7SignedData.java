/*
 * Holds the inputs of a PKCS#7 SignedData message: content, digest and signature algorithm OIDs,
 * certificates, the signer's issuer name and serial number, and the signature value. It builds the
 * DER message lazily through PKCS7SignedDataGenerater, caching the bytes in p7; most setters clear
 * that cache so the next getEncoded rebuilds. The signer issuer is kept both as a string and as
 * DER, each derived from the other on demand. getSignCert matches issuer and serial number to pick
 * the signing certificate from the list.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class PKCS7SignedData implements DERObject {
	/**
	 * Content type OID for the inner ContentInfo, given either as a complete OBJECT IDENTIFIER TLV
	 * or as just its value bytes; the generator adds the 0x06 header only when the first byte is
	 * not 0x06.
	 */
	private byte[] signedDataOid;
	private String digestAlgOid;
	private byte[] content;
	private java.security.cert.Certificate[] certs;
	private String digestEncryptionAlgOid;
	/**
	 * Issuer name of the signing certificate as a string; filled from the DER form by
	 * getSignCertIssuerSubject when only that form was set.
	 */
	private String signCertIssuerSubject;
	/**
	 * DER encoding of the same issuer name; filled from the string form by
	 * getSignCertIssuerSubjectDer when only the string was set.
	 */
	private byte[] signCertIssuerSubjectDer;
	private BigInteger signCertSN;
	private byte[] signature;
	/**
	 * Encoding cached by getEncoded; null means it must be rebuilt.
	 */
	private byte[] p7;
	/**
	 * Signing certificate found by getSignCert, cached after the first successful match.
	 */
	private X509Certificate signCert;
	/**
	 * Keyed by new BigInteger(oid bytes) so that arrays with equal contents map to the same entry,
	 * because byte arrays use identity for equals and hashCode.
	 */
	private HashMap authenticatedAttributes = new HashMap();
	private byte[] authenticatedAttributesData;
	
	public byte[] getSignedDataOID(){
		return signedDataOid;
	}
	
	public void setSignedDataOID(byte[] signedDataOID){
		this.signedDataOid = signedDataOID;
	}
	
	/**
	 * Builds with a fresh generator only when no cached bytes exist, so repeated calls return the
	 * same array until a clearing setter runs.
	 */
	public byte[] getEncoded() throws IOException, CertificateException {
		if(p7==null){
			p7 = new PKCS7SignedDataGenerater(this).generatePKCS7SignedData();
		}
		return p7;
	}

	/**
	 * Returns the stored DER name, or else encodes the string form with X500Principal and keeps
	 * the result. Returns null when neither form is set; a malformed string makes X500Principal
	 * throw IllegalArgumentException.
	 */
	public byte[] getSignCertIssuerSubjectDer() {
		if(this.signCertIssuerSubjectDer!=null){return signCertIssuerSubjectDer;}
		if(this.signCertIssuerSubject!=null){
			X500Principal xp = new X500Principal(this.signCertIssuerSubject);
			this.signCertIssuerSubjectDer = xp.getEncoded();
			return this.signCertIssuerSubjectDer;
		}else{return null;}
	}

	public void setSignCertIssuerSubjectDer(byte[] signCertIssuerSubjectDer) {
		this.signCertIssuerSubjectDer = signCertIssuerSubjectDer;
		this.p7 = null;
	}

	public String getDigestAlgOid() {
		return digestAlgOid;
	}

	public void setDigestAlgOid(String digestAlgOid) {
		this.digestAlgOid = digestAlgOid;
		this.p7 = null;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
		this.p7 = null;
	}

	public java.security.cert.Certificate[] getCerts() {
		return certs;
	}

	public void setCerts(java.security.cert.Certificate[] certs) {
		this.certs = certs;
		this.p7 = null;
	}
	
	/**
	 * Grows the array by one, copying the existing certificates and placing the new one last; for
	 * example, two certificates become three, with the new one at index 2.
	 */
	public void addCert(java.security.cert.Certificate cert){
		this.p7 = null;
		java.security.cert.Certificate[] tmp = (this.certs==null?new java.security.cert.Certificate[1]:new java.security.cert.Certificate[this.certs.length + 1]);
		if(this.certs==null){
			tmp[0] = cert;
			this.certs = tmp;
		}else{
			System.arraycopy(certs, 0, tmp, 0, certs.length);
			tmp[certs.length] = cert;
			this.certs = tmp;
		}
	}

	public String getDigestEncryptionAlgOid() {
		return digestEncryptionAlgOid;
	}

	public void setDigestEncryptionAlgOid(String digestEncryptionAlgOid) {
		this.digestEncryptionAlgOid = digestEncryptionAlgOid;
		this.p7 = null;
	}

	/**
	 * Prefers the stored string; otherwise decodes the DER name with X500Principal.getName, which
	 * returns the RFC 2253 string form, and keeps it.
	 */
	public String getSignCertIssuerSubject() {
		if(signCertIssuerSubject!=null){return signCertIssuerSubject;}
		if(signCertIssuerSubjectDer!=null){
			X500Principal xp = new X500Principal(this.signCertIssuerSubjectDer);
			this.signCertIssuerSubject = xp.getName();
			return signCertIssuerSubject;
		}
		return null;
	}

	public void setSignCertIssuerSubject(String signCertIssuer) {
		this.signCertIssuerSubject = signCertIssuer;
		this.p7 = null;
	}

	public BigInteger getSignCertSN() {
		return signCertSN;
	}

	public void setSignCertSN(BigInteger signCertSN) {
		this.signCertSN = signCertSN;
		this.p7 = null;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
		this.p7 = null;
	}

	/**
	 * Walks certs in order and returns the first whose serial number equals signCertSN and whose
	 * issuer DER matches the stored issuer under DERUtil.equalsDN. An entry that cannot be cast to
	 * X509Certificate is logged and skipped. Only a match is cached; when there are no
	 * certificates or none matches, it returns null and the search repeats on the next call.
	 */
	public X509Certificate getSignCert() {
		if(signCert==null){
			if(certs==null||certs.length<=0){
				return null;
			}
			X509Certificate cert = null;
			int length = this.certs.length;
			for(int i = 0;i < length;i++){
				try{
					cert = (X509Certificate) this.certs[i];
				}catch(Exception e){
					ConsoleLogger.logException(e);
					continue;
				}
				// Makes sure the DER issuer form exists, derived from the string if needed, before
				// the comparison below.
				if(this.signCertIssuerSubjectDer==null){
					this.getSignCertIssuerSubjectDer();
				}
				// A null signCertSN never matches, since BigInteger.equals(null) is false.
				if(cert.getSerialNumber().equals(this.signCertSN) && DERUtil.equalsDN(cert.getIssuerX500Principal().getEncoded(), this.signCertIssuerSubjectDer)){
					this.signCert = cert;
					return cert;
				}
			}
			return null;
		}else{
			return signCert;
		}
	}

	/**
	 * Stores the value by reference and overwrites any earlier value for the same OID bytes; an
	 * empty array makes new BigInteger throw NumberFormatException.
	 */
	public void putAuthenticatedAttribute(byte[] oid,byte[] value) {
		this.authenticatedAttributes.put(new BigInteger(oid), value);
	}
	
	/**
	 * A null or empty OID returns null before the BigInteger conversion, which would reject an
	 * empty array.
	 */
	public byte[] getAuthenticatedAttribute(byte[] oid){
		// attributes are keyed by the BigInteger form of the oid bytes
		if(oid==null||oid.length==0){return null;}
		return (byte[]) this.authenticatedAttributes.get(new BigInteger(oid));
	}

	/**
	 * Converts the dotted string with DERUtil.oid2ASN1, so it finds an entry only when
	 * putAuthenticatedAttribute was given bytes in that same form.
	 */
	public byte[] getAuthenticateAttribute(String oid){
		return (byte[]) this.authenticatedAttributes.get(new BigInteger(DERUtil.oid2ASN1(oid)));
	}
	
	/**
	 * Returns the live map, so changes made through it affect this object.
	 */
	public HashMap getAuthenticatedAttributes(){
		return this.authenticatedAttributes;
	}
	
	/**
	 * Raw authenticated-attributes bytes, stored apart from the map; neither one updates the
	 * other.
	 */
	public void setAuthenticateAttributesData(byte[] authAttrs){
		authenticatedAttributesData = authAttrs;
	}
	
	public byte[] getAuthenticateAttributesData(){
		return this.authenticatedAttributesData;
	}
}
