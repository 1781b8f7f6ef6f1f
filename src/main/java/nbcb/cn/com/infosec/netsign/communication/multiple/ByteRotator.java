/*
 * Encodes an NSMessage as a tag-length-value frame and decodes such frames back into messages.
 * Encoding writes one field per non-null property in a fixed tag order, and _writeLength supplies
 * the length format so that subclasses can change it. Decoding rewrites each field's four-byte
 * length into Byte2StringRotator's form and lets that class build the message. PDF lists use text
 * separators, PDF images use int-prefixed blocks, and file streams use their own chunked framing.
 */
package nbcb.cn.com.infosec.netsign.communication.multiple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.NetSignInputStream;
import nbcb.cn.com.infosec.netsign.base.PDFRequest;
import nbcb.cn.com.infosec.netsign.base.PDFVerifyResult;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;

/**协议1：0x01+len+fields，len为4字节；field = tag+type+4字节长度+value
 * 字段的写法为各协议共用，Byte2StringRotator只改变长度的表示
 */
public class ByteRotator implements Rotator {

	public void write(AbstractMessage msg, DataOutputStream out) throws IOException {
		// The frame is built with a four-byte placeholder after the flag. The real length, which
		// is the total size minus the 5 bytes of flag and length, is then patched in.
		byte[] data = generateBytes(1, new byte[4], msg);
		System.arraycopy(Utils.generateBytes(data.length - 5), 0, data, 1, 4);
		out.write(data);
		out.flush();
	}

	public AbstractMessage read(DataInputStream in) throws IOException, ClassNotFoundException {
		int len = in.readInt();
		// Lengths below zero or above MAX_RECEIVE_LENGTH are refused before the buffer is
		// allocated.
		if (len < 0 || len > MAX_RECEIVE_LENGTH) throw new IOException("Illegal length received :" + len);
		byte[] body = new byte[len];
		in.readFully(body);
		NSMessage msg = generateMessage(body);
		// The recorded size adds back the flag byte and the four length bytes, matching what write
		// emits.
		msg.setSize(len + 5);
		return msg;
	}

	protected void _writeLength(int len, OutputStream out) throws IOException {
		out.write(Utils.generateBytes(len));
	}

	protected void _writeResult(int result, DataOutputStream out) throws IOException {
		// The result travels as decimal text, so -1 is sent as the bytes "-1".
		_write(4, 2, String.valueOf(result).getBytes(), out);
	}

	private void _write(int tag, int type, byte[] v, DataOutputStream out) throws IOException {
		// A null value writes nothing, so an absent field is missing from the frame rather than
		// sent empty.
		if (v == null) return;
		out.writeByte(tag);
		out.writeByte(type);
		_writeLength(v.length, out);
		out.write(v);
	}

	private void _writeString(int tag, String s, String enc, DataOutputStream out) throws IOException {
		// A null encoding means the platform default charset.
		if (s != null) _write(tag, 'S', enc == null ? s.getBytes() : s.getBytes(enc), out);
	}

	private void _writeBoolean(int tag, boolean b, DataOutputStream out) throws IOException {
		_write(tag, 'B', new byte[] {(byte) (b ? 1 : 0)}, out);
	}

