/*
 * Load test of attached signing and verification through NetSignAgent, after initializing it from
 * a properties file. test2 signs a fixed text with a named certificate, takes the Base64 signed
 * text from the result and verifies it, 10000 times. Each failure prints the last signed value and
 * the loop continues, printing progress every 100 iterations. test1 instead makes a CMS attached
 * signature, verifies it, and prints the signer certificate fields and the recovered plain text.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class TestSM2SignAndVerify {

	public static void main(String[] args) throws Exception {
		init();
		test2();
	}

	private static void init() {
		try {
			FileInputStream in = 
				new FileInputStream("D:\\WORK\\myjava\\infosec\\netsign\\PBC2_COM_NetSign\\netsignagent.properties");
			PropertyResourceBundle prb = new PropertyResourceBundle(in);

			// An initialization error is only printed, so test2 still runs afterward.
			NetSignAgent.initialize(prb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void test2() throws Exception {
		String signed = null;
		for(int i=0;i<10000;i++){
		try{
			NetSignResult result = NetSignAgent.attachedSignature(
					"11111111".getBytes(), "O=infosec,CN=perf_sm2test1",
					null, false);
			signed = result.getStringResult("Base64_Signed_Text");
	
			result = NetSignAgent.attachedVerify(signed, null, true);
		}catch(Exception e){
			// If the signing call itself threw, signed still holds the previous iteration's value,
			// or null on the first iteration.
			System.out.println(signed);
		}
		// i+1 counts completed iterations, so 100 is printed once i reaches 99.
		if((i+1)%100==0){
			System.out.println(i+1);
		}
		}
	}
	
	private static void test1() throws Exception {
		NetSignResult result = NetSignAgent.CMSAttachedSignature(
				"11111111".getBytes(), "CN=testsm2_1,O=infosec",
				null, false);
		byte[] signed = result.getByteArrayResult("Base64_Signed_Text");
		ConsoleLogger.logBinary("signed text", signed);

		// test1 passes the byte-array form of the signed text to attachedVerify, while test2
		// passes the Base64 string.
		result = NetSignAgent.attachedVerify(signed, null, true);
		System.out.println(new StringBuffer("ISSUER:").append(
				result.getStringResult("Sign_Issuer_Subject")).toString());
		System.out.println(new StringBuffer("SN:").append(
				result.getStringResult("Sign_Ser_Number")).toString());
		System.out.println(new StringBuffer("DN:")
				.append(result.getStringResult("Sign_Subject")).toString());
		System.out.println(new StringBuffer("NotBefore:")
				.append(result.getStringResult("Sign_Start_Time")).toString());
		System.out.println(new StringBuffer("NotAfter:").append(
				result.getStringResult("Sign_End_Time")).toString());
		System.out.println(new StringBuffer("Plain Text:").append(
				new String(result.getByteArrayResult("Byte_Array_Plain_Text")))
				.toString());

		result.getSignCert();
	}
}
