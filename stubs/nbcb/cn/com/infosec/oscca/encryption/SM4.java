/* Stand-in for the Infosec one-shot SM4 helper: SM4-ECB with PKCS#7 padding through SM4ECB. */
package nbcb.cn.com.infosec.oscca.encryption;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.Arrays;

public class SM4 {

	public static byte[] sm4_ecb_encrypt(byte[] plain, byte[] key) throws InvalidCipherTextException {
		SM4ECB ecb = new SM4ECB(SM4ECB.ENC_MOD);
		ecb.init(key);
		return Arrays.concatenate(ecb.update(plain), ecb.doFinal());
	}
}
