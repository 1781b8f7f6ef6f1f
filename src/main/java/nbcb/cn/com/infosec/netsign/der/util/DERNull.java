/*
 * Supplies the two-byte DER NULL encoding as a fresh array on each call: tag 0x05, then length 0,
 * because a new byte array starts zeroed.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class DERNull implements DERObject {

	public byte[] getEncoded() throws IOException,
			GeneralSecurityException {
		byte[] bs = new byte[2];
		bs[0] = 5;
		return bs;
	}

}
