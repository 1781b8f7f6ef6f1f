/*
 * Holds the fields of a certificate request and converts them to and from DER. Each field maps to
 * an OID formed by PEROID plus a suffix from 1 to 10. getEncoded writes every non-null field as a
 * SEQUENCE of OID and OCTET STRING, in suffix order, inside one outer SEQUENCE.
 * generateCSRParameter walks such a structure, uses generatePara to split each element into an OID
 * string and raw bytes, and assigns the field whose OID matches. plainText is neither encoded nor
 * printed by toString.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.io.UnsupportedEncodingException;

import nbcb.cn.com.infosec.netsign.der.util.DERSegment;
import nbcb.cn.com.infosec.netsign.der.util.DERUtil;

/**
 * CSR参数。
 *
 */
public class CSRParameters {
	/**
	 * 私有成员
	 * 前缀
	 */
	// 国家认证系统前缀
	private static final String PEROID = "1.3.6.1.4.1.47566.3.100.";

	/**
	 * 私有成员
	 */
	// 国家认证系统 RAName
	private String raName;

	// 国家认证系统 编码格式
	private String encoding;

	// 姓名
	private String userName;

	// 证件类型
	private String idType;

	// 证件号码
	private String userid;

	// RSA 1024位
	public static final String CERTTYPE_RSA1024 = "RSA1024";

	// RSA 2048位
	public static final String CERTTYPE_RSA2048 = "RSA2048";

	// SM2 256位
	public static final String CERTTYPE_SM2 = "SM2";

	// 证书类型
	private String certType;

	// DN
	private String DN;

	// 手机号码
	private String mobile;

	// 截止日期
	private String expDate;

	// 扩展区值
	private byte[] plainText;

	// 扩展域
	private String extvalue;

	/**
	 * 重载toString
	 * 
	 * 返回证书请求相关参数
	 */
	public String toString() {
		// Prints every field except plainText, one per line; unset fields appear as "null".
		StringBuffer buf = new StringBuffer();
		buf.append("raname=").append(raName).append("\n");
		buf.append("encoding=").append(encoding).append("\n");
		buf.append("userName=").append(userName).append("\n");
		buf.append("idType=").append(idType).append("\n");
		buf.append("userid=").append(userid).append("\n");
		buf.append("certType=").append(certType).append("\n");
		buf.append("DN=").append(DN).append("\n");
		buf.append("mobile=").append(mobile).append("\n");
		buf.append("expDate=").append(expDate).append("\n");
		buf.append("extvalue=").append(extvalue).append("\n");
		return buf.toString();
	}

	/**
	 * 获取扩展域的值
	 * 
	 * @return 扩展域值信息
	 */
	public String getExtValue() {
		return extvalue;
	}

	/**
	 * 设置扩展域的值
	 * 
	 * @param extvalue
	 *            扩展域值信息
	 */
	public void setExtValue(String extvalue) {
		this.extvalue = extvalue;
	}

	/**
	 * 获取手机号码
	 * 
	 * @return 手机号码
	 */
	public String getMobile() {
		return mobile;
	}

	/**
	 * 获取证书截止日期
	 * 
	 * @return 证书截止日期
	 */
	public String getExpDate() {
		return expDate;
	}

	/**
	 * 设置手机号码
	 * 
	 * @param mobile
	 *            手机号码
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * 设置证书截止日期
	 * 
	 * @param expDate
	 *            证书截止日期
	 */
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	/**
	 * 获取扩展区数据
	 * 
	 * @return 扩展区数据
	 * 
	 */
	public byte[] getPlainText() {
		return plainText;
	}

	/**
	 * 设置扩展区数据
	 * 
	 * @param plainText
	 *            扩展区数据
	 */
	public void setPlainText(byte[] plainText) {
		this.plainText = plainText;
	}

	/**
	 * 获取国家认证系统的RA名称
	 * 
	 * @return RA名称
	 */
	public String getRaName() {
		return raName;
	}

	/**
	 * 获取用户名
	 * 
	 * @return 用户名
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 获取编码格式
	 * 
	 * @return 编码格式
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * 获取证件类型
	 * 
	 * @return 证件类型
	 */
	public String getIdType() {
		return idType;
	}

	/**
	 * 获取证件号码
	 * 
	 * @return 证件号码
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * 获取证书类型
	 * 
	 * @return 证书类型
	 */
	public String getCertType() {
		return certType;
	}

	/**
	 * 获取DN
	 * 
	 * @return 证书DN
	 */
	public String getDN() {
		return DN;
	}

	/**
	 * 设置RA名称
	 * 
	 * @param raName
	 *            RA名称
	 */
	public void setRaName(String raName) {
		this.raName = raName;
	}

	/**
	 * 设置用户名
	 * 
	 * @param userName
	 *            用户名
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * 设置编码格式
	 * 
	 * @param encoding
	 *            编码格式
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 设置证件类型
	 * 
	 * @param idType
	 *            证件类型
	 */
	public void setIdType(String idType) {
		this.idType = idType;
	}

	/**
	 * 设置证件号码
	 * 
	 * @param userid
	 *            证件号码
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * 设置证书类型
	 * 
	 * @param certType
	 *            证书类型
	 */
	public void setCertType(String certType) {
		this.certType = certType;
	}

	/**
	 * 设置证书DN
	 * 
	 * @param dN
	 *            证书DN
	 */
	public void setDN(String dN) {
		DN = dN;
	}

