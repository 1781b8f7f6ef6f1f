/*
 * Runs each exchange on its own TCP connection: connect, send one message, read one reply, then
 * close in finally. checkResult runs only after that, so a server-side error is reported once the
 * connection is already closed. Failures map to codes: -1000 for an unknown host, -1001 for any
 * other connect error, -1003 for send, -1004 for a read IOException and -1005 for
 * ClassNotFoundException on a reply. One public overload targets the configured server and another
 * an explicit host, port and timeout. The overload that takes a PoolCommunicator always throws.
 */
package nbcb.cn.com.infosec.netsign.agent.communication;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.communication.Communicator;
import nbcb.cn.com.infosec.netsign.communication.multiple.MultiCommunicator;

public class APIToServerNonePoolImpl extends APIToServer {
    /**
     * The constructor connects at once, so only the read timeout from getTimeout is set
     * afterwards; getConnectTimeout plays no part here. A timeout of 0 lets reads block with no
     * limit.
     */
    private Communicator getConnection() throws NetSignAgentException {
        try {
            Socket socket = new Socket(APIToServer.getHost(), APIToServer.getPort());
            socket.setSoTimeout(getTimeout());
            socket.setTcpNoDelay(true);

            return new MultiCommunicator(socket);

        } catch (IOException ioEx) {

            // UnknownHostException is a subclass of IOException and is tested first, so it gets
            // -1000 instead of -1001.
            if (ioEx instanceof UnknownHostException) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                        -1000).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1000, ioEx.getMessage());
            }

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                    -1001).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1001, ioEx.getMessage());
        }
    }

    /**
     * Same as the no-argument version, but with the host, port and read timeout the caller gives
     * instead of the static settings.
     */
    private Communicator getConnection(String host, int port, int timeout) throws NetSignAgentException {
        try {
            Socket socket = new Socket(host, port);
            socket.setSoTimeout(timeout);
            socket.setTcpNoDelay(true);

            return new MultiCommunicator(socket);

        } catch (IOException ioEx) {

            if (ioEx instanceof UnknownHostException) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                        -1000).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1000, ioEx.getMessage());
            }

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                    -1001).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1001, ioEx.getMessage());
        }
    }

    /**
     * Same again, but with a fixed read timeout of 30000 ms, which is 30 seconds.
     */
    private Communicator getConnection(String host, int port) throws NetSignAgentException {
        try {
            Socket socket = new Socket(host, port);
            socket.setSoTimeout(30000);
            socket.setTcpNoDelay(true);

            return new MultiCommunicator(socket);

        } catch (IOException ioEx) {

            if (ioEx instanceof UnknownHostException) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                        -1000).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1000, ioEx.getMessage());
            }

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" New connection failed, ").append("the error code is ").append(
                    -1001).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1001, ioEx.getMessage());
        }
    }

    /**
     * 仅连接池实现支持此方法
     */
    public AbstractMessage sendAndRecv(AbstractMessage req, ConnectionPool.PoolCommunicator comm) throws NetSignAgentException, ServerProcessException {
        // Only the text of the NoSuchMethodException goes into the thrown exception; the exception
        // itself is not attached.
        throw new NetSignAgentException(new NoSuchMethodException("Only available for APIToServerPooledImpl").getMessage());
    }
    
    public AbstractMessage sendAndRecv(AbstractMessage req, String host, int port, int timeout) throws NetSignAgentException, ServerProcessException {
        Communicator comm = null;

        AbstractMessage res = null;

        try {

            // If connecting fails, comm stays null; the finally block then passes null to close,
            // which ignores it.
            comm = getConnection(host, port, timeout);

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Before Send message, ").append("the message content is ").toString(), req);
            try {
                comm.send(req);
            } catch (IOException ioEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Send message failed, ").append("the error code is ").append(
                        -1003).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                // A send failure stops the exchange with no retry on this path, unlike the pooled
                // version.
                throw new NetSignAgentException(-1003, ioEx.getMessage());
            }

            try {
                res = comm.recv();
            } catch (IOException ioEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                        -1004).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1004, ioEx.getMessage());
            } catch (ClassNotFoundException clsEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                        -1005).append(", the error is ").append(clsEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1005, clsEx.getMessage());
            }
        }        finally {
            // Runs on success and on every failure above, so the socket is released before the
            // reply is logged or checked.
            close(comm);
        }
        NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" After recieve message, ").append("the message content is ").toString(), res);

        // A reply with a negative result reaches here only after a successful read and becomes a
        // ServerProcessException.
        checkResult(res);
        return res;
    }
    
    /**
     * @see APIToServer#sendAndRecv(AbstractMessage)
     */
    public AbstractMessage sendAndRecv(AbstractMessage req) throws NetSignAgentException, ServerProcessException {
        Communicator comm = null;

        AbstractMessage res = null;

        try {
            // Uses the host, port and timeout that initConnections stored.
            comm = getConnection();

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Before Send message, ").append("the message content is ").toString(), req);
            try {
                comm.send(req);
            } catch (IOException ioEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Send message failed, ").append("the error code is ").append(
                        -1003).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1003, ioEx.getMessage());
            }

            try {
                res = comm.recv();
            } catch (IOException ioEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                        -1004).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1004, ioEx.getMessage());
            } catch (ClassNotFoundException clsEx) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                        -1005).append(", the error is ").append(clsEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1005, clsEx.getMessage());
            }
        }        finally {
            // The closing, logging and result check that follow work as in the explicit-host
            // overload above.
            close(comm);
        }
        NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" After recieve message, ").append("the message content is ").toString(), res);

        checkResult(res);
        return res;
    }
}
