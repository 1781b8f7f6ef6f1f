/*
 * Holds one server endpoint (ip, port, timeout) plus mutable health state: an availability flag,
 * the time of the last test and a live connection count. Equality depends only on ip and port,
 * which ServiceList relies on to refuse duplicates. compareTo ranks services for sorting by
 * connection count, bringing in the availability flag and whether the last test is older than the
 * test interval read from NetSignAgentRes.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;

/**
 * 代表一台PS的服务地址
 */
public class NSService implements Comparable{
    /**
     * Set by ServiceList.addService to the array index the service took when it was added.
     */
    private int id = 0;
    private String ip;
    private int port;
    /**
     * Defaults to 30000 (1000*30) until a setter or ServiceManager copies in a configured timeout.
     */
    private int timeout=1000*30;
    /**
     * New services start as available; when false, ServiceList.filter sorts the service into
     * to-be-tested or dead by its last test time.
     */
    private boolean status = true;
    /**
     * Compared as System.currentTimeMillis() minus this value against the test interval, so 0
     * makes a down service due for retest at once.
     */
    private long lastTestTime = 0;
    /**
     * Writes go through synchronized methods so concurrent increments and decrements do not
     * interleave; reads are plain.
     */
    private int connCount = 0;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public int getTimeout() {
        return timeout;
    }
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    public boolean isAvailable() {
        return status;
    }
    public synchronized void setStatus(boolean status) {
        this.status = status;
    }
    public long getLastTestTime() {
        return lastTestTime;
    }
    public void setLastTestTime(long lastTestTime) {
        this.lastTestTime = lastTestTime;
    }
    public int getConnCount() {
        return connCount;
    }
    public synchronized void setConnCount(int connCount) {
        this.connCount = connCount;
    }
    public synchronized void addConnCount(){
        this.connCount++;
    }
    public synchronized void reduceConnCount(){
        this.connCount--;
    }

    /**
     * 按可用状态、上次测试时间与重试间隔、连接数比较两个服务。
     * 双可用的给连接数少的。
     */
    public int compareTo(Object service){
        // A negative result puts this service first. Example: both available with 5 and 1
        // connections gives 5 - 1 = 4, so the one with 1 connection sorts ahead.
        if(service == null)
            return Integer.MIN_VALUE;
        if(this == service)
            return 0;
        if(!(service instanceof NSService))
            return Integer.MIN_VALUE;
        NSService s = (NSService)service;
        if(s.status == this.status){
            if(this.status){
                return connCount - s.connCount;
            }else{ //双不可用
                // Both down: when both are due for retest, or both are still waiting, the
                // connection counts decide; when only one is due, that one is placed first.
                if(System.currentTimeMillis() - this.lastTestTime >= NetSignAgentRes.getTestInterval() &&
                        System.currentTimeMillis() - s.lastTestTime >= NetSignAgentRes.getTestInterval()){
                    return connCount - s.connCount;
                }else if(System.currentTimeMillis() - this.lastTestTime < NetSignAgentRes.getTestInterval() &&
                        System.currentTimeMillis() - s.lastTestTime < NetSignAgentRes.getTestInterval()){ //均未到重试时间
                    return connCount - s.connCount;
                }else if(System.currentTimeMillis() - this.lastTestTime < NetSignAgentRes.getTestInterval() &&
                        System.currentTimeMillis() - s.lastTestTime >= NetSignAgentRes.getTestInterval()){ //仅当前服务未到重试时间
                    return Integer.MAX_VALUE;
                }else if(System.currentTimeMillis() - this.lastTestTime >= NetSignAgentRes.getTestInterval() &&
                        System.currentTimeMillis() - s.lastTestTime < NetSignAgentRes.getTestInterval()){ //仅对方未到重试时间
                    return Integer.MIN_VALUE;
                }else{ //这种状况将不会发生。
                    return connCount - s.connCount;
                }
            }
        }else{
            // Only this one is available: if the other is due for retest the counts decide,
            // otherwise this one comes first.
            if(this.status){
                if(System.currentTimeMillis() - s.lastTestTime >= NetSignAgentRes.getTestInterval())
                    return connCount - s.connCount;
                else //对方不可用且未到重试时间
                    return Integer.MIN_VALUE;
            }else{
                if(System.currentTimeMillis() - this.lastTestTime >= NetSignAgentRes.getTestInterval()){
                    return connCount - s.connCount;
                }else //当前服务不可用且未到重试时间
                    return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Equal when ports match and ips match, two null ips counting as equal; id, timeout and health
     * state are ignored.
     */
    public boolean equals(Object obj){
        if(obj == null)
            return false;
        if(!(obj instanceof NSService))
            return false;
        NSService s = (NSService)obj;
        if((this.ip != null && !this.ip.equals(s.ip)) || (this.ip==null && s.ip !=null))
            return false;
        if(this.port!=s.port)
            return false;
        return true;
    }

    /**
     * Prints ip:port, with the text "null" when no ip has been set.
     */
    public String toString(){
        return new StringBuffer(String.valueOf(ip)).append(":").append(port).toString();
    }

}
