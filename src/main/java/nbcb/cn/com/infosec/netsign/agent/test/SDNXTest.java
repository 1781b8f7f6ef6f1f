/*
 * Initializes PBCAgent with one NetSignService when the class loads, then starts five threads that
 * each sign a fixed message in an endless loop. The shared initialized flag gates the threads.
 * initialize offers a locked, twice-checked path to set the agent up with another host.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.NetSignService;
import nbcb.cn.com.infosec.netsign.agent.PBCAgent;

public class SDNXTest {
	public static boolean initialized = false;
	public static Object lock;
	
	static {
		NetSignService[] services = new NetSignService[1];
		try{
			services[0] = NetSignService.getInstance("192.168.2.248", 40019, "111");
			int result = PBCAgent.initialize(services);
			// Any result above -1 counts as success; otherwise the flag stays false and every
			// thread prints a message and ends.
			if(result > -1){
				initialized = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		lock = new Object();
	}

	public static void main(String[] args) {
		for(int i = 0; i < 5; i++){
			new Thread(new Runnable(){

				public void run() {
					if(initialized){
						while(true){
							try{
								PBCAgent.signMsg("test".getBytes(), null);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}else{
						System.out.println("PBCAgent not initialized.");
					}
					
				}}).start();
		}
	}

	public static void initialize(String host, int port, String pwd) throws Exception{
		if(!initialized){
			// The flag is checked again inside the lock so two threads that both passed the first
			// check do not both initialize.
			synchronized(lock){
				if(!initialized){
					NetSignService[] services = new NetSignService[1];
					services[0] = NetSignService.getInstance(host, port, pwd);
					int result = PBCAgent.initialize(services);
					// Here only -1 counts as failure, while the static block accepts only results
					// above -1.
					if(result == -1){
						throw new Exception("初始化失败");
					}
					initialized = true;
					System.out.println(Thread.currentThread().getName() + " initialized");
				}
			}
			
		}
		
	}
}
