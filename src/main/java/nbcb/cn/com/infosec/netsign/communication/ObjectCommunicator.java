/*
 * Sends and receives whole messages as Java-serialized objects over one socket, each framed as a
 * 4-byte big-endian length followed by that many serialized bytes. The socket constructor opens
 * the data streams once, and send and recv reuse them, so the peer must use the same
 * length-then-object framing. If opening a stream fails, the exception only goes to ConsoleLogger
 * and the streams stay null, so the failure shows up on the first send or recv.
 */
package nbcb.cn.com.infosec.netsign.communication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**序列化对象进行通讯，确保送进来的不是null
 */
public class ObjectCommunicator implements Communicator {
	
	public ObjectCommunicator() {
	}
	
	private Socket socket = null;
	private DataOutputStream out = null;
	private DataInputStream in = null;
	
	private int recvLength() throws IOException {
		return in.readInt();	
	}
	   
	/**
	 * Fills a len-byte array from reads of at most 1024 bytes, copying each chunk at offset
	 * len-rlen; for len 2500 the reads ask for 1024, 1024 and then 452 bytes when each read comes
	 * back full.
	 */
	private byte[] recvBytes(int len) throws IOException {
		byte[] allData = new byte[len];
		byte[] data = null;
		int rlen = len;
		while( rlen>0){	
			if(rlen>1024){
				data = new byte[1024];
			}
			else{
				data = new byte[rlen];
			}
			int ilen = in.read(data);
			System.arraycopy(data,0,allData,len-rlen,ilen);
			rlen -= ilen;
		}
		return allData;
	}

	/**创建对象
	 * @param socket
	 */
	public ObjectCommunicator(Socket socket) {
		this.socket = socket;
		try{
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());			
		}catch(IOException ioEx){
			ConsoleLogger.logException(ioEx);
		}
	}
	 
	/** 关闭通讯
	 * @throws IOException
	 */
	public void close() throws IOException {
		socket.close();
	}
	 
	/** 返回通讯是否关闭
	 * @return boolean
	 */
	public boolean isClosed() {
		// A socket that never connected counts as closed.
		if(!socket.isConnected()){
			return true;
		}
		return socket.isClosed();
	}
	
	/**发送通讯消息
	 * @param msg 消息
	 * @throws IOException
	 *
	 */
	public void send (AbstractMessage msg) throws IOException {
		byte[] bytes = null;
		ByteArrayOutputStream outByte = new ByteArrayOutputStream();
		ObjectOutputStream outObject = new ObjectOutputStream(outByte);
		try{
			outObject.writeObject(msg);
			outObject.flush();
			bytes = outByte.toByteArray();
		}
		finally{
			outObject.close();
		}
		out.writeInt(bytes.length);
		out.flush();
		out.write(bytes);
		out.flush();
	}
	
	/**接收通讯消息
	 * @return msg 消息
	 * @throws IOException,ClassNotFoundException
	 *
	 */
	public AbstractMessage recv () throws IOException,ClassNotFoundException {
		// The length is read first, and the payload is decoded from its own in-memory stream, so
		// nothing past this message is taken from the socket.
		byte[] bytes =recvBytes(recvLength());
		ObjectInputStream inObject = new ObjectInputStream(new ByteArrayInputStream(bytes));
		AbstractMessage message =null;
		try{		
			message = (AbstractMessage)inObject.readObject();
		}finally{
			inObject.close();
		}
		return message;
	}

}
