/*
 * Parses a DER-encoded CMS time-stamp token and exposes its TSTInfo and signer data. The
 * constructor checks three things in turn: the outer content type is one of the two signedData
 * OIDs in TsaIDs, the encapsulated content is TSTInfo, and the message imprint's hash length
 * matches its algorithm. It throws TsaTokenException with a distinct code at each failed check. It
 * keeps the raw bytes, the decoded TSTInfo and the unresolved SignerInfo set. Every signer-based
 * getter looks up a SignerInfo by the certificate stored through setSignerCert, so that setter
 * must be called before them.
 */
package nbcb.cn.com.infosec.netsign.base.util;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import nbcb.cn.com.infosec.asn1.ASN1OctetString;
import nbcb.cn.com.infosec.asn1.ASN1Set;
import nbcb.cn.com.infosec.asn1.DEREncodable;
import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.asn1.DEROctetString;
import nbcb.cn.com.infosec.asn1.cms.Attribute;
import nbcb.cn.com.infosec.asn1.cms.ContentInfo;
import nbcb.cn.com.infosec.asn1.cms.IssuerAndSerialNumber;
import nbcb.cn.com.infosec.asn1.cms.SignedData;
import nbcb.cn.com.infosec.asn1.cms.SignerInfo;
import nbcb.cn.com.infosec.asn1.tsp.MessageImprint;
import nbcb.cn.com.infosec.asn1.tsp.TSTInfo;
import nbcb.cn.com.infosec.asn1.x509.X509Name;
import nbcb.cn.com.infosec.asn1.x509.X509NameTokenizer;
import nbcb.cn.com.infosec.netsign.exceptions.DERDecodeException;
import nbcb.cn.com.infosec.netsign.exceptions.TsaTokenException;

public class TimeStampToken {
	//签名信息
    private ASN1Set signers;
    //时间戳信息
    private TSTInfo tstoken;
    //时间戳证书
    private X509Certificate signerCert;
    //时间戳
    private byte[] btoken;
	/**
	 * 时间戳构造方法. <br>
	 * @param token 时间戳
	 * @throws TsaTokenException
	 * @throws DERDecodeException 
	 */
	public TimeStampToken(byte[] token) throws TsaTokenException, DERDecodeException{
    	
    	//获取时间戳//
    	//判断ContentType
    	ContentInfo t = ContentInfo.getInstance(DERUtil.derDecode(token)); 
    	if(!TsaIDs.signedData.getId().equals(t.getContentType().getId())&&!TsaIDs.OID_signedData.getId().equals(t.getContentType().getId())){
    		throw new TsaTokenException(-100291);
    	}
    	//获取时间戳数据
    	SignedData signeddata = SignedData.getInstance(t.getContent());
    	ContentInfo encont = signeddata.getEncapContentInfo();
    	if(!TsaIDs.id_ct_TSTInfo.equals(encont.getContentType())){
    		throw new TsaTokenException(-100290);
    	}
    	this.btoken = token;
    	// The encapsulated content is cast to an octet string, and its octets are decoded again as
    	// a separate DER object to obtain the TSTInfo.
    	byte[] encapBytes = ((DEROctetString) encont.getContent()).getOctets();
    	DERObject tobj = DERUtil.derDecode(encapBytes);
    	tstoken = TSTInfo.getInstance(tobj);
    	MessageImprint imp = tstoken.getMessageImprint();
    	// getHashByteSize returns 20 for SHA-1, 32 for SM3 and -1 otherwise, so an imprint under
    	// any other algorithm always fails here, and a 32-byte SHA-1 imprint fails because 32 !=
    	// 20.
    	if(imp.getHashedMessage().length != TsaIDs.getHashByteSize(imp.getHashAlgorithm().getObjectId())){
    		throw new TsaTokenException(-100292);
    	}
    	// The matching SignerInfo is not chosen here; getSignerInfo picks it on each call.
    	signers = signeddata.getSignerInfos();
    }
	
	/**
	 * 获得解析后的hash. <br>
	 * @return hash byte[]
	 */
    public byte[] getHashedMessage(){
    	return tstoken.getMessageImprint().getHashedMessage();
    }
	
	/**
	 * 获得时间戳任务摘要. <br>
	 * @return 时间戳签名任务摘要 byte[]
	 * @throws TsaTokenException
	 */
    public byte[] getMessageDigest() throws TsaTokenException{
    	//获取签名者信息//
		SignerInfo signerInfo = getSignerInfo(signerCert);
		//获取已签名属性//
		ASN1Set signerAttribute = signerInfo.getAuthenticatedAttributes();
		byte[] messageDigest = null;
		// Scans every signed attribute; if several are messageDigest the last one wins, and null
		// is returned when none is present.
		for(int i = 0; i < signerAttribute.size(); i ++){
			Attribute signedAttribute = Attribute.getInstance(signerAttribute.getObjectAt(i));
			if(signedAttribute.getAttrType().equals(TsaIDs.id_messageDigest)){
				// Only the first value of the attribute's value set is read.
				DEREncodable msg = signedAttribute.getAttrValues().getObjectAt(0);
				ASN1OctetString msgo = DEROctetString.getInstance(msg);
				messageDigest = msgo.getOctets();
			}
		}
		return messageDigest;
    }
	
	/**
	 * 获得签名hash算法. <br>
	 * @return 签名hash算法（SHA1、SM3）
	 * @throws TsaTokenException
	 */
	public String getSignDigestAlg() throws TsaTokenException{
		// getAlgName maps only SHA-1, RSA, SM3 and SM2, so any other OID in the SignerInfo yields
		// null rather than an exception.
		return TsaIDs.getAlgName(getSignerInfo(signerCert).getDigestAlgorithm().getObjectId());
	}
	
