package nbcb.cn.com.infosec.netsign.base.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import nbcb.cn.com.infosec.asn1.DERInputStream;
import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.netsign.exceptions.DERDecodeException;

/** 
 * DER解析工具
 *
 */
public class  DERUtil
{
/** 
 * 从常规结构里获取第N项内容
 * 
 * @param bytes 带读二进制数据源
 * @param index 获取第N项内容，起始为0
 * @param isexplicit 该项是否是显式的，否则为隐式
 * @return N项内容,二进制数组
 * @throws DERDecodeException 
 */
public static byte[] readConstructedElementByIndex(byte[] bytes, int index,boolean isexplicit) throws DERDecodeException
{
	//DER decode the bytes array of the sequence( constructed)
	DERBytes dbs=new DERBytes(bytes,0);
	if(!dbs.isConstructed()) 
		throw new DERDecodeException("not constructed ASN1 type");
	return readOrderedElementByIndex(bytes, dbs.getContentOffset(), dbs.getContentLength(), index, isexplicit);
}
/** 
 * 从Order结构里获取第N项内容
 * 
 * @param bytes 带读二进制数据源
 * @param offset Order结构在bytes内部的起始位置
 * @param length Order结构 实际长度
 * @param index 获取第N项内容，起始为0
 * @param isexplicit 该项是否是显式的，否则为隐式
 * @return N项内容,二进制数组
 * @throws DERDecodeException 
 */
public static byte[] readOrderedElementByIndex(byte[] bytes, int offset,int length,int index,boolean isexplicit) throws DERDecodeException{
	if(offset>=bytes.length) throw new DERDecodeException("bytes error");
	DERBytes dbs=null;
	int pos=offset;
	int len=(offset+length)<=bytes.length?length:(bytes.length-offset);
	for(int i=0;i<index&&len>0;i++){
		dbs=new DERBytes(bytes, pos);
		pos+=dbs.getLength();
		len-=dbs.getLength();
	}
	if(len<=0) throw new DERDecodeException("bytes error");
	dbs=new DERBytes(bytes, pos);
	byte[] newbytes=null;
	if(isexplicit) {
		newbytes=new byte[dbs.getContentLength()];
		for(int j=0;j<dbs.getContentLength();j++)
			newbytes[j]=bytes[dbs.getContentOffset()+j];
	}else{
		newbytes=new byte[dbs.getLength()];
		for(int j=0;j<dbs.getLength();j++)
			newbytes[j]=bytes[pos+j];
	}
	return newbytes;
	 
}
 
/**
 * 解析DER编码的数据
 *
 * @param encoded DER格式的数据
 * @return  被解析的DERObject结构
 * @throws DERDecodeException
 */
 public static DERObject derDecode(byte[] encoded) throws DERDecodeException {

  try
  {
	  ByteArrayInputStream decodedBytes = new ByteArrayInputStream(encoded);
     DERInputStream in = new DERInputStream(decodedBytes);

     return  in.readObject();
  }catch (IOException ex)
  {
	  throw new DERDecodeException(ex.getMessage());
  }
 }
 
}
