/*
 * Checked exception for agent-side failures; its error code stays -1 when it is built with only a
 * message.
 */
package nbcb.cn.com.infosec.netsign.agent.exception;

public class NetSignAgentException extends Exception
{
	private int errorCode = -1;

	public NetSignAgentException(String message) {
		super(message);
	}

	public NetSignAgentException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
