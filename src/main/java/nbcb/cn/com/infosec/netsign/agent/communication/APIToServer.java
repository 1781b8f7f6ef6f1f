/*
 * Keeps the server address and timeout settings in static fields that initConnections fills from
 * Properties. Every instance shares them, and the subclasses read them through package-private
 * getters. getInstance checks the pooled flag on each call and builds either the pooled or the
 * non-pooled subclass. Both subclasses use checkResult to turn a server-side error result into an
 * exception, and close to release a communicator. initConnections should run first: until then
 * pooled is true, host is null, port and timeouts are 0, and maxConnections is 50.
 */
package nbcb.cn.com.infosec.netsign.agent.communication;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.communication.Communicator;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**
 * 向服务端发送消息并接受服务端的返回消息
 */
public abstract class APIToServer {
	/**
	 * Property keys read by initConnections.
	 */
	public final static String SERVER_IP = "ip";

	public final static String SERVER_PORT = "port";

	public final static String WAIT_TIMEOUT = "timeout";

	public final static String CONNECT_TIMEOUT = "connecttimeout";

	public final static String MAX_CONN_NUMBER = "maxconn";

	public final static String IS_POOLED = "pooled";

	private static Properties connItem = null;

	private static String host = null;

	private static int port = 0;

	public static int timeout = 0;

	private static int connectTimeout = 0;

	/**
	 * Used when the "maxconn" key is absent or the mode is not pooled.
	 */
	private static int maxConnections = 50;

	private static boolean pooled = true;

	/**
	 * 服务端ip或者主机名
	 * 
	 * @return String
	 */
	static String getHost() {
		return host;
	}

	/**
	 * 服务端端口
	 * 
	 * @return int
	 */
	static int getPort() {
		return port;
	}

	/**
	 * 读取服务端返回的超时时间
	 * 
	 * @return int
	 */
	static int getTimeout() {
		return timeout;
	}

	/**
	 * 最大连接池链接数
	 * 
	 * @return int
	 */
	static int getMaxConnectons() {
		return maxConnections;
	}

	/**
	 * 是否是连接池模式
	 * 
	 * @return boolean
	 */
	static boolean isPooled() {
		return pooled;
	}

	/**
	 * 连接超时时间
	 * 
	 * @return int
	 */
	static int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 初始化连接参数
	 * 
	 * @param prop
	 * @throws NetSignAgentException
	 */

	public static void initConnections(Properties prop)
			throws NetSignAgentException {
		// 获取IP地址
		if (prop.containsKey(APIToServer.SERVER_IP)) {
			// The host changes only when the key is present; otherwise the earlier value stays.
			host = prop.getProperty(APIToServer.SERVER_IP);
		}

		// new Boolean(String) is true only for "true" in any case, and false for a missing key.
		// So, unlike the other keys, leaving out "pooled" switches the mode to non-pooled.
		pooled = new Boolean(prop.getProperty(APIToServer.IS_POOLED))
				.booleanValue();

		// 获取服务端口
		try {
			if (prop.containsKey(APIToServer.SERVER_PORT)) {
				// Fields set before a parse failure keep their new values. For example, a bad port
				// leaves the new host and pooled flag in place.
				port = Integer
						.parseInt(prop.getProperty(APIToServer.SERVER_PORT));
			}
		} catch (NumberFormatException numEx) {
			throw new NetSignAgentException("Invalid ServerPort value: "
					+ prop.getProperty(APIToServer.SERVER_PORT));
		}
		// 获取超时时间
		try {
			if (prop.containsKey(APIToServer.WAIT_TIMEOUT)) {
				timeout = Integer
						.parseInt(prop.getProperty(APIToServer.WAIT_TIMEOUT));
			}
		} catch (NumberFormatException numEx) {
			throw new NetSignAgentException("Invalid Timeout value: "
					+ prop.getProperty(APIToServer.WAIT_TIMEOUT));
		}
		// 获取连接超时时间
		try {
			if (prop.containsKey(APIToServer.CONNECT_TIMEOUT)) {
				connectTimeout = Integer.parseInt(prop
						.getProperty(APIToServer.CONNECT_TIMEOUT));
			}
		} catch (NumberFormatException numEx) {
			throw new NetSignAgentException("Invalid Connect Timeout value: "
					+ prop.getProperty(APIToServer.CONNECT_TIMEOUT));
		}
		// 获取连接池最大连接数
		if (isPooled()) {
			try {
				if (prop.containsKey(APIToServer.MAX_CONN_NUMBER)) {
					maxConnections = Integer.parseInt(prop
							.getProperty(APIToServer.MAX_CONN_NUMBER));
				}
			} catch (NumberFormatException numEx) {
				throw new NetSignAgentException("Invalid MaxConnection number: "
						+ prop.getProperty(APIToServer.MAX_CONN_NUMBER));
			}
		}
	}

	/**
	 * 按配置返回连接池或非连接池实现
	 */
	public static APIToServer getInstance() {
		// A new object is built on each call, based on whatever pooled value initConnections last
		// set.
		if (isPooled()) {
			return new APIToServerPooledImpl();
		} else {
			return new APIToServerNonePoolImpl();
		}
	}

	/**
	 * 发送消息和接受消息
	 * 
	 * @param req
	 *            AbstractMessage对象
	 * @return AbstractMessage
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public abstract AbstractMessage sendAndRecv(AbstractMessage req)
			throws NetSignAgentException, ServerProcessException;

	/**
	 * 发送消息和接受消息
	 * 
	 * @param req
	 *            AbstractMessage对象
	 * @param comm
	 *            连接池对象PoolCommunicator
	 * @return AbstractMessage
	 * @throws NetSignAgentException
	 * @throws ServerProcessException
	 */
	public abstract AbstractMessage sendAndRecv(AbstractMessage req,
			ConnectionPool.PoolCommunicator comm) throws NetSignAgentException,
			ServerProcessException;

	/**
	 * Any negative result counts as a server failure, and zero or above passes. For example, a
	 * result of -5 is written to the debug writer, if one is set, and thrown as
	 * ServerProcessException(-5, message).
	 */
	void checkResult(AbstractMessage res) throws ServerProcessException {
		if (res.getResult() < 0) {
			if (NetSignAgent.getDebugWriter() != null) {
				NetSignAgent.getDebugWriter()
						.println(
								(new StringBuffer()).append(new Date())
										.append(" Server process failed, ")
										.append("the error code is ")
										.append(res.getResult()).append(
												", the error is ").append(
												res.getErrMsg()).toString());
			}
			throw new ServerProcessException(res.getResult(), res.getErrMsg());
		}
	}

	/**
	 * A null communicator is skipped. An IOException from closing is only logged, so cleanup never
	 * replaces the exception or result of the exchange.
	 */
	void close(Communicator comm) {
		if (comm != null) {
			try {
				comm.close();
			} catch (IOException eio) {
				ConsoleLogger.logException(eio);
			}
		}
	}
}
