/*
 * Limits how many sockets are handed out at once and reuses sockets that are given back. getSocket
 * waits on lock until usedConnection is below maxConnections. It then takes the oldest idle
 * socket, or opens one through newSocket. close puts a socket back on the idle list, while
 * forceClose closes it and drops it. Both lower the count and wake the waiting threads. Every
 * socket from getSocket must go to exactly one of close or forceClose, or the count never falls
 * and callers block for good.
 */
package nbcb.cn.com.infosec.netsign.agent.basic;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.LinkedList;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class PooledConnectionSocketHandler extends ShortConnectionSocketHandler {
    private int maxConnections;

    private LinkedList sockets;
    
    private int usedConnection = 0;

    private Object lock = new Object();

    public PooledConnectionSocketHandler(SocketAddress sa, int maxConnections,int connTimeout, int soTimeout) {
        super(sa,connTimeout,soTimeout);
        this.maxConnections = maxConnections;
        sockets = new LinkedList();
    }

    public Socket getSocket() throws IOException {
        synchronized (lock) {
            
            // 等到连接池有可用连接时再返回。
            while (usedConnection >= maxConnections) {
                try {
                    // wait releases lock while blocked. An interrupt becomes an IOException, so
                    // the caller leaves with no socket and the count unchanged.
                    lock.wait();
                } catch (Exception e) {
                    ConsoleLogger.logException(e);
                    throw new IOException(e.toString());
                }
            }
            Socket s = null;

            if (sockets.size() > 0) {
            	//如果连接池有可用连接，则取到一个
                s = (Socket) sockets.removeFirst();
            } else {
                s = this.newSocket();
            }
            // The count rises only once a socket is in hand, so an IOException from newSocket
            // leaves usedConnection as it was.
            usedConnection++;
			return s;

        }
    }

    //放回连接池
    public void close(Socket s) {
        synchronized (lock) {
            // The socket goes back as it is; nothing here checks whether it is still connected
            // before getSocket returns it again.
            sockets.add(s);
            usedConnection--;

            try {
                lock.notifyAll();
            } catch (Exception e) {
                ConsoleLogger.logException(e);
            }
        }
    }
    
    public void forceClose(Socket s) {
        synchronized (lock) {
        	try {
				s.close();
			} catch (Exception e) {
			}
            usedConnection--;

            try {
                lock.notifyAll();
            } catch (Exception e) {
                ConsoleLogger.logException(e);
            }
        }
    	
    }
}
