/*
 * Adds a byte-array API password to a service address; ServiceManager fills it from configured
 * services.
 */
package nbcb.cn.com.infosec.netsign.agent.service;

/**
 * 代表PS的服务地址
 *
 */
public class NSPSService extends NSService{
    private byte[] apiPasswd;
    public byte[] getApiPasswd() {
        return apiPasswd;
    }
    public void setApiPasswd(byte[] apiPasswd) {
        this.apiPasswd = apiPasswd;
    }
}
