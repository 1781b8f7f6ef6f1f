/*
 * Holds the fields of one request message and turns them into XML-like text. Callers fill the
 * message through setters. getString wraps the output of getDesc in an element named by getType.
 * getDesc appends one element per set field in a fixed order: byte arrays, the certificate and the
 * public key are Base64-encoded, and the PDF password is replaced by its SHA-1 digest. PDF
 * rectangle and image lists are flattened by their own "2Trans" helpers before being embedded.
 * Barcode settings live both in the individual bc fields and in a cached BarCodeParameters object,
 * and setBarCodeParameters copies that object's values back into the fields.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**
 * 
 * 请求报文主类 该类的实例是密态服务模块的请求报文对象，所有请求报文数据均通过报文对象变量的赋值和获取实现。
 * 请求报文对象实现了java.io.Serializable()序列化接口，以实现本地序列化请求和网络传输的功能。
 */
public class NSMessage extends AbstractMessage {
	private static final long serialVersionUID = -7287357755588305320L;

	/* 以下为PDF签名的相关参数 */
	private byte[] pdfpasswd = null;// PDF的加密口令（操作员口令），报文中只传输其哈希值

	/**
	 * Raw list whose elements getPDFSignatureRectangles2Trans casts to PDFRequest, so an element
	 * of any other type makes getDesc throw ClassCastException.
	 */
	private ArrayList pdfSignatureRectangles;

	/**
	 * Raw list of PDFRequest entries; getPDFImages2Trans calls encodeImage on each one to build
	 * the length-prefixed image block.
	 */
	private ArrayList pdfImages;
	/**
	 * Keys and values are both cast to String by getPDFStamp2Trans.
	 */
	private HashMap pdfStamps;

	// 条形码参数对象
	private BarCodeParameters bcPara = null;

	// 高度(Bar height),单位毫米(mm)
	private double bcHeight = 0.0;

	// 单个条码的宽度(Mudule width)
	private double bcElementWidth = 0.0;

	// 是否需要空白边（左右）
	private boolean bcDoQuietZone = false;

	/* 空白区的宽度 */
	private double bcQuietZoneWidth = 0.0;

	// 是否显示条码内容
	private boolean bcDisplayHumanReadable = false;

	// 是否显示起始／终止符号(Start/End Character)
	// 如果这里设置为true，那么条码序列的顺序由原来的 条码序列 顺序内容 修改为 <*>内容<*>
	private boolean bcDisplayHumanReadableStartStop = false;

	//返回条形码图像格式
	private int bcReturnFormat = -1;

	// 是否增加条码校验值(Check Digit)
	private boolean bcAddCheckSUM = false;

	/**
	 * 
	 * 条码编码风格(Morphology)
	 * 
	 * Default value is 1.00
	 */
	private float bcWideFactor = 1.0f;

	// 编码模式
	private int bcEncodingMode = -1;

	// 纠错等级,只有二维码需要设置纠错登记
	private int bcErrorCorrectingLevel = -1;

	/**
	 * 
	 * Aspect ratio
	 * 
	 * set, maximum length/width ratio of the individual elements of a matrix
	 * code (MaxiCode, DataMatrix, QR-Code)
	 * 
	 * Default value is 0.00
	 */
	private float bcAspectRatio = 0.0f;

	/**
	 * 
	 * Y height - set, height of an individual element of a matrix code
	 * 
	 * Default value is 1.00
	 * 
	 */
	private float bcYHeight = 1.0f;

	// 条码由大到小1-6条(GMBar_GDMTXBarSize)
	private int bcBarSize = 0;

	/* 以下为XML签名的相关参数 */
	// 设置是否需要进行规范化
	private boolean needCanonial = false;

	// 通讯模式，0：非明文（CRYPTO_TEXT），1：明文（PLAIN_TEXT）
	private int communicateMode = 1;

	// 设置XML签名的签名对象的ReferenceID的值，即<Object Id="">标签中Id变量的值
	private String xmlSigID;

	// 设置XML签名的签名对象的Reference标签的URI属性值
	private String xmlReferenceURI;

