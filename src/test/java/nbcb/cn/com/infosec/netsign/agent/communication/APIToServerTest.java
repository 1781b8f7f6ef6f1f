/*
 * Configures APIToServer from Properties, first unpooled and then pooled, and sends an
 * attached-sign request. It checks that the returned CMS data carries the plaintext and that the
 * server refuses an unknown processor name.
 */
package nbcb.cn.com.infosec.netsign.agent.communication;

import static org.junit.Assert.*;

import java.util.Properties;

import netsignserver.StandIn;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.NSMessage;

/** Job 3, the older transport: APIToServer, pooled and not, sending to the stand-in. */
public class APIToServerTest {

	@Test
	public void sendAndReceive() throws Exception {
		String[] pooled = { "false", "true" };
		for (int i = 0; i < pooled.length; i++) {
			Properties p = new Properties();
			p.setProperty("ip", "127.0.0.1");
			p.setProperty("port", "" + StandIn.start().getPort());
			p.setProperty("timeout", "5000");
			p.setProperty("pooled", pooled[i]);
			// initConnections runs on each pass before getInstance, so the second pass sends with
			// the pooled setting.
			APIToServer.initConnections(p);
			NSMessage req = NetSignAgentUtil.createMessage("AttachedSignProcessor");
			req.setPlainText("legacy".getBytes());
			NSMessage res = (NSMessage) APIToServer.getInstance().sendAndRecv(req);
			assertEquals("legacy", new String((byte[]) new CMSSignedData(res.getCryptoText()).getSignedContent().getContent()));
			try {
				APIToServer.getInstance().sendAndRecv(NetSignAgentUtil.createMessage("NoSuchProcessor"));
				fail();
			} catch (ServerProcessException e) {
				// -100002 is the code the server returns for a processor name it does not know.
				assertEquals(-100002, e.getErrorCode());
			}
		}
	}
}
