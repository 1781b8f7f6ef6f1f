// Part of the NetSign server stand-in: an error reply (result code and message).
package netsignserver;

public class ServerException extends Exception {
	private int code;

	public ServerException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
