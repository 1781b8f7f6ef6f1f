/*
 * Holds a 256-bit elliptic-curve public key as two 32-byte coordinates and builds its encoding by
 * putting a fixed 27-byte header in front of x, then y. The encoding is cached in encoded, and
 * setX and setY clear it so the next getEncoded call rebuilds it from the current coordinates.
 */
package nbcb.cn.com.infosec.oscca.sm2;

import java.io.Serializable;
import java.security.PublicKey;

/**
 * SM2PublicKey类实现PublicKey接口的国密SM2椭圆曲线公钥。
 */
public class SM2PublicKey implements PublicKey, Serializable {

	private int bits;
	private byte[] x;
	private byte[] y;
	private byte[] encoded;
	private byte[] head;
	private int headLength;

	public SM2PublicKey() {
		bits = 256;
		head = (new byte[]{48, 89, 48, 19, 6, 7, 42, -122, 72, -50, 61, 2, 1, 6, 8, 42, -127, 28, -49, 85, 1, -126, 45, 3, 66, 0, 4});
		headLength = head.length;
		x = new byte[32];
		y = new byte[32];
	}

	public SM2PublicKey(byte pubk[]) {
		bits = 256;
		head = (new byte[]{48, 89, 48, 19, 6, 7, 42, -122, 72, -50, 61, 2, 1, 6, 8, 42, -127, 28, -49, 85, 1, -126, 45, 3, 66, 0, 4});
		headLength = head.length;
		// Keeps the input as given for the encoding, then takes x and y from its last 64 bytes;
		// input shorter than 64 bytes throws.
		encoded = new byte[pubk.length];
		System.arraycopy(pubk, 0, encoded, 0, pubk.length);
		x = new byte[32];
		y = new byte[32];
		System.arraycopy(pubk, pubk.length - 64, x, 0, 32);
		System.arraycopy(pubk, pubk.length - 32, y, 0, 32);
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int len) {
		bits = len;
	}

	public byte[] getX() {
		return x;
	}

	public void setX(byte x[]) {
		encoded = null;
		System.arraycopy(x, 0, this.x, 0, 32);
	}

	public byte[] getY() {
		return y;
	}

	public void setY(byte y[]) {
		encoded = null;
		System.arraycopy(y, 0, this.y, 0, 32);
	}

	public byte[] getEncoded() {
		if (encoded != null) {
			return encoded;
		} else {
			// The 27 header bytes plus 64 coordinate bytes give a 91-byte result, which is reused
			// until a setter clears it.
			encoded = new byte[headLength + 64];
			System.arraycopy(head, 0, encoded, 0, headLength);
			System.arraycopy(x, 0, encoded, headLength, 32);
			System.arraycopy(y, 0, encoded, headLength + 32, 32);
			return encoded;
		}
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}
}
