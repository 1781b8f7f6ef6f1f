/* Stand-in for the Infosec Base64 codec (util.encoders): hands on to the project's own crypto.util.Base64. */
package nbcb.cn.com.infosec.util.encoders;

public class Base64 {

	public static byte[] encode(byte[] data) {
		return nbcb.cn.com.infosec.netsign.crypto.util.Base64.encode(data).getBytes();
	}

	public static byte[] decode(String data) {
		return nbcb.cn.com.infosec.netsign.crypto.util.Base64.decode(data);
	}

	public static byte[] decode(byte[] data) {
		return nbcb.cn.com.infosec.netsign.crypto.util.Base64.decode(data);
	}
}
