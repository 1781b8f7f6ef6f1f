/*
 * Checked exception for server-processing failures; its error code stays -1 when it is built with
 * only a message.
 */
package nbcb.cn.com.infosec.netsign.agent.exception;

public class ServerProcessException extends Exception
{
	private int errorCode = -1;

	public ServerProcessException(String message) {
		super(message);
	}

	public ServerProcessException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
