/*
 * Serializes a message with Java object serialization and frames it as flag byte 0, a 4-byte
 * big-endian length and the serialized bytes. read is entered after MultiCommunicator has already
 * consumed the flag byte, so it starts at the length, while write emits all three parts itself.
 */
package nbcb.cn.com.infosec.netsign.communication.multiple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;

/**通过对象序列化进行通讯
 * 最原始的通讯协议：0x00+len+message_object
 * 0x00：通讯协议标志
 * len：由4个字节组成，为消息对象的字节长度
 * message_object：消息对象的内容
 *
 */
public class ObjectRotator implements Rotator {

	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.Rotator#write(nbcb.cn.com.infosec.netsign.base.AbstractMessage, java.io.DataOutputStream)
	 */
	public void write(AbstractMessage msg, DataOutputStream out) throws IOException {
		byte[] bytes = null;
		System.currentTimeMillis();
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
		out.writeByte(0);
		out.flush();
		
		out.writeInt(bytes.length);
		out.flush();
		out.write(bytes);
		out.flush();
		
	}

	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.Rotator#read(java.io.DataInputStream)
	 */
	public AbstractMessage read(DataInputStream in) throws IOException, ClassNotFoundException {
		int len = in.readInt();
		byte[] allData = new byte[len];
		byte[] data = null;
		int rlen = len;
		// The scratch buffer is capped at 10240 bytes and reused for every read; for len 25000 it
		// is 10240 bytes long.
		if(rlen>10240){
			data = new byte[10240];
		}
		else{
			data = new byte[rlen];
		}
		while( rlen>0){	
		
			int ilen = in.read(data);
	
			System.arraycopy(data,0,allData,len-rlen,ilen);
			
			rlen -= ilen;
		}
		System.currentTimeMillis();
		ObjectInputStream inObject = new ObjectInputStream(new ByteArrayInputStream(allData));
		AbstractMessage message   = null;
		try{
			message = (AbstractMessage)inObject.readObject(); 			 			
			// The recorded size adds 5 bytes, one flag byte and four length bytes, to the payload
			// length.
			message.setSize(len+5);
		}finally{
			inObject.close();
		}
		 
		allData = null;
		data = null;
		return message;
	}

}
