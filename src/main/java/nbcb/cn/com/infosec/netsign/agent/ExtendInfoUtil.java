package nbcb.cn.com.infosec.netsign.agent;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nbcb.cn.com.infosec.util.encoders.Base64;

/**
 * Turns a numeric item code into one text field of an X509Certificate: version, hex serial, issuer
 * or subject DN or one of its attributes, validity dates as yyyyMMddHHmmss, or a standard
 * extension as Base64 of its raw encoded value. getCertificateDetail calls getDNMessage only for
 * codes 4–10 (issuer) or 14–20 (subject), so iss and dst are non-null in exactly those cases and
 * each case indexes the fixed slot order that getDNMessage fills. GetUserInfoByOid is a separate
 * lookup that returns any extension's raw bytes as a String, without Base64.
 */
public class ExtendInfoUtil {
	/**
	 * 证书公开信息提取类 可提取的信息如下 1：证书版本 2：证书序列号 3：证书颁发者DN项 4：证书颁发者C项 5：证书颁发者O项
	 * 6：证书颁发者OU项 7：证书颁发者ST项 8：证书颁发者CN项 9：证书颁发者L项 10：证书颁发者E项 11：证书有效期始
	 * 12：证书有效期终 13：证书申请者DN项 14：证书申请者C项 15：证书申请者O项 16：证书申请者OU项 17：证书申请者ST项
	 * 18：证书申请者CN项 19：证书申请者L项 20：证书申请者E项 21：密钥用法 22：扩展密钥用法 23：证书策略 24：策略映射
	 * 25：基本限制 26：策略约束 27：CRL分发点 28：扩展项1.2.156.2316
	 * 
	 * @param cert
	 *            证书信息
	 * @param type
	 *            要提取的信息项
	 * @return 获得点证书信息
	 */
	public String getCertificateDetail(java.security.cert.X509Certificate cert, int type) {
		// Stays null for codes outside 1–28, for absent extensions and for DN attributes the name
		// lacks.
		String result = null;
		String[] iss = null;
		String[] dst = null;
		// 证书颁发者DN项
		if (type >= 4 && type <= 10)
			iss = getDNMessage(cert.getIssuerDN().toString());
		// 证书使用者DN项
		else if (type >= 14 && type <= 20)
			dst = getDNMessage(cert.getSubjectDN().toString());

		switch (type) {
		case 1: // 证书版本
			// Appending the int gives its decimal text, e.g. "3" for a v3 certificate.
			result = new StringBuffer().append(cert.getVersion()).toString();
			break;
		case 2: // 证书序列号
			// Lowercase hex without leading zeros, e.g. serial 255 gives "ff".
			result = cert.getSerialNumber().toString(16);
			break;
		case 3: // 证书颁发者DN项
			result = cert.getIssuerDN().toString();
			break;
		case 4: // 证书颁发者C项
			// Slots follow getDNMessage's order C, O, OU, ST, CN, L, E; a slot is null when that
			// attribute is missing.
			result = iss[0];
			break;
		case 5: // 证书颁发者O项
			result = iss[1];
			break;
		case 6: // 证书颁发者OU项
			result = iss[2];
			break;
		case 7: // 证书颁发者ST项
			result = iss[3];
			break;
		case 8: // 证书颁发者CN项
			result = iss[4];
			break;
		case 9: // 证书颁发者L项
			result = iss[5];
			break;
		case 10: // 证书颁发者E（邮箱）项
			result = iss[6];
			break;
		case 11: // 证书有效期始
			result = formatDate(cert.getNotBefore());
			break;
		case 12: // 证书有效期终
			result = formatDate(cert.getNotAfter());
			break;
		case 13: // 证书申请者DN项
			result = cert.getSubjectDN().toString();
			break;
		case 14: // 证书申请者C项
			result = dst[0];
			break;
		case 15: // 证书申请者O项
			result = dst[1];
			break;
		case 16: // 证书申请者OU项
			result = dst[2];
			break;
		case 17: // 证书申请者ST项
			result = dst[3];
			break;
		case 18: // 证书申请者CN项
			result = dst[4];
			break;
		case 19: // 证书申请者L项
			result = dst[5];
			break;
		case 20: // 证书申请者E（邮箱）项
			result = dst[6];
			break;
		case 21: // 密钥用法
			// getExtensionValue returns the encoded OCTET STRING wrapping the extension; it is
			// Base64-encoded as is, not decoded.
			byte[] utmp = cert.getExtensionValue("2.5.29.15");
			if (utmp != null)
				result = new String(Base64.encode(utmp));
			break;
		case 22:
			try {
				List tmp = cert.getExtendedKeyUsage();
				if (tmp != null) {
					String str = tmp.toString();
					// List.toString gives "[x, y]"; dropping the brackets leaves "x, y", which is
					// then Base64-encoded. A parsing exception is printed and leaves result null.
					result = new String(Base64.encode(str.substring(1, str.length() - 1).getBytes()));
				}
			} catch (CertificateParsingException e1) {
				e1.printStackTrace();
			} // 扩展密钥用法
			break;
		case 23: // 证书策略
			byte[] tmp = cert.getExtensionValue("2.5.29.32");
			if (tmp != null)
				result = new String(Base64.encode(tmp));
			break;
		case 24: // 策略映射
			byte[] ptmp = cert.getExtensionValue("2.5.29.33");
			if (ptmp != null)
				result = new String(Base64.encode(ptmp));
			break;
		case 25: // 基本限制
			byte[] btmp = cert.getExtensionValue("2.5.29.19");
			if (btmp != null)
				result = new String(Base64.encode(btmp));
			break;
		case 26: // 策略约束
			byte[] pctmp = cert.getExtensionValue("2.5.29.36");
			if (pctmp != null)
				result = new String(Base64.encode(pctmp));
			break;
		case 27: // CRL分发点
			byte[] ctmp = cert.getExtensionValue("2.5.29.31");
			if (ctmp != null)
				result = new String(Base64.encode(ctmp));
			break;
		case 28: // 扩展项1.2.156.2316
			byte[] etmp = cert.getExtensionValue("1.2.156.2316");
			if (etmp != null)
				result = new String(Base64.encode(etmp));
			break;
		}

		return result;
	}

