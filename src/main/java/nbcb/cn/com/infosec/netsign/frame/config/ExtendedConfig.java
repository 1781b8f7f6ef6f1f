/*
 * Process-wide static settings: a text encoding that defaults to GBK, and a fixed 16-byte SM3 ID
 * that both getters return as a fresh copy, so callers cannot alter the shared array.
 */
package nbcb.cn.com.infosec.netsign.frame.config;

public class ExtendedConfig
{
	private static final byte[] SM3_ID = "1234567812345678".getBytes();
	private static String encoding = "GBK";

	public static String getEncoding() {
		return encoding;
	}

	public static void setEncoding(String enc) {
		// Null or empty input is ignored and keeps the current encoding.
		if (enc != null && enc.length() > 0)
			encoding = enc;
	}

	public static byte[] getSM3pucID() {
		return (byte[]) SM3_ID.clone();
	}

	public static byte[] getSM3SignpucID() {
		return (byte[]) SM3_ID.clone();
	}
}
