/*
 * Runs a round trip through PBCAgent2G's CUPCQP calls: a JSON message is encrypted and signed,
 * printed, then decrypted and verified with the same two certificate subject names. Each test
 * method opens its own agent connection through connectServer and reads getReturnCode right after
 * the operation. It then closes the connection, so no agent is shared between tests.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

public class CUPCQPTest {

	public static void main(String[] args) {

		String jsonMessage = "{\"appId\":\"appId\",\"indUsrId\":\"indUsrId\",\"nonceStr\":\"nonceStr\",\"timestamp\":\"timestamp\",\"chnl\":\"chnl\",\"cardNo\":\"cardNo\",\"mobile\":\"mobile\",\"realNm\":\"realNm\",\"certifId\":\"bbbbbbbbb\",\"accType\":\"accType\",\"certType\":\"certTypeaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\"}";
		String newJsonMessage = "{\"appId\":\"appId\",\"indUsrId\":\"indUsrId\",\"nonceStr\":\"nonceStr\",\"timestamp\":\"timestamp\",\"chnl\":\"chnl\","
				+ "\"cardNo\":\"Ji2B88f8pcU=\","
				+ "\"mobile\":\"JzQMYxVeoZ8=\","
				+ "\"realNm\":\"doDTOa+rAvo=\","
				+ "\"certifId\":\"GhHihshaN8QeJMKijL9nvA==\","
				+ "\"accType\":\"RZ1iYpS+66w=\","
				+ "\"symmetricKey\":\"TPlyYjrdPOxRm11l+nXAGnLdUG7AvhGhY57V+Vi+huebwnaNXz9J+MhV/hOHGaNr3IBwgYDuXbltirrmtWclt6pYzapCi2er/J27mllpL2steSi4MG24Y84em1ZNwMpxVTGZnyG0BYG90adBBfDByAO5JQUHLtLaf9EDe6YMQa9rK1yl/VwGbz4HULl+kZmbF949AWaeah2eMqrQG7zgRUYGsof1WPAvGolAAvCAPrCvPbZTfKLTu5b544LJjXtKfxHOYYUyEyvdOv85l8fNcdD8eila8Eg4TT1dV1cLQRHLxxByVJTQIfJYKMN5RvKoN2hvUGs13aNKDk7fmEAnlg==\","
				+ "\"signature\":\"TlwvZS607oMnFK0DqK8SFw+u3f/LnQNBKHzrln9EyFg/IjHy6zVMAgB28oVd2+1YJbK9XSIlsNEwLa22E/eCiegqXvkgE24qT7oY/5n8ViGXnxfUf6x1e3Ve/DPkwY8Z2KDxDUOQ8wEo9da1z+DWyGe/rWj3ZRAd00xX4pw+5ixLw7gBElrT+UdhV4Kpuap2mC5vR4h7JRIwsQVFUXddpESu1zWKZ51MHSj9GIlJ79oFm2Db0Q1ZOpJi/YyvWWjDcrg78pg5K9KV4dSUfi5M4zcDHzYddRo9sGC9lsvf4P/jlTRmKEFkqAViP5xZ+vnA1bcmGwfUAHVLMLFsnNsXBg==\","
				+ "\"certType\":\"ZHIKchjXeZakYZSVVr4e/6RhlJVWvh7/pGGUlVa+Hv+kYZSVVr4e/2ylfbOnImza\"}";
		String encryptCertID = "C=cn,O=INFOSEC Technologies RSA,CN=10year_2048";
		String signCertID = "C=cn,O=INFOSEC Technologies RSA,CN=10year_2048";

		// Only the round trip runs here; the two single-step helpers below take the message and
		// subject names as parameters.
		testCUPCQP();
	}

	public static void testCUPCQP() {
		PBCAgent2G agent = connectServer();
		String encryptCertID = "C=cn,O=INFOSEC Technologies RSA,CN=10year_2048";
		String signCertID = "C=cn,O=INFOSEC Technologies RSA,CN=10year_2048";
		String jsonMessage = "{\"appId\":\"appId\",\"indUsrId\":\"indUsrId\",\"nonceStr\":\"nonceStr\",\"timestamp\":\"timestamp\",\"chnl\":\"chnl\",\"cardNo\":\"cardNo\",\"mobile\":\"mobile\",\"realNm\":\"realNm\",\"certifId\":\"bbbbbbbbb\",\"accType\":\"accType\",\"certType\":\"certTypeaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa\"}";
		// The encrypted and signed JSON replaces the plaintext, so the decrypt call below receives
		// exactly what the first call produced.
		jsonMessage = agent.CUPCQPEncryptAndSign(jsonMessage, encryptCertID, signCertID);
		System.out.println(new StringBuffer("------------").append(jsonMessage));
		// Decrypting and verifying with the same subject names used for encrypting and signing is
		// what closes the round trip; the return code printed next reflects this second call only.
		String result = agent.CUPCQPDecryptAndVerify(jsonMessage, encryptCertID, signCertID);
		System.out.println(agent.getReturnCode());
		System.out.println(result);
		// Releases the connection that connectServer opened for this test.
		agent.closeSignServer();
	}

	/**
	 * Builds an agent and opens its sign-server connection with a fixed host, port and password;
	 * every caller in this class closes it with closeSignServer when done.
	 */
	private static PBCAgent2G connectServer() {
		PBCAgent2G agent = new PBCAgent2G();
		agent.openSignServer("10.20.89.248", 8088, "12345678");
		return agent;
	}

	public static void testCUPCQPEncryptAndSign(String jsonMessage,
			String encryptCertID, String signCertID) {
		PBCAgent2G agent = connectServer();
		String res = agent.CUPCQPEncryptAndSign(jsonMessage, encryptCertID,
				signCertID);
		// Read straight after the call, so the code describes this encryption and signing step.
		int i = agent.getReturnCode();
		System.out.println(i);
		System.out.println(res);
		agent.closeSignServer();
	}

	public static void testCUPCQPDecryptAndVerify(String jsonMessage,
			String encryptCertID, String signCertID) {
		PBCAgent2G agent = connectServer();
		String res = agent.CUPCQPDecryptAndVerify(jsonMessage, encryptCertID,
				signCertID);
		int i = agent.getReturnCode();
		System.out.println(i);
		System.out.println(res);
		agent.closeSignServer();
	}

}