	/**
	 * 获得时间戳hash算法. <br>
	 * @return 时间戳hash算法（SHA1、SM3）
	 */
	public String getMessageHashAlg(){
		return TsaIDs.getAlgName(tstoken.getMessageImprint().getHashAlgorithm().getObjectId());
	}
	
	/**
	 * 获取签名算法
	 * @return 	签名算法
	 * @throws TsaTokenException 
	 */
	public String getSignEncryptAlg() throws TsaTokenException{
		// As with the digest algorithm, an OID outside the four mapped by getAlgName yields null.
		return TsaIDs.getAlgName(getSignerInfo(signerCert).getDigestEncryptionAlgorithm().getObjectId());
	}
	
	/**
	 * 获得签名. <br>
	 * @return 签名Byte[]
	 * @throws TsaTokenException
	 */
	public byte[] getSignature() throws TsaTokenException{
		return getSignerInfo(signerCert).getEncryptedDigest().getOctets();
	}
	
	/**
	 * 获得生成时间. <br>
	 * @return 时间戳生成时间Date
	 * @throws TsaTokenException
	 */
	public Date getGenTime() throws TsaTokenException{
		Date time = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssZ");
		try {
			// The GeneralizedTime text must fit the pattern of date, time and zone; any
			// ParseException becomes TsaTokenException code -100295.
			time = df.parse(tstoken.getGenTime().getTime());
		} catch (ParseException e) {
			throw new TsaTokenException(-100295);
		}
		return time;
	}
	
	/**
	 * 获得SignerInfo. <br>
	 * @return SignerInfo对象
	 * @throws TsaTokenException
	 */
	public SignerInfo getSignerInfo(X509Certificate signerCert) throws TsaTokenException{
		// An empty SignerInfo set and a set with no matching signer both throw the same code
		// -100294.
		if(signers.size() <= 0){
        	throw new TsaTokenException(-100294);
        }
        SignerInfo signer = null;
        IssuerAndSerialNumber isn = null;
        //遍历SignerInfo//
        int i = 0;
        // A SignerInfo matches when its issuer DN equals the certificate's under compareX509Name
        // and its serial number is equal; the first match is returned, and signerCert must be
        // non-null here.
        for(i=0;i<signers.size();i++){
        	signer = SignerInfo.getInstance(signers.getObjectAt(i));
        	isn = IssuerAndSerialNumber.getInstance(signer.getSID().getId());
        	if(TimeStampToken.compareX509Name(isn.getName(), signerCert.getIssuerDN())&&isn.getSerialNumber().getValue().equals(signerCert.getSerialNumber())){
        		break;
        	}
        }
        // i reaches the set size only when the loop never broke, that is, no signer matched.
        if(i == signers.size()){
        	throw new TsaTokenException(-100294);
        }
        return signer;
	}
	
	/**
	 * 比较X509Name与Principal表示的DN
	 *
	 * @param dn1 dn1
	 * @param dn2 dn2
	 * @return 两DN是否匹配
	 */
	public static boolean compareX509Name(X509Name dn1,Principal dn2){
		// The Principal is re-parsed from its string form into an X509Name and compared by the
		// overload below.
		return compareX509Name(dn1,new X509Name(dn2.toString()));
	}

	/**
	 * 比较两个X509Name表示的DN
	 *
	 * @param dn1 dn1
	 * @param dn2 dn2
	 * @return 两DN是否匹配
	 */
	public static boolean compareX509Name(X509Name dn1,X509Name dn2){
		// Equal names match at once; otherwise the names are compared as unordered lists of RDN
		// strings.
		if(dn1.equals(dn2)){
            return true;
        }
        Vector rdns = new Vector();
        X509NameTokenizer nt = new X509NameTokenizer(dn1.toString());
        while(nt.hasMoreTokens()){
        	rdns.add(nt.nextToken());
        }
        String[] s1 = (String[]) rdns.toArray(new String[rdns.size()]);
        nt = new X509NameTokenizer(dn2.toString());
        // Reusing the Vector is harmless because toArray has already copied its tokens into s1.
        rdns.clear();
        while(nt.hasMoreTokens()){
        	rdns.add(nt.nextToken());
        }
        String[] s2 = (String[]) rdns.toArray(new String[rdns.size()]);
        // In this path, names with different RDN counts, or with no RDNs, never match.
        if(s1.length != s2.length||s1.length == 0){
            return false;
        }
        int len = s1.length;
        // Each RDN string of dn1 must appear somewhere in dn2 by exact, case-sensitive equality,
        // so order is ignored: "CN=a,O=b" and "O=b,CN=a" match.
        for(int i=0;i<len;i++){
        	boolean b = false;
        	for(int j=0;j<len;j++){
        		if(s1[i].equals(s2[j])){
                    b = true;                   
                    break;
                }
        	}
        	if(!b){
            	return false;
            }
        }
        return true;
	}
	
	/**
	 * Replaces the parsed SignerInfo set without any check; later signer lookups search this set.
	 */
	public void setSigners(ASN1Set signers) {
		this.signers = signers;
	}

	public ASN1Set getSigners() {
		return signers;
	}

	public void setTstoken(TSTInfo tstoken) {
		this.tstoken = tstoken;
	}

	public TSTInfo getTstoken() {
		return tstoken;
	}

	public void setBtoken(byte[] btoken) {
		this.btoken = btoken;
	}

	public byte[] getBtoken() {
		return btoken;
	}

	/**
	 * Must be set before getMessageDigest, getSignDigestAlg, getSignEncryptAlg or getSignature,
	 * because each resolves its SignerInfo through this certificate.
	 */
	public void setSignerCert(X509Certificate signerCert) {
		this.signerCert = signerCert;
	}

	public X509Certificate getSignerCert() {
		return signerCert;
	}
}
