/*
 * Splits a plain envelope at its first ':' into an algorithm name and a key. For example, "SM4:"
 * followed by 16 key bytes gives "SM4" and a 16-byte key; ISO-8859-1 keeps character and byte
 * offsets equal.
 */
package nbcb.cn.com.infosec.netsign.base.wanglian;

/**
 * 网联数字信封明文：ASCII 算法名、':'、对称密钥
 */
public class WangLianUtil {

	public static String getSymmAlg(byte[] plainEnv) throws Exception {
		String s = new String(plainEnv, "ISO-8859-1");
		return s.substring(0, s.indexOf(':'));
	}

	public static byte[] getKeyInPlainEnv(byte[] plainEnv, String alg) {
		byte[] key = new byte[plainEnv.length - alg.length() - 1];
		System.arraycopy(plainEnv, alg.length() + 1, key, 0, key.length);
		return key;
	}
}
