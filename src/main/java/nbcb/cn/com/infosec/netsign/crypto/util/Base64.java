/*
 * Thin static wrappers over java.util.Base64: encode passes a null array through as null, while
 * both decode overloads hand their input straight to the MIME decoder.
 */
package nbcb.cn.com.infosec.netsign.crypto.util;

/**
 * BASE64编解码：编码不换行，解码忽略换行及非BASE64字符
 */
public class Base64
{
	public static String encode(byte[] data) {
		if (data == null)
			return null;
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
