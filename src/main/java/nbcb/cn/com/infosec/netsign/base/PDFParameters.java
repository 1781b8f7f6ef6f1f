/*
 * Collects the inputs for one PDF signing or stamping job: the document bytes, an optional owner
 * password, signature-field requests, image requests and a table of stamp images. Each add method
 * builds a position (direct coordinates, bookmark or text keyword) plus a payload, wraps them in a
 * PDFRequest and appends it to the rectangles list for signatures or the images list for images,
 * keeping call order. The overloads that take raw stamp bytes also put the stamp into pdfStamps
 * and give the request a lookup key instead of the bytes. The lists and the map start null and are
 * created on first use, so getters can return null.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.util.ArrayList;
import java.util.HashMap;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

public class PDFParameters {
    private byte[] pdf = null;
    private byte[] pdfPassword = null;
    /**
     * PDFRequest entries with a PDFSignElements payload, in the order they were added; stays null
     * until the first signature request.
     */
    private ArrayList pdfRectangles = null;
    /**
     * PDFRequest entries with a PDFImage payload, in the order they were added; stays null until
     * the first image request.
     */
    private ArrayList pdfImages = null;
    /**
     * Maps the Base64 text of a stamp's SHA1 digest to the Base64 text of the stamp bytes; only
     * the byte[] stamp overloads fill it, and their requests carry the key rather than the image.
     */
    private HashMap pdfStamps = null;

    public PDFParameters() {
    }

    /**
     * Returns the internal list itself, not a copy, so changes a caller makes show up here; null
     * if no signature request was ever added.
     */
    public ArrayList getRectangles() {
        return pdfRectangles;
    }

    public ArrayList getImages() {
        return pdfImages;
    }

    /**
     * Only an existing list is swapped for an empty one; a list that was never created stays null,
     * so getRectangles can still return null afterwards.
     */
    public void clearPdfRectangles() {
        if (pdfRectangles != null) {
            pdfRectangles = new ArrayList();
        }
    }

    /**
     * Same rule as clearPdfRectangles: a null image list stays null.
     */
    public void clearPdfImages() {
        if (pdfImages != null) {
            pdfImages = new ArrayList();
        }
    }

    public void setPdf(byte[] pdf) {
        this.pdf = pdf;
    }

    public byte[] getPdf() {
        return this.pdf;
    }

    /**
     * 设置获取pdf owner密码
     * @return 返回pdf ownerpassword
     */
    public byte[] getOwnerPassword() {
        return this.pdfPassword;
    }

    public void setOwnerPassword(byte[] passwd) {
        this.pdfPassword = passwd;
    }

    /**
     * Turns size into the opposite corner: x=100, y=200, width=80, height=40 gives the box
     * (100,200)-(180,240). A null or empty image is silently skipped and no request is added.
     */
    public void addImage(byte[] image, int width, int height, int pageNum, int x,
                         int y) {
        if (image == null || image.length == 0)
            return;
        PDFImage pImg = new PDFImage();
        PDFDirectPos directPos = new PDFDirectPos();
        pImg.setImage(image);
        directPos.setType(PDFDirectPos.PDF_DIRECT_POS);
        directPos.setPage(pageNum);
        directPos.setX1(x);
        directPos.setY1(y);
        directPos.setX2(x + width);
        directPos.setY2(y + height);
        addRequest2AddImage(directPos, pImg);
    }

    /**
     * Unlike addImage, the image is stored without a null or empty check.
     */
    public void addImageByBookmarkPos(byte[] image, String bookmark) {
        PDFImage pImg = new PDFImage();
        PDFBookmarkPos bookmarkPos = new PDFBookmarkPos();
        pImg.setImage(image);
        bookmarkPos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
        bookmarkPos.setBookmark(bookmark);

        addRequest2AddImage(bookmarkPos, pImg);
    }

    /**
     * Width and height are stored as sizes next to the keyword position, not turned into corner
     * coordinates as addImage does.
     */
    public void addImageByTextpos(byte[] image, String text, int width,
                                  int height, int relativePos) {
        PDFImage pImg = new PDFImage();
        PDFTextPos textPos = new PDFTextPos();
        pImg.setImage(image);
        textPos.setType(PDFTextPos.PDF_TEXT_POS);
        textPos.setText(text);
        textPos.setWidth(width);
        textPos.setHeight(height);
        textPos.setRelativePos(relativePos);

        addRequest2AddImage(textPos, pImg);
    }

    /**
     * The stamp string is stored as given, and no digest algorithm is set on the request.
     */
    public void addRectangle2Sign(int x1, int y1, int x2, int y2, int page, String fieldName, String stamp, String signSubject) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition directPos = new PDFDirectPos();
        directPos.setType(PDFDirectPos.PDF_DIRECT_POS);
        directPos.setX1(x1);
        directPos.setY1(y1);
        directPos.setX2(x2);
        directPos.setY2(y2);
        directPos.setPage(page);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(directPos, pse);
    }

    /**
     * Stamp bytes are not kept on the request. Their SHA1 digest, Base64-encoded, becomes the
     * stamp key, and the Base64 bytes go into pdfStamps under that key. The same bytes passed
     * twice give the same key and one map entry. A null or empty stamp leaves the key as "" and
     * adds nothing to the map. A null or empty digestAlg falls back to the overload that sets no
     * algorithm.
     */
    public void addRectangle2Sign(int x1, int y1, int x2, int y2, int page, String fieldName, byte[] stamp, String signSubject, String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition directPos = new PDFDirectPos();
        directPos.setType(PDFDirectPos.PDF_DIRECT_POS);
        directPos.setX1(x1);
        directPos.setY1(y1);
        directPos.setX2(x2);
        directPos.setY2(y2);
        directPos.setPage(page);
        pse.setFieldName(fieldName);
        pse.setSignSubject(signSubject);
        String stampkey = "";
        if (stamp != null && stamp.length > 0) {
            stampkey = Base64.encode(NetSignAgentUtil.digest(
                    stamp, "SHA1"));
            if (pdfStamps == null) {
                pdfStamps = new HashMap();
            }
            pdfStamps.put(stampkey, Base64.encode(stamp));
        }
        pse.setStamp(stampkey);

        if (digestAlg != null && !digestAlg.equals("")) {
            addRequest2Sign(directPos, pse, digestAlg);
        } else {
            addRequest2Sign(directPos, pse);
        }
    }

    public void addRectangleByBookmark2Sign(String bookmark, String fieldName, String stamp, String signSubject) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition bookmarkPos = new PDFBookmarkPos();
        bookmarkPos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
        bookmarkPos.setBookmark(bookmark);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(bookmarkPos, pse);
    }

    /**
     * Same stamp-key handling and digestAlg fallback as the byte[] coordinate overload, with the
     * field placed by bookmark.
     */
    public void addRectangleByBookmark2Sign(String bookmark, String fieldName, byte[] stamp, String signSubject, String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition bookmarkPos = new PDFBookmarkPos();
        bookmarkPos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
        bookmarkPos.setBookmark(bookmark);
        pse.setFieldName(fieldName);
        pse.setSignSubject(signSubject);
        String stampkey = "";
        if (stamp != null && stamp.length > 0) {
            stampkey = Base64.encode(NetSignAgentUtil.digest(
                    stamp, "SHA1"));
            if (pdfStamps == null) {
                pdfStamps = new HashMap();
            }
            pdfStamps.put(stampkey, Base64.encode(stamp));
        }
        pse.setStamp(stampkey);

        if (digestAlg != null && !digestAlg.equals("")) {
            addRequest2Sign(bookmarkPos, pse, digestAlg);
        } else {
            addRequest2Sign(bookmarkPos, pse);
        }
    }

    public void addRectangleByText2Sign(String text, int width, int height, int relativePos, String fieldName, String stamp, String signSubject) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition textPos = new PDFTextPos();
        textPos.setType(PDFTextPos.PDF_TEXT_POS);
        textPos.setText(text);
        textPos.setRelativePos(relativePos);
        textPos.setWidth(width);
        textPos.setHeight(height);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(textPos, pse);
    }

    /**
     * Same stamp-key handling and digestAlg fallback as the byte[] coordinate overload, with the
     * field placed relative to a keyword.
     */
    public void addRectangleByText2Sign(String text, int width, int height, int relativePos, String fieldName, byte[] stamp, String signSubject, String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition textPos = new PDFTextPos();
        textPos.setType(PDFTextPos.PDF_TEXT_POS);
        textPos.setText(text);
        textPos.setRelativePos(relativePos);
        textPos.setWidth(width);
        textPos.setHeight(height);
        pse.setFieldName(fieldName);
        pse.setSignSubject(signSubject);

        String stampkey = "";
        if (stamp != null && stamp.length > 0) {
            stampkey = Base64.encode(NetSignAgentUtil.digest(
                    stamp, "SHA1"));
            if (pdfStamps == null) {
                pdfStamps = new HashMap();
            }
            pdfStamps.put(stampkey, Base64.encode(stamp));
        }
        pse.setStamp(stampkey);

        if (digestAlg != null && !digestAlg.equals("")) {
            addRequest2Sign(textPos, pse, digestAlg);
        } else {
            addRequest2Sign(textPos, pse);
        }
    }

    /**
     * Only the page is set, to 1. The coordinates keep whatever defaults PDFDirectPos has, and no
     * stamp is attached.
     */
    public void addSignature(String fieldName, String signSubject) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition directPos = new PDFDirectPos();
        directPos.setType(PDFDirectPos.PDF_DIRECT_POS);
        directPos.setPage(1);
        pse.setFieldName(fieldName);
        pse.setSignSubject(signSubject);

        addRequest2Sign(directPos, pse);
    }

    /**
     * Every signature overload ends here or in the three-argument form. The request carries no
     * digest algorithm, which toString writes as a blank " ".
     */
    public void addRequest2Sign(PDFPosition pdfPos, PDFSignElements pdfSign) {
        PDFRequest prq = new PDFRequest();
        prq.setPdfPos(pdfPos);
        prq.setPdfObj(pdfSign);

        if (pdfRectangles == null) {
            pdfRectangles = new ArrayList();
        }
        pdfRectangles.add(prq);
    }

    /**
     * Image requests go to the separate images list, never to the signature list.
     */
    public void addRequest2AddImage(PDFPosition pdfPos, PDFImage pdfImage) {
        PDFRequest prq = new PDFRequest();
        prq.setPdfPos(pdfPos);
        prq.setPdfObj(pdfImage);


        if (pdfImages == null) {
            pdfImages = new ArrayList();
        }
        pdfImages.add(prq);
    }

    /**
     * Unlike the byte[] overload, digestAlg is passed on unchecked, so a null or "" value is
     * stored as is.
     */
    public void addRectangle2Sign(int x1, int y1, int x2, int y2, int page,
                                  String fieldName, String stamp,
                                  String signSubject,
                                  String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition directPos = new PDFDirectPos();
        directPos.setType(PDFDirectPos.PDF_DIRECT_POS);
        directPos.setX1(x1);
        directPos.setY1(y1);
        directPos.setX2(x2);
        directPos.setY2(y2);
        directPos.setPage(page);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(directPos, pse, digestAlg);
    }

    public void addRectangleByBookmark2Sign(String bookmark,
                                            String fieldName,
                                            String stamp,
                                            String signSubject,
                                            String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition bookmarkPos = new PDFBookmarkPos();
        bookmarkPos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
        bookmarkPos.setBookmark(bookmark);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(bookmarkPos, pse, digestAlg);
    }

    public void addRectangleByText2Sign(String text, int width, int height,
                                        int relativePos, String fieldName,
                                        String stamp, String signSubject,
                                        String digestAlg) {
        PDFSignElements pse = new PDFSignElements();
        PDFPosition textPos = new PDFTextPos();
        textPos.setType(PDFTextPos.PDF_TEXT_POS);
        textPos.setText(text);
        textPos.setRelativePos(relativePos);
        textPos.setWidth(width);
        textPos.setHeight(height);
        pse.setFieldName(fieldName);
        pse.setStamp(stamp);
        pse.setSignSubject(signSubject);

        addRequest2Sign(textPos, pse, digestAlg);
    }

    /**
     * Stores digestAlg on the request; toString writes a null or empty value as " ".
     */
    public void addRequest2Sign(PDFPosition pdfPos, PDFSignElements pdfSign,
                                String digestAlg) {
        PDFRequest prq = new PDFRequest();
        prq.setPdfPos(pdfPos);
        prq.setPdfObj(pdfSign);
        prq.setPdfDigestAlg(digestAlg);

        if (pdfRectangles == null) {
            pdfRectangles = new ArrayList();
        }
        pdfRectangles.add(prq);
    }


    /**
     * Replaces the whole table; later byte[] stamp overloads add their entries into the map given
     * here.
     */
    public void setPdfStamps(HashMap pdfStamps) {
        this.pdfStamps = pdfStamps;
    }


    public HashMap getPdfStamps() {
        return pdfStamps;
    }
}
