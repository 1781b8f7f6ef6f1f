/*
 * PDF position rule that locates a signature by bookmark name, adding only that name to
 * PDFPosition.
 */
package nbcb.cn.com.infosec.netsign.base;

/**
 * PDF书签定位规则
 */
public class PDFBookmarkPos extends PDFPosition {

	private String bookmark;

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	public String getBookmark() {
		return bookmark;
	}
}
