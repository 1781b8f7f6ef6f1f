/*
 * Keeps one socket connection to a single NSService and swaps request and reply messages over it.
 * Every network failure becomes a NetSignAgentException with a code specific to the phase and
 * cause. A service is bound through the constructor or setService, and each of these calls
 * openConnection, retrying once after a 100 ms pause. createThinCommunitor walks a ServiceSelector
 * until one service connects. sendMessage then works on the shared conn field, and each outcome
 * updates the service's status and last-test time, while openConnection and close keep the
 * service's connection count in step.
 */
package nbcb.cn.com.infosec.netsign.agent.newcommunitor;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.logger.ConnectionLogger;
import nbcb.cn.com.infosec.netsign.agent.resource.AgentErrorRes;
import nbcb.cn.com.infosec.netsign.agent.service.NSPSService;
import nbcb.cn.com.infosec.netsign.agent.service.NSService;
import nbcb.cn.com.infosec.netsign.agent.service.ServiceSelector;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.communication.Communicator;
import nbcb.cn.com.infosec.netsign.communication.multiple.MultiCommunicator;

public class ThinCommunitor implements AgentCommunitor {

	private NSService service;
	private Communicator conn;

	/**
	 * These texts are matched without regard to case against SocketException messages to pick a
	 * more specific code, and a message that matches none falls back to the generic send or
	 * receive code.
	 */
	public static final String SOCKET_CLOSED = "Socket is closed";
	public static final String CONNECTION_RESET = "Connection reset";
	public static final String SOCKET_WRITE_ERROR = "Connect reset by peer:Socket write error";
	public static final String SOCKET_BROKEN_PIPE = "Broken pipe";
	public static final String TOO_MANY_OPEN_FILE = "Too many open files";

	/**
	 * Connects at once: if the first attempt fails with any exception, it waits 100 ms and tries
	 * once more, and a second failure propagates to the caller.
	 */
	public ThinCommunitor(NSService service) throws NetSignAgentException {
		this.service = service;
		ConnectionLogger.log(new String[] { "$TNAME", ": NetSignAgent connecting to ", "$SERVICE", "." }, service);
		try {
			openConnection();
		} catch (Exception e) {
			try {
				// An interrupted sleep is ignored, so the retry still happens.
				Thread.sleep(100);
			} catch (Exception e1) {
			}
			openConnection();
		}
	}

	/**
	 * Leaves service and conn null, so setService must run before sendMessage or openConnection,
	 * as createThinCommunitor does.
	 */
	public ThinCommunitor() {
	}

