/*
 * A SecureRandom subclass adding no members, so it behaves exactly as SecureRandom does.
 */
package nbcb.cn.com.infosec.netsign.crypto.util;

import java.security.SecureRandom;

public class NSRandom extends SecureRandom
{
}
