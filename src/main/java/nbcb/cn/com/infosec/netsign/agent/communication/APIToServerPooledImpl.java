/*
 * Runs exchanges over connections from the ConnectionPool singleton. The one-argument sendAndRecv
 * borrows a connection, passes it to the two-argument overload and calls close on it in finally.
 * The two-argument overload retries once: if sending or reading on the given connection throws an
 * IOException, it calls realyClose on it, opens a fresh connection with newConnection, sends again
 * and reads. A second failure is not retried and becomes a NetSignAgentException. Codes used are
 * -1000 for an unknown host, -1002 when the pool cannot supply a connection, -1001 when a fresh
 * connection fails, -1003 for send, -1004 for a read IOException and -1005 for
 * ClassNotFoundException.
 */
package nbcb.cn.com.infosec.netsign.agent.communication;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

class APIToServerPooledImpl extends APIToServer {
    /**
     * Borrows through the pool's getConnection. An UnknownHostException gives -1000; any other
     * IOException, or an interrupt while waiting, gives -1002.
     */
    private ConnectionPool.PoolCommunicator getConnection() throws NetSignAgentException {

        try {
            return (ConnectionPool.getInstance().getConnection());
        } catch (IOException ioEx) {
            ConsoleLogger.logException(ioEx);

            if (ioEx instanceof UnknownHostException) {
                NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Get connection failed, ").append("the error code is ").append(
                        -1000).append(", the error is ").append(ioEx.getMessage()).toString(), null);

                throw new NetSignAgentException(-1000, ioEx.getMessage());
            }

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Get connection failed, ").append("the error code is ").append(
                    -1002).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1002, ioEx.getMessage());

        } catch (InterruptedException interEx) {
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Get connection failed, ").append("the error code is ").append(
                    -1002).append(", the error is ").append(interEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1002, interEx.getMessage());
        }
    }

    /**
     * Asks the pool for a fresh connection instead of a borrowed one, so a connect failure maps to
     * -1001, not -1002.
     */
    private ConnectionPool.PoolCommunicator newConnection() throws NetSignAgentException {
        try {
            return (ConnectionPool.getInstance().newConnection());
        } catch (IOException ioEx) {
            ConsoleLogger.logException(ioEx);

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
     * Used only for the retry. Failures here are final: connect errors keep their -1000 or -1001
     * code, and a send error becomes -1003.
     */
    private ConnectionPool.PoolCommunicator sendNew(AbstractMessage req) throws NetSignAgentException {
        ConnectionPool.PoolCommunicator comm = newConnection();
        try {
            comm.send(req);
        } catch (IOException ioEx) {
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Send message failed, ").append("the error code is ").append(
                    -1003).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1003, ioEx.getMessage());
        }
        return comm;
    }


    /**
     * The read for the retry connection. It maps errors to -1004 or -1005 without a further
     * attempt.
     */
    private AbstractMessage recv(ConnectionPool.PoolCommunicator comm) throws NetSignAgentException {
        AbstractMessage res = null;
        try {
            res = comm.recv();
        } catch (IOException ioEx) {
            ConsoleLogger.logException(ioEx);

            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                    -1004).append(", the error is ").append(ioEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1004, ioEx.getMessage());
        } catch (ClassNotFoundException clsEx) {
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                    -1005).append(", the error is ").append(clsEx.getMessage()).toString(), null);

            throw new NetSignAgentException(-1005, clsEx.getMessage());
        }
        return res;
    }

    /**
     * @see APIToServer#sendAndRecv(AbstractMessage)
     */
    public AbstractMessage sendAndRecv(AbstractMessage req) throws NetSignAgentException, ServerProcessException {
        ConnectionPool.PoolCommunicator comm = null;
        AbstractMessage res = null;

        try {
            comm = getConnection();
            // The pool can return null instead of throwing, and that case is reported as -1002.
            if (comm == null) {
                throw new NetSignAgentException(-1002,
                        "Connection is null whitch created from the pool");
            }
            AbstractMessage msg = this.sendAndRecv(req, comm);
            return msg;
        } finally {
            try {
                // close is tried even when the exchange threw. Any exception from it is only
                // logged, so the original result or exception still reaches the caller.
                if (comm != null)
                    comm.close();
            } catch (Exception e) {
                ConsoleLogger.logException(e);
            }
        }
    }

    public AbstractMessage sendAndRecv(AbstractMessage req, ConnectionPool.PoolCommunicator comm) throws NetSignAgentException, ServerProcessException {
        AbstractMessage res = null;


        NetSignAgentUtil.debug("Before Send message, the message content is ", req);
        try {
            comm.send(req);
        } catch (IOException ioEx1) {
            // 连接可能已被关闭，关闭后用新连接重发
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Send message failed, ").append("it may be cause the socket ").append(
                    "closed, we'll try it again.").toString(), null);
            // The failed connection is closed with realyClose before a fresh one is opened.
            comm.realyClose();
            comm = sendNew(req);
        }

        try {
            res = comm.recv();
        } catch (IOException ioEx3) {
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("it may be cause the socket ").append(
                    "closed, we'll try it again.").toString(), null);
            comm.realyClose();
            // The whole request is sent again on a fresh connection, because the reply on the old
            // one is lost. The server may therefore receive the same request twice.
            comm = sendNew(req);
            // The second read goes through recv, so a failure here is not retried and surfaces as
            // -1004 or -1005.
            res = recv(comm);
        } catch (ClassNotFoundException clsEx) {
            NetSignAgentUtil.debug((new StringBuffer()).append(new Date()).append(" Recieve message failed, ").append("the error code is ").append(
                    -1005).append(", the error is ").append(clsEx.getMessage()).toString(), null);

            // A ClassNotFoundException means the reply arrived but could not be decoded, so it is
            // not retried.
            throw new NetSignAgentException(-1005, clsEx.getMessage());
        }

        NetSignAgentUtil.debug("After recieve message, the message content is ", res);

        // A negative server result is raised as a ServerProcessException and is never retried;
        // only IOExceptions trigger the retry.
        checkResult(res);

        return res;
    }
}
