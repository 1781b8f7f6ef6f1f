/*
 * Hands out each service of a filtered snapshot in list order, returning null once the index
 * passes the end. init builds the snapshot: only available services when auto test is on,
 * otherwise also down services whose test interval has passed. reset rebuilds the snapshot and
 * rewinds the index to 0.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

/**
 * 按列表顺序依次选取服务。
 *
 */
public class OrderedServiceSelector implements ServiceSelector{
    protected ServiceList slist;
    // 当前调用服务序号
    protected int serviceIndex = 0;

    /**
     * Copy made by init; stays null when the source list is null or empty, and nextService then
     * returns null.
     */
    protected ServiceList filtered;

    public OrderedServiceSelector(ServiceList slist){
        this.slist = slist;
        init();
    }

    public NSService nextService(){
        NSService s = null;
        if(this.filtered == null || this.filtered.size()==0)
            return null;
        if(this.serviceIndex >= this.filtered.size())
            return null;
        // Example: with three filtered services, successive calls return positions 0, 1 and 2,
        // then null.
        this.serviceIndex++;
        s = filtered.getService(this.serviceIndex-1);
        return s;
    }

    public void reset(){
        init();
        serviceIndex = 0;
    }

    protected void init(){
        if(this.slist!=null && this.slist.size()>0){
            if(NetSignAgentRes.isAutoTest())
                 this.filtered = this.slist.filter(ServiceList.SERVICE_TYPE_AVAILABLE);
            else
                this.filtered = this.slist.filter(ServiceList.SERVICE_TYPE_AVAILABLE | ServiceList.SERVICE_TYPE_TOBETEST);
        }
    }
    
    public String toString(){
        StringBuffer buf = new StringBuffer("OrderedServiceSeclector:");
        if(this.filtered!=null){
            for(int i=0;i<this.filtered.size();i++){
                buf.append("[").append(this.filtered.get(i)).append("]");
            }
        }
        return buf.toString();
    }
}
