/* Stand-in for the Infosec streaming SM4-ECB cipher (PKCS#7 padding): BouncyCastle's SM4Engine. */
package nbcb.cn.com.infosec.oscca.encryption;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;

public class SM4ECB {

	public static final int ENC_MOD = 1;
	public static final int DEC_MOD = 0;

	private int mode;
	private PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());

	public SM4ECB(int mode) {
		this.mode = mode;
	}

	public void init(byte[] key) {
		cipher.init(mode == ENC_MOD, new KeyParameter(key));
	}

	public byte[] update(byte[] in) {
		byte[] out = new byte[cipher.getUpdateOutputSize(in.length)];
		return Arrays.copyOf(out, cipher.processBytes(in, 0, in.length, out, 0));
	}

	public byte[] doFinal() throws InvalidCipherTextException {
		byte[] out = new byte[cipher.getOutputSize(0)];
		return Arrays.copyOf(out, cipher.doFinal(out, 0));
	}
}
