/*
 * Holds one reply's result code, its signer certificate and its named values, all stored as given.
 * getStringResult Base64-encodes byte arrays, and getByteArrayResult returns null for anything
 * that is not a byte array.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

/**
 * 服务器处理结果：Base64_* 与 Byte_Array_* 键存原始字节，getStringResult 给出其 Base64 形式
 */
public class NetSignResult {

	private int result;
	private HashMap map = new HashMap();
	private X509Certificate signCert;

	public NetSignResult() {
	}

	public NetSignResult(Map map) {
		this.map.putAll(map);
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public Object getResult(String key) {
		return map.get(key);
	}

	public String getStringResult(String key) {
		Object o = map.get(key);
		// A value that is neither byte[] nor String throws ClassCastException here, and a missing
		// key gives null.
		return o instanceof byte[] ? Base64.encode((byte[]) o) : (String) o;
	}

	public byte[] getByteArrayResult(String key) {
		Object o = map.get(key);
		return o instanceof byte[] ? (byte[]) o : null;
	}

	public X509Certificate getSignCert() {
		return signCert;
	}

	void setSignCert(X509Certificate signCert) {
		this.signCert = signCert;
	}

	void put(String key, Object value) {
		map.put(key, value);
	}
}
