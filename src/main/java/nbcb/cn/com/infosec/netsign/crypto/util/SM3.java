/*
 * One-shot SM3 hashing of a whole array through BouncyCastle's SM3Digest, returning a new buffer
 * sized by getDigestSize, which is 32 bytes for SM3.
 */
package nbcb.cn.com.infosec.netsign.crypto.util;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3
{
	public static byte[] SM3Digest(byte[] data) {
		SM3Digest d = new SM3Digest();
		byte[] out = new byte[d.getDigestSize()];
		d.update(data, 0, data.length);
		d.doFinal(out, 0);
		return out;
	}
}
