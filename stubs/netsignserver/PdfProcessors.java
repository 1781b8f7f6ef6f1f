// Stand-in for the NetSign server's PDF processors (server-spec.md F17): sign, verify, add images, encrypt, with PDFBox.
package netsignserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PublicKeyProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.PublicKeyRecipient;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.bouncycastle.asn1.ASN1InputStream;

import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.ErrorInfoRes;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.PDFImage;
import nbcb.cn.com.infosec.netsign.base.PDFPosition;
import nbcb.cn.com.infosec.netsign.base.PDFRequest;
import nbcb.cn.com.infosec.netsign.base.PDFSignElements;
import nbcb.cn.com.infosec.netsign.base.PDFVerifyResult;

/**
 * Loads the request's PDF with PDFBox, using the optional password. Depending on the name, it
 * verifies the signatures, encrypts the file to a certificate, or draws any requested images and
 * then signs, unless the name is AddImage. place turns a position into {page index, x1, y1, x2,
 * y2} from direct coordinates, the first match of a text, or a bookmark. Signing adds one
 * signature field per rectangle, each as an incremental save on top of the previous result. The
 * key comes from a PKCS#12 file, from keys.issue when CSR parameters are present, or from the
 * rectangle's sign subject. Verification checks each signed field's detached PKCS#7 over its
 * signed content and reports certificate details or an error code for each field, and a file with
 * no signature is an error.
 */
class PdfProcessors implements Processor {
	private final ServerKeys keys;

	PdfProcessors(ServerKeys keys) {
		this.keys = keys;
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		byte[] pdf = keys.payload(req, req.getPlainText());
		String pw = req.getPdfpasswd() == null ? "" : new String(req.getPdfpasswd());
		PDDocument doc = load(pdf, pw);
		try {
			if (name.startsWith("PDFVerify"))
				resp.setPDFVerifyResults(verify(doc, pdf, req.isTransCert()));
			else if (name.startsWith("Encrypt"))
				resp.setCryptoText(encrypt(doc, req.getCert()));
			else {
				List imgs = req.getPdfImages();
				for (int i = 0; imgs != null && i < imgs.size(); i++) {
					PDFRequest r = (PDFRequest) imgs.get(i);
					float[] at = place(doc, r.getPdfPos());
					PDPageContentStream cs = new PDPageContentStream(doc, doc.getPage((int) at[0]), PDPageContentStream.AppendMode.APPEND, true, true);
					cs.drawImage(image(doc, ((PDFImage) r.getPdfObj()).getImage()), at[1], at[2], at[3] - at[1], at[4] - at[2]);
					cs.close();
				}
				if (imgs != null && imgs.size() > 0)
					pdf = save(doc, true);
				resp.setCryptoText(name.startsWith("AddImage") ? pdf : sign(name, req, pdf, pw));
			}
		} finally {
			doc.close();
		}
	}

	private static byte[] encrypt(PDDocument doc, X509Certificate to) throws ServerException {
		PublicKeyRecipient r = new PublicKeyRecipient();
		r.setPermission(new AccessPermission());
		r.setX509(to);
		PublicKeyProtectionPolicy p = new PublicKeyProtectionPolicy();
		p.addRecipient(r);
		p.setEncryptionKeyLength(128);
		try {
			doc.protect(p);
			return save(doc, false);
		} catch (Exception e) {
			throw new ServerException(ErrorInfoRes.ENCRYPT_PDF_BY_CERT_FAILED, e.toString());
		}
	}

