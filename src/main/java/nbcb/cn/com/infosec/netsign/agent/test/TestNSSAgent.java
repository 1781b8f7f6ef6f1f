/*
 * Drives NSSAgent against a single NetSignService: main initializes the agent with a one-element
 * service array and then runs test1. test1 generates an ECDSAP256 session key pair and signs a
 * fixed message with it. It then checks that signature twice, once with the whole key pair and
 * once with only its first element.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.NSSAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignService;

public class TestNSSAgent {
	public static void main(String[] args) throws Exception{
		NetSignService[] nss = {
				NetSignService.getInstance("10.20.89.242", 2222, 10000)
		};
		NSSAgent.initialize(nss, true);
		test1();
	}
	
	public static void test2() throws Exception{
		String sig = NSSAgent.rawSign("11111111".getBytes(), "test4hxb", "SHA256");
		System.out.println(sig);
	}
	
	public static void test1() throws Exception{
		String[] keypair = NSSAgent.generatedSessionKeyPair("testcmb", "ECDSAP256");
		System.out.println(keypair[0]);
		System.out.println(keypair[1]);
		String sig = NSSAgent.rawSignWithSessionKey(
				"11111111".getBytes(), "testcmb", keypair, "ECDSAP256", "SHA256");
		System.out.println(sig);
		int ret = NSSAgent.rawSignVerifyWithSessionKey(
				"11111111".getBytes(), sig, keypair, "ECDSAP256", "SHA256");
		System.out.println(ret);
		
		// The same signature goes through the plain raw verify, with keypair[0] alone passed as
		// the key material.
		ret = NSSAgent.rawSignVerify("11111111".getBytes(), sig, "SHA256", keypair[0]);
		
		System.out.println(ret);
	}
}
