/*
 * Keeps a pool of plain sockets to one server, configured from a Properties object that
 * setProperties must supply before the singleton is first built. getConnection blocks while the
 * in-use count is at maxconn, then hands out the most recently returned idle socket or opens a new
 * PoolSocket. PoolSocket overrides close so that closing it puts the socket back on the idle list
 * and wakes waiters rather than ending the connection. Keys missing from the properties leave the
 * field defaults in place.
 */
package nbcb.cn.com.infosec.netsign.agent.communication.pool;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SocketConnectionPool 
{
	public static final String SERVER_IP = "ip";
	
	public static final String SERVER_PORT = "port";
	
	public static final String MAX_CONN_NUMBER = "maxconn";
	
	public static final String WAIT_TIMEOUT = "timeout";
	
	private static Properties properties = null;
	
	private static SocketConnectionPool instance = null;
	private int maxConnections = 10;
	private int usedConnections = 0;
	private int timeout = 0;
	private String host = null;
	private int port = 0;
	private List socketList = null;
	private Object syncObj = new Object();

	static
	{
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
	}
	
	public int size()
	{
		return socketList == null ? 0 : socketList.size();
	}
	
	/**
	 * Only keys that are present get parsed, and a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException; with only ip and port given, the cap stays 10 and the read timeout
	 * stays 0, which means no read timeout.
	 */
	private SocketConnectionPool(Properties prop)
	{
		if (prop.containsKey(WAIT_TIMEOUT))
			timeout = Integer.parseInt(prop.getProperty(WAIT_TIMEOUT));
		if (prop.containsKey(MAX_CONN_NUMBER))
			maxConnections = Integer.parseInt(prop.getProperty(MAX_CONN_NUMBER));
		if (prop.containsKey(SERVER_IP))
			host = prop.getProperty(SERVER_IP);
		if (prop.containsKey(SERVER_PORT))
			port = Integer.parseInt(prop.getProperty(SERVER_PORT));
		socketList = new ArrayList(maxConnections);
	}
	
	private static class ShutdownThread extends Thread
	{
		public void run()
		{
			if (instance != null)
				instance.release();
		}
	}
	
	private void freeConnection(Socket socket)
	{
		synchronized(syncObj)
		{
			socketList.add(socket);
			usedConnections--;
			try{syncObj.notifyAll();}catch(IllegalMonitorStateException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void release()
	{
		socketList.clear();
	}
	
	public static void setProperties(Properties prop)
	{
		properties = prop;
	}
	
	private static synchronized SocketConnectionPool getInstance()
	{
		if (instance == null)
			instance = new SocketConnectionPool(properties);
		return instance;
	}
	
	private Socket newConnection() throws IOException
	{
		try
		{
			return new PoolSocket(this, host, port);
		}
		catch (Exception e)
		{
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
	
	private Socket getConnection() throws InterruptedException,
			IOException
	{
		Socket socket = null;
		synchronized (syncObj)
		{
			// A cap of zero or less skips the wait and lifts the limit.
			while (maxConnections > 0 && usedConnections >= maxConnections)
			{
				syncObj.wait();
			}
			if (socketList.size() > 0)
			{
				// Taking from the end reuses the socket freed last, whereas ConnectionPool takes
				// from the front.
				socket = (PoolSocket) socketList.remove(socketList.size()-1);
			}
			else
			{
				socket = newConnection();
			}
			usedConnections++;
		}

		return socket;
	}
	
	static class PoolSocket extends Socket
	{
		final SocketConnectionPool pool;

		public PoolSocket(SocketConnectionPool pool, String host, int port)
			throws IOException
		{
			// This Socket constructor connects at once, with no connect timeout.
			super(host, port);
			this.pool = pool;
			this.setSoTimeout(pool.timeout);
			this.setTcpNoDelay(true);
		}
		
		// returns the socket to the pool instead of closing it
		public void close()
		{
			pool.freeConnection(this);
		}
	}
}