	/**
	 * 格式化时间，如20071010102356
	 */
	private String formatDate(Date date) {
		// A new formatter per call because SimpleDateFormat is not thread-safe; it uses the JVM's
		// default time zone.
		DateFormat defaultFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateStr = defaultFormatter.format(date);
		return dateStr;
	}

	/**
	 * 取名称中的C项，O项，OU项，ST项，CN项，L项，E项的信息
	 * 
	 * @param dn
	 *            名称
	 * @return array
	 */
	private String[] getDNMessage(String dn) {
		// Seven fixed slots; a null or empty DN returns all nulls.
		String[] result = new String[7];
		if (dn == null || dn.equals(""))
			return result;
		// Splits on commas or semicolons not preceded by a backslash, so "CN=a\,b, O=x" yields
		// "CN=a\,b" and " O=x".
		String[] tmp = dn.split("(?<!\\\\)[,;]");
		for (int i = 0; i < tmp.length; i++) {
			String entry = tmp[i];
			// Splitting on every "=" keeps only the text before a second "=", e.g. "CN=a=b" gives
			// "a". A repeated key such as two OU entries keeps the last one.
			String[] doub = entry.split("=");
			if (doub[0].trim().equals("C"))
				result[0] = doub[1].trim();
			else if (doub[0].trim().equals("O"))
				result[1] = doub[1].trim();
			else if (doub[0].trim().equals("OU"))
				result[2] = doub[1].trim();
			else if (doub[0].trim().equals("ST"))
				result[3] = doub[1].trim();
			else if (doub[0].trim().equals("CN"))
				result[4] = doub[1].trim();
			else if (doub[0].trim().equals("L"))
				result[5] = doub[1].trim();
			else if (doub[0].trim().equals("E"))
				result[6] = doub[1].trim();
		}

		return result;
	}

	/**
	 * 根据OID地址取得扩展项的信息
	 * 
	 * @param certificate
	 *            使用OID地址取信息的证书
	 * @param Oid
	 * @return 返回扩展项信息
	 */
	public String GetUserInfoByOid(X509Certificate certificate, String Oid) {
		String result = null;
		// The raw encoded bytes, tag and length included, are decoded with the platform default
		// charset.
		byte[] tmp = certificate.getExtensionValue(Oid);
		if (tmp != null) {
			result = new String(tmp);
		}
		return result;
	}

}
