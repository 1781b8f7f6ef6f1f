/*
 * Load test for NetSignAgent.attachedSignature: after initialization, main starts four threads
 * that each sign the same fixed bytes about once a second without end.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;

public class TestNetSignAgent {
	public static void main(String[] args) throws Exception{
		NetSignAgent.initialize("D:\\WORK\\myjava\\infosec\\netsign\\PBC2_COM_NetSign\\netsignagent.properties");
		// An instance is needed because test2 and the inner class TestThread are not static. main
		// returns once the threads start, and those non-daemon threads keep the JVM running.
		TestNetSignAgent tnsa = new TestNetSignAgent();
		tnsa.test2();
	}
	
	private static void test1() throws Exception{
		while(true){
			NetSignResult result = NetSignAgent.attachedSignature("11111111".getBytes(), null, null, false);
			System.out.println(result.getStringResult("Base64_Signed_Text"));
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}
	
	private void test2() throws Exception{
		for(int i=0;i<4;i++){
			Thread t = new Thread(new TestThread());
			// The threads are named Test Thread 0 to Test Thread 3.
			t.setName(new StringBuffer("Test Thread ").append(i).toString());
			t.start();
		}
	}
	
	class TestThread implements Runnable{
		public void run() {
			try {
				while(true){
					// The sleep sits inside the same try as the call, so after a failed signature
					// the next call starts at once, without the one-second pause.
					try {
						NetSignAgent.attachedSignature("11111111".getBytes(), null, null, false);
						Thread.sleep(1000);
					} catch (Exception e) {
						// keep signing after a failed call
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