	/**
	 * Tries services in the order the selector yields them, binding tc to the first that connects.
	 * Each failure is printed, logged and remembered, so if all fail the last failure is rethrown,
	 * and if the selector yields nothing ALL_SERVICE_INAVAILABLE is thrown. Example: the selector
	 * yields A then B, A refuses the connection and B accepts, so tc ends bound to B.
	 */
	public static void createThinCommunitor(ServiceSelector selector, ThinCommunitor tc)
			throws NetSignAgentException {
		NSService service = null;
		NetSignAgentException exception = null;
		while ((service = selector.nextService()) != null) {
			try {
				tc.setService(service);
				return;
			} catch (NetSignAgentException e) {
				e.printStackTrace(System.out);
				ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", e.toString(), "]." },
						service);
				exception = e;
			}
		}
		if (exception != null) {
			throw exception;
		} else {
			throw new NetSignAgentException(AgentErrorRes.ALL_SERVICE_INAVAILABLE, "all service are inavailable");
		}
	}

	public NSService getService() {
		return service;
	}

	public void setService(NSService service) throws NetSignAgentException {
		// The field is set before connecting, so logging and openConnection already use the new
		// service, and it stays set even if both attempts fail.
		this.service = service;
		ConnectionLogger.log(new String[] { "$TNAME", ": NetSignAgent connecting to ", "$SERVICE", "." }, service);
		try {
			openConnection();
		} catch (Exception e) {
			try {
				Thread.sleep(100);
			} catch (Exception e1) {
			}
			openConnection();
		}
	}

	/**
	 * Only an NSPSService carries an API password, and other services leave the message unchanged.
	 */
	private void setPassword(NSMessage msg, NSService service) {
		if (service instanceof NSPSService) {
			NSPSService pss = (NSPSService) service;
			msg.setApiPasswd(pss.getApiPasswd());
		}
	}

	/**
	 * Synchronized so threads sharing this instance cannot interleave a send and a receive on the
	 * single connection. Any failure marks the service down and rethrows with a send or receive
	 * code. Only a full round trip marks it up again.
	 */
	public synchronized NSMessageOpt sendMessage(NSMessage msg) throws NetSignAgentException {

		service.setLastTestTime(System.currentTimeMillis());
		setPassword(msg, service);
		NSMessageOpt res = null;
		// The SocketException and SocketTimeoutException clauses must stay ahead of the
		// IOException clause, which would otherwise catch both and report them only as generic
		// errors.
		try {
			conn.send(msg);
		} catch (SocketException skEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", skEx.toString(), "]." }, service);
			if (SOCKET_CLOSED.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_SOCKETCLOSED, skEx.getMessage());
			else if (CONNECTION_RESET.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_CONNECTIONRESET, skEx.getMessage());
			else if (SOCKET_WRITE_ERROR.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_CONNECTIONRESET_BY_PEER, skEx.getMessage());
			else if (SOCKET_BROKEN_PIPE.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_BROKENPIPE, skEx.getMessage());
			else if (TOO_MANY_OPEN_FILE.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_TOOMANYOPENFILES, skEx.getMessage());
			else {
				throw new NetSignAgentException(AgentErrorRes.SEND_MSG_ERROR, skEx.getMessage());
			}
		} catch (SocketTimeoutException stEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", stEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.SEND_MSG_TIMEOUT, stEx.getMessage());
		} catch (IOException ioEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", ioEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.SEND_MSG_ERROR, ioEx.getMessage());
		} catch (Exception ex) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", ex.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.SEND_MSG_ERROR, ex.getMessage());
		}
		try {
			// A reply of another type throws ClassCastException, which the final clause reports as
			// RECV_MSG_ERROR.
			res = (NSMessageOpt)conn.recv();
		} catch (SocketException skEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent receive message failed from ", "$SERVICE", " caused by [", skEx.toString(), "]." }, service);
			if (SOCKET_CLOSED.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_SOCKETCLOSED, skEx.getMessage());
			else if (CONNECTION_RESET.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_CONNECTIONRESET, skEx.getMessage());
			else if (SOCKET_WRITE_ERROR.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_CONNECTIONRESET_BY_PEER, skEx.getMessage());
			else if (SOCKET_BROKEN_PIPE.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_BROKENPIPE, skEx.getMessage());
			else if (TOO_MANY_OPEN_FILE.equalsIgnoreCase(skEx.getMessage()))
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_TOOMANYOPENFILES, skEx.getMessage());
			else {
				throw new NetSignAgentException(AgentErrorRes.RECV_MSG_ERROR, skEx.getMessage());
			}
		} catch (SocketTimeoutException stEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent receive message failed from ", "$SERVICE", " caused by [", stEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.RECV_MSG_TIMEOUT, stEx.getMessage());
		} catch (IOException ioEx) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent receive message failed from ", "$SERVICE", " caused by [", ioEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.RECV_MSG_ERROR, ioEx.getMessage());
		} catch (ClassNotFoundException clsEx) {
			// Unlike the other receive failures, this leaves the service status unchanged and logs
			// nothing.
			throw new NetSignAgentException(AgentErrorRes.INVALID_MSG_CLASS, clsEx.getMessage());
		} catch (Exception ex) {
			service.setStatus(false);
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent receive message failed from ", "$SERVICE", " caused by [", ex.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.RECV_MSG_ERROR, ex.getMessage());
		}

		res.getNotice();

		// Reached only after both the send and the receive succeeded.
		service.setStatus(true);
		return res;
	}

	/**
	 * Counts the connection first and undoes the count on every failure path, so the count grows
	 * only for established connections. The service timeout bounds the connect and also becomes
	 * the read timeout for later recv calls. TCP_NODELAY sends small messages without delay, and a
	 * linger of zero makes close reset the connection at once.
	 */
	public void openConnection() throws NetSignAgentException {
		service.addConnCount();
		try {
			InetSocketAddress isa = new InetSocketAddress(service.getIp(), service.getPort());
			Socket socket = new Socket();
			socket.setSoTimeout(service.getTimeout());
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 0);
			socket.connect(isa, service.getTimeout());
			conn = new MultiCommunicator(socket);
			ConnectionLogger.log(new String[] { "$TNAME", ": NetSignAgent connecting to ", "$SERVICE", " successed." }, service);
		} catch (BindException bindEx) {
			service.reduceConnCount();
			service.setLastTestTime(System.currentTimeMillis());
			service.setStatus(false);
			try {
				// Closes whatever communicator conn still holds, and any error from that close,
				// including a null conn, is swallowed so the connect error is what reaches the
				// caller.
				conn.close();
			} catch (Exception localException) {
			}

			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", bindEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.ADDRESS_IN_USE, bindEx.getMessage());
		} catch (ConnectException cntEx) {
			service.reduceConnCount();
			service.setLastTestTime(System.currentTimeMillis());
			service.setStatus(false);
			try {
				conn.close();
			} catch (Exception localException1) {
			}

			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", cntEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.CONNECTION_REFUSED, cntEx.getMessage());
		} catch (SocketTimeoutException stEx) {
			service.reduceConnCount();
			service.setLastTestTime(System.currentTimeMillis());
			service.setStatus(false);
			try {
				conn.close();
			} catch (Exception localException2) {
			}
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", stEx.toString(), "]." }, service);
			throw new NetSignAgentException(AgentErrorRes.CONNECT_TIMEOUT, stEx.getMessage());
		} catch (Exception ioEx) {
			service.reduceConnCount();
			service.setLastTestTime(System.currentTimeMillis());
			service.setStatus(false);
			try {
				conn.close();
			} catch (Exception localException3) {
			}
			ConnectionLogger.logForce(new String[] { "$TNAME", ": NetSignAgent connect to ", "$SERVICE", " failed caused by [", ioEx.toString(), "]." }, service);
			if ((ioEx instanceof UnknownHostException)) {
				throw new NetSignAgentException(AgentErrorRes.INVALID_SERVER_IP, ioEx.getMessage());
			}
			throw new NetSignAgentException(AgentErrorRes.NEW_CONNECTION_ERROR, ioEx.getMessage());
		}
	}

	/**
	 * Decrements the count only while conn is open, so closing twice or before any connection does
	 * not decrement again, and all errors are swallowed.
	 */
	public void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				service.reduceConnCount();
			}
			ConnectionLogger.log(new String[] { "$TNAME", ": NetSignAgent disconnect from ", "$SERVICE", "." }, service);
			if (conn != null) {
				conn.close();
			}
		} catch (Exception localException) {
		}
	}
}
