package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

public class TransportTest {

	@Test
	public void zipAndEncryptBothWays() throws Exception {
		Security.addProvider(new InfosecProvider());
		KeyPair kp = TestCerts.rsa();
		File f = File.createTempFile("enc", ".cer");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(TestCerts.cert("CN=Enc", kp.getPublic(), "CN=Enc", kp.getPrivate(), 2, false).getEncoded());
		out.close();
		NetSignAgentRes.setEncryptMode(f.getPath());
		NetSignAgentRes.setZipMode(1);

		byte[] small = "short".getBytes();
		NSMessage req = NetSignAgentUtil.createMessage("AttachedSignProcessor");
		assertEquals("request", req.getType());
		assertEquals(1, req.getCommunicateMode());
		assertSame(small, NetSignAgentUtil.checkAndZip(small, req));
		assertFalse(req.isZipMode());

		byte[] big = new byte[3000];
		Arrays.fill(big, (byte) 'x');
		byte[] wire = NetSignAgentUtil.checkAndEncrypt(NetSignAgentUtil.checkAndZip(big, req), req);
		assertTrue(req.isZipMode());
		assertEquals(0, req.getCommunicateMode());
		assertTrue(wire.length < 1000);

		// the server's side: RSA/PKCS#1 session key, SHA1 key hash, RC4, then inflate
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		byte[] key = rsa.doFinal(req.getEncKey());
		assertArrayEquals(MessageDigest.getInstance("SHA1").digest(key), req.getKeyHash());
		Cipher rc4 = Cipher.getInstance("RC4", "INFOSEC");
		rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
		byte[] zipped = rc4.doFinal(wire);

		NSMessageOpt res = new NSMessageOpt();
		res.setZipMode(true);
		res.setCryptoText(zipped);
		assertArrayEquals(big, NetSignAgentUtil.signatureResult(res).getByteArrayResult("Base64_Signed_Text"));
		res.setCommunicateMode(0);
		res.setCryptoText(wire);
		assertArrayEquals(big, NetSignAgentUtil.signatureResult(res).getByteArrayResult("Base64_Signed_Text"));
		res.setCryptoText(new byte[] { 1, 2, 3 });
		try {
			NetSignAgentUtil.signatureResult(res);
			fail();
		} catch (NetSignAgentException e) {
			assertEquals(-1013, e.getErrorCode());
		}
	}

	@Test
	public void tsaToken() throws Exception {
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		NetSignAgentUtil.checkAndSetTSA(null, req);
		NetSignAgentUtil.checkAndSetTSA("", req);
		assertFalse(req.getUsedTSA());
		assertNull(req.getTSAText());
		NetSignAgentUtil.checkAndSetTSA("AAGrfw==", req);
		assertTrue(req.getUsedTSA());
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xAB, 0x7F }, req.getTSAText());
		try {
			NetSignAgentUtil.checkAndSetTSA("A", req);
			fail();
		} catch (NetSignAgentException e) {
			assertEquals(-1011, e.getErrorCode());
		}
	}
}
