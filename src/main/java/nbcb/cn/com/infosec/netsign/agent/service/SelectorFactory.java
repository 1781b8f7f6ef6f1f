/*
 * Picks the selection strategy from the connection mode read at call time: 2 gives the sorting
 * HashServiceSelector, 4 gives round-robin, any other value gives list order.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

public class SelectorFactory {
    public static ServiceSelector newServiceSecector(ServiceList slist){
        switch(NetSignAgentRes.getConnectionMode()){
            case 2:
                return new HashServiceSelector(slist);
            case 4:
                return new PollingServiceSelector(slist);
            default:
                return new OrderedServiceSelector(slist);
        }
    }
}