	/* one incremental revision per rectangle; the key is the PFX's, a scene certificate's or the rectangle's signSubject */
	private byte[] sign(String name, NSMessage req, byte[] pdf, String pw) throws Exception {
		List rects = req.getPDFSignatureRectangles();
		if (rects == null || rects.size() == 0)
			throw new ServerException(ErrorInfoRes.INVALID_PARAM_ERROR, "no signature rectangle");
		ServerKeys.Key own = null;
		if (name.indexOf("PFX") > 0) {
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			char[] pin = new String(req.getTSAText()).toCharArray();
			ks.load(new ByteArrayInputStream(req.getCryptoText()), pin);
			String a = (String) ks.aliases().nextElement();
			own = new ServerKeys.Key();
			own.priv = (PrivateKey) ks.getKey(a, pin);
			own.cert = (X509Certificate) ks.getCertificate(a);
		}
		CSRParameters csr = req.getCSRParameters();
		if (csr != null)
			own = keys.issue(csr.getDN() != null && csr.getDN().length() > 0 ? csr.getDN()
					: "CN=" + csr.getUserName() + "@" + csr.getIdType() + csr.getUserid(), "SM2".equals(csr.getCertType()) ? "SM2" : "RSA");
		final boolean tsa = req.getUsedTSA();
		for (int i = 0; i < rects.size(); i++) {
			PDDocument doc = load(pdf, pw);
			try {
				PDFRequest r = (PDFRequest) rects.get(i);
				PDFSignElements se = (PDFSignElements) r.getPdfObj();
				final ServerKeys.Key k = own != null ? own : keys.sign(se.getSignSubject());
				final String dig = r.getPdfDigestAlg();
				float[] at = place(doc, r.getPdfPos());
				PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
				if (form == null) {
					form = new PDAcroForm(doc);
					doc.getDocumentCatalog().setAcroForm(form);
				}
				PDSignatureField f = new PDSignatureField(form);
				f.setPartialName(se.getFieldName() != null ? se.getFieldName() : "Signature" + (doc.getSignatureFields().size() + 1));
				PDAnnotationWidget w = (PDAnnotationWidget) f.getWidgets().get(0);
				PDPage page = doc.getPage((int) at[0]);
				w.setPage(page);
				page.getAnnotations().add(w);
				form.getFields().add(f);
				PDSignature sig = new PDSignature();
				sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
				sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
				sig.setSignDate(Calendar.getInstance());
				f.getCOSObject().setItem(COSName.V, sig);
				doc.addSignature(sig, new SignatureInterface() {
					public byte[] sign(InputStream in) throws IOException {
						try {
							return ServerCrypto.p7Sign(k, dig, ServerCrypto.readAll(in), null, false, true, tsa);
						} catch (Exception e) {
							throw new IOException(e.toString());
						}
					}
				});
				if (at[3] > at[1] && at[4] > at[2]) {
					PDRectangle box = new PDRectangle(at[3] - at[1], at[4] - at[2]);
					w.setRectangle(new PDRectangle(at[1], at[2], box.getWidth(), box.getHeight()));
					PDAppearanceStream ap = new PDAppearanceStream(doc);
					ap.setBBox(box);
					ap.setResources(new PDResources());
					PDPageContentStream cs = new PDPageContentStream(doc, ap);
					HashMap stamps = req.getPdfStamps();
					String stamp = stamps == null || se.getStamp() == null ? null : (String) stamps.get(se.getStamp());
					if (stamp != null)
						cs.drawImage(image(doc, Base64.getMimeDecoder().decode(stamp)), 0, 0, box.getWidth(), box.getHeight());
					else {
						cs.setStrokingColor(1f, 0f, 0f);
						cs.addRect(1, 1, box.getWidth() - 2, box.getHeight() - 2);
						cs.stroke();
					}
					cs.close();
					PDAppearanceDictionary ad = new PDAppearanceDictionary();
					ad.setNormalAppearance(ap);
					w.setAppearance(ad);
				}
				pdf = save(doc, true);
			} finally {
				doc.close();
			}
		}
		return pdf;
	}

	private ArrayList verify(PDDocument doc, byte[] pdf, boolean withCert) throws Exception {
		ArrayList list = new ArrayList();
		for (Iterator it = doc.getSignatureFields().iterator(); it.hasNext();) {
			PDSignatureField f = (PDSignatureField) it.next();
			PDSignature sig = f.getSignature();
			if (sig == null)
				continue;
			PDFVerifyResult r = new PDFVerifyResult();
			r.setFieldName(f.getFullyQualifiedName());
			try {
				NSMessageOpt t = new NSMessageOpt();
				X509Certificate c = ServerCrypto.p7Verify(new ASN1InputStream(sig.getContents(pdf)).readObject().getEncoded("DER"),
						sig.getSignedContent(pdf), false, t);
				r.setIssuerSubject(c.getIssuerDN().getName());
				r.setSubject(c.getSubjectDN().getName());
				r.setSn(c.getSerialNumber());
				r.setNotBefore(c.getNotBefore().getTime());
				r.setNotAfter(c.getNotAfter().getTime());
				if (withCert)
					r.setB64cert(Base64.getEncoder().encodeToString(c.getEncoded()));
				if (t.getTSAGenerateTime() != null)
					r.setTsatime(new SimpleDateFormat("yyyyMMddHHmmss").parse(t.getTSAGenerateTime()).getTime());
			} catch (ServerException e) {
				r.setReturnCode(e.getCode());
			} catch (Exception e) {
				r.setReturnCode(ErrorInfoRes.CMS_EXCEPTION_ERROR);
			}
			list.add(r);
		}
		if (list.size() == 0)
			throw new ServerException(ErrorInfoRes.NO_SIGNATURE_FOUND_IN_THE_FILE, "no signature in the PDF");
		return list;
	}

