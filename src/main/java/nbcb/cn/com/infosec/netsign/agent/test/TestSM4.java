/*
 * Compares two ways of SM4-ECB encrypting the same eight bytes under a random 16-byte key: the
 * streaming SM4ECB object with update and doFinal, and the one-shot SM4.sm4_ecb_encrypt. Both
 * ciphertexts are logged; the second is then decrypted with SM4ECB and printed as text.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;
import nbcb.cn.com.infosec.oscca.encryption.SM4;
import nbcb.cn.com.infosec.oscca.encryption.SM4ECB;

public class TestSM4 {
	public static void main(String[] args) throws Exception {
		ConsoleLogger.isDebug = true;
		testSM4ECB();
	}

	private static void testSM4ECB() throws Exception {
		SecureRandom sr = new SecureRandom();
		byte[] key = new byte[16];
		sr.nextBytes(key);
		ConsoleLogger.logBinary("key", key);

		byte[] plain = "12345678".getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// update output and doFinal output are written in that order, so the buffer ends up
		// holding the complete ciphertext.
		SM4ECB ecb = new SM4ECB(SM4ECB.ENC_MOD);
		ecb.init(key);
		out.write(ecb.update(plain));
		out.write(ecb.doFinal());
		byte[] cipher = out.toByteArray();
		ConsoleLogger.logBinary("cipher1", cipher);

		cipher = SM4.sm4_ecb_encrypt(plain, key);
		ConsoleLogger.logBinary("cipher2", cipher);

		out = new ByteArrayOutputStream();
		// A fresh SM4ECB in decrypt mode must be initialized with the same key before use.
		ecb = new SM4ECB(SM4ECB.DEC_MOD);
		ecb.init(key);
		out.write(ecb.update(cipher));
		out.write(ecb.doFinal());
		plain = out.toByteArray();
		ConsoleLogger.logString(new String(plain));
	}
}
