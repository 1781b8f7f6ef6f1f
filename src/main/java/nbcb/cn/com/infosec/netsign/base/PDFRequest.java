/*
 * Holds one positioned PDF action: where to act (direct coordinates, a bookmark, or a text keyword
 * with an offset and size) and what to place there (signature-field details or an image), plus an
 * optional digest algorithm. parse and toString convert signing requests to and from a
 * semicolon-separated line, writing a blank " " for unset fields so the fields keep fixed places.
 * encodeImage and decodeImage do the same for image requests in a binary form: a four-byte image
 * length, then the image, then the position text. Both parsers return new objects and leave the
 * receiver unchanged.
 */
package nbcb.cn.com.infosec.netsign.base;

import nbcb.cn.com.infosec.netsign.base.util.Utils;

/**
 *
 * <p>Title: 参数类</p>
 * <p>Description: pdf签名，加印章参数类，
 * 包括印章的位置信息，签名域信息，印章信息</p>
 */

public class PDFRequest {

    /**
     * The type of this position decides which text layout toString and encodeImage write.
     */
    private PDFPosition pdfPos;
    /**
     * A PDFSignElements for signing requests or a PDFImage for image requests; toString and
     * encodeImage cast to one of these and fail on the other.
     */
    private PDFObject pdfObj;
    private String pdfDigestAlg;

    public void setPdfDigestAlg(String pdfDigestAlg) {
        this.pdfDigestAlg = pdfDigestAlg;
    }

    public String getPdfDigestAlg() {
        return pdfDigestAlg;
    }

    /**
     * 解析格式
     * 直接坐标定位
     * 页码;x1坐标;y1坐标;x2坐标;y2坐标;签名域名字;印章名称;签章主题;pdf摘要算法
     * 关键字定位文字参考项
     * t;关键字名称;相对关键字位置;印章宽度;印章高度;签名域名字;印章名称;签章主题;pdf摘要算法
     * 书签定位文字参考位置
     * b;书签名字;签名域名字;印章名称;签章主题;pdf摘要算法
     *
     * <br>例：3;100;250;120;270;field1;PdfRectangleName;主题一;<br>
     * 在第3页上在坐标点(100,250)和点(120,270)画出印章和关键字"field1"对应的签名域。<br>
     * t;300;200;80;80;field1;PdfRectangleName;主题一;SHA256<br>
     * 以关键字"300"为参考，相对位置200，印章宽度80，高度80，画签名域<br>
     * 签名域以关键字"field1"命名,印章以名称"PdfRectangleName"填充，签章主题"主题一"。
     * pdf摘要算法SHA256<br>
     * b;1;field1;NETSIGN;主题二;SHA1<br>
     * 以书签"1"为参考位置画签名域<br>
     * 签名域以关键字"field1"命名,印章以名称"NETSIGN"填充，签章主题"主题二"。
     * pdf摘要算法SHA1<br>
     *
     * @param str 命名规范参考PDFRequest
     * @return rect 设置好坐标和关键字(签名域名字)的参数
     */
    public PDFRequest parse(String str) {
        // Builds and returns a new request; this instance's fields are neither read nor changed.
        if (str == null || str.length() == 0) {
            return null;
        }

        // split drops trailing empty strings. The b form therefore needs all six pieces and the t
        // form all nine, or indexing throws ArrayIndexOutOfBoundsException. Numeric pieces that
        // are not integers throw NumberFormatException.
        String[] pieces = str.split(";");
        PDFPosition pos = null;
        PDFSignElements objRect = new PDFSignElements();
        PDFRequest prq = new PDFRequest();

        if (pieces[0].equals("b") || pieces[0].equals("t")) {
            if (pieces[0].equals("b")) {
                pos = new PDFBookmarkPos();
                pos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
                pos.setBookmark(pieces[1]);
                // A single space marks an unset field, which is then left at its default instead
                // of being set to " ".
                if (!pieces[2].equals(" "))
                    objRect.setFieldName(pieces[2]);
                if (!pieces[3].equals(" "))
                    objRect.setStamp(pieces[3]);
                if (!pieces[4].equals(" "))
                    objRect.setSignSubject(pieces[4]);
                if (!pieces[5].equals(" ")) {
                    prq.setPdfDigestAlg(pieces[5]);
                }
            }

            if (pieces[0].equals("t")) {
                pos = new PDFTextPos();
                pos.setType(PDFTextPos.PDF_TEXT_POS);
                pos.setText(pieces[1]);
                pos.setRelativePos(Integer.parseInt(pieces[2]));
                pos.setWidth(Integer.parseInt(pieces[3]));
                pos.setHeight(Integer.parseInt(pieces[4]));
                if (!pieces[5].equals(" "))
                    objRect.setFieldName(pieces[5]);
                if (!pieces[6].equals(" "))
                    objRect.setStamp(pieces[6]);
                if (!pieces[7].equals(" "))
                    objRect.setSignSubject(pieces[7]);
                if (!pieces[8].equals(" ")) {
                    prq.setPdfDigestAlg(pieces[8]);
                }
            }
        } else {
            // Any first piece other than "b" or "t" is read as a page number.
            pos = new PDFDirectPos();
            pos.setType(PDFDirectPos.PDF_DIRECT_POS);

            pos.setPage(Integer.parseInt(pieces[0]));
            pos.setX1(Integer.parseInt(pieces[1]));
            pos.setY1(Integer.parseInt(pieces[2]));
            pos.setX2(Integer.parseInt(pieces[3]));
            pos.setY2(Integer.parseInt(pieces[4]));
            if (!pieces[5].equals(" "))
                objRect.setFieldName(pieces[5]);
            if (!pieces[6].equals(" "))
                objRect.setStamp(pieces[6]);
            if (!pieces[7].equals(" "))
                objRect.setSignSubject(pieces[7]);
            // Only the coordinate form treats the digest algorithm as optional; eight pieces are
            // enough here.
            if (pieces.length == 9) {
                if (!pieces[8].equals(" "))
                    prq.setPdfDigestAlg(pieces[8]);
            }
        }

        prq.setPdfObj(objRect);
        prq.setPdfPos(pos);
        return prq;
    }

