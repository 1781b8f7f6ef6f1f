/*
 * Checks the agent-side transport helpers in NetSignAgentUtil: checkAndZip compresses a large
 * request body and flags the request, signatureResult inflates a zipped response and refuses bytes
 * that will not inflate, and checkAndSetTSA turns Base64 timestamp text into the message's TSA
 * bytes.
 */
package nbcb.cn.com.infosec.netsign.agent;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

public class TransportTest {

	@Test
	public void zipBothWays() throws Exception {
		// Zip mode is set through a static setter on NetSignAgentRes, so it has to be set before
		// checkAndZip is called.
		NetSignAgentRes.setZipMode(1);

		byte[] small = "short".getBytes();
		NSMessage req = NetSignAgentUtil.createMessage("AttachedSignProcessor");
		// A five-byte body comes back as the very same array and leaves the request unzipped.
		assertSame(small, NetSignAgentUtil.checkAndZip(small, req));
		assertFalse(req.isZipMode());

		byte[] big = new byte[3000];
		Arrays.fill(big, (byte) 'x');
		byte[] zipped = NetSignAgentUtil.checkAndZip(big, req);
		assertTrue(req.isZipMode());
		// 3000 identical bytes compress to well under 1000.
		assertTrue(zipped.length < 1000);

		NSMessageOpt res = new NSMessageOpt();
		res.setZipMode(true);
		res.setCryptoText(zipped);
		assertArrayEquals(big, NetSignAgentUtil.signatureResult(res).getByteArrayResult("Base64_Signed_Text"));
		// Three arbitrary bytes are not a valid compressed stream, so inflating them fails with
		// -1013.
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
		// A null token leaves the request marked as not using TSA.
		NetSignAgentUtil.checkAndSetTSA(null, req);
		assertFalse(req.getUsedTSA());
		assertNull(req.getTSAText());
		NetSignAgentUtil.checkAndSetTSA("AAGrfw==", req);
		assertTrue(req.getUsedTSA());
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xAB, 0x7F }, req.getTSAText());
		try {
			// A single Base64 character cannot be decoded, so the call fails with -1011.
			NetSignAgentUtil.checkAndSetTSA("A", req);
			fail();
		} catch (NetSignAgentException e) {
			assertEquals(-1011, e.getErrorCode());
		}
	}
}
