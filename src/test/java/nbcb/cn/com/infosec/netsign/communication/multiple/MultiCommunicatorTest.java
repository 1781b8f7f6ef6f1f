package nbcb.cn.com.infosec.netsign.communication.multiple;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.PDFBookmarkPos;
import nbcb.cn.com.infosec.netsign.base.PDFDirectPos;
import nbcb.cn.com.infosec.netsign.base.PDFImage;
import nbcb.cn.com.infosec.netsign.base.PDFObject;
import nbcb.cn.com.infosec.netsign.base.PDFPosition;
import nbcb.cn.com.infosec.netsign.base.PDFRequest;
import nbcb.cn.com.infosec.netsign.base.PDFSignElements;
import nbcb.cn.com.infosec.netsign.base.PDFTextPos;
import nbcb.cn.com.infosec.netsign.base.PDFVerifyResult;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MultiCommunicator: every message field both ways, with flag 2 (Byte2StringRotator) and flag 1 (ByteRotator); a length that is not a number is refused. */
public class MultiCommunicatorTest {
	private ServerSocket ss;
	private Socket client;
	private Socket server;

	@Before
	public void setUp() throws Exception {
		Security.addProvider(new InfosecProvider());
		ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		client = new Socket("127.0.0.1", ss.getLocalPort());
		server = ss.accept();
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		server.close();
		ss.close();
	}

