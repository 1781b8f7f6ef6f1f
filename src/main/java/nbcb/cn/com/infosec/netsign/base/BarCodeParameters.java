package nbcb.cn.com.infosec.netsign.base;

/**
 * 条形码参数设置
 */
public class BarCodeParameters {

	private double totalHeight = 0;

	private double elementWidth = 0;

	private boolean doQuietZone = false;

	private double quietZoneWidth = 0;

	private boolean displayHumanReadable = false;

	public final static int IMAGE_FORMAT_PNG = 0;

	public final static int IMAGE_FORMAT_JPEG = 1;

	public final static int IMAGE_FORMAT_GIF = 2;

	private int imageFormat = -1;

	/*
	 * QRCODE容错级别
	 */

	public final static int QRCODE_ERROR_CORRECTING_L = 0;

	public final static int QRCODE_ERROR_CORRECTING_M = 1;

	public final static int QRCODE_ERROR_CORRECTING_H = 2;

	public final static int QRCODE_ERROR_CORRECTING_Q = 3;

	/**
	 * @return 返回 barHeight。
	 */
	public double getBarHeight() {
		return totalHeight;
	}

	/**
	 * @param totalHeight
	 *            要设置的 barHeight。
	 */
	public void setBarHeight(double totalHeight) {
		this.totalHeight = totalHeight;
	}

	/**
	 * @return 返回 moduleWidth。
	 */
	public double getModuleWidth() {
		return elementWidth;
	}

	/**
	 * @param elementWidth
	 *            要设置的 moduleWidth。
	 */
	public void setModuleWidth(double elementWidth) {
		this.elementWidth = elementWidth;
	}

	/**
	 * @return 返回 doQuietZone。
	 */
	public boolean isDoQuietZone() {
		return doQuietZone;
	}

	/**
	 * @param doQuietZone
	 *            要设置的 doQuietZone。
	 */
	public void setDoQuietZone(boolean doQuietZone) {
		this.doQuietZone = doQuietZone;
	}

	/**
	 * @return 返回 quietZoneWidth。
	 */
	public double getQuietZoneWidth() {
		return quietZoneWidth;
	}

	/**
	 * @param quietZoneWidth
	 *            要设置的 quietZoneWidth。
	 */
	public void setQuietZoneWidth(double quietZoneWidth) {
		this.quietZoneWidth = quietZoneWidth;
	}

	/**
	 * @return 返回 displayHumanReadable。
	 */
	public boolean isDisplayHumanReadable() {
		return displayHumanReadable;
	}

	/**
	 * @param displayHumanReadable
	 *            要设置的 displayHumanReadable。
	 */
	public void setDisplayHumanReadable(boolean displayHumanReadable) {
		this.displayHumanReadable = displayHumanReadable;
	}

	/**
	 * @return 返回 imageFormat。
	 */
	public int getImageFormat() {
		return imageFormat;
	}

	/**
	 * @param imageFormat
	 *            要设置的 imageFormat。
	 */
	public void setImageFormat(int imageFormat) {
		this.imageFormat = imageFormat;
	}

}
