/*
 * Manual test of file encryption and decryption through NetSignAgent. The static initializer loads
 * agent settings from a fixed properties file when the class is first used, which is before main
 * runs. main encrypts one file to a cipher file for an encryption certificate ID, then decrypts
 * that same cipher file into a second plain file, so the encrypt step must succeed first. Both
 * steps print failures through handleException instead of rethrowing them.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;

public class TestSHZN {

	public static void main(String[] args) {
		testEncrypt();
		testDecrypt();
	}

	public static void testEncrypt() {
		String plainFile = "D:\\temp\\1.pdf";
		String cipherFile = "D:\\temp\\1.pdf.cipher";
		String encCertID = "12345678";

		try {
			NetSignAgent.SHZNFileEncrypt(plainFile, cipherFile, encCertID);
			System.out.println("encrypt successed.");
		} catch (Exception e) {
			System.out.println("encrypt failed.");
			handleException(e);
		}
	}

	public static void testDecrypt() {
		String plainFile = "D:\\temp\\2.pdf";
		String cipherFile = "D:\\temp\\1.pdf.cipher";

		try {
			// Reads the cipher file that testEncrypt writes; if encryption failed, this step works
			// on a missing or stale file.
			NetSignAgent.SHZNFileDecrypt(cipherFile, plainFile);
			System.out.println("decrypt successed.");
		} catch (Exception e) {
			System.out.println("decrypt failed.");
			handleException(e);
		}
	}

	/**
	 * The two instanceof checks are independent. An exception of neither type prints nothing here,
	 * so only the caller's "failed" line appears.
	 */
	private static void handleException(Exception e) {
		if (e instanceof NetSignAgentException) {
			NetSignAgentException se = (NetSignAgentException) e;
			System.out.println(new StringBuffer("errorcode=").append(
					se.getErrorCode()).toString());
			System.out.println(new StringBuffer("errormsg=").append(
					se.getMessage()).toString());
		}

		if (e instanceof ServerProcessException) {
			ServerProcessException se = (ServerProcessException) e;
			System.out.println(new StringBuffer("errorcode=").append(
					se.getErrorCode()).toString());
			System.out.println(new StringBuffer("errormsg=").append(
					se.getMessage()).toString());
		}
	}

	/**
	 * Starts eight threads that encrypt the same plain file, each to its own cipher file named by
	 * its index; thread 3, for example, writes D:\3.pdf.cipher.
	 */
	private static void testParallel() {
		int tc = 8;

		TestSHZN test = new TestSHZN();
		for (int i = 0; i < tc; i++) {
			Thread t = new Thread(test.getEncrypt(i));
			t.start();
		}
	}

	private Encrypt getEncrypt(int i) {
		return new Encrypt(i);
	}

	static {
		try {
			NetSignAgent
					.initialize("D:\\WORK\\myjava\\infosec\\netsign\\PBC2_COM_NetSign\\netsignagent.properties");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-static inner class, so instances need an enclosing TestSHZN, which getEncrypt supplies.
	 */
	public class Encrypt implements Runnable {
		private int i;

		public Encrypt(int i) {
			this.i = i;
		}

		public void run() {
			String plainFile = "D:\\1.pdf";
			String cipherFile = new StringBuffer("D:\\").append(i).append(
					".pdf.cipher").toString();
			// Here the encryption certificate is named by a DN, unlike the numeric-looking ID in
			// testEncrypt.
			String encCertID = "CN=5year,O=syn080924,C=cn";

			try {
				NetSignAgent.SHZNFileEncrypt(plainFile, cipherFile, encCertID);
				System.out.println("encrypt successed.");
			} catch (Exception e) {
				System.out.println("encrypt failed.");
				handleException(e);
			}
		}
	}

}
