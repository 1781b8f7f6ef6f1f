/*
 * Round-robins across instances: one static index, shared by every instance and guarded by a
 * static lock, picks a position modulo the size of this instance's filtered list and removes that
 * service from it.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

/**
 * 轮询选择
 *
 */
public class PollingServiceSelector extends OrderedServiceSelector {
    protected static int serviceIndex = 0;
    protected static Object lock = new Object();

    public PollingServiceSelector(ServiceList slist) {
        super(slist);
        init();
    }

    public NSService nextService(){
        NSService s = null;
        if(this.filtered == null || this.filtered.size()==0)
            return null;
        synchronized(lock){
            // Example: with 3 services left and the shared index at 4, position 4 % 3 = 1 is
            // taken.
            s = filtered.removeService(serviceIndex%filtered.size());
            addServiceIndex();
        }
        return s;
    }

    private static void addServiceIndex(){
        serviceIndex++;
        if(serviceIndex<0)
            serviceIndex = 0;
    }

    public void reset(){
        init();
        serviceIndex = 0;
    }
}
