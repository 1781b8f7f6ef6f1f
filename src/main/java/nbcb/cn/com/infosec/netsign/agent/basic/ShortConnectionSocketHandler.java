/*
 * Opens a new socket for each use and never reuses one. newSocket sets the read timeout, turns off
 * Nagle batching and sets a zero linger time, then connects within connTimeout. close and
 * forceClose both just close the socket. getSocket returns a socket that is not connected.
 */
package nbcb.cn.com.infosec.netsign.agent.basic;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class ShortConnectionSocketHandler implements SocketHandler {
    private SocketAddress sa;
    int connTimeout;
    int soTimeout;
    public ShortConnectionSocketHandler(SocketAddress sa,int connTimeout,int soTimeout) {
        this.sa=sa;
        this.connTimeout=connTimeout;
        this.soTimeout=soTimeout;
    }
    
    public Socket getSocket() throws IOException {
        return new Socket();
    }

    public Socket newSocket() throws IOException {
        Socket socket = new Socket();
        try {
            socket.setSoTimeout(soTimeout);
            socket.setTcpNoDelay(true);
            // A zero linger time makes close reset the connection at once instead of waiting to
            // send unsent data.
            socket.setSoLinger(true, 0);
            socket.connect(sa,connTimeout);
            return socket;
        } catch (Exception ioEx) {
            // The half-built socket is closed before the failure is logged and rethrown as an
            // IOException that carries only the cause's text.
            try {
                socket.close();
            } catch (Exception e) {
            }

            ConsoleLogger.logException(ioEx);
            ConsoleLogger.logException(ioEx, new StringBuffer("Connect to ").append(sa).append(" failed").toString());
            throw new IOException(ioEx.toString());
        }

    }

    public void close(Socket s) {
        forceClose(s);
    }

    public void forceClose(Socket s) {
        try {
            s.close();
        } catch (Exception e) {
        }
    }

}
