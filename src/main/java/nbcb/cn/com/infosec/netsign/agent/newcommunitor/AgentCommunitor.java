/*
 * Contract for an agent-side link: open a connection, send an NSMessage and get its response, then
 * close.
 */
package nbcb.cn.com.infosec.netsign.agent.newcommunitor;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

public interface AgentCommunitor {
	public NSMessageOpt sendMessage(NSMessage msg) throws NetSignAgentException ;
	
	public void close();
	
	public void openConnection() throws NetSignAgentException;
}
