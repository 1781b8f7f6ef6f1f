package nbcb.cn.com.infosec.netsign.base.util;

import nbcb.cn.com.infosec.netsign.exceptions.DERDecodeException;

public class DERBytes {
	private int	length;
	private int tag;
	private int	contentOffset;
	private int	contentLength ;
	
	/**
	 * DER编码结构，读取根结构的内容，相关属性即可得到
	 * 获取根结构的asn相关属性，后续就可按照此顺序读取bytes数据.然后
	 * 递归实例化bytes中的内部元素也可以得到子元素的属性,tag属性为刚处理
	 * 过的消息头，同时当前不可跳跃解析数组，也就是虽然可以通过
	 * new DERBytes(bytes,currentoffset)来获得新的bytes属性，但是后续
	 * 的都还是按照最小单位依次读取
	 * @param bytes 二进制数组，包含DER编码数组，同时读取
	 * 特定范围的数组，由offset确定，长度由bytes全部长度确定，实际
	 * 解析时候不最好超过范围
	 * @param offset byte在特定范围数组内容，相对数组0起始
	 * @throws DERDecodeException
	 */
	public DERBytes(byte[] bytes,int offset) throws DERDecodeException{
		if(offset+2>bytes.length)
			throw new DERDecodeException("offset out of range");
		this.tag=bytes[offset]; 
		if(tag == -1) 
			throw new DERDecodeException("no data to read");
//		 read the length of the content  
		readContentLength(bytes,offset+1);
		// check if there are enough bytes in the input buffer  
		//so that we can read the content of the entire element  
		if(contentLength > bytes.length - contentOffset)
			throw new DERDecodeException("bytes error");
		this.length=contentOffset-offset+contentLength;
	}
	
	public int getLength() {
		return length;
	}
	
	public boolean isConstructed() {
		// 0x20: constructed bit of the tag
		if ((tag & 0x20) != 0) {
			return true;
		} else {
			return false;
		}
	}
	
    public int getTag()
    {
        return tag;
    }
    
	public int getContentOffset() {
		return contentOffset;
	}

	
	public int getContentLength() {
		return contentLength;
	}

	
	/**
	 * 按照DER规则计算内容长度
	 * @param bytes DER内容
	 * @param pos 长度的开始位置
	 * @throws DERDecodeException
	 */
	protected void  readContentLength(byte[] bytes, int pos) throws DERDecodeException {
		contentLength = bytes[pos]; 
		contentOffset=pos+1;
		// check if it is the indefinite encoding  
		if(contentLength == (byte) 0x80) 
			throw new DERDecodeException("indefinite-length encoding");
		if(contentLength < 0) {  
			int sizeOflength = contentLength & 0x7f;  
			if(sizeOflength > 4)
				throw new DERDecodeException("DER length too long");
			contentOffset+=sizeOflength;
			if(contentOffset >= bytes.length) 
				throw new DERDecodeException("EOF found reading length"); 
			contentLength = 0;
			int i=0;
			int p=pos+1;
			while (i < sizeOflength){
				int next=bytes[p] & 0xff;
				contentLength = (contentLength << 8) + next;
				i++;
				p++;
			} 
			if(contentLength < 0)
				throw new DERDecodeException("invalid DER length");
		}  
	}
 
	
	
}