    public void setPdfPos(PDFPosition pdfPos) {
        this.pdfPos = pdfPos;
    }

    public PDFPosition getPdfPos() {
        return this.pdfPos;
    }

    public void setPdfObj(PDFObject pdfObj) {
        this.pdfObj = pdfObj;
    }

    public PDFObject getPdfObj() {
        return this.pdfObj;
    }


    /**
     * 把PDFRequest对象转成以分号分隔的字符串格式，格式同parse
     * @return 将PDFRequest对象实例的信息翻译成的字符串
     */
    public String toString() {
        // Requires pdfObj to be a PDFSignElements. Example: page 3, box (100,250)-(120,270), field
        // "field1", with no stamp, subject or algorithm, gives "3;100;250;120;270;field1; ; ; ",
        // which parse reads back to the same values. A position type that matches no case adds no
        // prefix.
        int posType = pdfPos.getType();
        StringBuffer buf = new StringBuffer();
        String s = ";";
        switch (posType) {
        case PDFDirectPos.PDF_DIRECT_POS:
            buf.append(directPos2String(pdfPos, pdfObj));
            break;
        case PDFBookmarkPos.PDF_BOOKMARK_POS:
            buf.append(bookmarkPos2String(pdfPos, pdfObj));
            break;
        case PDFTextPos.PDF_TEXT_POS:
            buf.append(textPos2String(pdfPos, pdfObj));
            break;
        }

        // Writing " " for a missing value keeps the piece count fixed, so parse's fixed indexes
        // still line up.
        if (((PDFSignElements) pdfObj).getFieldName() == null ||
            ((PDFSignElements) pdfObj).getFieldName().equals("")) {
            buf.append(" ");
        } else {
            buf.append(((PDFSignElements) pdfObj).getFieldName());
        }
        buf.append(s);

        if (((PDFSignElements) pdfObj).getStamp() == null ||
            ((PDFSignElements) pdfObj).getStamp().equals("")) {
            buf.append(" ");
        } else {
            buf.append(((PDFSignElements) pdfObj).getStamp());
        }
        buf.append(s);
        if (((PDFSignElements) pdfObj).getSignSubject() == null ||
            ((PDFSignElements) pdfObj).getSignSubject().equals("")) {
            buf.append(" ");
        } else {
            buf.append(((PDFSignElements) pdfObj).getSignSubject()).toString();
        }
        buf.append(s);
        // The digest slot is always written, so a b line always has six pieces and a t line nine,
        // as parse requires.
        if (pdfDigestAlg == null ||
            pdfDigestAlg.equals("")) {
            buf.append(" ");
        } else {
            buf.append(pdfDigestAlg);
        }
        return buf.toString();
    }

    /**
     * Each prefix helper ends with ";" so toString can append the field name straight after it.
     */
    private String directPos2String(PDFPosition pdfPos2, PDFObject pdfObj2) {
        String s = ";";
        StringBuffer buf = new StringBuffer();
        buf.append(pdfPos2.getPage()).append(s);
        buf.append(pdfPos2.getX1()).append(s);
        buf.append(pdfPos2.getY1()).append(s);
        buf.append(pdfPos2.getX2()).append(s);
        buf.append(pdfPos2.getY2()).append(s);

        return buf.toString();
    }

    private String bookmarkPos2String(PDFPosition pdfPos2, PDFObject pdfObj2) {
        String s = ";";
        StringBuffer buf = new StringBuffer();
        buf.append("b").append(s);
        buf.append(pdfPos2.getBookmark()).append(s);
        return buf.toString();
    }

