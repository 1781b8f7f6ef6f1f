/*
 * Sends NSMessages to NetSign services chosen by a ServiceManager, over a new connection for each
 * call, a shared long connection, or a pooled one. Each send path may first take a slot from a
 * static Pool that caps parallel sends, then tries once. On failure it reconnects and retries the
 * same service, and after that walks the remaining services from a selector. sendAll instead sends
 * one message to every service and collects a result for each; a background tester uses it for
 * heartbeats, started by checkAllServices at most once per test interval when auto testing is on.
 */
package nbcb.cn.com.infosec.netsign.agent.newcommunitor;

import nbcb.cn.com.infosec.jce.logger.ConsoleLogger;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil;
import nbcb.cn.com.infosec.netsign.agent.NetSignService;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.service.NSPSService;
import nbcb.cn.com.infosec.netsign.agent.service.NSService;
import nbcb.cn.com.infosec.netsign.agent.service.ServiceList;
import nbcb.cn.com.infosec.netsign.agent.service.ServiceManager;
import nbcb.cn.com.infosec.netsign.agent.service.ServiceSelector;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.pool.Pool;
import nbcb.cn.com.infosec.netsign.pool.Poolable;

public class CommunitorManager {
	private ThinCommunitor conn;
	private CommunitorPool pool;
	
	/**
	 * Static, so the time of the last test is shared by every manager in the JVM.
	 */
	private static long lastCheck = 0;
	
