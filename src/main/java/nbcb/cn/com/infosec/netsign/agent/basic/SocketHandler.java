/*
 * Contract for getting sockets, then either handing them back through close or discarding them
 * through forceClose.
 */
package nbcb.cn.com.infosec.netsign.agent.basic;

import java.io.IOException;
import java.net.Socket;

public interface SocketHandler {

    public Socket getSocket() throws IOException;
    
    public Socket newSocket() throws IOException;

    public void close(Socket s);
    
    public void forceClose(Socket s);
}