	protected byte[] generateBytes(int flag, byte[] len, AbstractMessage msg) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		NSMessage m = (NSMessage) msg;
		// DN and PDF/XML text fields use the configured encoding, the bank name always uses GBK,
		// and the remaining strings use the platform default.
		String enc = ExtendedConfig.getEncoding();
		out.writeByte(flag);
		out.write(len);
		_writeString(1, m.getProcessor(), null, out);
		_writeString(2, m.getType(), null, out);
		_writeString(3, m.getClientId(), null, out);
		_writeResult(m.getResult(), out);
		_writeString(5, m.getErrMsg(), null, out);
		_write(6, 'b', new byte[] {(byte) m.getCommunicateMode()}, out);
		_writeBoolean(7, m.isZipMode(), out);
		_write(8, 'b', m.getEncKey(), out);
		_write(9, 'b', m.getKeyHash(), out);
		_write(10, 'b', m.getPlainText(), out);
		_write(11, 'b', m.getCryptoText(), out);
		_write(12, 'b', m.getTSAText(), out);
		_writeBoolean(13, m.getUsedTSA(), out);
		if (m.getCert() != null) {
			try {
				_write(14, 'b', m.getCert().getEncoded(), out);
			} catch (java.security.cert.CertificateEncodingException e) {
				throw new IOException(e.toString());
			}
		}
		// Unlike _writeBoolean's single 0 or 1 byte, this flag is sent as the character '1' or
		// '0'.
		_write(15, 'B', (m.isTransCert() ? "1" : "0").getBytes(), out);
		_writeString(16, m.getEncCertDN(), enc, out);
		_writeString(17, m.getSignCertDN(), enc, out);
		_writeString(18, m.getDigestAlg(), null, out);
		_writeString(19, m.getSymmetricalAlg(), null, out);
		_write(31, 'b', m.getHashValue(), out);
		if (m.getPublicKey() != null) _write(32, 'b', m.getPublicKey().getEncoded(), out);
		_write(37, 'b', m.getPdfpasswd(), out);
		_writeString(38, m.getPDFSignatureRectangles2Trans(), enc, out);
		_write(40, 'b', m.getPDFImages2Trans(), out);
		_write(41, 'b', m.getAPIPasswd(), out);
		_writeString(42, m.getBankName(), "GBK", out);
		_writeString(43, m.getBankID(), enc, out);
		// These barcode numbers are always written, since "" + an int is never null, so zero
		// values go out as "0".
		_writeString(44, "" + m.getBcHeight(), null, out);
		_writeString(45, "" + m.getBcElementWidth(), null, out);
		_writeBoolean(46, m.isBcDoQuietZone(), out);
		_writeString(47, "" + m.getBcQuietZoneWidth(), null, out);
		_writeBoolean(48, m.isBcDisplayHumanReadable(), out);
		_writeBoolean(49, m.isBcDisplayHumanReadableStartStop(), out);
		_writeString(50, "" + m.getBcReturnFormat(), null, out);
		_writeBoolean(51, m.isBcAddCheckSUM(), out);
		_writeString(52, "" + m.getBcWideFactor(), null, out);
		_writeString(53, "" + m.getBcEncodingMode(), null, out);
		_writeString(54, "" + m.getBcErrorCorrectingLevel(), null, out);
		_writeString(55, "" + m.getBcAspectRatio(), null, out);
		_writeString(56, "" + m.getBcYHeight(), null, out);
		_writeString(57, "" + m.getBcBarSize(), null, out);
		_writeString(59, m.getXmlSigID(), enc, out);
		_writeString(60, m.getXmlReferenceURI(), enc, out);
		_writeString(62, m.getResourceName(), enc, out);
		_writeString(63, m.getSignCertType(), enc, out);
		_writeString(64, m.getNotice(), null, out);
		if (m.getCSRParameters() != null) _write(65, 'b', m.getCSRParameters().getEncoded(), out);
		_writeString(66, m.getPDFStamp2Trans(), enc, out);
		// The signer, encryption-certificate, timestamp and verification-result tags are added
		// only for NSMessageOpt messages.
		if (m instanceof NSMessageOpt) {
			NSMessageOpt o = (NSMessageOpt) m;
			_writeString(20, o.getSignSubject(), enc, out);
			_writeString(21, o.getSignSerNumber(), null, out);
			_writeString(22, o.getSignIssuerSubject(), enc, out);
			_writeString(23, o.getSignStartTime(), null, out);
			_writeString(24, o.getSignEndtime(), null, out);
			_writeString(25, o.getEncSubject(), enc, out);
			_writeString(26, o.getEncSerNumber(), null, out);
			_writeString(27, o.getEncIssuerSubject(), enc, out);
			_writeString(28, o.getEncStartTime(), null, out);
			_writeString(29, o.getEncEndtime(), null, out);
			_writeString(30, o.getTSAGenerateTime(), null, out);
			_writeString(39, o.getPDFVerifyResults2Trans(), enc, out);
			_write(58, 'b', o.getBcSymbology(), out);
			_writeString(61, o.getXMLVerifyResults2Trans(), enc, out);
			_writeString(67, o.getAuthAttrSignTime(), null, out);
		}
		out.flush();
		return bout.toByteArray();
	}

	protected NSMessage generateMessage(byte[] bytes) throws IOException, ClassNotFoundException {
		Byte2StringRotator r = new Byte2StringRotator();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Each field has a 6-byte header (tag, type, then a 4-byte length), so a field with 3
		// value bytes moves i by 9. Only the length is rewritten.
		for (int i = 0; i < bytes.length;) {
			int len = _readLen(i, bytes);
			bout.write(bytes, i, 2);
			r._writeLength(len, bout);
			bout.write(_readValue(i, len, bytes));
			i += len + 6;
		}
		return r.generateMessage(bout.toByteArray());
	}

	protected int _readLen(int i, byte[] bytes) throws IOException {
		// With fewer than six bytes left, readInt runs out of data and throws EOFException; a
		// length longer than what remains after the header is refused.
		int len = new DataInputStream(new ByteArrayInputStream(bytes, i + 2, 4)).readInt();
		if (len < 0 || len > bytes.length - i - 6) throw new IOException("Illegal length received: " + len);
		return len;
	}

	protected byte[] _readValue(int i, int len, byte[] bytes) {
		byte[] value = new byte[len];
		System.arraycopy(bytes, i + 6, value, 0, len);
		return value;
	}

	protected String newString(byte[] v, String enc) throws IOException {
		return enc == null ? new String(v) : new String(v, enc);
	}

	private ArrayList parseList(byte[] v, String sep) throws IOException {
		// The separator is treated as a regular expression, and the separators passed in have no
		// special characters. Empty pieces, such as the one before a leading separator, are
		// skipped.
		String[] s = newString(v, ExtendedConfig.getEncoding()).split(sep);
		ArrayList l = new ArrayList();
		for (int i = 0; i < s.length; i++) {
			if (s[i].length() == 0) continue;
			if (sep.equals("<psr>")) l.add(new PDFRequest().parse(s[i]));
			else if (sep.equals("<pvr>")) l.add(PDFVerifyResult.parse(s[i]));
			else if (sep.equals("<xvr>")) l.add(XMLVerifyResult.parse(s[i]));
			else l.add(s[i]);
		}
		return l;
	}

	protected ArrayList parsePDFSignParameters(byte[] v) throws IOException {
		return parseList(v, "<psr>");
	}

	protected ArrayList parsePDFVerifyResults(byte[] v) throws IOException {
		return parseList(v, "<pvr>");
	}

	protected ArrayList parseXMLVerifyResults(byte[] v) throws IOException {
		return parseList(v, "<xvr>");
	}

	protected HashMap parsePDFStamps(byte[] v) throws IOException {
		ArrayList l = parseList(v, "<pss>");
		HashMap map = new HashMap();
		for (int i = 0; i < l.size(); i++) {
			String s = (String) l.get(i);
			int p = s.indexOf(':');
			// Each piece is split at its first ':', so "a:b:c" maps "a" to "b:c"; a piece without
			// ':' throws StringIndexOutOfBoundsException.
			map.put(s.substring(0, p), s.substring(p + 1));
		}
		return map;
	}

	protected ArrayList parsePDFImages(byte[] v) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(v));
		ArrayList l = new ArrayList();
		// Reads int-length blocks until the buffer is used up, dropping any image that decodeImage
		// returns as null.
		while (in.available() > 0) {
			byte[] c = new byte[in.readInt()];
			in.readFully(c);
			PDFRequest r = new PDFRequest().decodeImage(c);
			if (r != null) l.add(r);
		}
		return l;
	}

	/** 文件流：个数(int)，每个流为若干个 长度(int)+数据 的块，以长度0结束 */
	protected void _writeStream(NetSignInputStream[] ins, DataOutputStream out) throws IOException {
		int n = ins == null ? 0 : ins.length;
		byte[] buf = new byte[8192];
		// One 10-byte stream read in a single call becomes a count of 1, a length of 10, the 10
		// bytes and then the 0 terminator. A null array writes only a count of 0, and each input
		// stream is closed after its terminator.
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			InputStream in = ins[i].getInputStream();
			for (int r = in.read(buf); r > 0; r = in.read(buf)) {
				out.writeInt(r);
				out.write(buf, 0, r);
			}
			out.writeInt(0);
			in.close();
		}
		out.flush();
	}

	protected NetSignInputStream[] _readStream(DataInputStream in) throws IOException {
		NetSignInputStream[] ins = new NetSignInputStream[in.readInt()];
		for (int i = 0; i < ins.length; i++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Any length not above zero ends the current stream, and each stream is buffered fully
			// in memory before it is wrapped.
			for (int n = in.readInt(); n > 0; n = in.readInt()) {
				byte[] c = new byte[n];
				in.readFully(c);
				b.write(c);
			}
			ins[i] = NetSignInputStream.createNetSignInputStream(new ByteArrayInputStream(b.toByteArray()));
		}
		return ins;
	}
}