	@Test
	public void everyTagCrossesFlag2AndFlag1() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		X500Name dn = new X500Name("CN=test");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v1CertificateBuilder(dn, BigInteger.ONE, new Date(0), new Date(), dn, rsa.getPublic())
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(rsa.getPrivate())));
		g = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		g.initialize(new ECGenParameterSpec("sm2p256v1"));
		NSMessageOpt req = message("request", 0, cert, rsa.getPublic());
		NSMessageOpt rep = message("response", -100104, cert, g.generateKeyPair().getPublic());

		MultiCommunicator c = new MultiCommunicator(client);
		MultiCommunicator s = new MultiCommunicator(server);
		c.send(req);
		assertFields(req, s.recv());
		s.send(rep);
		assertFields(rep, c.recv());

		new ByteRotator().write(req, new DataOutputStream(client.getOutputStream()));
		assertFields(req, s.recv());
		s.send(rep);
		DataInputStream in = new DataInputStream(client.getInputStream());
		assertEquals(1, in.readByte());
		assertFields(rep, new ByteRotator().read(in));
	}

	@Test(expected = IOException.class)
	public void lengthNotANumberRefused() throws Exception {
		client.getOutputStream().write("\u000200000000x123".getBytes());
		new MultiCommunicator(server).recv();
	}

	private static NSMessageOpt message(String type, int result, X509Certificate cert, PublicKey key) throws Exception {
		NSMessageOpt m = new NSMessageOpt();
		m.setProcessor("AttachedSignProcessor");
		m.setType(type);
		m.setClientId("client1");
		m.setResult(result);
		m.setErrMsg("error");
		m.setCommunicateMode(0);
		m.setZipMode(true);
		m.setEncKey(new byte[] {1, 2});
		m.setKeyHash(new byte[] {3});
		m.setPlainText("明文".getBytes("UTF-8"));
		m.setCryptoText(new byte[] {0, -1, 5});
		m.setTSAText(new byte[] {6});
		m.setUsedTSA(true);
		m.setCert(cert);
		m.setTransCert(true);
		m.setEncCertDN("CN=加密,O=信安世纪");
		m.setSignCertDN("CN=签名");
		m.setDigestAlg("SHA256");
		m.setSymmetricalAlg("SM4");
		m.setSignSubject("CN=签名主题");
		m.setSignSerNumber("0A1B");
		m.setSignIssuerSubject("CN=颁发者");
		m.setSignStartTime("20200101000000");
		m.setSignEndTime("20300101000000");
		m.setEncSubject("CN=加密主题");
		m.setEncSerNumber("0C2D");
		m.setEncIssuerSubject("CN=CA");
		m.setEncStartTime("20210101000000");
		m.setEncEndTime("20310101000000");
		m.setTSAGenerateTime("20240101120000");
		m.setHashValue(new byte[] {7, 8});
		m.setPublicKey(key);
		m.setPdfpasswd(new byte[] {9});
		ArrayList rects = new ArrayList();
		rects.add(pdf(new PDFDirectPos(), PDFPosition.PDF_DIRECT_POS, elements("f1", "stamp1", "主题"), "SHA256"));
		rects.add(pdf(new PDFTextPos(), PDFPosition.PDF_TEXT_POS, elements("f2", null, null), null));
		rects.add(pdf(new PDFBookmarkPos(), PDFPosition.PDF_BOOKMARK_POS, elements(null, "stamp3", null), "SHA1"));
		m.setPDFSignatureRectangles(rects);
		PDFImage img = new PDFImage();
		img.setImage(new byte[] {10, 11, 12});
		ArrayList imgs = new ArrayList();
		imgs.add(pdf(new PDFDirectPos(), PDFPosition.PDF_DIRECT_POS, img, null));
		imgs.add(pdf(new PDFTextPos(), PDFPosition.PDF_TEXT_POS, img, null));
		imgs.add(pdf(new PDFBookmarkPos(), PDFPosition.PDF_BOOKMARK_POS, img, null));
		m.setPdfImages(imgs);
		PDFVerifyResult pvr = new PDFVerifyResult();
		pvr.setFieldName("f1");
		pvr.setReturnCode(-100104);
		pvr.setIssuerSubject("CN=CA");
		pvr.setSubject("CN=用户");
		pvr.setSn(BigInteger.valueOf(0xabc));
		pvr.setNotBefore(1000);
		pvr.setNotAfter(2000);
		pvr.setB64cert("TUlJ");
		pvr.setTsatime(3000);
		ArrayList pvrs = new ArrayList();
		pvrs.add(pvr);
		m.setPDFVerifyResults(pvrs);
		m.setAPIPasswd(new byte[] {13, 14});
		m.setBankName("宁波银行");
		m.setBankID("313332");
		m.setBcHeight(12.5);
		m.setBcElementWidth(0.3);
		m.setBcDoQuietZone(true);
		m.setBcQuietZoneWidth(2.25);
		m.setBcDisplayHumanReadable(true);
		m.setBcDisplayHumanReadableStartStop(true);
		m.setBcReturnFormat(2);
		m.setBcAddCheckSUM(true);
		m.setBcWideFactor(2.5f);
		m.setBcEncodingMode(3);
		m.setBcErrorCorrectingLevel(4);
		m.setBcAspectRatio(0.75f);
		m.setBcYHeight(1.5f);
		m.setBcBarSize(5);
		m.setBcSymbology(new byte[] {15});
		m.setXmlSigID("sig1");
		m.setXmlReferenceURI("#对象");
		XMLVerifyResult xvr = new XMLVerifyResult();
		xvr.setReturnCode(1);
		xvr.setIssuerSubject("CN=CA");
		xvr.setSn(BigInteger.TEN);
		xvr.setSubject("CN=用户");
		xvr.setSigId("sig1");
		xvr.setNotBefore(4000);
		xvr.setNotAfter(5000);
		xvr.setB64cert("TUlK");
		xvr.setReference(new String[] {"#a", "#b"});
		ArrayList xvrs = new ArrayList();
		xvrs.add(xvr);
		m.setXmlVerifyResults(xvrs);
		m.setResourceName("资源");
		m.setSignCertType("SM2");
		m.setNotice("notice");
		CSRParameters csr = new CSRParameters();
		csr.setRaName("ra");
		csr.setUserName("user");
		csr.setDN("CN=csr");
		m.setCSRParameters(csr);
		HashMap stamps = new HashMap();
		stamps.put("stamp1", "QUJD");
		stamps.put("stamp3", "REVG");
		m.setPdfStamps(stamps);
		m.setAuthAttrSignTime("20240101120001");
		return m;
	}

	private static PDFSignElements elements(String field, String stamp, String subject) {
		PDFSignElements e = new PDFSignElements();
		e.setFieldName(field);
		e.setStamp(stamp);
		e.setSignSubject(subject);
		return e;
	}

	private static PDFRequest pdf(PDFPosition pos, int type, PDFObject obj, String alg) {
		pos.setType(type);
		pos.setPage(2);
		pos.setX1(10);
		pos.setY1(20);
		pos.setX2(110);
		pos.setY2(70);
		pos.setText("关键字");
		pos.setRelativePos(1);
		pos.setWidth(80);
		pos.setHeight(40);
		pos.setBookmark("bm");
		PDFRequest r = new PDFRequest();
		r.setPdfPos(pos);
		r.setPdfObj(obj);
		r.setPdfDigestAlg(alg);
		return r;
	}

	private static void assertFields(Object sent, Object got) throws Exception {
		assertEquals(sent.getClass(), got.getClass());
		for (Class c = sent.getClass(); c != Object.class; c = c.getSuperclass()) {
			Field[] f = c.getDeclaredFields();
			for (int i = 0; i < f.length; i++) {
				if (Modifier.isStatic(f[i].getModifiers()) || f[i].getName().equals("size"))
					continue;
				f[i].setAccessible(true);
				assertEquals(f[i].getName(), text(f[i].get(sent)), text(f[i].get(got)));
			}
		}
	}

	private static String text(Object o) throws Exception {
		if (o instanceof byte[])
			return Hex.toHexString((byte[]) o);
		if (o instanceof Key)
			return text(((Key) o).getEncoded());
		if (o instanceof X509Certificate)
			return text(((X509Certificate) o).getEncoded());
		if (o instanceof CSRParameters)
			return text(((CSRParameters) o).getEncoded());
		if (o instanceof PDFRequest && ((PDFRequest) o).getPdfObj() instanceof PDFImage)
			return text(((PDFRequest) o).encodeImage());
		if (o instanceof List) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < ((List) o).size(); i++)
				b.append(text(((List) o).get(i))).append('|');
			return b.toString();
		}
		return String.valueOf(o);
	}
}
