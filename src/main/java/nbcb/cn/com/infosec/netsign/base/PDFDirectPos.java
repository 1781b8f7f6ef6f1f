package nbcb.cn.com.infosec.netsign.base;

/**
 * PDF直接定位规则
 */
public class PDFDirectPos extends PDFPosition {
	
	private int page = 0;
	private int X1 = 0;
	private int Y1 = 0;
	private int X2 = 0;
	private int Y2 = 0;
	
	/**
	 * @param page the page to set
	 */
	public void setPage(int page) {
		this.page = page;
	}
	/**
	 * @return the page
	 */
	public int getPage() {
		return page;
	}
	/**
	 * @param x1 the x1 to set
	 */
	public void setX1(int x1) {
		X1 = x1;
	}
	/**
	 * @return the x1
	 */
	public int getX1() {
		return X1;
	}
	/**
	 * @param y1 the y1 to set
	 */
	public void setY1(int y1) {
		Y1 = y1;
	}
	/**
	 * @return the y1
	 */
	public int getY1() {
		return Y1;
	}
	/**
	 * @param x2 the x2 to set
	 */
	public void setX2(int x2) {
		X2 = x2;
	}
	/**
	 * @return the x2
	 */
	public int getX2() {
		return X2;
	}
	/**
	 * @param y2 the y2 to set
	 */
	public void setY2(int y2) {
		Y2 = y2;
	}
	/**
	 * @return the y2
	 */
	public int getY2() {
		return Y2;
	}
	
	

}
