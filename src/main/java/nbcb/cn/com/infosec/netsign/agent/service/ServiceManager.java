/*
 * Wraps one ServiceList that callers add to and remove from; selection always runs on a fresh
 * copy, so selectors never shrink the managed list. With isSingleServiceList true, every such
 * manager shares one static list created on first use.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import nbcb.cn.com.infosec.netsign.agent.NetSignService;

/**
 * 服务管理类，管理所有服务，向外暴露添加删除服务。
 */
public class ServiceManager {
    private ServiceList slist;

    private static ServiceList staticSlist;

    public ServiceManager(boolean isSingleServiceList){
        if(!isSingleServiceList){
            this.slist = new ServiceList();
        } else
            createSingleServiceList(this);
    }

    /**
     * 保证所有manger只持有一个服务列表
     */
    private synchronized static void createSingleServiceList(ServiceManager sm){
        // Static and synchronized so two managers built at the same time end up holding the same
        // list.
        if(staticSlist == null)
            staticSlist = new ServiceList();
        sm.slist = staticSlist;
    }

    public void addService(NSService s){
        this.slist.addService(s);
    }

    /**
     * Converts a configured service into an NSPSService with host, port, password and timeout;
     * null is ignored, and the list drops a duplicate ip and port.
     */
    public void addService(NetSignService s){
        if(s != null){
            NSPSService tmp = new NSPSService();
            tmp.setIp(s.getHost());
            tmp.setPort(s.getPort());
            tmp.setApiPasswd(s.getPwd());
            tmp.setTimeout(s.getTimeout());
            this.slist.addService(tmp);
        }
    }

    public void removeService(NSService s){
        this.slist.removeService(s);
    }

    public ServiceList getAllService(){
        return this.slist.getAllServices();
    }

    /**
     * Returns the live list, so changes made through it affect this manager.
     */
    public ServiceList getInnerAllService(){
        return this.slist;
    }

    //为防止重复添加提供测试
    public int contains(NSService s){
        return this.slist.contains(s);
    }

    /**
     * Builds a new selector over a snapshot on every call, using the connection mode in force at
     * that moment.
     */
    public ServiceSelector select(){
        return SelectorFactory.newServiceSecector(this.getAllService());
    }

}
