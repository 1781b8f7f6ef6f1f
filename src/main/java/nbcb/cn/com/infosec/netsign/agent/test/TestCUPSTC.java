/*
 * Calls PBCAgent2G's CUPSTC methods on a sign server: setting a working key, decrypting, raw sign
 * and verify, and encrypting then decrypting a working key. main first sets a working key under id
 * "3" and then runs testEncrypt, whose decrypt call passes that same id "3". Each test opens its
 * own agent through connectServer. testSign and testEncryptWorkingKey close it when done.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class TestCUPSTC {

	public final static String signCertDN = "C=cn,O=INFOSEC Technologies RSA,CN=10year";

	public static void main(String[] args) {
		testSetWorkingKey();
		testEncrypt();
	}

	public static void testEncrypt() {
		PBCAgent2G agent = connectServer();
		// Despite the method name, this only decrypts a preset Base64 ciphertext.
		String enc = "szf4rQgw620lF8eCF0YIaH7D5YrHyn0a/VjRNutrXjdfoESd4vc2mVfavFYoAUTGQD0K7c1K0OZEy8OiDNr3rjcZOXFaxKOQvlL2GC+krQUvv5ji0YRuNBnhgEYEjBQeBqgtq581XTOLIK82zp/QqXu1ab72t8oU5lzO7aXJhqmRsTWkVTKUg4IDY2IYLbO3/2U1wJm+ypk8D3LwX6CHwtO57iZgBOn9zlUYcmMio7BmgESzU0XC30uvz6nuitWy";
		byte[] plain = agent.CUPSTCDecrypt(enc, "3");
		System.out.println(agent.getReturnCode());
		// Sets the static ConsoleLogger.isDebug flag before logging the plaintext bytes. The flag
		// stays on for the rest of the run.
		ConsoleLogger.isDebug=true;
		ConsoleLogger.logBinary("plain", plain);
		System.out.println(new String(plain));
	}

	public static void testSetWorkingKey() {
		PBCAgent2G agent = connectServer();
		// Passes a 32-character key string with id "3", the same id testEncrypt uses when it
		// decrypts.
		boolean ret = agent.CUPSTCSetWorkingKey("A2151B8D21DDE67A2D56EA92195B5141","3");
		System.out.println(ret);
	}

	public static void testSign() {
		PBCAgent2G agent = connectServer();

		String signed = agent.CUPSTCRawSign("11111111".getBytes(),
				"C=cn,O=INFOSEC Technologies RSA,CN=10year", "SHA256");
		System.out.println(signed);

		boolean verified = agent.CUPSTCRawVerify("11111111".getBytes(), signed,
				"C=cn,O=INFOSEC Technologies RSA,CN=10year", "SHA256");
		System.out.println(verified);

		agent.closeSignServer();
	}

	public static void testEncryptWorkingKey() {
		PBCAgent2G agent = connectServer();

		// Wraps a 32-character key string under the DN, then unwraps it with the same DN. When
		// both calls succeed, dec prints the original string.
		String enc = agent.CUPSTCEncryptWorkingKey("12345678123456781234567812345678",
				"C=cn,O=INFOSEC Technologies RSA,CN=10year");
		System.out.println(enc);
		String dec = agent.CUPSTCDecryptWorkingKey(enc,
				"C=cn,O=INFOSEC Technologies RSA,CN=10year");
		System.out.println(dec);

		agent.closeSignServer();
	}

	private static PBCAgent2G connectServer() {
        PBCAgent2G agent = new PBCAgent2G();
        agent.openSignServer("10.20.89.240", 10001, "12345678");
		return agent;
	}
}
