/*
 * A Communicator that picks the wire format for each message from a leading flag byte: 0 selects
 * ObjectRotator, 1 ByteRotator and 2 Byte2StringRotator. recv reads the flag, stores it along with
 * a new rotator, and lets that rotator read the rest of the message. send reuses the rotator left
 * by the last recv, so a reply goes out in the same format as the request. If nothing has been
 * received yet, send builds a rotator from the initial flag.
 */
package nbcb.cn.com.infosec.netsign.communication.multiple;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.communication.Communicator;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class MultiCommunicator implements Communicator {
	
	
	private static final byte DEFAULT_COMM_FLAG		= 0x00;

	private static final byte C1					= 0x01;
	
	private static final byte C2					= 0x02;
	
	private Socket         	  socket           	    = null;
	private DataOutputStream  out             		= null;
	private DataInputStream   in                    = null;
	
	private Rotator rotator = null;
	
	/**
	 * Starts as C2, so a send before any recv uses Byte2StringRotator.
	 */
	private byte flag = C2; 
	
	public MultiCommunicator(Socket socket) {
		
		this.socket = socket;
		try{
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			 			
		}catch(IOException ioEx){
			ConsoleLogger.logException(ioEx);
		}
	}
	
	private Rotator getRotator(byte flag){
		if(flag==DEFAULT_COMM_FLAG) return new ObjectRotator();
		else if(flag==C1) return new ByteRotator();
		else if(flag==C2) return new Byte2StringRotator();
		else return null;
	}


	public void close() throws IOException {
		socket.close();
	}
	
	
	public boolean isClosed() {
		if(socket==null){
			return true;
		}
		return socket.isClosed();
	}
	
	public void send(AbstractMessage msg) throws IOException {
		if(rotator==null){
			rotator = getRotator(flag);
		}
		rotator.write(msg,out);
	}
	
	public AbstractMessage recv() throws IOException,ClassNotFoundException {
		flag = parseFlag();
		rotator = getRotator(flag);
		return rotator.read(in);
	}
	
	/**解析通讯标志，由客户端自动选择信息处理类
	 * @return byte
	 * @throws IOException
	 *
	 */
	private byte parseFlag() throws IOException{
		// Accepts raw bytes 0, 1 and 2 as well as the ASCII digits '0', '1' and '2'; for example
		// 0x32 becomes "2" and then 2. A digit such as '5' parses but fails the second check, and
		// a non-digit fails the parse; both throw IOException.
		flag = in.readByte();
		if(flag!=DEFAULT_COMM_FLAG&&flag!=C1&&flag!=C2){
			try{
				flag = (byte)Integer.parseInt(Character.toString((char)flag));
			}catch(Exception e){
				throw new IOException("Unsupport protocol");
			}
		}
		if(flag!=DEFAULT_COMM_FLAG&&flag!=C1&&flag!=C2) 
			throw new IOException("Unsupport protocol");
		
		return flag;
	}
}
