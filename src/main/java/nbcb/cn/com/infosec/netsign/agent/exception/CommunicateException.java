/*
 * Checked exception carrying an optional message and no extra fields.
 */
package nbcb.cn.com.infosec.netsign.agent.exception;

public class CommunicateException extends Exception
{

	public CommunicateException() {
		super();
	}

	public CommunicateException(String message) {
		super(message);
	}

}
