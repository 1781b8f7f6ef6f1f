// Stand-in for the NetSign server's document services: registers the XML (F15/F16) and PDF (F17) processors and draws barcodes (F18) with ZXing.
package netsignserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import nbcb.cn.com.infosec.netsign.base.ErrorInfoRes;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

/**
 * Registers one shared processor object for each group of request names, with "Processor" added to
 * every name, and itself turns GenerateBarCode* requests into images. The barcode kind is the name
 * minus its 15-character prefix and 9-character suffix, so GenerateBarCodeQRCodeProcessor gives
 * QRCode. ZXing encodes the text into a bit matrix, which is painted black on white and written as
 * PNG, JPEG or GIF, and any failure becomes a barcode-generation error.
 */
public class DocumentProcessors implements Processor {
	private static final String C39 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

	static void register(NetSignServer s) {
		reg(s, new XmlProcessors(s.getKeys()), "XMLEnvelopedSign XMLEnvelopingSign XMLDatechedSign XMLAlipaySign XMLTenPaySign XMLBaiFuBaoSign"
				+ " XMLChinaPortSign XMLSignatureVerify XMLSignatureAfterwardsVerify XMLVerifyByCert XMLAlipayVerify");
		reg(s, new PdfProcessors(s.getKeys()), "PDFSignature PDFSignatureWithPFX PDFVerify AddImage2PDF EncryptPDFByCert");
		reg(s, new DocumentProcessors(), "GenerateBarCode39 GenerateBarCode128 GenerateBarCodeInter25 GenerateBarCodeCodabar"
				+ " GenerateBarCodePDF417 GenerateBarCodeQRCode");
	}

	private static void reg(NetSignServer s, Processor p, String names) {
		String[] n = names.split(" ");
		for (int i = 0; i < n.length; i++)
			s.register(n[i] + "Processor", p);
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		try {
			resp.setBcSymbology(barcode(name.substring(15, name.length() - 9), req));
		} catch (Exception e) {
			throw new ServerException(ErrorInfoRes.GENERATE_BARCODE_FAILED, e.toString());
		}
	}

	/* module width and bar height are millimetres at 96 dpi; a QR module is bcBarSize + 1 pixels */
	private static byte[] barcode(String kind, NSMessage req) throws Exception {
		HashMap hints = new HashMap();
		String text = new String(req.getPlainText());
		boolean twoD = kind.equals("PDF417") || kind.equals("QRCode");
		int px = Math.max(2, (int) Math.round(req.getBcElementWidth() * 96 / 25.4));
		int h = req.getBcHeight() > 0 ? (int) Math.round(req.getBcHeight() * 96 / 25.4) : 60;
		if (req.isBcDoQuietZone() && req.getBcQuietZoneWidth() > 0)
			hints.put(EncodeHintType.MARGIN, Integer.valueOf((int) req.getBcQuietZoneWidth()));
		BarcodeFormat f = BarcodeFormat.CODE_128;
		if (kind.equals("39")) {
			f = BarcodeFormat.CODE_39;
			int sum = 0;
			for (int i = 0; req.isBcAddCheckSUM() && i < text.length(); i++)
				sum += C39.indexOf(text.charAt(i));
			if (req.isBcAddCheckSUM())
				text += C39.charAt(sum % 43);
		} else if (kind.equals("Inter25")) {
			f = BarcodeFormat.ITF;
			int sum = 0;
			for (int i = 0; req.isBcAddCheckSUM() && i < text.length(); i++)
				sum += (text.charAt(text.length() - 1 - i) - '0') * (i % 2 == 0 ? 3 : 1);
			if (req.isBcAddCheckSUM())
				text += (10 - sum % 10) % 10;
			if (text.length() % 2 == 1)
				text = "0" + text;
		} else if (kind.equals("Codabar"))
			f = BarcodeFormat.CODABAR;
		else if (twoD) {
			text = new String(req.getPlainText(), "UTF-8");
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			int ec = req.getBcErrorCorrectingLevel();
			if (kind.equals("QRCode")) {
				f = BarcodeFormat.QR_CODE;
				ErrorCorrectionLevel[] l = { ErrorCorrectionLevel.L, ErrorCorrectionLevel.M, ErrorCorrectionLevel.H, ErrorCorrectionLevel.Q };
				hints.put(EncodeHintType.ERROR_CORRECTION, l[ec >= 0 && ec < 4 ? ec : 1]);
				px = 1 + Math.max(1, req.getBcBarSize());
			} else {
				f = BarcodeFormat.PDF_417;
				hints.put(EncodeHintType.ERROR_CORRECTION, Integer.valueOf(ec >= 0 && ec <= 8 ? ec : 2));
				hints.put(EncodeHintType.PDF417_COMPACTION, req.getBcEncodingMode() == 0 ? Compaction.BYTE : Compaction.AUTO);
			}
		}
		BitMatrix m = new MultiFormatWriter().encode(text, f, 1, twoD ? 1 : h, hints);
		int sy = twoD ? px : 1;
		BufferedImage img = new BufferedImage(m.getWidth() * px, m.getHeight() * sy, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					g.fillRect(x * px, y * sy, px, sy);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int fmt = req.getBcReturnFormat();
		ImageIO.write(img, fmt == 1 ? "jpeg" : fmt == 2 ? "gif" : "png", out);
		return out.toByteArray();
	}
}