	private ServiceManager sm;
	/**
	 * Caps how many sends run at once. It is created only when the configured max parallel thread
	 * count is above zero; otherwise sends are not limited.
	 */
	private static Pool sendMsgLock = null;
	static{
		try {
			if (NetSignAgentRes.getMaxParallelThread() > 0){
				sendMsgLock  = new Pool("nbcb.cn.com.infosec.netsign.pool.SamplePoolable", 
						NetSignAgentRes.getMaxParallelThread(), null);
			}
		}catch (Exception e){
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Only an NSPSService carries an API password; for other services msg is left as it is, so a
	 * password set for an earlier service stays on the shared message.
	 */
	private void setPassword(NSMessage msg, NSService s) {
		if(s instanceof NSPSService) {
			NSPSService pss = (NSPSService)s;
			msg.setApiPasswd(pss.getApiPasswd());
		}
	}
	
	public CommunitorManager(boolean isUsingCommonServicemanager){
		if(NetSignAgentRes.isUseConnectionPool())
			pool=new CommunitorPool();
		
		conn=new ThinCommunitor();
		
		sm=new ServiceManager(isUsingCommonServicemanager);
	}
	
	
	public void buildCommunitorPool(){
		// Builds the pool later if pooling is turned on after construction.
		if ((pool==null) && (NetSignAgentRes.isUseConnectionPool())){
			pool=new CommunitorPool();
		}
	}
	
	public void addService(NSService s){
		sm.addService(s);
	}
	public void addService(NetSignService s){
		sm.addService(s);
	}
	
	/**
	 * Returns one result per service, in service order, or an empty array when the service list is
	 * null; failures are stored as results rather than thrown.
	 */
	public NSMessageOpt[] sendAll(NSMessage msg) {
		ServiceList sl = sm.getInnerAllService();
		if(sl == null)
			return new NSMessageOpt[0];
		
		int size = sl.size();
		NSMessageOpt[] results = new NSMessageOpt[size];
		
		for(int i = 0; i < size; i++) {
			NSService s = sl.getService(i);
			setPassword(msg, s);
			
			ThinCommunitor tc = null;
			try {
				tc = new ThinCommunitor(s);
				results[i] = tc.sendMessage(msg);
			} catch (NetSignAgentException e) {
				if(tc != null)
					tc.close();
				
				// After a 50 ms pause the same service is tried once more, over a reopened
				// connection.
				try {
					Thread.sleep(50);
					
					if(tc == null)
						tc = new ThinCommunitor(s);
					else 
						tc.openConnection();
						
					results[i] = tc.sendMessage(msg);
				} catch (NetSignAgentException nsae) {
					// When the retry fails too, the stored code and message come from the first
					// failure.
					NSMessageOpt tmpMsg = new NSMessageOpt();
					tmpMsg.setResult(e.getErrorCode());
					tmpMsg.setErrMsg(e.getMessage());
					results[i] = tmpMsg;
				} catch (Exception oe) {
					NSMessageOpt tmpMsg = new NSMessageOpt();
					tmpMsg.setResult(-9999);
					tmpMsg.setErrMsg(oe.toString());
					results[i] = tmpMsg;	
					e.printStackTrace();
				}
			} catch (Exception e) {
				// -9999 marks a failure that is not a NetSignAgentException.
				NSMessageOpt tmpMsg = new NSMessageOpt();
				tmpMsg.setResult(-9999);
				tmpMsg.setErrMsg(e.toString());
				results[i] = tmpMsg;	
				e.printStackTrace();
			} finally {
				// Tags the result with the service's IP so callers can tell which server it came
				// from.
				results[i].setAddress(s.getIp());
				
				if(tc != null)
					tc.close();
			}
		}
		
		return results;
	}
	
	public NSMessageOpt sendMessageUsingShrotConnection(NSMessage msg) throws NetSignAgentException{
		checkAllServices();
		
		NSMessageOpt resp=null;
		ServiceSelector selector=sm.select();
		
		Poolable lock = null;
		// If taking a slot fails, lock stays null, the send goes ahead without a slot and the
		// finally block has nothing to free.
		if (sendMsgLock != null) {
			try {
				lock = sendMsgLock.getObject();
			} catch (Exception e) { 
				
			} 
		}
    // Each call opens its own connection, which the finally block closes.
    ThinCommunitor tc= createNewThinCommunitor(selector);
		try {
			resp=tc.sendMessage(msg);
		} catch (Exception e) {
			tc.close();
			
			try { 
				tc.openConnection();
				resp=tc.sendMessage(msg);
			} catch (Exception e2) {
				tc.close();
				// The failover walk uses a fresh selection from the ServiceManager.
				selector=sm.select();
				return sendMsgFailedHandle(msg, tc, selector, e2);
			}
		} finally {
			if (sendMsgLock != null && lock != null) {
				try {
					sendMsgLock.freeObject(lock);
				} catch (Exception e) {
					
				} 
			}
			tc.close();
		}
		return resp;
	}
	
	/**
	 * Sends to one service chosen by its index in the full service list, with one reconnect retry
	 * and no failover, so a second failure reaches the caller.
	 */
	public NSMessageOpt sendMessageUsingShrotConnection(NSMessage msg, int serviceIndex) throws NetSignAgentException{
		checkAllServices();
		
		NSMessageOpt resp=null;
		Poolable lock = null;
		if (sendMsgLock != null) {
			try {
				lock = sendMsgLock.getObject();
			} catch (Exception e) { 
			} 
		}
		ThinCommunitor tc= new ThinCommunitor(sm.getAllService().getService(serviceIndex));
		try {
			resp=tc.sendMessage(msg);
		} catch (Exception e) {
			tc.close();
			tc.openConnection();
			resp=tc.sendMessage(msg);
		} finally {
			if (sendMsgLock != null && lock != null) {
				try {
					sendMsgLock.freeObject(lock);
				} catch (Exception e) {
				} 
			}
			tc.close();
		}
		return resp;
	}
	
	
	public NSMessageOpt sendMessageUsingLongConnection(NSMessage msg) throws NetSignAgentException{
		checkAllServices();
		
		NSMessageOpt resp=null;
		ServiceSelector selector=sm.select();
		
		Poolable lock = null;
		if (sendMsgLock != null) {
			try {
				lock = sendMsgLock.getObject();
			} catch (Exception e) {
			} 	
		}
		ThinCommunitor tc=getCommunitor(selector);
		
		try {
			resp=tc.sendMessage(msg);
		} catch (Exception e) {
			tc.close();
			try {
				tc.openConnection();
				resp=tc.sendMessage(msg);
			} catch (Exception e2) {
				tc.close();
				selector=sm.select();
				return sendMsgFailedHandle(msg, tc, selector, e2);
			}
		} finally {
		
			// Pooled communicators go back to the pool; the shared long connection stays open for
			// the next call.
			if (NetSignAgentRes.isUseConnectionPool())
				pool.freeCommunitor(tc);
			
			if (sendMsgLock != null && lock != null) {
				try {
					sendMsgLock.freeObject(lock);
				} catch (Exception e) {
				} 
			}
		}
		return resp;
	}
	
	// tries the remaining services one by one until one answers
	private NSMessageOpt sendMsgFailedHandle(NSMessage msg, ThinCommunitor tc,ServiceSelector selector,Exception e) throws NetSignAgentException{
		
		NSService s=null;
		while ((s=selector.nextService())!=null){
			try {
				tc.setService(s);
				return tc.sendMessage(msg);
			} catch (Exception e2) {
				e=e2;
				ConsoleLogger.logException(e, e.getMessage());
				if (tc!=null){
					tc.close();
			}
		}
		}
		// Rethrows the last NetSignAgentException seen; any other exception becomes error -1006.
		if (e instanceof NetSignAgentException){
				throw (NetSignAgentException)e;
		}else{
				throw new NetSignAgentException
				   				(-1006, "all service are inavailable");
		}
	}
	
	/**
	 * With pooling on, a communicator comes from the pool; otherwise the single conn field is
	 * reused, so calls without pooling share one connection.
	 */
	private ThinCommunitor getCommunitor(ServiceSelector selector) throws NetSignAgentException{
		if (NetSignAgentRes.isUseConnectionPool())
			return getPoolCommunitor(selector);
		else {
			getThinCommunitor(selector);
			return conn;
		}
		
	}
	
	private ThinCommunitor getPoolCommunitor(ServiceSelector selector) throws NetSignAgentException{
		int connMode=NetSignAgentRes.getConnectionMode(); 
		buildCommunitorPool();
		// Blocks until a communicator is free in the pool.
		ThinCommunitor tc =pool.getCommunitor();
		if(tc.getService()==null){
			ThinCommunitor.createThinCommunitor (selector, tc);		//if tc is not set up yet do this
		}else{
			// In connection mode 1 the selector's next pick is compared with the service already
			// bound; if they differ, the connection is closed and rebuilt from the reset selector,
			// otherwise the existing one is reused.
			if (connMode==1){
				NSService nss=selector.nextService();
				if ( (nss!=null) && !(nss.equals(tc.getService())) ){
					tc.close();			//close the current connection
					selector.reset();
	    		ThinCommunitor.createThinCommunitor (selector, tc);					//setup new connection
				}
			}
		}
		return tc;
	}

	private void getThinCommunitor(ServiceSelector selector) throws NetSignAgentException{
		int connMode=NetSignAgentRes.getConnectionMode(); 
		if (conn==null || conn.getService()==null){
			ThinCommunitor.createThinCommunitor (selector, conn);		//if conn is not set up do this
		}else{
			if (connMode==1){
				// Unlike the pooled path, this takes a fresh selection before the comparison.
				selector=sm.select();
				NSService nss=selector.nextService();
				if ( (nss!=null) && !(nss.equals(conn.getService())) ){
					conn.close();			//close the current connection
					selector.reset();
					ThinCommunitor.createThinCommunitor (selector, conn);					//setup new connection
				}
			}
		}
	}
	
	private ThinCommunitor createNewThinCommunitor(ServiceSelector selector) throws NetSignAgentException{
		NetSignAgentRes.getConnectionMode(); 
		ThinCommunitor tc=new ThinCommunitor();
		ThinCommunitor.createThinCommunitor(selector, tc);	
		return tc;
			
	}
	
	private synchronized void checkAllServices(){
		if (!NetSignAgentRes.isAutoTest()) return; 
		// A negative gap, as when the clock moves back, counts as zero; with an interval of 60000
		// ms and a last check 30000 ms ago, no tester starts.
		long x = System.currentTimeMillis() - lastCheck;
		if(x < 0)
			x = 0;
		if(x >= NetSignAgentRes.getTestInterval()) {
			Thread t = new Thread(new ServiceTester());
			t.start();
			lastCheck = System.currentTimeMillis();
		}	
	}

	public void closeCommunitor(){
		if(conn!=null)
			conn.close();
	}
	
	class ServiceTester implements Runnable {
		public void run() {
			// Sends a heartbeat request to every service and drops the results.
			NSMessage msg = NetSignAgentUtil.createMessage("HeartbeatProcessor");
			sendAll(msg);
		}
	}	
}
