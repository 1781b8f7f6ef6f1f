/*
 * Holds the fields of an X.509 certificate (signature algorithm OID, serial number, validity
 * dates, subject and issuer names, public key and extensions) next to an optional DER encoding
 * passed to the constructor. getEncoded returns only that stored encoding and never builds one
 * from the fields. Most setters drop the stored encoding, so after such a change getEncoded
 * returns null.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

public class Certificate implements DERObject{
	
	private String signatureAlgOid;
	
	private BigInteger serailNumber;
	
	private Date notBefore,notAfter;
	
	private String subject, issuer;
	
	private PublicKey subjectKeyInfo;
	
	/**
	 * Starts empty and holds Extension objects added through addExtension; setExtensions replaces
	 * the list object itself rather than copying its entries.
	 */
	private ArrayList extensions = new ArrayList();
	
	private byte[] publicKeyData;
	
	/**
	 * DER bytes given to the constructor; null after the no-argument constructor or after any
	 * setter that resets it.
	 */
	private byte[] certder;
	
	public Certificate(byte[] certder){
		this.certder = certder;
	}
	public Certificate(){
		
	}
	public byte[] getEncoded() {
		return certder;
	}
	public String getSignatureAlgOid() {
		return signatureAlgOid;
	}
	public void setSignatureAlgOid(String signatureAlgOid) {
		this.signatureAlgOid = signatureAlgOid;
		// Changing a field clears the stored encoding, so getEncoded returns null rather than
		// bytes that no longer match the fields.
		this.certder = null;
	}
	public BigInteger getSerailNumber() {
		return serailNumber;
	}
	public void setSerailNumber(BigInteger serailNumber) {
		this.serailNumber = serailNumber;
		this.certder = null;
	}
	
	public Date getNotBefore() {
		return notBefore;
	}
	public void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
		this.certder = null;
	}
	public Date getNotAfter() {
		return notAfter;
	}
	public void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
		this.certder = null;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
		this.certder = null;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
		this.certder = null;
	}

	public PublicKey getSubjectKeyInfo() {
		return subjectKeyInfo;
	}

	public void setSubjectKeyInfo(PublicKey subjectKeyInfo) {
		this.subjectKeyInfo = subjectKeyInfo;
		this.certder = null;
	}

	public ArrayList getExtensions() {
		return extensions;
	}

	public void setExtensions(ArrayList extensions) {
		this.extensions = extensions;
		this.certder = null;
	}
	
	public void addExtension(Extension e){
		extensions.add(e);
	}

	public byte[] getPublicKeyData() {
		return publicKeyData;
	}
	public void setPublicKeyData(byte[] publicKeyData) {
		this.publicKeyData = publicKeyData;
	}
}
