package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

public class ResultBuilderTest {

	@Test
	public void builderKeys() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate cert = TestCerts.cert("CN=Signer,C=CN", kp.getPublic(), "CN=CA,C=CN", kp.getPrivate(), 10, false);
		byte[] ct = { 0x30, 3, 1, 2, 3 };
		NSMessageOpt res = new NSMessageOpt();
		res.setResult(0);
		res.setCryptoText(ct);
		res.setPlainText("plain".getBytes());
		res.setSignSubject("CN=Signer,C=CN");
		res.setSignSerNumber("0A");
		res.setSignIssuerSubject("CN=CA,C=CN");
		res.setSignStartTime("20240101000000");
		res.setSignEndTime("20250101000000");

		NetSignResult r = NetSignAgentUtil.signatureResult(res);
		assertEquals("MAMBAgM=", r.getStringResult("Base64_Signed_Text"));
		assertArrayEquals(ct, r.getByteArrayResult("Base64_Signed_Text"));
		assertEquals("0", r.getResult("Result_Num"));
		assertArrayEquals(ct, NetSignAgentUtil.xmlSignatureResult(res).getByteArrayResult("Base64_Signed_Text"));
		assertArrayEquals(ct, NetSignAgentUtil.pdfSignatureResult(res).getByteArrayResult("Base64_Signed_Text"));
		assertArrayEquals(ct, NetSignAgentUtil.pdfEncryptResult(res).getByteArrayResult("Pdf_Encrypt_Text"));
		assertEquals("MAMBAgM=", NetSignAgentUtil.envelopeResult(res).getStringResult("Base64_Enveloped_Text"));

		r = NetSignAgentUtil.attachedVerifyResult(res);
		assertEquals("plain", new String((byte[]) r.getResult("Byte_Array_Plain_Text")));
		assertEquals("CN=Signer,C=CN", r.getStringResult("Sign_Subject"));
		assertEquals("0A", r.getStringResult("Sign_Ser_Number"));
		assertEquals("CN=CA,C=CN", r.getStringResult("Sign_Issuer_Subject"));
		assertEquals("20240101000000", r.getStringResult("Sign_Start_Time"));
		assertEquals("20250101000000", r.getStringResult("Sign_End_Time"));
		assertNull(r.getSignCert());
		res.setCert(cert);
		assertEquals(cert, NetSignAgentUtil.attachedVerifyResult(res).getSignCert());
		assertEquals("CN=Signer,C=CN", NetSignAgentUtil.detachedVerifyResult(res).getStringResult("Sign_Subject"));
		assertEquals("plain", new String(NetSignAgentUtil.decryptEnvelopeResult(res).getByteArrayResult("Byte_Array_Plain_Text")));

		res.setResult(5);
		assertEquals(5, NetSignAgentUtil.rawVerifyResult(res).getResult());
		res.setBcSymbology(new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, NetSignAgentUtil.barcodeResult(res).getByteArrayResult("Byte_Array_Bar_Code"));
		ArrayList list = new ArrayList();
		res.setPDFVerifyResults(list);
		res.setXmlVerifyResults(list);
		assertSame(list, NetSignAgentUtil.pdfVerifyResult(res));
		assertSame(list, NetSignAgentUtil.xmlVerifyResult(res));

		res.setCryptoText("p10:pub".getBytes());
		assertArrayEquals(new String[] { "p10", "pub" }, NetSignAgentUtil.genKeyPairResult(res));
		res.setCryptoText("pub:".getBytes());
		assertArrayEquals(new String[] { "pub", "" }, NetSignAgentUtil.genKeyPairResult(res));
	}

	@Test
	public void transValueAndDN() {
		byte[] v = { 0, 0, 0, 2, 'a', 'b', 0, 0, 0, 0, 0, 0, 0, 5, 'c' };
		byte[][] parts = NetSignAgentUtil.splitTextFromTransValue(v);
		assertEquals(2, parts.length);
		assertEquals("ab", new String(parts[0]));
		assertEquals(0, parts[1].length);
		assertNull(NetSignAgentUtil.splitTextFromTransValue(null));

		String dn = "CN=User, O=Bank, C=CN";
		assertEquals(dn, NetSignAgentUtil.getDN(dn));
		NetSignAgentRes.setOrderDN(1);
		assertEquals("C=CN,O=Bank,CN=User", NetSignAgentUtil.getDN(dn));
		assertEquals("C=CN,O=Bank,CN=User", NetSignAgentUtil.getDN("C=CN,O=Bank,CN=User"));
		NetSignAgentRes.setOrderDN(2);
		assertEquals("CN=User,O=Bank,C=CN", NetSignAgentUtil.getDN("C=CN,O=Bank,CN=User"));
		assertEquals("CN=User,O=Bank,C=CN", NetSignAgentUtil.getDN(dn));
		NetSignAgentRes.setOrderDN(0);
	}
}
