/*
 * Drives PBCAgent2G's CUPBCP calls against a sign server: encrypt then decrypt, and raw sign then
 * verify, using the shared certificate DN and sample plaintext. Each test opens its own agent
 * through connectServer. testEncrypt and testSign close the agent in finally, so the connection
 * ends even if a call throws. Success means getReturnCode is zero or more, and it is read right
 * after each call, before the next call on the same agent. main runs only testEncrypt.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

public class TestCUPBCP {

	private static String certID = "CN=5year,O=syn080924,C=cn";
	private static byte[] plain = "11111111".getBytes(); 
	private static String digestAlg = "SHA1";


	public static void main(String[] args) throws Exception {
		testEncrypt();
	}
	/**
	 * Returns an agent whose connection is already open. Callers must call closeSignServer on it
	 * when done.
	 */
	private static PBCAgent2G connectServer() {
	        PBCAgent2G agent = new PBCAgent2G();
		agent.openSignServer("10.20.85.34",50005,"12345678");
		return agent;
        }
	private static void testDecrypt() {
		// Decrypts a preset ciphertext, passing a numeric certificate id instead of the DN used
		// elsewhere.
		String enced = "sOMiMk6FML2VS3Tr+TqWQOf1mTqPDJc6g1NZ1Gik00ikyTqdmVOHWzUMYt/RWEBDgzCA7/+L2YdLszfNDWB3pS4Mv2i3if64DuxCi/7CT7u3C0jROcOUJvVlTBXzgscb9mD5lxaBiUj9O++ovLoI1VEnxtVuCKneAguGyF+Y2gDj+/Me6AykXhfx04CU06npUQE9ykInRQ2I8aYMVullmDLkvGoOI1iGsXrheC1qslGTXS7pNwQn52vlZ/++TrwfeMt8A/m39xaMMMjRiUuOPHZsT4pIra7NtOZIZlnfR8GZMg/R6ugBT5XjWTspiwB7lX8knIABwc1k65aUyM2BQw==";
		String certid = "1002632709";
		PBCAgent2G agent = connectServer();
		byte[] plain = agent.CUPBCPDecrypt(enced,certid);
		System.out.println(agent.getReturnCode());
		System.out.println(new String(plain));
	}
	private static void testEncrypt() {
		PBCAgent2G agent = connectServer();
		try {
			String enced = agent.CUPBCPEncrypt(plain,certID);
			if(agent.getReturnCode()>-1){
				System.out.println("cipher text:" + enced);
			}else{
				System.out.println("encrypt failed:" + agent.getReturnCode());
			}
			// Decrypts the ciphertext made just above. This local plain shadows the static field,
			// so a working round trip prints the field's original text.
			byte[] plain = agent.CUPBCPDecrypt(enced,certID);
			if(agent.getReturnCode()>-1){
				System.out.println("plain text:" + new String(plain));
			}else{
				System.out.println("decrypt failed:" + agent.getReturnCode());
			}

		} finally {
			if (agent != null) {
				agent.closeSignServer();
			}
			
		}
		
	}

	private static void testSign() {
		PBCAgent2G agent = connectServer();
		try {
			String sig = agent.CUPBCPRawSign(plain, certID, digestAlg);
			if (agent.getReturnCode() > -1) {
				System.out.println("signed text:" + sig);
			} else {
				System.out.println("sign failed:" + agent.getReturnCode());
			}

			// Verification must use the same digestAlg value as signing, so both calls share the
			// static field.
			boolean ret = agent.CUPBCPRawVerify(plain, sig, certID, digestAlg);
			if (!ret) {
				System.out.println("verify failed:" + agent.getReturnCode());
			} else {
				System.out.println("verify successed.");
			}

		} finally {
			if (agent != null) {
				agent.closeSignServer();
			}
		}
	}
}
