/*
 * Wraps attached-signature verification in a single call that returns the numeric Result_Num
 * field.
 */
package nbcb.com.infosec;

import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class NetSignAgent {

	public NetSignAgent() {
	}

	public int NetSignSignVerify(String _signed) {
		// Stays -1 when initialization, verification or parsing of Result_Num throws; the
		// exception is only logged.
		int ret = -1;
		try {
			new nbcb.cn.com.infosec.netsign.agent.NetSignAgent();
			nbcb.cn.com.infosec.netsign.agent.NetSignAgent.initialize();
			NetSignResult verifyResult = nbcb.cn.com.infosec.netsign.agent.NetSignAgent.attachedVerify(_signed, null,
					false);
			ret = Integer.parseInt((String) verifyResult
					.getResult("Result_Num"));
		} catch (Exception _ex) {
			ConsoleLogger.logException(_ex);
		}
		return ret;
	}

}
