/*
 * Walks a DER byte array as a series of tag-length-value elements, reading each header with
 * DERUtil.parseDERHead. nextDERSegment reads forward from a cursor and advances it. getDERSegment
 * and subDERSegment count elements from offset 0 without touching the cursor. getInnerData strips
 * this segment's own header. A typical walk calls getInnerDERSegment on a constructed element,
 * then calls nextDERSegment repeatedly while hasMoreDERSegment is true.
 */
package nbcb.cn.com.infosec.netsign.der.util;

public class DERSegment implements DERObject {
	private byte[] der;
	/**
	 * Byte offset of the next element for nextDERSegment; only nextDERSegment and setIndex move
	 * it.
	 */
	private int indexNow = 0;
	/**
	 * Header of the element at offset 0, parsed once and cached; segments returned by
	 * nextDERSegment and getDERSegment get it preset.
	 */
	private DERHead head;
	
	public void setIndex(int index){
		this.indexNow = index;
	}
	
	public byte[] getEncoded() {
		return der;
	}

	public DERSegment(byte[] der){
		this.der = der;
	}

	public byte getType(){
		return der[0];
	}
	
	public DERHead getDERHead(){
		
		if(head!=null){
			return this.head;
		}
		head = DERUtil.parseDERHead(der, 0);
		return head;
	}
	
	public void setDERHead(DERHead head){
		this.head = head;
	}
	
	/**
	 * Copies the value bytes that follow the header; for example, a 2-byte header with length 5
	 * copies der[2..6]. Returns null when the header cannot be parsed.
	 */
	public byte[] getInnerData(){
		if(head==null){head = DERUtil.parseDERHead(der, 0);}
		if(head==null){return null;}
		byte[] bs = new byte[head.getLengthInt()];
		System.arraycopy(der, head.getLengthOfHead(), bs, 0, bs.length);
		return bs;
	}
	
	public DERSegment getInnerDERSegment(){
		return new DERSegment(getInnerData());
	}
	
	/**
	 * True while the cursor is before the end of the array; it does not check that a whole element
	 * remains there.
	 */
	public boolean hasMoreDERSegment(){
		if(indexNow < der.length){
			return true;
		}
		return false;
	}
	
	/**
	 * Copies header plus value starting at the cursor into a new segment and moves the cursor past
	 * it, so consecutive calls return sibling elements in order. Returns null without moving when
	 * no header can be parsed.
	 */
	public DERSegment nextDERSegment(){
		DERHead head = DERUtil.parseDERHead(der, indexNow);
		if(head==null){return null;}
		byte[] bs = new byte[head.getLengthInt() + head.getLengthOfHead()];
		System.arraycopy(der, indexNow, bs, 0, bs.length);
		indexNow += bs.length;
		
		DERSegment dseg = new DERSegment(bs);
		dseg.setDERHead(head);
		return dseg;
	}
	
	/**
	 * Skips index whole elements from offset 0 and returns everything after them as one segment.
	 * For example, index 1 over elements of 3 and 5 bytes returns the last 5 bytes, and index 0
	 * returns a copy of the whole array.
	 */
	public DERSegment subDERSegment(int index){
		int i = 0;
		for(int j = 0;j < index;j++){
			DERHead head = DERUtil.parseDERHead(der, i);
			if(head==null){return null;}
			i += (head.getLengthInt() + head.getLengthOfHead());
		}
		byte[] bs = new byte[der.length-i];
		System.arraycopy(der, i, bs, 0, bs.length);
		return new DERSegment(bs);
	}
	
	/**
	 * Skips elements the same way as subDERSegment but returns only the single element at that
	 * position, with its header preset. Returns null when any header on the way cannot be parsed.
	 */
	public DERSegment getDERSegment(int index){
		int i = 0;
		for(int j = 0;j < index;j++){
			DERHead head = DERUtil.parseDERHead(der, i);
			if(head==null){return null;}
			i += (head.getLengthInt() + head.getLengthOfHead());
		}
		DERHead head = DERUtil.parseDERHead(der, i);
		if(head==null){return null;}
		byte[] bs = new byte[head.getLengthInt() + head.getLengthOfHead()];
		System.arraycopy(der, i, bs, 0, bs.length);
		
		DERSegment dseg = new DERSegment(bs);
		dseg.setDERHead(head);
		return dseg;
	}
}
