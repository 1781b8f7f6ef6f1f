/*
 * Holds the outcome of one agent call: the signer's certificate, a formatted sign time, a numeric
 * return code, and the encrypted or decrypted data. It is filled through setters and read through
 * getters; only setSignTime transforms its input.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *功能：人行征信代理返回结果
 *
 */
public class PBCCRCAgentResult {
	
	/**签名证书*/
	private GenericCertificate certificate;
	/**签名时间*/
	private String signTime;
	/**执行结果返回码*/
	private int returncode = 0;
	/**加密数据密文*/
	private String cryptoData;
	/**加密数据明文*/
	private byte[] plaintext;
	
	public void setCertificate(GenericCertificate certificate) {
		this.certificate = certificate;
	}
	public GenericCertificate getCertificate() {
		return certificate;
	}
	public void setSignTime(String signTime) {
		// Parses a seconds-based timestamp, scales it to milliseconds and formats it in the JVM's
		// default time zone. Example: "0" gives "1970-01-01 00:00:00" when that zone is UTC; a
		// non-numeric string throws NumberFormatException.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		// signTime为以秒计的时间戳
		Date date = new Date(Long.valueOf(signTime).longValue()*1000);
		
		this.signTime = sdf.format(date);
	}
	public String getSignTime() {
		return signTime;
	}
	public void setReturncode(int returncode) {
		this.returncode = returncode;
	}
	public int getReturncode() {
		return returncode;
	}
	public void setCryptoData(String cryptoData) {
		this.cryptoData = cryptoData;
	}
	public String getCryptoData() {
		return cryptoData;
	}
	public void setPlaintext(byte[] plaintext) {
		this.plaintext = plaintext;
	}
	public byte[] getPlaintext() {
		return plaintext;
	}
	
}
