/*
 * Holds a random value decoded from one byte layout: a flag byte, a 4-byte length with the random
 * bytes, then a 4-byte length with the envelope bytes. parse fills the fields. When the flag is
 * not 1, the random bytes are plain and move to ran, and cipherRan becomes null. Otherwise they
 * stay in cipherRan and ran stays null. The getters return raw, hex and Base64 forms.
 */
package nbcb.cn.com.infosec.netsign.agent;

import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

public class SecurityRandom {
	private byte[] ran;

	private byte[] envelopeRan;

	private byte[] cipherRan;
	
	private byte isCipher;

	// 格式：标志(1)，1 表示密文
	// + （ranlen(4)|ran）+（envlen(4)|envelope）

	void parse(byte[] ranText) {
		isCipher = ranText[0];
		byte[] lengthBs = new byte[4];
		System.arraycopy(ranText, 1, lengthBs, 0, 4);
		int length = Utils.generateInt(lengthBs);
		cipherRan = new byte[length];
		System.arraycopy(ranText, 5, this.cipherRan, 0, length);

		lengthBs = new byte[4];
		// The second length field begins right after the first block. For example, a first length
		// of 16 puts it at offset 21 and the envelope bytes at offset 25.
		System.arraycopy(ranText, 5 + this.cipherRan.length, lengthBs, 0, 4);
		length = Utils.generateInt(lengthBs);
		envelopeRan = new byte[length];
		System.arraycopy(ranText, 9 + this.cipherRan.length, this.envelopeRan,
				0, length);
		
		if (!isCipher()) {//非密文时，直接用
			this.ran = cipherRan;
			cipherRan = null;
		}
	}

	public boolean isCipher() {// 是否为密文
		if (isCipher == 1)
			return true;
		return false;
	}

	public byte[] getRandom() {
		return ran;
	}

	public String getHexRandom() {
		return Utils.toHexString(ran);
	}

	public byte[] getRandomCipher() {
		return cipherRan;
	}

	public byte[] getRandomEnvelope() {
		return envelopeRan;
	}

	public String getRandomCipherB64() {
		return Base64.encode(cipherRan);
	}

	public String getRandomEnvelopeB64() {
		return Base64.encode(this.envelopeRan);
	}
}
