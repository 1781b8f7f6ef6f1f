/*
 * Extends NSMessage with details of a signing certificate and an encryption certificate, a
 * timestamp time, a digest algorithm, PDF and XML verification results and barcode bytes, all held
 * in plain mutable fields behind getters and setters. getString turns this state into an XML-like
 * text wrapped in Message tags. It starts with the parent's getDesc text and then appends optional
 * blocks for the encryption certificate, the signing certificate, the PDF results, the XML
 * results, the TSA time and the barcode. The two verification lists are flattened first by the
 * *2Trans methods, which join each element's toString with a separator tag.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.util.ArrayList;

import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

public class NSMessageOpt extends NSMessage {


	private static final long serialVersionUID = -5489219674476439077L;

	// -------------------------------------------------------
	//               SIGN_CERT_TYPE standards
	// -------------------------------------------------------
    /**
     * SM2 signature standard value
     */
    public static final String SIGN_CERT_SM2 = "SM2";

    /**
     * RSA signature standard value
     */
    public static final String SIGN_CERT_RSA = "RSA";

    /**
     * Signing-certificate details; getString writes this group only when signSubject is non-null,
     * and signCertType is never written by getString.
     */
    private String signCertType = null;
    private String signSubject = null;
    private String signSerNumber = null;
    private String signIssuerSubject = null;
    private String signStartTime = null;
    private String signEndTime = null;

    /**
     * Encryption-certificate details, written by getString as one block only when encSubject is
     * non-null; times are kept as strings with no format enforced here.
     */
    private String encSubject = null;
    private String encSerNumber = null;
    private String encIssuerSubject = null;
    private String encStartTime = null;
    private String encEndTime = null;

    /**
     * Written by getString as a tsa-gen-time element only when non-null.
     */
    private String tsaGenerateTime = null;

    /**
     * Not written by getString; it is reachable only through its getter.
     */
    private String digestAlg = null;

    /**
     * Not written by getString; it is reachable only through its getter and setter.
     */
    private String authAttrSignTime = null;

    /**
     * PDF签章的验证结果
     */
    private ArrayList pdfVerifyResults = null;

    /**
     * XML签名的验证结果
     */
    private ArrayList xmlVerifyResults = null;

    /**
     * 条形码结果
     */
    private byte[] bcSymbology = null;

    public byte[] getBcSymbology() {
		return bcSymbology;
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to that array show up
	 * in getString's Base64 output.
	 */
	public void setBcSymbology(byte[] bcSymbology) {
		this.bcSymbology = bcSymbology;
	}

	/**
     * 设置PDF文件签章验证的数据
     * @param pdfvrs ArrayList PDF文件签章验证的ArrayList
     */
    public void setPDFVerifyResults(ArrayList pdfvrs){
        // Elements must be PDFVerifyResult instances, because getPDFVerifyResults2Trans casts each
        // one and a different type throws ClassCastException.
        this.pdfVerifyResults = pdfvrs;
    }

    /**
     * 获得PDF文件签章验证的数据
     * @return ArrayList PDF文件签章验证ArrayList
     */
    public ArrayList getPDFVerifyResults(){
        return this.pdfVerifyResults;
    }

    public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public String getTSAGenerateTime() {
	    return tsaGenerateTime;
	}

	public void setTSAGenerateTime(String tsaGenerateTime) {
	    this.tsaGenerateTime = tsaGenerateTime;
	}

	/**
     * Get sign cert type.only SIGN_CERT_SM2 or SIGN_CERT_RSA
     * @return SM2 or RSA
     */
    public String getSignCertType() {
        // The setter stores any string unchecked, so this may hold a value other than
        // SIGN_CERT_SM2 or SIGN_CERT_RSA.
        return signCertType;
    }


    /**
     *  Set sign cert type.only SIGN_CERT_SM2 or SIGN_CERT_RSA
     * @param signCertType signCertType
     */
    public void setSignCertType(String signCertType) {
        this.signCertType = signCertType;
    }


    /**
     * Get signSubject object
     * @return signSubject object
     */
    public String getSignSubject() {
        return signSubject;
    }


    /**
     * Set signSubject object
     * @param signSubject String
     */
    public void setSignSubject(String signSubject) {
        this.signSubject = signSubject;
    }

    /**
     * Get sign cert serial number
     * @return signSerNumber object
     */
    public String getSignSerNumber() {
        return signSerNumber;
    }


    /**
     * Set sign cert serial number
     * @param signSerNumber signSerNumber
     */
    public void setSignSerNumber(String signSerNumber) {
        this.signSerNumber = signSerNumber;
    }

    /**
     * Get sign cert issuer subject
     * @return string
     */
    public String getSignIssuerSubject() {
        return signIssuerSubject;
    }

    /**
     * set set sign cert issuer subject
     * @param signIssuerSubject String
     */
    public void setSignIssuerSubject(String signIssuerSubject) {
        this.signIssuerSubject = signIssuerSubject;
    }

    /**
     * 获得签名证书生效时间
     *
     * @return java.lang.String
     */
    public String getSignStartTime() {
        return signStartTime;
    }

    /**
     *  set sign cert start time (效时间)
     * @param signStartTime  signStartTime
     */
    public void setSignStartTime(String signStartTime) {
        this.signStartTime = signStartTime;
    }

    /**
     * 获得签名证书失效时间
     *
     * @return java.lang.String
     */
    public String getSignEndtime() {
        return signEndTime;
    }

    /**
     *  set sig cert end time(效时间)
     * @param signEndTime  signEndTime
     */
    public void setSignEndTime(String signEndTime) {
        this.signEndTime = signEndTime;
    }

    /**
     * 获得加密证书的使用者或主体信息
     *
     * @return java.lang.String
     */
    public String getEncSubject() {
        return encSubject;
    }

    /**
     *  set enc cert subject
     * @param encSubject  set enc cert subject
     */
    public void setEncSubject(String encSubject) {
        this.encSubject = encSubject;
    }

    /**
     * 获得加密证书序列号
     *
     * @return java.lang.String
     */
    public String getEncSerNumber() {
        return encSerNumber;
    }

    /**
     *  set enc cert serNumber
     * @param encSerNumber  encSerNumber
     */
    public void setEncSerNumber(String encSerNumber) {
        this.encSerNumber = encSerNumber;
    }

    /**
     * 获得加密证书颁发者主题
     *
     * @return java.lang.String
     */
    public String getEncIssuerSubject() {
        return encIssuerSubject;
    }

    /**
     * set enc certificate Subject
     * @param encIssuerSubject  encIssuerSubject
     */
    public void setEncIssuerSubject(String encIssuerSubject) {
        this.encIssuerSubject = encIssuerSubject;
    }

    /**
     * 获得加密证书生效时间
     *
     * @return java.lang.String
     */
    public String getEncStartTime() {
        return encStartTime;
    }

    /**
     * set enc cert start time(效时间)
     * @param encStartTime  encStartTime
     */
    public void setEncStartTime(String encStartTime) {
        this.encStartTime = encStartTime;
    }

    /**
     * 获得加密证书失效时间
     *
     * @return java.lang.String
     */
    public String getEncEndtime() {
        return encEndTime;
    }

    /**
     * set enc cert end time(效时间)
     * @param encEndTime  encEndTime
     */
    public void setEncEndTime(String encEndTime) {
        this.encEndTime = encEndTime;
    }

    /**
     * 讲签名结果转换为可以在各个业务服务器传输的字符串
     * @return
     */
    public String getPDFVerifyResults2Trans(){
    	// A null or empty list returns null, which makes getString omit the pdfverifyresults
    	// element entirely.
    	if(this.pdfVerifyResults != null && this.pdfVerifyResults.size() > 0){
    		StringBuffer str = new StringBuffer();

        	int size = pdfVerifyResults.size();
	        for(int i = 0 ; i < size ; i++){
	        	PDFVerifyResult pvr = (PDFVerifyResult)pdfVerifyResults.get(i);
	        	str.append(pvr.toString());
	        	// The separator goes only between elements, so three results give "a<pvr>b<pvr>c"
	        	// with no trailing tag.
	        	if((i+1) != size){
	        		str.append("<pvr>");
	        	}
	        }
	        return str.toString();
    	}else {
    		return null;
    	}
    }

    /**
     * 讲签名结果转换为可以在各个业务服务器传输的字符串
     * @return
     */
    public String getXMLVerifyResults2Trans(){
    	// Elements are cast to XMLVerifyResult, so any other type in the list throws
    	// ClassCastException.
    	if(this.xmlVerifyResults != null && this.xmlVerifyResults.size() >= 0){
    		StringBuffer str = new StringBuffer();

        	int size = xmlVerifyResults.size();
	        for(int i = 0 ; i < size ; i++){
	        	XMLVerifyResult xvr = (XMLVerifyResult)xmlVerifyResults.get(i);
	        	str.append(xvr.toString());
	        	// As with the PDF list, <xvr> appears only between elements, never after the last
	        	// one.
	        	if((i+1) != size){
	        		str.append("<xvr>");
	        	}
	        }
	        return str.toString();
    	}else {
    		return null;
    	}
    }

    /**
     * 将对象的数据转换为字符串
     * @return
     */
    public String getString(){
        StringBuffer buffer = new StringBuffer();

        buffer.append("<Message>");

        // The parent's description comes first inside Message, ahead of every block this class
        // adds.
        buffer.append(getDesc());

        // The block is keyed only on the subject; if the other encryption fields are null,
        // StringBuffer.append writes the literal text "null" inside their tags.
        if(getEncSubject() != null){
            buffer.append("<enc-cert>");

            buffer.append(new StringBuffer("<subject>")
            .append(getEncSubject()).append("</subject>").toString());

            buffer.append(new StringBuffer("<ser-number>")
            .append(getEncSerNumber()).append("</ser-number>").toString());

            buffer.append(new StringBuffer("<issuer-subject>")
            .append(getEncIssuerSubject()).append("</issuer-subject>").toString());

            buffer.append(new StringBuffer("<start-time>")
            .append(getEncStartTime()).append("</start-time>").toString());

            buffer.append(new StringBuffer("<end-time>")
            .append(getEncEndtime()).append("</end-time>").toString());

            buffer.append("</enc-cert>");
        }

        // The signing block follows the encryption block and uses the same child tag names, so the
        // outer enc-cert or sign-cert tag is what tells them apart.
        if(getSignSubject() != null){
            buffer.append("<sign-cert>");

            // Like the encryption block, any null signing field other than the subject is written
            // as the text "null".
            buffer.append(new StringBuffer("<subject>").append(getSignSubject()).append("</subject>").toString());

            buffer.append(new StringBuffer("<ser-number>")
            .append(getSignSerNumber()).append("</ser-number>").toString());

            buffer.append(new StringBuffer("<issuer-subject>")
            .append(getSignIssuerSubject()).append("</issuer-subject>").toString());

            buffer.append(new StringBuffer("<start-time>")
            .append(getSignStartTime()).append("</start-time>").toString());

            buffer.append(new StringBuffer("<end-time>")
            .append(getSignEndtime()).append("</end-time>").toString());

            buffer.append("</sign-cert>");
        }

        // Both result strings are inserted as built by their element toString methods, with no
        // escaping of tag characters.
        String str = getPDFVerifyResults2Trans();
        if(str != null){
        	buffer.append(new StringBuffer("<pdfverifyresults>")
        		.append(str).append("</pdfverifyresults>").toString());
        }

        String xmlstr = getXMLVerifyResults2Trans();
        if(xmlstr != null){
        	buffer.append(new StringBuffer("<xmlverifyresults>")
        		.append(xmlstr).append("</xmlverifyresults>").toString());
        }
        if(getTSAGenerateTime() != null) {
            buffer.append(new StringBuffer("<tsa-gen-time>").append(getTSAGenerateTime()).append("</tsa-gen-time>").toString());
        }
        if(bcSymbology != null) {
        	// The barcode bytes are written as Base64 text so that arbitrary binary data can sit
        	// inside the tag.
        	buffer.append(new StringBuffer("<bcSymbology>").append(Base64.encode(bcSymbology)).append("</bcSymbology>").toString());
        }

        buffer.append("</Message>");

        return buffer.toString();
    }

	public ArrayList getXmlVerifyResults() {
		return xmlVerifyResults;
	}

	public void setXmlVerifyResults(ArrayList xmlVerifyResults) {
		this.xmlVerifyResults = xmlVerifyResults;
	}

	public void setAuthAttrSignTime(String authAttrSignTime) {
		this.authAttrSignTime = authAttrSignTime;
	}

	public String getAuthAttrSignTime() {
		return authAttrSignTime;
	}
}
