package nbcb.cn.com.infosec.netsign.communication;

import java.io.IOException;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;

public interface Communicator {

	/**关闭通讯
	 * @throws IOException
	 *
	 */
	void close() throws IOException;
	
	/**返回通讯是否关闭
	 * @return boolean
	 *
	 */
	boolean isClosed();
	
	/**发送通讯消息
	 * @param msg 消息
	 * @throws IOException
	 *
	 */
	void send(AbstractMessage msg) throws IOException;
	
	/**接收通讯消息
	 * @return msg 消息
	 * @throws IOException,ClassNotFoundException
	 *
	 */
	AbstractMessage recv() throws IOException,ClassNotFoundException;
	
}
