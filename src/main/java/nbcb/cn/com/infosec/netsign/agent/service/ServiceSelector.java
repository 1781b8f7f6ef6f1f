/*
 * Selectors hand out services one per nextService call until null; reset starts over.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

public interface ServiceSelector {
    public NSService nextService();

    //重置
    public void reset();

}
