/*
 * Immutable pair of byte counts for one DER element, header and content; its constructor is
 * package-private, so instances are made inside this package, as DERUtil.parseDERHead does.
 */
package nbcb.cn.com.infosec.netsign.der.util;

public class DERHead {
	private int lengthOfHead;
	private int lengthInt;

	DERHead(int lengthOfHead, int lengthInt){
		this.lengthOfHead = lengthOfHead;
		this.lengthInt = lengthInt;
	}

	/** 标签与长度字节数 */
	public int getLengthOfHead() {
		return lengthOfHead;
	}

	/** 内容字节数 */
	public int getLengthInt() {
		return lengthInt;
	}
}
