/*
 * Hands out services lowest-first: each call sorts the remaining filtered list by NSService
 * ordering, returns its head and removes it, so none repeats until reset rebuilds the list.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

/**
 * hash模式：
 * 每次对列表排序后取第一个服务，并将其从候选列表中移除。
 *
 */
public class HashServiceSelector extends OrderedServiceSelector{

    public HashServiceSelector(ServiceList slist){
        super(slist);
        init();
    }

    public synchronized NSService nextService(){
        if(filtered == null || filtered.size()==0)
            return null;
        filtered.sort();
        NSService s = filtered.getService(0);
        filtered.removeService(s);
        return s;
    }

    public void reset(){
        init();
    }

}
