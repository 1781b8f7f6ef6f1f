/*
 * Common contract for types that can produce their own DER byte encoding.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface DERObject {
	public byte[] getEncoded() throws IOException,GeneralSecurityException;
}
