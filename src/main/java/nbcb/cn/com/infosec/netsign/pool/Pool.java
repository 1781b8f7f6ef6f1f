/*
 * Creates size instances of the named class up front through its no-argument constructor.
 * getObject and freeObject share the idle list under the pool's monitor, and each free wakes at
 * most one waiting caller.
 */
package nbcb.cn.com.infosec.netsign.pool;

import java.util.LinkedList;

/**
 * 固定数量的对象池：getObject在无空闲对象时等待，用于限制并发数
 */
public class Pool
{
	private LinkedList idle = new LinkedList();

	public Pool(String className, int size, Object initPara) throws Exception {
		Class c = Class.forName(className);
		for (int i = 0; i < size; i++) {
			idle.add(c.newInstance());
		}
	}

	public synchronized Poolable getObject() throws InterruptedException {
		// A loop rather than an if, because a woken thread must recheck the list after wait
		// returns.
		while (idle.isEmpty())
			wait();
		// The pooled class must implement Poolable, or this cast fails on the first getObject.
		return (Poolable) idle.removeFirst();
	}

	public synchronized void freeObject(Poolable p) {
		idle.add(p);
		notify();
	}
}
