/*
 * Pools socket connections to one server whose host, port, timeouts and connection cap are read
 * once from APIToServer when the singleton is first built. Callers take a PoolCommunicator from
 * getConnection, which blocks while the count of handed-out connections is at the cap, then reuses
 * an idle one if there is one and otherwise opens a new socket. Calling close on the communicator
 * puts it back on the idle list, while realyClose shuts the socket and only lowers the count. All
 * list and count changes happen under syncObj, and waiters are woken with notifyAll whenever the
 * count drops.
 */
package nbcb.cn.com.infosec.netsign.agent.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.communication.Communicator;
import nbcb.cn.com.infosec.netsign.communication.multiple.MultiCommunicator;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class ConnectionPool
{
	/**
	 * Created lazily by getInstance and emptied by the shutdown hook registered in the static
	 * block.
	 */
	private static ConnectionPool instance = null;
	private int maxConnections = 50;
	/**
	 * Number of connections handed out; getConnection and getAllConnections raise it,
	 * freeConnection and closeConnection lower it.
	 */
	private int usedConnections = 0;
	private int timeout = 0;
	private int connectTimeout = 0;
	private String host = null;
	private int port = 0;
	private List commList = null;
	private Object syncObj = new Object();

	static
	{
		// At JVM exit the hook only empties the idle list through clear.
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
	}

	public int size()
	{
		return commList == null ? 0 : commList.size();
	}

	public synchronized static ConnectionPool getInstance()
	{
		if (instance == null)
			instance = new ConnectionPool();
		return instance;
	}

	private ConnectionPool()
	{
		host = APIToServer.getHost();
		port = APIToServer.getPort();
		timeout = APIToServer.getTimeout();
		maxConnections = APIToServer.getMaxConnectons();
		commList = new ArrayList(maxConnections);
		connectTimeout = APIToServer.getConnectTimeout();
	}

	private static class ShutdownThread extends Thread
	{
		public void run()
		{
			if (instance != null)
				instance.clear();
		}
	}
	
	private void clear()
	{
		commList.clear();
	}

	private void freeConnection(Communicator comm)
	{
		synchronized (syncObj)
		{
			commList.add(comm);
			usedConnections--;
			try
			{
				syncObj.notifyAll();
			}
			catch (IllegalMonitorStateException e)
			{
				ConsoleLogger.logException(e);
			}
		}
	}

	private void closeConnection(PoolCommunicator comm)
	{
		synchronized (syncObj)
		{
			usedConnections--;
			try
			{
				syncObj.notifyAll();
			}
			catch (IllegalMonitorStateException e)
			{
				ConsoleLogger.logException(e);
			}
		}
	}

	public PoolCommunicator newConnection() throws IOException
	{
		try
		{
			return new PoolCommunicator();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (e instanceof IOException)
			{
				throw (IOException) e;
			}
			else if (e instanceof NullPointerException)
			{
				throw new IOException("Create Socket Failed");
			}
			else
			{
				throw new IOException(e.getMessage());
			}
		}
	}

	public PoolCommunicator getConnection() throws InterruptedException,
			IOException
	{
		PoolCommunicator comm = null;
		synchronized (syncObj)
		{
			// A cap of zero or less skips the wait, so the pool then grows without limit; with
			// maxConnections 50 and 50 in use, the 51st caller waits until one is freed or closed.
			while (maxConnections > 0 && usedConnections >= maxConnections)
			{
				syncObj.wait();
			}
			if (commList.size() > 0)
			{
				comm = (PoolCommunicator) commList.remove(0);
			}
			else
			{
				// The connect runs while syncObj is held, so other callers block for as long as it
				// takes.
				comm = newConnection();
			}
			usedConnections++;
		}

		return comm;
	}
	/**
	 * Moves every idle connection into the returned list and counts all of them as in use, so each
	 * must later go back through close or realyClose to lower the count again.
	 */
	public List getAllConnections() throws InterruptedException,
	IOException 
	{
		ArrayList list = new ArrayList(); 
		
		synchronized (syncObj)
		{
				if (commList.size()==0){
					return list;
				}
		
				int size=commList.size();
				for (int i=0;i<size;i++){
					list.add(commList.remove(0));
				}
				usedConnections+=list.size();
		  
		}
		return list;

	}

	public class PoolCommunicator implements Communicator
	{
		private boolean closed = false;
		private Communicator comm = null;
		/**
		 * Connects within connectTimeout, then sets the read timeout and turns off Nagle batching;
		 * linger on with zero makes a close reset the connection instead of waiting to flush.
		 */
		private PoolCommunicator() throws IOException
		{
			InetSocketAddress isa = new InetSocketAddress(host, port);
			Socket socket = new Socket();
			socket.connect(isa, connectTimeout);
			socket.setSoTimeout(timeout);
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 0);

			comm = new MultiCommunicator(socket);
		}
		public void close()
		{
			// closed is set only by realyClose, so after a real close this call does nothing and
			// the connection does not re-enter the pool.
			if (!closed)
			{
				freeConnection(this);
			}
		}
		
		public boolean isClosed() {
			return comm.isClosed();	
		}

		public void realyClose()
		{
			try
			{
				if (comm != null)
				{
					comm.close();
				}
				// Lowers the in-use count and wakes waiters but does not add this connection to
				// the idle list.
				closeConnection(this);
				closed = true;
			}
			catch (Throwable t)
			{
				ConsoleLogger.logException(t);
			}
		}

		public void send(AbstractMessage msg) throws IOException
		{
			comm.send(msg);
		}

		public AbstractMessage recv() 
			throws IOException, ClassNotFoundException
		{
			AbstractMessage msg = comm.recv();
			return msg;
		}
	}
}