    private String textPos2String(PDFPosition pdfPos2, PDFObject pdfObj2) {
        String s = ";";
        StringBuffer buf = new StringBuffer();
        buf.append("t").append(s);
        buf.append(pdfPos2.getText()).append(s);
        buf.append(pdfPos2.getRelativePos()).append(s);
        buf.append(pdfPos2.getWidth()).append(s);
        buf.append(pdfPos2.getHeight()).append(s);

        return buf.toString();
    }

    /**
     * Binary form for image requests; pdfObj must be a PDFImage. Layout: four length bytes, the
     * image bytes, then the position text. Example: a 1000-byte image placed at bookmark "1" gives
     * 4 + 1000 + 3 bytes, the last three being "b;1". Returns null when the image is null or
     * empty.
     */
    public byte[] encodeImage() {
        int posType = pdfPos.getType();
        byte[] image = null;
        image = ((PDFImage) pdfObj).getImage();

        if (image == null || image.length == 0)
            return null;
        StringBuffer str = new StringBuffer();
        switch (posType) {
        case PDFDirectPos.PDF_DIRECT_POS:
            str.append(pdfPos.getPage()).append(";");
            str.append(pdfPos.getX1()).append(";");
            str.append(pdfPos.getY1()).append(";");
            str.append(pdfPos.getX2()).append(";");
            str.append(pdfPos.getY2()).append(";");
            break;

        case PDFBookmarkPos.PDF_BOOKMARK_POS:
            str.append("b").append(";");
            str.append(pdfPos.getBookmark());
            break;

        case PDFTextPos.PDF_TEXT_POS:
            str.append("t").append(";");
            str.append(pdfPos.getText()).append(";");
            str.append(pdfPos.getRelativePos()).append(";");
            str.append(pdfPos.getWidth()).append(";");
            str.append(pdfPos.getHeight());
            break;
        }

        // getBytes() uses the platform default charset, as does new String in decodeImage, so
        // non-ASCII keywords or bookmarks decode correctly only when both sides use the same
        // default charset.
        byte[] strB = str.toString().getBytes();
        // Utils.generateBytes makes the length header, and only its first four bytes are copied;
        // decodeImage reads them back with Utils.generateInt.
        byte[] length = Utils.generateBytes(image.length);
        byte[] tr = new byte[4 + image.length + strB.length];
        System.arraycopy(length, 0, tr, 0, 4);
        System.arraycopy(image, 0, tr, 4, image.length);
        System.arraycopy(strB, 0, tr, 4 + image.length, strB.length);
        return tr;
    }

    /**
     * Reverses encodeImage. Returns null for null or empty input, or when the length header is
     * zero or negative.
     */
    public PDFRequest decodeImage(byte[] bs) {
        if (bs == null || bs.length == 0)
            return null;
        PDFRequest prq = new PDFRequest();
        PDFPosition pos = null;
        PDFImage pImg = new PDFImage();
        byte[] lengthB = new byte[4];
        System.arraycopy(bs, 0, lengthB, 0, 4);
        int length = Utils.generateInt(lengthB);
        if (length <= 0)
            return null;
        byte[] img = new byte[length];
        System.arraycopy(bs, 4, img, 0, length);
        pImg.setImage(img);
        // Everything after the image is the position text; its length comes from the total size
        // minus the header and the image.
        byte[] strB = new byte[bs.length - 4 - length];
        System.arraycopy(bs, 4 + length, strB, 0, strB.length);
        String str = new String(strB);
        String[] pieces = str.split(";");

        // Anything not starting with "b" or "t" is read as the coordinate form.
        if (!pieces[0].equals("b") && !pieces[0].equals("t")) {
            pos = new PDFDirectPos();
            pos.setType(PDFDirectPos.PDF_DIRECT_POS);
            pos.setPage(Integer.parseInt(pieces[0]));
            pos.setX1(Integer.parseInt(pieces[1]));
            pos.setY1(Integer.parseInt(pieces[2]));
            pos.setX2(Integer.parseInt(pieces[3]));
            pos.setY2(Integer.parseInt(pieces[4]));
            // Size comes from the corners: (100,250)-(180,330) gives width 80 and height 80, which
            // recovers the width and height that addImage turned into corners.
            pos.setWidth(pos.getX2() - pos.getX1());
            pos.setHeight(pos.getY2() - pos.getY1());
        }
        if (pieces[0].equals("b")) {
            pos = new PDFBookmarkPos();
            pos.setType(PDFBookmarkPos.PDF_BOOKMARK_POS);
            pos.setBookmark(pieces[1]);
        }
        if (pieces[0].equals("t")) {
            pos = new PDFTextPos();
            pos.setType(PDFTextPos.PDF_TEXT_POS);
            pos.setText(pieces[1]);
            pos.setRelativePos(Integer.parseInt(pieces[2]));
            pos.setWidth(Integer.parseInt(pieces[3]));
            pos.setHeight(Integer.parseInt(pieces[4]));
        }
        prq.setPdfPos(pos);
        prq.setPdfObj(pImg);

        return prq;
    }

}