	/**
	 * Written to the description as <zip-mode> only when true; false adds nothing.
	 */
	private boolean zipMode = false;

	private byte[] encKey = null;

	private byte[] keyHash = null;

	/**
	 * plainText and cryptoText are each written Base64-encoded, and only when non-null.
	 */
	private byte[] plainText = null;

	private byte[] cryptoText = null;

	private byte[] tsaText = null;

	/**
	 * Like zipMode, this adds a <used-tsa> element only when true.
	 */
	private boolean usedTSA = false;

	/**
	 * Serialized through getEncoded and then Base64 inside the <certificate> element.
	 */
	private X509Certificate cert = null;

	private PublicKey publickey = null;

	/**
	 * Always written as the transCert attribute of <certificate>, even when no certificate is set.
	 */
	private boolean transCert = false;

	private String encCertDN = null;

	private String signCertDN = null;

	private String signCertType = null;

	private String digestAlg = null;

	private String symmetricalAlg = null;

	private byte[] hashValue;

	private String plainTextFile;

	private String cryptoTextFile;

	// 输入流数组
	private NetSignInputStream[] in;
	
	/**
	 * One field is shared by two accessor pairs, getAPIPasswd/setAPIPasswd and
	 * getApiPasswd/setApiPasswd, so either pair reads and writes the same bytes.
	 */
	private byte[] APIPasswd;
	
	// 银行代码
	private String bankName;
	private String bankID;
	
	// 资源代码
	private String resourceName;
	
	// 备注
	private String notice;
	
	/**
	 * When set, it is written as Base64 of csr.getEncoded() in the <csr> element.
	 */
	private CSRParameters csr;
	
	public void setCSRParameters(CSRParameters csr)
	{
		this.csr=csr;
	}
	public CSRParameters getCSRParameters()
	{
		return this.csr;
	}
	public void setNotice(String notice)
	{
		this.notice=notice;
	}
	public String getNotice()
	{
		return this.notice;
	}

