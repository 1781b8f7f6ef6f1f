/*
 * Checks helpers of NetSignAgent, GenericCertificate and Utils that need no server: reading
 * certificates from PEM or DER, pulling certificate fields by index, and the Base64, hex and
 * file-framing encoders. Each test builds its own inputs through TestCerts, so the tests share no
 * state.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.base.util.Utils;

public class LocalHelpersTest {

	@Test
	public void certificateFields() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate made = TestCerts.cert("CN=041@Z102100099996@test@01,O=Bank,C=CN", kp.getPublic(),
				"CN=Test CA,O=Test,C=CN", kp.getPrivate(), 0x1A2B, true);
		// The PEM text is built by hand around the agent's own Base64, so generateCertificate is
		// fed both PEM and raw DER, and the next assertion requires both forms to give equal
		// certificates.
		String pem = "-----BEGIN CERTIFICATE-----\n" + NetSignAgent.base64Encode(made.getEncoded()) + "\n-----END CERTIFICATE-----";
		X509Certificate cert = NetSignAgent.generateCertificate(pem.getBytes());
		assertEquals(made, NetSignAgent.generateCertificate(made.getEncoded()));

		GenericCertificate g = new GenericCertificate(cert);
		// The bank code is the second @-separated field of the CN without its leading Z:
		// 041@Z102100099996@test@01 gives 102100099996.
		assertEquals("102100099996", g.getBankcode());
		// GenericCertificate gives the serial in upper-case hex (0x1A2B gives 1A2B), while
		// getCertificateDetail index 2 gives the same serial in lower case.
		assertEquals("1A2B", g.getSer_number());
		assertEquals(cert.getSubjectDN().toString(), g.getSubject());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(made.getNotAfter()), g.getEnd_time());
		assertEquals(NetSignAgent.base64Encode(made.getEncoded()), g.getBase64Cert());

		// By index: 1 yields "3", 2 the lower-case hex serial, 8 the issuer CN, 15 the subject O
		// and 11 notBefore as yyyyMMddHHmmss; 22 yields a value and 29 yields null.
		assertEquals("3", NetSignAgent.getCertificateDetail(cert, 1));
		assertEquals("1a2b", NetSignAgent.getCertificateDetail(cert, 2));
		assertEquals("Test CA", NetSignAgent.getCertificateDetail(cert, 8));
		assertEquals("Bank", NetSignAgent.getCertificateDetail(cert, 15));
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(made.getNotBefore()), NetSignAgent.getCertificateDetail(cert, 11));
		assertNotNull(NetSignAgent.getCertificateDetail(cert, 22));
		assertNull(NetSignAgent.getCertificateDetail(cert, 29));
		// The value is the extension's bytes as getExtensionValue returns them, still inside their
		// DER OCTET STRING, made into a String.
		assertEquals(new String(made.getExtensionValue("2.5.29.37")), NetSignAgent.GetUserInfoByOid(cert, "2.5.29.37"));
	}

	@Test
	public void badCertificateBytes() throws Exception {
		try {
			// Four bytes that are not a certificate are refused with a CertificateException, and
			// its whole message is checked.
			NetSignAgent.generateCertificate(new byte[] { 0x30, 0x10, 0, 0 });
			fail();
		} catch (CertificateException e) {
			assertEquals("Illegal code: 30 16", e.getMessage());
		}
		KeyPair kp = TestCerts.rsa();
		byte[] der = TestCerts.cert("CN=A", kp.getPublic(), "CN=A", kp.getPrivate(), 1, false).getEncoded();
		// A valid encoding followed by one extra zero byte: bytes after the certificate are
		// refused, not ignored.
		byte[] longer = new byte[der.length + 1];
		System.arraycopy(der, 0, longer, 0, der.length);
		try {
			NetSignAgent.generateCertificate(longer);
			fail();
		} catch (CertificateException e) {
			assertTrue(e.getMessage().startsWith("Illegal length: "));
		}
	}

	@Test
	public void encodingHelpers() throws Exception {
		byte[] b = { 0, 1, (byte) 0xAB, 0x7F };
		assertEquals("AAGrfw==", NetSignAgent.base64Encode(b));
		assertArrayEquals(b, NetSignAgent.base64Decode("AAGrfw=="));
		assertArrayEquals(b, PBCAgent.decodeBase64(PBCAgent.encodeBase64(b)));
		// An empty string, a single Base64 character and an empty array all give null, not an
		// empty result or an exception.
		assertNull(NetSignAgent.base64Decode(""));
		assertNull(NetSignAgent.base64Decode("A"));
		assertNull(NetSignAgent.base64Encode(new byte[0]));

		assertEquals("0001ab7f", Utils.toHexString(b));
		// The parser accepts a 0x prefix and upper-case digits, while toHexString writes lower
		// case with no prefix.
		assertArrayEquals(b, Utils.hexString2ByteArray("0x0001AB7F"));

		// The expected frame is four eight-digit fields, then the file name, then the content.
		assertEquals("00000000" + "00000026" + "00000018" + "00000005" + "a.txt" + "hello",
				new String(NetSignAgent.makePlainTextWithFile("a.txt", "hello".getBytes())));
	}
}