	/**
	 * Fields whose OID never appears stay null, unrecognised OIDs are skipped, and if an OID
	 * repeats, its last value wins.
	 */
	public static CSRParameters generateCSRParameter(byte[] csr) throws UnsupportedEncodingException {
		CSRParameters paras = new CSRParameters();

		// 先取出大DERSegment
		DERSegment seg = new DERSegment(csr);
		// Steps inside the outer SEQUENCE so that the loop visits its element segments.
		seg = seg.getInnerDERSegment();

		// 取出所有的DERSegment
		String encoding = null;
		while (seg.hasMoreDERSegment()) {
			DERSegment para = seg.nextDERSegment();
			// 解析单个参数的OID和内容
			Object[] paraData = generatePara(para);
			// PEROID + 1 and PEROID + "1" give the same string. Matching is exact, so an OID
			// ending ".10" does not match suffix 1.
			if (paraData[0].equals(PEROID + 1)) {
				paras.setRaName(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "2")) {
				paras.setEncoding(new String((byte[]) paraData[1]));
				// The encoding is recorded here so that userName and DN can be decoded with it,
				// but only if this element comes before them. getEncoded writes suffix 2 ahead of
				// 3 and 7, so its own output qualifies. An unknown charset name throws
				// UnsupportedEncodingException.
				encoding = paras.getEncoding();
			}
			if (paraData[0].equals(PEROID + "3")) {
				if (encoding != null) {
					paras.setUserName(new String((byte[]) paraData[1], encoding));
				} else {
					// Without an encoding element seen earlier, the platform default charset is
					// used; the other text fields always use it.
					paras.setUserName(new String((byte[]) paraData[1]));
				}
			}
			if (paraData[0].equals(PEROID + "4")) {
				paras.setIdType(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "5")) {
				paras.setUserid(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "6")) {
				paras.setCertType(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "7")) {
				if (encoding != null) {
					paras.setDN(new String((byte[]) paraData[1], encoding));
				} else {
					paras.setDN(new String((byte[]) paraData[1]));
				}
			}
			if (paraData[0].equals(PEROID + "8")) {
				paras.setMobile(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "9")) {
				paras.setExpDate(new String((byte[]) paraData[1]));
			}
			if (paraData[0].equals(PEROID + "10")) {
				paras.setExtValue(new String((byte[]) paraData[1]));
			}

		}

		return paras;
	}

	/**
	 * Each element must be a SEQUENCE whose first child is the OID and whose second child is the
	 * content. The result is {dotted OID String, content byte[]}.
	 */
	private static Object[] generatePara(DERSegment paraSeg) {
		Object[] ret = new Object[2];

		// 再取出大DERSegment
		paraSeg = paraSeg.getInnerDERSegment();

		// 获取参数OID
		DERSegment oid = paraSeg.nextDERSegment();
		// ASN12OID turns the OID body bytes into the dotted string that generateCSRParameter
		// compares with PEROID plus a suffix.
		ret[0] = DERUtil.ASN12OID(oid.getInnerData());

		// 获取参数内容
		DERSegment content = paraSeg.nextDERSegment();
		ret[1] = content.getInnerData();

		return ret;
	}

	/**
	 * 获取CSR编码
	 * 
	 * @return CSR编码
	 */
	public byte[] getEncoded() {
		// Starts from an empty buffer and appends each non-null field in suffix order 1 through
		// 10. If every field is null, the outer SEQUENCE wraps empty content.
		byte[] encoded = new byte[0];

		if (raName != null) {
			byte[] para = this.encodeParameter(PEROID + 1, raName);

			encoded = DERUtil.connect(encoded, para);
		}

		if (encoding != null) {
			byte[] para = this.encodeParameter(PEROID + 2, encoding);

			encoded = DERUtil.connect(encoded, para);
		}

		if (userName != null) {
			byte[] para = this.encodeParameter(PEROID + 3, userName);

			encoded = DERUtil.connect(encoded, para);
		}

		if (idType != null) {
			byte[] para = this.encodeParameter(PEROID + 4, idType);

			encoded = DERUtil.connect(encoded, para);
		}

		if (userid != null) {
			byte[] para = this.encodeParameter(PEROID + 5, userid);

			encoded = DERUtil.connect(encoded, para);
		}

		if (certType != null) {
			byte[] para = this.encodeParameter(PEROID + 6, certType);

			encoded = DERUtil.connect(encoded, para);
		}

		if (DN != null) {
			byte[] para = this.encodeParameter(PEROID + 7, DN);

			encoded = DERUtil.connect(encoded, para);
		}

		if (mobile != null) {
			byte[] para = this.encodeParameter(PEROID + 8, mobile);

			encoded = DERUtil.connect(encoded, para);
		}

		if (expDate != null) {
			byte[] para = this.encodeParameter(PEROID + 9, expDate);

			encoded = DERUtil.connect(encoded, para);
		}

		if (extvalue != null) {
			byte[] para = this.encodeParameter(PEROID + 10, extvalue);

			encoded = DERUtil.connect(encoded, para);
		}

		// 0x30 is the DER SEQUENCE tag.
		return DERUtil.generateDERCode(0x30, encoded);
	}

	/**
	 * Builds SEQUENCE { OBJECT IDENTIFIER (tag 6), OCTET STRING (tag 4) }, the layout generatePara
	 * reads back.
	 */
	private byte[] encodeParameter(String id, String value) {
		byte[] oid = DERUtil.oid2ASN1(id);
		oid = DERUtil.generateDERCode(6, oid);
		// value.getBytes() uses the platform default charset; the encoding field is written only
		// as its own parameter and is not applied here.
		byte[] content = DERUtil.generateDERCode(4, value.getBytes());
		byte[] para = DERUtil.connect(oid, content);
		return DERUtil.generateDERCode(0x30, para);
	}
}
