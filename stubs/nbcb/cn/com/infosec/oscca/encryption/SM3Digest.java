/* Stand-in for the Infosec SM3 digest: BouncyCastle's SM3Digest. */
package nbcb.cn.com.infosec.oscca.encryption;

public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {

	public void update(byte[] in) {
		update(in, 0, in.length);
	}

	public int digest(byte[] out) {
		return doFinal(out, 0);
	}
}
