/*
 * Holds the connection settings for one server: host, port, an optional password digest, a timeout
 * that defaults to 30000 and a fixed pool size of 20.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.security.MessageDigest;

public class NetSignService {
	private String host;
	private int port;
	private byte[] pwd;
	private int timeout = 30000;
	private int poolSize = 20;

	private NetSignService(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static NetSignService getInstance(String host, int port, String pwd) {
		NetSignService s = new NetSignService(host, port);
		if (pwd != null) {
			try {
				// Only the SHA-1 digest of the password's GBK bytes is kept. A null password
				// leaves pwd null, and the factory that takes a timeout never sets it.
				s.pwd = MessageDigest.getInstance("SHA1").digest(pwd.getBytes("GBK"));
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}
		return s;
	}

	public static NetSignService getInstance(String host, int port, int timeout) {
		NetSignService s = new NetSignService(host, port);
		s.timeout = timeout;
		return s;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public byte[] getPwd() {
		return pwd;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPoolSize() {
		return poolSize;
	}
}
