package nbcb.cn.com.infosec.netsign.communication.multiple;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;

/** 消息编解码器
 *
 */
public interface Rotator {

	public static final int MAX_RECEIVE_LENGTH					= 838860800;//800M
	
	
	/**编码消息到输出数据流
	 * @param msg
	 * @param out
	 * @throws IOException
	 *
	 */
	public void write(AbstractMessage msg,DataOutputStream out) throws IOException;
	
	
	/**从输入数据流解码消息
	 * @param in
	 * @return
	 * @throws IOException
	 *
	 */
	public AbstractMessage read(DataInputStream in) throws IOException,ClassNotFoundException;
	
}
