/*
 * Runs an endless background loop that, every timeout/2 milliseconds, takes all connections from
 * ConnectionPool and sends each a REQUEST message for "HeartbeatProcessor" through APIToServer. A
 * NetSignAgentException on a connection triggers realyClose; every connection then gets close() in
 * the finally block. Other exceptions are logged and the loop carries on; it has no stop
 * condition.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.util.List;

import nbcb.cn.com.infosec.netsign.agent.communication.APIToServer;
import nbcb.cn.com.infosec.netsign.agent.communication.ConnectionPool;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**
 * 定期检查所有连接，如果连接出现问题则关闭该连接
 *
 */
class Heartbeat implements Runnable {

    private Thread thread = null;
    private int timeout;

    public Heartbeat(int timeout) {
        this.timeout = timeout;
    }

    public void run() {
        while (true) {
            List list = null;
            try {
                // Thread.sleep takes milliseconds, e.g. timeout 60000 gives a check every 30
                // seconds.
                Thread.sleep(timeout / 2);
                list = ConnectionPool.getInstance().getAllConnections();
                // Size is read once and remove(0) shrinks the list, so each connection is handled
                // exactly once per round.
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ConnectionPool.PoolCommunicator pc = (ConnectionPool.PoolCommunicator) list.remove(0);
                    try {
                        APIToServer ats = APIToServer.getInstance();
                        //发送心跳请求
                        NSMessage am = new NSMessage();
                        am.setType("REQUEST");
                        am.setProcessor("HeartbeatProcessor");
                        ats.sendAndRecv(am, pc);
                    } catch (NetSignAgentException e) {
                        // realyClose runs for agent failures only; the finally close() still runs
                        // afterwards on the same communicator.
                        pc.realyClose();
                    } catch (Exception e) {
                        // Other failures are only logged, and the connection goes through the
                        // normal close().
                        ConsoleLogger.logException(e);
                    } finally {
                        pc.close();
                    }
                }

            } catch (Exception e) {
                ConsoleLogger.logException(e);
            }
        }

    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }
}
