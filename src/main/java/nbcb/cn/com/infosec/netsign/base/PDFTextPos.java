/*
 * PDF position rule that locates a signature by keyword text. It adds a relative position, a width
 * and a height, each zero when unset. All four are plain properties with no checks.
 */
package nbcb.cn.com.infosec.netsign.base;

/**
 * PDF关键字定位规则
 */
public class PDFTextPos extends PDFPosition {

	private String text;
	private int relativePos = 0;
	private int width = 0;
	private int height = 0;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setRelativePos(int relativePos) {
		this.relativePos = relativePos;
	}

	public int getRelativePos() {
		return relativePos;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
