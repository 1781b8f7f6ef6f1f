/*
 * A Communicator that does no I/O: isClosed always returns true, close and send do nothing, and
 * recv returns null.
 */
package nbcb.cn.com.infosec.netsign.communication;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;

public class XMLCommunicator implements Communicator {

	public boolean isClosed() {
		return true;
	}

	public void close() {

	}

	public void send(AbstractMessage msg){
		return ;
	}

	public AbstractMessage recv(){
		return null;
	}

}
