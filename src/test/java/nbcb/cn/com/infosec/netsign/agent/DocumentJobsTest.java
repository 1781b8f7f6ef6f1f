/*
 * JUnit tests for PDF, XML and barcode jobs against the shared StandIn server. They mix the static
 * NetSignAgent entry points with a BasicNetSignAgent built on a pooled connection handler. Inputs
 * are made locally: a one-page PDF with text and a bookmark, a blank PNG, and a small payment XML.
 * Results are checked from outside where possible: signed or encrypted PDFs are reloaded with
 * PDFBox, barcodes are decoded with ZXing, and reported certificates are compared with the
 * server's key set. The verified and xmlOk helpers carry the shared return-code and subject
 * checks.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import nbcb.cn.com.infosec.netsign.agent.basic.BasicNetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.basic.PooledConnectionSocketHandler;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.BarCodeParameters;
import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.PDFParameters;
import nbcb.cn.com.infosec.netsign.base.PDFVerifyResult;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;
import netsignserver.ServerKeys;
import netsignserver.StandIn;

public class DocumentJobsTest {
	/**
	 * The Id attributes p1 and p2 are the targets of the detached and vendor-profile signatures,
	 * and the amount 10.00 is what the tampering test changes.
	 */
	static final byte[] XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pay><a Id=\"p1\">10.00</a><b Id=\"p2\">CNY</b></pay>".getBytes();
	/**
	 * Shared agent over a pooled connection handler, so calls through it test the instance path
	 * next to the static NetSignAgent calls.
	 */
	static BasicNetSignAgent basic;
	static ServerKeys keys;

	@BeforeClass
	public static void init() throws Exception {
		StandIn.initAgent();
		keys = StandIn.start().getKeys();
		// basic connects to the same StandIn port as the static calls.
		basic = new BasicNetSignAgent(new PooledConnectionSocketHandler(new InetSocketAddress("127.0.0.1", StandIn.start().getPort()), 2, 5000, 60000));
	}

	/**
	 * Builds a one-page Letter PDF (612 by 792 points) with "Hello sign here" at (100, 700) and an
	 * outline item "Mark" pointing to (50, 400) on that page. The text and the bookmark are the
	 * anchors that the text-based and bookmark-based placements search for.
	 */
	static PDFParameters pdf() throws Exception {
		PDDocument d = new PDDocument();
		PDPage p = new PDPage(PDRectangle.LETTER);
		d.addPage(p);
		PDPageContentStream cs = new PDPageContentStream(d, p);
		cs.beginText();
		cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
		cs.newLineAtOffset(100, 700);
		cs.showText("Hello sign here");
		cs.endText();
		cs.close();
		PDOutlineItem it = new PDOutlineItem();
		it.setTitle("Mark");
		PDPageXYZDestination dest = new PDPageXYZDestination();
		dest.setPage(p);
		dest.setLeft(50);
		dest.setTop(400);
		it.setDestination(dest);
		PDDocumentOutline ol = new PDDocumentOutline();
		ol.addLast(it);
		d.getDocumentCatalog().setDocumentOutline(ol);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The document is saved to memory and closed; only the bytes go into the parameters.
		d.save(out);
		d.close();
		PDFParameters para = new PDFParameters();
		para.setPdf(out.toByteArray());
		return para;
	}

	/**
	 * Wraps bytes already produced, such as a signed PDF, so they can be signed again, verified or
	 * altered.
	 */
	static PDFParameters pdf(byte[] bs) {
		PDFParameters para = new PDFParameters();
		para.setPdf(bs);
		return para;
	}

	/**
	 * A 20x20 RGB image left at its initial all-zero pixels, encoded as PNG for use as stamp or
	 * image content.
	 */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Fetches result i and requires return code 1 and a subject containing the given text; the
	 * subject doubles as the assertion message, so a mismatch shows what was found.
	 */
	static PDFVerifyResult verified(ArrayList l, int i, String subject) {
		PDFVerifyResult r = (PDFVerifyResult) l.get(i);
		assertEquals(1, r.getReturnCode());
		assertTrue(r.getSubject(), r.getSubject().indexOf(subject) >= 0);
		return r;
	}

	/**
	 * Same checks for XML, also requiring that verification reported exactly one signature.
	 */
	static XMLVerifyResult xmlOk(ArrayList l, String subject) {
		assertEquals(1, l.size());
		XMLVerifyResult r = (XMLVerifyResult) l.get(0);
		assertEquals(1, r.getReturnCode());
		assertTrue(r.getSubject(), r.getSubject().indexOf(subject) >= 0);
		return r;
	}

	@Test
	public void job30SignPdfAtPositionsBookmarkAndText() throws Exception {
		PDFParameters para = pdf();
		// The rectangle is read back below exactly as 100, 100, 200, 150, so the four numbers are
		// lower-left and upper-right page coordinates; the PNG supplies this field's appearance.
		para.addRectangle2Sign(100, 100, 200, 150, 1, "direct", png(), null, "SHA256");
		// Placed by the bookmark "Mark" as field "bm"; the null label leaves the default rsasign
		// key, as the check below shows.
		para.addRectangleByBookmark2Sign("Mark", "bm", "NETSIGN", null);
		// Placed by the word "sign" in the page text as field "txt" and signed with the sm2sign
		// key.
		para.addRectangleByText2Sign("sign", 80, 40, 10, "txt", "NETSIGN", "sm2sign");
		byte[] signed = NetSignAgent.pdfSignatureWithExtStamp(para, true).getByteArrayResult("Base64_Signed_Text");

		PDDocument d = Loader.loadPDF(signed);
		List f = d.getSignatureFields();
		// One signature field per placement, in the order they were added.
		assertEquals(3, f.size());
		PDRectangle r = ((PDSignatureField) f.get(0)).getWidgets().get(0).getRectangle();
		assertArrayEquals(new float[] { 100, 100, 200, 150 }, new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() }, 0.01f);
		// The first field's appearance stream holds at least one XObject, the stamp image given
		// for it.
		assertTrue(((PDSignatureField) f.get(0)).getWidgets().get(0).getNormalAppearanceStream().getResources().getXObjectNames().iterator().hasNext());
		d.close();
		ArrayList l = NetSignAgent.pdfVerify(pdf(signed), false);
		// Verification lists the fields in signing order, so index 1 is "bm" and index 2 is "txt";
		// only the first is checked for a timestamp time.
		assertEquals("bm", verified(l, 1, "rsasign").getFieldName());
		assertTrue(verified(l, 0, "rsasign").getTsatime() > 0);
		assertEquals("txt", verified(l, 2, "sm2sign").getFieldName());
	}

	@Test
	public void job31SignPdfWithSceneCertOrCallersPfx() throws Exception {
		PDFParameters para = pdf();
		// Field "scene" with a zero-size rectangle on page 1 and an empty image argument.
		para.addRectangle2Sign(0, 0, 0, 0, 1, "scene", "", null);
		// The server issues a certificate from these CSR fields; the expected subject
		// CN=tom@SF12345678 joins the user name, ID type and user ID.
		CSRParameters csr = new CSRParameters();
		csr.setRaName("BJCA");
		csr.setUserName("tom");
		csr.setIdType("SF");
		csr.setUserid("12345678");
		csr.setCertType(CSRParameters.CERTTYPE_SM2);
		byte[] signed = NetSignAgent.pdfSignWithSceneCert(para, csr).getByteArrayResult("Base64_Signed_Text");
		PDFVerifyResult r = verified(NetSignAgent.pdfVerify(pdf(signed), false), 0, "CN=tom@SF12345678");
		assertEquals(keys.ca().cert.getSubjectDN().getName(), r.getIssuerSubject());

		ServerKeys.Key k = keys.issue("CN=pfx user,O=Bank,C=CN", "SM2");
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry("me", k.priv, "1234".toCharArray(), new Certificate[] { k.cert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		ks.store(pfx, "1234".toCharArray());
		signed = NetSignAgent.pdfSignWithPFX(para, pfx.toByteArray(), "1234", true).getByteArrayResult("Base64_Signed_Text");
		// With the true flag the signature carries a timestamp time.
		assertTrue(verified(NetSignAgent.pdfVerify(pdf(signed), false), 0, "CN=pfx user").getTsatime() > 0);
	}

	@Test
	public void job32VerifyPdfReportsSignersAndTimestamp() throws Exception {
		PDFParameters para = pdf();
		// The first field is signed with the default key through the pooled agent, and the result
		// is wrapped and signed a second time.
		para.addSignature("first", null);
		byte[] once = basic.pdfSignature(para).getByteArrayResult("Base64_Signed_Text");
		para = pdf(once);
		// The second signer is chosen by the full subject DN of the sm2sign certificate.
		para.addSignature("second", "C=CN,O=Infosec Stand-in,OU=NetSign,CN=sm2sign");
		byte[] twice = NetSignAgent.pdfSignature(para, true).getByteArrayResult("Base64_Signed_Text");
		ArrayList l = basic.pdfVerify(pdf(twice), true);
		// Verifying the twice-signed file reports both signatures, in signing order.
		assertEquals(2, l.size());
		assertEquals("first", verified(l, 0, "rsasign").getFieldName());
		PDFVerifyResult r = verified(l, 1, "sm2sign");
		// The second result carries a timestamp time, a positive serial number and an expiry still
		// in the future.
		assertTrue(r.getTsatime() > 0 && r.getSn().signum() > 0 && r.getNotAfter() > System.currentTimeMillis());
		X509Certificate c = keys.sign("sm2sign").cert;
		assertEquals(c.getSerialNumber(), r.getSn());
		// The Base64 certificate decodes to exactly the DER encoding of the server's sm2sign
		// certificate.
		assertArrayEquals(c.getEncoded(), java.util.Base64.getDecoder().decode(r.getB64cert()));
	}

	@Test
	public void job33AddImagesWithoutSigning() throws Exception {
		PDFParameters para = pdf();
		// Three images placed by coordinates, by the bookmark "Mark" and by the text "Hello"; no
		// signature is requested.
		para.addImage(png(), 20, 20, 1, 300, 300);
		para.addImageByBookmarkPos(png(), "Mark");
		para.addImageByTextpos(png(), "Hello", 30, 30, 0);
		byte[] out = NetSignAgent.addImage2PDF(para).getByteArrayResult("Base64_Signed_Text");
		PDDocument d = Loader.loadPDF(out);
		int n = 0;
		// Counts the XObject names on page 0; the test expects one per image added.
		for (java.util.Iterator it = d.getPage(0).getResources().getXObjectNames().iterator(); it.hasNext(); it.next())
			n++;
		assertEquals(3, n);
		// Adding images must not create any signature field.
		assertTrue(d.getSignatureFields().isEmpty());
		d.close();
		para = pdf(out);
		para.addImage(png(), 10, 10, 1, 10, 10);
		// Running the result through the pooled agent with one more image gives a larger file.
		assertTrue(basic.addImage2PDF(para).getByteArrayResult("Base64_Signed_Text").length > out.length);
	}

	@Test
	public void job34EncryptPdfToCertificate() throws Exception {
		// The encryption certificate of the default key; the PDF is encrypted to it through the
		// pooled agent.
		ServerKeys.Key k = keys.enc(null);
		byte[] enc = basic.pdfEncrypt(k.cert, pdf()).getByteArrayResult("Pdf_Encrypt_Text");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// To read the file back, the matching private key and certificate go into an in-memory
		// PKCS#12 under alias "enc" with password "pw", which PDFBox uses to open the public-key
		// encrypted document.
		ks.setKeyEntry("enc", k.priv, "pw".toCharArray(), new Certificate[] { k.cert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "pw".toCharArray());
		PDDocument d = Loader.loadPDF(enc, "pw", new ByteArrayInputStream(p12.toByteArray()), "enc");
		assertTrue(d.isEncrypted());
		// The page text survives the encryption round trip.
		assertTrue(new PDFTextStripper().getText(d).indexOf("Hello sign here") >= 0);
		d.close();
		// The static call's output is read as ISO-8859-1, which maps each byte to one character,
		// and it must contain the name of the PDF public-key security handler, /Adobe.PubSec.
		assertTrue(new String(NetSignAgent.pdfEncrypt(k.cert, pdf()).getByteArrayResult("Pdf_Encrypt_Text"), "ISO-8859-1").indexOf("/Adobe.PubSec") > 0);
	}

	@Test
	public void job35XmlEnvelopedEnvelopingDetached() throws Exception {
		// Enveloped signature with ID "S1", which verification reports back.
		byte[] s = NetSignAgent.XMLEnvelopedSign(XML, true, null, "S1").getByteArrayResult("Base64_Signed_Text");
		assertEquals("S1", xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign").getSigId());
		// Enveloping signature: the document is embedded in a ds:Object with Id "obj", and the
		// single reference points to "#obj".
		s = NetSignAgent.XMLEnvelopingSign(XML, false, null, "obj", "sha256", NetSignAgent.CANONICALTYPE_XML11).getByteArrayResult("Base64_Signed_Text");
		assertTrue(new String(s).indexOf("<ds:Object Id=\"obj\"><pay>") > 0);
		assertEquals("#obj", xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign").getReference()[0]);
		// Detached signature over the elements with Id p1 and p2 using exclusive canonicalization,
		// whose URI appears in the output; verification reports one reference per Id.
		s = NetSignAgent.XMLDetachedSign(XML, false, new String[] { "p1", "p2" }, null, "S3", null, NetSignAgent.CANONICALTYPE_EXCLUSIVE10)
				.getByteArrayResult("Base64_Signed_Text");
		assertTrue(new String(s).indexOf(NetSignAgent.CANONICALTYPE_EXCLUSIVE10) > 0);
		assertArrayEquals(new String[] { "#p1", "#p2" }, xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign").getReference());
		// A single Id with SHA256 puts the xmlenc#sha256 digest URI into the signature.
		s = NetSignAgent.XMLDetachedSign(XML, false, "p1", null, "S4", "SHA256", null).getByteArrayResult("Base64_Signed_Text");
		assertTrue(new String(s).indexOf("xmlenc#sha256") > 0);
		xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign");
		// Here the signer is named by DN, in the reverse order of the DN used in the PDF test, and
		// the pooled agent both signs and verifies.
		s = basic.XMLEnvelopingSign(XML, false, "CN=rsasign,OU=NetSign,O=Infosec Stand-in,C=CN", "o2").getByteArrayResult("Base64_Signed_Text");
		xmlOk(basic.XMLSignatureVerify(s, false, false), "rsasign");
	}

	@Test
	public void job36VerifyXmlSignatures() throws Exception {
		// Detached signature over p2 with ID S1, then verified in three ways.
		byte[] s = basic.XMLDetachedSign(XML, false, "p2", null, "S1").getByteArrayResult("Base64_Signed_Text");
		X509Certificate c = keys.sign(null).cert;
		// With both flags true, verification returns the signer certificate in Base64 and its
		// serial number, which are checked against the default key's certificate.
		XMLVerifyResult r = xmlOk(basic.XMLSignatureVerify(s, true, true), "rsasign");
		assertArrayEquals(c.getEncoded(), java.util.Base64.getDecoder().decode(r.getB64cert()));
		assertEquals(c.getSerialNumber(), r.getSn());
		// The afterwards variant with both flags false reports no certificate.
		assertNull(xmlOk(NetSignAgent.XMLSignatureAfterwardsVerify(s, false, false), "rsasign").getB64cert());
		xmlOk(NetSignAgent.XMLVerifyByCert(s, c), "rsasign");
		// A certificate issued for another subject fails with -100263.
		assertEquals(-100263, ((XMLVerifyResult) NetSignAgent.XMLVerifyByCert(s, keys.issue("CN=other", "RSA").cert).get(0)).getReturnCode());
	}

	@Test
	public void job37VendorXmlProfiles() throws Exception {
		// Each vendor profile is signed with the default key and checked against that key's
		// certificate.
		X509Certificate c = keys.sign(null).cert;
		byte[] s = basic.XMLAlipaySign(XML, null).getByteArrayResult("Base64_Signed_Text");
		xmlOk(basic.XMLAlipayVerify(s, c), "rsasign");
		// XMLTenPaySign signs Id p1, and its output verifies through XMLAlipayVerify with the
		// reference "#p1".
		s = basic.XMLTenPaySign(XML, "p1", null, "T1").getByteArrayResult("Base64_Signed_Text");
		assertEquals("#p1", xmlOk(NetSignAgent.XMLAlipayVerify(s, c), "rsasign").getReference()[0]);
		// The XMLBaiFuBaoSign signature over p2 keeps the ID "B1".
		s = NetSignAgent.XMLBaiFuBaoSign(XML, "p2", null, "B1").getByteArrayResult("Base64_Signed_Text");
		assertEquals("B1", xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign").getSigId());
		// With false, the KeyInfo ends with the KeyName "dd8ef9" and the signature is verified by
		// XMLVerifyByCert with the certificate supplied; with true, it passes XMLSignatureVerify
		// without one.
		s = NetSignAgent.XMLChinaPortSign(XML, null, "C1", "dd8ef9", false).getByteArrayResult("Base64_Signed_Text");
		assertTrue(new String(s).indexOf("<ds:KeyName>dd8ef9</ds:KeyName></ds:KeyInfo>") > 0);
		xmlOk(NetSignAgent.XMLVerifyByCert(s, c), "rsasign");
		s = NetSignAgent.XMLChinaPortSign(XML, null, "C1", "dd8ef9", true).getByteArrayResult("Base64_Signed_Text");
		xmlOk(NetSignAgent.XMLSignatureVerify(s, false, false), "rsasign");
	}

	@Test
	public void job39BarcodesDecodeToTheTextSent() throws Exception {
		// All six barcodes are requested as PNG so that ImageIO can read them back.
		int fmt = BarCodeParameters.IMAGE_FORMAT_PNG;
		BarCodeParameters bp = new BarCodeParameters();
		bp.setImageFormat(fmt);
		// Each call stores its input in text[i] inside its argument list, so the loop can compare
		// the decoded text with it.
		String[] text = new String[6];
		NetSignResult[] r = new NetSignResult[6];
		r[0] = NetSignAgent.generateBarCode128(bp, text[0] = "NetSign-128");
		r[1] = basic.generateBarCode39(bp, text[1] = "ABC39", false, 2f, false);
		r[2] = NetSignAgent.generateBarCodeInter25(bp, text[2] = "123456", false, 2f);
		r[3] = basic.generateBarCodeCodabar(bp, text[3] = "654321", 2f, false);
		// PDF417 and QR take their text as bytes and receive the image format directly instead of
		// through BarCodeParameters.
		r[4] = NetSignAgent.generateBarCode417((text[4] = "PDF417 text").getBytes(), false, 2, 0f, 1f, fmt);
		r[5] = basic.generateBarCodeQRCode((text[5] = "QR text").getBytes(), 1, BarCodeParameters.QRCODE_ERROR_CORRECTING_H, 3, fmt);
		for (int i = 0; i < 6; i++) {
			byte[] img = r[i].getByteArrayResult("Byte_Array_Bar_Code");
			HashMap hints = new HashMap();
			// TRY_HARDER makes ZXing search the image more thoroughly, and MultiFormatReader
			// detects the symbology, so one reader handles all six.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			BinaryBitmap bm = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(img)))));
			assertEquals(text[i], new MultiFormatReader().decode(bm, hints).getText());
		}
	}

	@Test
	public void changedDocumentsFailAndUnreadablePdfIsRefused() throws Exception {
		byte[] s = NetSignAgent.XMLEnvelopedSign(XML, false, null, null).getByteArrayResult("Base64_Signed_Text");
		// Changing the amount 10.00 to 99.00 inside the signed XML must fail with -100264.
		byte[] changed = new String(s, "UTF-8").replace("10.00", "99.00").getBytes("UTF-8");
		assertEquals(-100264, ((XMLVerifyResult) NetSignAgent.XMLSignatureVerify(changed, false, false).get(0)).getReturnCode());

		PDFParameters para = pdf();
		para.addSignature("f", null);
		s = NetSignAgent.pdfSignature(para).getByteArrayResult("Base64_Signed_Text");
		// ISO-8859-1 keeps every byte, so replacing the first "612.0" (the Letter page width is
		// 612 points) changes only those bytes; verification must then report a negative code.
		changed = new String(s, "ISO-8859-1").replaceFirst("612\\.0", "613.0").getBytes("ISO-8859-1");
		assertTrue(((PDFVerifyResult) NetSignAgent.pdfVerify(pdf(changed), false).get(0)).getReturnCode() < 0);
		try {
			// Input that is not a PDF makes the pooled agent throw ServerProcessException with
			// -100228 instead of returning a result.
			basic.pdfVerify(pdf("not a pdf".getBytes()), false);
			fail();
		} catch (ServerProcessException e) {
			assertEquals(-100228, e.getErrorCode());
		}
	}
}