	public String getResourceName() {
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	
	public String getBankID() {
		return bankID;
	}
	public void setBankID(String bankID) {
		this.bankID = bankID;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public byte[] getAPIPasswd() {
		return APIPasswd;
	}
	public void setAPIPasswd(byte[] aPIPasswd) {
		APIPasswd = aPIPasswd;
	}
	/**
	 * 设置XML签名的签名对象的Reference标签的URI属性值
	 * 
	 * @param uri
	 */
	public void setXmlReferenceURI(String uri) {
		xmlReferenceURI = uri;
	}

	/**
	 * 
	 * 获取XML签名的签名对象的Reference标签的URI属性值
	 */
	public String getXmlReferenceURI() {
		return xmlReferenceURI;
	}

	/**
	 * 设置XML签名的签名对象的ReferenceID的值
	 * 
	 * @param id
	 */
	public void setXmlSigID(String id) {
		xmlSigID = id;
	}

	/**
	 * 
	 * 获取XML签名的签名对象的ReferenceID的值
	 */
	public String getXmlSigID() {
		return xmlSigID;
	}

	/**
	 * Only modes 0 and 1 have a name. Any other value returns null, and StringBuffer then appends
	 * the literal text "null" inside <communicate-mode>.
	 */
	private String getCommDesc() {
		switch (communicateMode) {
		case 0:
			return "CryptoText";
		case 1:
			return "PlainText";
		default:
			return null;
		}
	}

	/**
	 * Returns null for null input or if encoding throws. Appending that null to a StringBuffer
	 * produces the text "null" rather than an empty element.
	 */
	private String getBase64Desc(byte b[]) {
		if(b==null) return null;
		try {
			return Base64.encode(b);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds the body without the outer type element. <processor>, <communicate-mode> and the
	 * <certificate> wrapper are always present. Every other element appears only when its field is
	 * set, or for barcode numbers when the value is at least zero. Element order follows the order
	 * of the append calls below, so moving a block changes the output text.
	 */
	String getDesc() {
		StringBuffer b = new StringBuffer();
		b.append(new StringBuffer("<processor>").append(getProcessor()).append(
				"</processor>").toString());
		if (getClientId() != null)
			b.append(new StringBuffer("<client-id>").append(getClientId())
					.append("</client-id>").toString());
		b.append(new StringBuffer("<communicate-mode>").append(getCommDesc())
				.append("</communicate-mode>").toString());
		if (isZipMode())
			b.append(new StringBuffer("<zip-mode>").append(isZipMode()).append(
					"</zip-mode>").toString());
		if (getPlainText() != null)
			b.append(new StringBuffer("<plain-text>").append(
					getBase64Desc(getPlainText())).append("</plain-text>")
					.toString());
		if (getCryptoText() != null)
			b.append(new StringBuffer("<crypto-text>").append(
					getBase64Desc(getCryptoText())).append("</crypto-text>")
					.toString());
		if (getUsedTSA())
			b.append(new StringBuffer("<used-tsa usedTSA=\"").append(
					getUsedTSA()).append("\"/>").toString());
		if (getTSAText() != null)
			b.append(new StringBuffer("<tsa-text>").append(
					getBase64Desc(getTSAText())).append("</tsa-text>")
					.toString());
		// The <certificate> element is always opened and closed. If getEncoded fails, the
		// exception is logged and the element stays empty instead of aborting the description.
		b.append(new StringBuffer("<certificate transCert=\"").append(
				isTransCert()).append("\">").toString());
		if (getCert() != null)
			try {
				b.append(getBase64Desc(getCert().getEncoded()));
			} catch (Exception e) {
				ConsoleLogger.logException(e);
			}
		b.append("</certificate>");

		/** *********************************************************** 
		 * 加上<publickey>标签，<publickey>标签中放置公钥的字符串
               *************************************************************/
		if (getPublicKey() != null) {
			try {
				// The key's getEncoded bytes are Base64-encoded. A failure is logged and leaves an
				// incomplete <publickey> fragment, because the opening tag was already appended.
				b.append("<publickey>").append(
						getBase64Desc(getPublicKey().getEncoded()))
						.append("</publickey>");
			} catch (Exception e) {
				ConsoleLogger.logException(e);
			}
		}
		if (getEncCertDN() != null)
			b.append(new StringBuffer("<enc-cert-subject>").append(
					getEncCertDN()).append("</enc-cert-subject>").toString());
		if (getSignCertDN() != null)
			b.append(new StringBuffer("<sign-cert-subject>").append(
					getSignCertDN()).append("</sign-cert-subject>").toString());
		if (getDigestAlg() != null)
			b.append(new StringBuffer("<digest-alg>").append(getDigestAlg())
					.append("</digest-alg>").toString());
		if (getSymmetricalAlg() != null)
			b.append(new StringBuffer("<symmetrical-alg>").append(
					getSymmetricalAlg()).append("</symmetrical-alg>")
					.toString());
		

		/**************************************************************** 
		 * 对pdf的加解密口令hash后的value进行base64编码并存入入参字段<pdfpasswd>中
         ******************************************************************/	
		if (pdfpasswd != null)
		{
			try
			{
				// The raw PDF password never enters the output; only its SHA-1 digest,
				// Base64-encoded, is sent. Any exception while digesting leaves the whole
				// <pdfpasswd> element out.
				MessageDigest md = MessageDigest.getInstance("sha1");
				byte [] passwd = md.digest(pdfpasswd);
				b.append(new StringBuffer("<pdfpasswd>").append(Base64.encode(passwd))
						.append("</pdfpasswd>").toString());
			}catch (Exception e)
			{
				
			}
			
		}	
		
		
		/**************************************************************** 
		 * 设置pdf签章位置参数
         ******************************************************************/	
		String pdfsignrectangles = null;
		// The joined rectangle string is embedded as-is. A null or empty list gives null, so no
		// element is written.
		if((pdfsignrectangles= getPDFSignatureRectangles2Trans()) !=null)
		{
			b.append(new StringBuffer("<pdfsignrectangles>").append(pdfsignrectangles)
					.append("</pdfsignrectangles>").toString());
		}	
		/**************************************************************** 
		 * 设置pdf签章图片参数
         ******************************************************************/	
		byte [] pdfimages = null;
		// The length-prefixed image block is Base64-encoded as a whole. No images means no
		// <pdfimages> element.
		if((pdfimages= getPDFImages2Trans()) !=null)
		{
			b.append(new StringBuffer("<pdfimages>").append(Base64.encode(pdfimages))
					.append("</pdfimages>").toString());
		}
		
		
		/**************************************************************** 
		 * 设置条形码参数
         ******************************************************************/	
		if(bcHeight >= 0){
			b.append(new StringBuffer("<bcHeight>").append(bcHeight).append("</bcHeight>").toString());
		}
		if(bcElementWidth >= 0){
			b.append(new StringBuffer("<bcElementWidth>").append(bcElementWidth).append("</bcElementWidth>").toString());
		}
		if(bcDoQuietZone){
			// The element name written here is bcDoneQuietZone, which differs from the field name,
			// so readers of the text must match this exact tag.
			b.append(new StringBuffer("<bcDoneQuietZone>").append(bcDoQuietZone).append("</bcDoneQuietZone>").toString());
		}
		if(bcQuietZoneWidth >= 0) {
			b.append(new StringBuffer("<bcQuietZoneWidth>").append(bcQuietZoneWidth).append("</bcQuietZoneWidth>").toString());
		}
		if(bcDisplayHumanReadable){
			b.append(new StringBuffer("<bcDisplayHumanReadable>").append(bcDisplayHumanReadable).append("</bcDisplayHumanReadable>").toString());
		}
		if(bcDisplayHumanReadableStartStop){
			b.append(new StringBuffer("<bcDisplayHumanReadableStartStop>").append(bcDisplayHumanReadableStartStop).append("</bcDisplayHumanReadableStartStop>").toString());
		}
		if(bcReturnFormat >= 0){
			b.append(new StringBuffer("<bcReturnFormat>").append(bcReturnFormat).append("</bcReturnFormat>").toString());
		}
		if(bcAddCheckSUM){
			b.append(new StringBuffer("<bcAddCheckSUM>").append(bcAddCheckSUM).append("</bcAddCheckSUM>").toString());
		} 
		if (bcWideFactor >=0){
			b.append(new StringBuffer("<bcWideFactor>").append(bcWideFactor).append("</bcWideFactor>").toString());
		} 
		if(bcEncodingMode >= 0) {
			b.append(new StringBuffer("<bcEncodingMode>").append(bcEncodingMode).append("</bcEncodingMode>").toString());
		}
		if(bcErrorCorrectingLevel >= 0){
			b.append(new StringBuffer("<bcErrorCorrectingLevel>").append(bcErrorCorrectingLevel).append("</bcErrorCorrectingLevel>").toString());
		} 
		if(bcAspectRatio >= 0){
			b.append(new StringBuffer("<bcAspectRatio>").append(bcAspectRatio).append("</bcAspectRatio>").toString());
		} 
		if(bcYHeight >= 0){
			b.append(new StringBuffer("<bcYHeight>").append(bcYHeight).append("</bcYHeight>").toString());
		} 
		if(bcBarSize >= 0){
			b.append(new StringBuffer("<bcBarSize>").append(bcBarSize).append("</bcBarSize>").toString());
		}
		if(getBankID() != null)
		{
			b.append(new StringBuffer("<bankid>").append(getBankID())
					.append("</bankid>").toString());
		}
		if(getBankName() != null)
		{
			b.append(new StringBuffer("<bankname>").append(getBankName())
					.append("</bankname>").toString());
		}
		if(getAPIPasswd() != null)
		{
			// The API password bytes are sent Base64-encoded, like the other byte fields.
			b.append(new StringBuffer("<APIPasswd>").append(Base64.encode(getAPIPasswd())+"")
					.append("</APIPasswd>").toString());
		}

		// resourceName and notice are appended as plain text, not Base64, so their content goes
		// directly between the tags.
		if(resourceName != null)
			b.append("<ResourceName>").append(resourceName).append("</ResourceName>");
		
		if(notice != null)
			b.append("<Notice>").append(notice).append("</Notice>");
		
		if(csr!=null)
			b.append("<csr>").append(Base64.encode(csr.getEncoded())).append("</csr>");
	
		return b.toString();
	}
	
	
	// 每张图片按 4字节长度 + 图片数据 依次拼接
	public byte[] getPDFImages2Trans()
	{
		if(pdfImages != null && pdfImages.size() > 0)
		{
			byte tr[] = new byte[0];
			int length = pdfImages.size();
			for(int i = 0; i < length; i++)
			{
				PDFRequest prq = (PDFRequest)pdfImages.get(i);
				byte[] bs=prq.encodeImage();
				// Exactly four bytes of lengthB are copied below, so the length prefix is always
				// four bytes wide.
				byte[] lengthB = Utils.generateBytes(bs.length);
				byte [] tmp =  new byte[tr.length + 4 +bs.length];
				System.arraycopy(tr, 0, tmp, 0, tr.length);
				System.arraycopy(lengthB, 0, tmp, tr.length, 4);
				System.arraycopy(bs, 0, tmp, tr.length+4, bs.length);
				tr = tmp;
			}
			return tr;
		}
		return null;
	}
	
	/**
	 * 获取条形码对象
	 */
	public BarCodeParameters getBarCodeParameters(){
		if(bcPara==null)
		{
			bcPara = new BarCodeParameters();
			bcPara.setBarHeight(this.getBcHeight());
			bcPara.setModuleWidth(this.getBcElementWidth());
			bcPara.setDoQuietZone(this.isBcDoQuietZone());
			bcPara.setDisplayHumanReadable(this.isBcDisplayHumanReadable());
			bcPara.setImageFormat(getBcReturnFormat());
		}
		  
		return bcPara;
	}
	
	/**
	 * 设置条形码参数对象
	 * @param bcPara
	 */
	public void setBarCodeParameters(BarCodeParameters bcPara){
		this.bcPara = bcPara;
		this.setBcHeight(bcPara.getBarHeight());
		this.setBcElementWidth(bcPara.getModuleWidth());
		this.setBcQuietZoneWidth(bcPara.getQuietZoneWidth());
		this.setBcDoQuietZone(bcPara.isDoQuietZone());
		this.setBcDisplayHumanReadable(bcPara.isDisplayHumanReadable());
		this.setBcReturnFormat(bcPara.getImageFormat());
	}
	
	public byte[] getPdfpasswd() {
		return pdfpasswd;
	}

	public void setPdfpasswd(byte[] pdfpasswd) {
		this.pdfpasswd = pdfpasswd;
	}
	
	/**
	 * Joins each rectangle's toString with "<psr>" placed only between entries. For example,
	 * entries A, B and C give "A<psr>B<psr>C". A null or empty list returns null.
	 */
	public String getPDFSignatureRectangles2Trans()
	{
		if(pdfSignatureRectangles != null && pdfSignatureRectangles.size() > 0)
		{
			StringBuffer str = new StringBuffer();
			int size = pdfSignatureRectangles.size();
			for(int i = 0; i < size; i++)
			{
				PDFRequest prq = (PDFRequest)pdfSignatureRectangles.get(i);
				str.append(prq.toString());
				if(i+1 != size)
				{
					str.append("<psr>");
				}
			}
			return str.toString();
		}
		return null;
	}
	
	/**
	 * Joins the entries as "key:image" with "<pss>" between them. The counter i suppresses the
	 * separator after the last entry. The order follows HashMap iteration, not insertion order. An
	 * empty map returns an empty string, because only null is checked.
	 */
	public String getPDFStamp2Trans()
	{
		if(pdfStamps != null)
		{
			StringBuffer str = new StringBuffer();
			Iterator iterator = pdfStamps.entrySet().iterator();
			int i = 0;
			while(iterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)iterator.next();
				String key = (String)entry.getKey();
				String image = (String)entry.getValue();
				str.append(key+":"+image);
				if(i+1 != pdfStamps.size())
				{
					str.append("<pss>");
				}
				i++;
			}
			return str.toString();
		}
		return null;
	}

	/**
	 * Same field as getAPIPasswd; both names return the same array.
	 */
	public byte[] getApiPasswd() {
		return APIPasswd;
	}

	public void setApiPasswd(byte[] APIPasswd) {
		this.APIPasswd = APIPasswd;
	}

	/**
	 * 获取NetSignInputStream数组
	 */
	public NetSignInputStream[] getNetSignInputStream() {
		return in;
	}

	/**
	 * 设置NetSignInputStream数组
	 * 
	 * @param in
	 */
	public void setNetSignInputStream(NetSignInputStream[] in) {
		this.in = in;
	}

	public String getPlainTextFile() {
		return plainTextFile;
	}

	public void setPlainTextFile(String plainTextFile) {
		this.plainTextFile = plainTextFile;
	}

	public String getCryptoTextFile() {
		return cryptoTextFile;
	}

	public void setCryptoTextFile(String cryptoTextFile) {
		this.cryptoTextFile = cryptoTextFile;
	}

	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public byte[] getHashValue() {
		return hashValue;
	}

	public boolean isTransCert() {
		return transCert;
	}

	/**
	 * The parameter named returnCert sets transCert, which getDesc writes as the attribute of
	 * <certificate>.
	 */
	public void setTransCert(boolean returnCert) {
		this.transCert = returnCert;
	}

	public void setUsedTSA(boolean flag) {
		this.usedTSA = flag;
	}

	public boolean getUsedTSA() {
		return usedTSA;
	}

	public int getCommunicateMode() {
		return communicateMode;
	}

	/**
	 * getCommDesc names only 0 (CryptoText) and 1 (PlainText); other values are stored as given.
	 */
	public void setCommunicateMode(int communicateMode) {
		this.communicateMode = communicateMode;
	}

	public boolean isZipMode() {
		return zipMode;
	}

	public void setZipMode(boolean zipMode) {
		this.zipMode = zipMode;
	}

	public byte[] getEncKey() {
		return encKey;
	}

	public void setEncKey(byte[] encKey) {
		this.encKey = encKey;
	}

	public byte[] getKeyHash() {
		return keyHash;
	}

	public void setKeyHash(byte[] keyHash) {
		this.keyHash = keyHash;
	}

	public byte[] getPlainText() {
		return plainText;
	}

	public void setPlainText(byte[] plainText) {
		this.plainText = plainText;
	}

	public byte[] getCryptoText() {
		return cryptoText;
	}

	public void setCryptoText(byte[] cryptoText) {
		this.cryptoText = cryptoText;
	}

	public byte[] getTSAText() {
		return tsaText;
	}

	public void setTSAText(byte[] tsaText) {
		this.tsaText = tsaText;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	/** *********************************************************** 
	 * 公钥，报文中放在<publickey>标签里
     *************************************************************/
	public PublicKey getPublicKey() {
		return publickey;
	}

	public void setPublicKey(PublicKey publickey) {
		this.publickey = publickey;
	}
	
	public String getEncCertDN() {
		return encCertDN;
	}

	public void setEncCertDN(String certDN) {
		this.encCertDN = certDN;
	}

	public String getSignCertDN() {
		return signCertDN;
	}

	public void setSignCertDN(String certDN) {
		this.signCertDN = certDN;
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public String getSymmetricalAlg() {
		return symmetricalAlg;
	}

	public void setSymmetricalAlg(String symmetricalAlg) {
		this.symmetricalAlg = symmetricalAlg;
	}

	public double getBcHeight() {
		return bcHeight;
	}

	public void setBcHeight(double bcHeight) {
		this.bcHeight = bcHeight;
	}

	public double getBcElementWidth() {
		return bcElementWidth;
	}

	public void setBcElementWidth(double bcElementWidth) {
		this.bcElementWidth = bcElementWidth;
	}

	public boolean isBcDoQuietZone() {
		return bcDoQuietZone;
	}

	public void setBcDoQuietZone(boolean bcDoQuietZone) {
		this.bcDoQuietZone = bcDoQuietZone;
	}

	public double getBcQuietZoneWidth() {
		return bcQuietZoneWidth;
	}

	public void setBcQuietZoneWidth(double bcQuietZoneWidth) {
		this.bcQuietZoneWidth = bcQuietZoneWidth;
	}

	public boolean isBcDisplayHumanReadable() {
		return bcDisplayHumanReadable;
	}

	public void setBcDisplayHumanReadable(boolean bcDisplayHumanReadable) {
		this.bcDisplayHumanReadable = bcDisplayHumanReadable;
	}

	public boolean isBcDisplayHumanReadableStartStop() {
		return bcDisplayHumanReadableStartStop;
	}

	public void setBcDisplayHumanReadableStartStop(
			boolean bcDisplayHumanReadableStartStop) {
		this.bcDisplayHumanReadableStartStop = bcDisplayHumanReadableStartStop;
	}

	public int getBcReturnFormat() {
		return bcReturnFormat;
	}

	public void setBcReturnFormat(int bcReturnFormat) {
		this.bcReturnFormat = bcReturnFormat;
	}

	public boolean isBcAddCheckSUM() {
		return bcAddCheckSUM;
	}

	public void setBcAddCheckSUM(boolean bcAddCheckSUM) {
		this.bcAddCheckSUM = bcAddCheckSUM;
	}

	public float getBcWideFactor() {
		return bcWideFactor;
	}

	public void setBcWideFactor(float bcWideFactor) {
		this.bcWideFactor = bcWideFactor;
	}

	public int getBcEncodingMode() {
		return bcEncodingMode;
	}

	public void setBcEncodingMode(int bcEncodingMode) {
		this.bcEncodingMode = bcEncodingMode;
	}

	public int getBcErrorCorrectingLevel() {
		return bcErrorCorrectingLevel;
	}

	public void setBcErrorCorrectingLevel(int bcErrorCorrectingLevel) {
		this.bcErrorCorrectingLevel = bcErrorCorrectingLevel;
	}

	public float getBcAspectRatio() {
		return bcAspectRatio;
	}

	public void setBcAspectRatio(float bcAspectRatio) {
		this.bcAspectRatio = bcAspectRatio;
	}

	public float getBcYHeight() {
		return bcYHeight;
	}

	public void setBcYHeight(float bcYHeight) {
		this.bcYHeight = bcYHeight;
	}

	public int getBcBarSize() {
		return bcBarSize;
	}

	public void setBcBarSize(int bcBarSize) {
		this.bcBarSize = bcBarSize;
	}

	/**
	 * Wraps getDesc in an opening and closing element named by getType. For example, type "x"
	 * gives "<x>…</x>".
	 */
	public String getString() {
		StringBuffer b = new StringBuffer();

		b.append(new StringBuffer("<").append(getType()).append(">")
				.toString());
		b.append(getDesc());
		b.append(new StringBuffer("</").append(getType()).append(">")
				.toString());

		return b.toString();
	}

	public boolean isNeedCanonial() {
		return needCanonial;
	}

	public void setNeedCanonial(boolean needCanonial) {
		this.needCanonial = needCanonial;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list appear in the next
	 * description.
	 */
	public void setPDFSignatureRectangles(ArrayList rectangles) 
	{
		this.pdfSignatureRectangles = rectangles;
	}
	
	public void setPdfImages(ArrayList pdfImages) 
	{
		this.pdfImages = pdfImages;
	}
	
	public ArrayList getPDFSignatureRectangles() {
		return this.pdfSignatureRectangles;
	}
	
	public ArrayList getPdfImages() {
		return pdfImages;
	}
	
	public void setSignCertType(String signCertType) {
		this.signCertType = signCertType;
	}
	public String getSignCertType() {
		return signCertType;
	}
	
	public void setPdfStamps(HashMap pdfStamps) 
	{
		this.pdfStamps = pdfStamps;
	}
	
	public HashMap  getPdfStamps() {
		return this.pdfStamps;
	}
}
