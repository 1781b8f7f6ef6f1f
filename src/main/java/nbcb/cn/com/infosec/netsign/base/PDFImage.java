/*
 * PDF object that holds a stamp image as raw bytes through a plain getter and setter.
 */
package nbcb.cn.com.infosec.netsign.base;

/**
 * PDF签章图片
 */
public class PDFImage implements PDFObject {

	private byte[] image;

	public void setImage(byte[] image) {
		this.image = image;
	}

	public byte[] getImage() {
		return image;
	}
}
