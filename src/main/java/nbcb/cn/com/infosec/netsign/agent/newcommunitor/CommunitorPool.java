/*
 * Holds ThinCommunitor objects, all created unconnected up front to the configured max pool size,
 * and hands them out and takes them back under the pool's own monitor. getCommunitor waits while
 * none is idle and then takes the last one added. freeCommunitor puts a returned one back and
 * wakes waiters, unless the idle list already holds more than the max size, in which case the
 * returned one is closed.
 */
package nbcb.cn.com.infosec.netsign.agent.newcommunitor;

import java.util.ArrayList;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

public class CommunitorPool {
	private ArrayList connections = new ArrayList();
	
	public CommunitorPool() {
		int size=NetSignAgentRes.getMaxPoolSize();
		for (int i=0;i<size;i++){
			connections.add(new ThinCommunitor());
		}
	}
	
	public synchronized void  freeCommunitor(AgentCommunitor comm){
		if (connections.size()>NetSignAgentRes.getMaxPoolSize()){
			comm.close();
		}else{
			connections.add(comm);
			notifyAll();
		}
	}
	
	public synchronized ThinCommunitor getCommunitor(){
		try {
			while(connections.size()==0){
				wait();
			}
			// Takes from the end, so the most recently returned communicator is reused first.
			return (ThinCommunitor)connections.remove(connections.size()-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when the wait is interrupted or the cast fails, so callers can receive
		// null.
		return null;
	}
	
	public String toString(){
	    if (connections==null || connections.size()==0)	 return "";
		StringBuffer buf=new StringBuffer();
	    int size=connections.size();
	    for (int i=0;i<size;i++){
			buf.append(new StringBuffer(String.valueOf(connections.get(i).toString())).append("\n").toString());
	    }
		return buf.toString();
	}
}