	/* {page index, x1, y1, x2, y2}; a text position puts the box relativePos points right of the text, a bookmark box is 100x100 below its point */
	private static float[] place(PDDocument doc, PDFPosition pos) throws Exception {
		if (pos.getType() == PDFPosition.PDF_DIRECT_POS) {
			if (pos.getPage() < 1 || pos.getPage() > doc.getNumberOfPages())
				throw new ServerException(ErrorInfoRes.PDF_PAGE_NUMBER_OUT_OF_RANGE, "page " + pos.getPage());
			return new float[] { pos.getPage() - 1, pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2() };
		}
		if (pos.getType() == PDFPosition.PDF_TEXT_POS) {
			final String text = pos.getText();
			final float[] at = { -1, 0, 0 };
			PDFTextStripper s = new PDFTextStripper() {
				protected void writeString(String str, List tp) {
					int i = str.indexOf(text);
					if (at[0] < 0 && i >= 0 && i < tp.size()) {
						TextPosition p = (TextPosition) tp.get(i);
						at[0] = getCurrentPageNo() - 1;
						at[1] = p.getXDirAdj();
						at[2] = p.getPageHeight() - p.getYDirAdj();
					}
				}
			};
			s.getText(doc);
			if (at[0] < 0)
				throw new ServerException(ErrorInfoRes.PDF_DOCUMENT_EXCEPTION_ERROR, "text not found: " + text);
			float x = at[1] + pos.getRelativePos();
			return new float[] { at[0], x, at[2], x + pos.getWidth(), at[2] + pos.getHeight() };
		}
		PDDocumentOutline ol = doc.getDocumentCatalog().getDocumentOutline();
		PDOutlineItem it = find(ol == null ? null : ol.getFirstChild(), pos.getBookmark());
		if (it == null || !(it.getDestination() instanceof PDPageDestination))
			throw new ServerException(ErrorInfoRes.PDF_DOCUMENT_EXCEPTION_ERROR, "bookmark not found: " + pos.getBookmark());
		PDPageDestination d = (PDPageDestination) it.getDestination();
		float x = 0, y = doc.getPage(d.retrievePageNumber()).getMediaBox().getHeight();
		if (d instanceof PDPageXYZDestination) {
			x = ((PDPageXYZDestination) d).getLeft();
			y = ((PDPageXYZDestination) d).getTop();
		}
		return new float[] { d.retrievePageNumber(), x, y - 100, x + 100, y };
	}

	private static PDOutlineItem find(PDOutlineItem it, String title) {
		for (; it != null; it = it.getNextSibling()) {
			PDOutlineItem c = title.equals(it.getTitle()) ? it : find(it.getFirstChild(), title);
			if (c != null)
				return c;
		}
		return null;
	}

	private static PDImageXObject image(PDDocument doc, byte[] img) throws ServerException {
		try {
			return PDImageXObject.createFromByteArray(doc, img, "image");
		} catch (Exception e) {
			throw new ServerException(ErrorInfoRes.READ_IMAGE_FAILED, e.toString());
		}
	}

	private static PDDocument load(byte[] pdf, String pw) throws ServerException {
		try {
			return Loader.loadPDF(pdf, pw);
		} catch (Exception e) {
			throw new ServerException(ErrorInfoRes.READ_PDF_FAILED, e.toString());
		}
	}

	private static byte[] save(PDDocument doc, boolean incremental) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (incremental)
			doc.saveIncremental(out);
		else
			doc.save(out);
		return out.toByteArray();
	}
}
