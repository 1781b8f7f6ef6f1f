/*
 * Splits a DER algorithm identifier into an AlgorithmIdentifier: it strips the outer SEQUENCE
 * header, reads the first inner element as the OID and keeps the next element as the parameters.
 */
package nbcb.cn.com.infosec.netsign.der.util;

public class AlgorithmIdentifierParser {
	
	public static AlgorithmIdentifier parse(byte[] bs){
		
		AlgorithmIdentifier ai = new AlgorithmIdentifier(bs);
		DERSegment ds = new DERSegment(bs);
		//删除顶层括号
		ds = ds.getInnerDERSegment();
		//获取oid字节数组
		byte[] oidbs = ds.nextDERSegment().getInnerData();
		//设置oid
		ai.setOid(DERUtil.ASN12OID(oidbs));
		//设置参数
		ai.setParam(ds.nextDERSegment());
		return ai;
	}
}
