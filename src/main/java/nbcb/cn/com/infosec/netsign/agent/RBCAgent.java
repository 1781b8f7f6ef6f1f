/*
 * Client side of a remote signing service: it registers one or more servers, then sends each
 * signing, verification or certificate request to a server as a message and turns the reply into a
 * simple result. Openers hash the API password, can probe the address with a plain TCP socket, and
 * register a service with the CommunitorManager held in cm. Every request method then builds an
 * NSMessage named after a server processor and sends it through sendMsg. Each request reads the
 * reply's result code into returnCode, which getReturnCode exposes until the next call resets it
 * to 1. The broadcast methods instead send to all registered services through cm.sendAll.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.agent.service.NSPSService;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

/**
 * Not built for sharing between threads: returnCode, ip, port, pwd and connection are per-instance
 * fields that every call overwrites.
 */
public class RBCAgent
{
    /**
     * 调试开关，默认是关闭的<br>
     * 该值可以修改
     */
    public boolean isDebug = false;

    /**
     * Shared by all instances: logString and logException reset this one Date to the current time
     * before formatting it.
     */
    private static Date now = null;
    /**
     * Timestamp formatter shared by all instances and built once in the static block.
     */
    private static SimpleDateFormat format = null;
    /**
     * SHA-1 digest of the last password passed to openSignServer; sign, upload and delete requests
     * send it as the API password.
     */
    private byte[] pwd;

    /**
     * Address of the most recently opened server, read by openConnection.
     */
    private String ip;
    private int port;
    /**
     * Only set by the optional address probe in openConnection, which closes it again before
     * returning.
     */
    private java.net.Socket connection;
    
    /**
     * Milliseconds; used for the probe's connect and read timeouts and copied into each registered
     * service, so set it before opening servers.
     */
    private int timeout = 60000 ;
    /**
     * Value 1 means no request has reported yet; otherwise it holds the last server result, a
     * transport error code, or -1002 from a failed probe.
     */
    private int returnCode = 1;

    /**
     * Holds the registered services; single requests go through sendMessageUsingLongConnection,
     * broadcasts through sendAll.
     */
    private CommunitorManager cm = null;
    static {
        // Runs once per class load, so every agent shares the same Date and formatter.
        now = new Date();
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Called at the start of most requests so a stale code from an earlier call is not reported
     * for this one.
     */
    private void resetReturnCode()
    {
        this.returnCode = 1;
    }

    /**
     * 设置DN的顺序
     */
    public void setOrderdn(int orderdn)
    {
        // Writes a static setting in NetSignAgentRes, so it affects every agent in the process.
        NetSignAgentRes.setOrderDN(orderdn) ;
    }

    public void setEncoding(String encoding)
    {
        // Also static and process-wide; the String-taking methods such as RawSign read it to turn
        // text into bytes, and null or "" means the platform default charset.
        NetSignAgentRes.setEncoding(encoding) ;
    }

    /**
     * 构造函数
     */
    public RBCAgent()
    {
        // The manager starts with no services; openSignServer adds them.
        cm = new CommunitorManager(false);
    }
    
    /**
     * 调试开关<br>
     * @param isDebug boolean
     */
    public void isDebug(boolean isDebug)
    {
        // Same effect as assigning the public isDebug field directly.
        this.isDebug = isDebug;
    }

    /**
     * 设置与服务器通信的超时时间
     * @param timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * 设置NetSign Agent的连接服务方式<br>
     * @param mode -要设置的连接模式
     */
    public static void setConnectionMode(int mode){
        // Static and process-wide, like the other NetSignAgentRes setters.
        NetSignAgentRes.setConnectionMode(mode) ;
    }

    /**
     * 是否允许自动尝试复服务器的连接<br>
     * @param isAutoTest
     */
    public static void setIsAutoTestServices(boolean isAutoTest)
    {
        // Process-wide flag stored in NetSignAgentRes.
        NetSignAgentRes.setAutoTest(isAutoTest);
    }


    /**
     * 服务测试线程的检测时间间隔<br>
     * */
    public static void setServiceTestInterval(long testNowInterval)
    {
        // Process-wide interval stored in NetSignAgentRes.
        NetSignAgentRes.setTestInterval(testNowInterval);
    }


    /**
     * 获得返回代码
     * 
     * @return 返回代码
     */
    public int getReturnCode()
    {
        // Read it right after a call; the next request resets it to 1 and then overwrites it.
        return returnCode;
    }

    /**
     * 输出日志信息<br>
     * 仅在isDebug==true的情况下才打印信息<br>
     * @param msg 日志内容
     */
    public void logString(String msg)
    {
        // With debugging off, nothing is formatted or printed.
        if(!isDebug) return ;

        // Updates the shared Date in place instead of allocating one per message.
        now.setTime(System.currentTimeMillis());
        String time = format.format(now);

        StringBuffer buf = new StringBuffer();
        buf.append("---------------NetSign(").append(time).append(")----------------\n");
        buf.append(msg).append("\n");
        buf.append("----------------------------------------------------------\n");
        System.out.print(buf.toString());
    }

    /**
     * 输出异常信息<br>
     * 仅在isDebug==true的情况下才打印信息<br>
     * @param e Throwable 异常
     */
    public void logException(Throwable e)
    {
        // Silent unless debugging is on; the stack trace goes to standard output, not standard
        // error.
        if(!isDebug) return ;

        now.setTime(System.currentTimeMillis());
        String time = format.format(now);

        System.out.println(new StringBuffer("---------------NetSign(").append(time).append(")----------------").toString());
        System.out.println(new StringBuffer("An Exception catched:").append(e.toString()).toString());
        System.out.println("Full stacktrace as below:");
        e.printStackTrace(System.out);
        System.out.flush();
        System.out.println("----------------------------------------------------------");
    }


    /**
     * 连接多个NetSign Server。DLL方式
     * 
     * @param ip
     *            服务器地址列表,用","分割
     * @param port
     *            服务器端口列表,用","分割
     * @param password
     *            API密码列表,用","分割
     */

    public void Connect(String ip,String port,String password) 
    {
        // A comma in ip selects list mode, where the three lists are matched by position.
        if(ip.indexOf(",")>=0)
        {
            String ips[],ports[],passwords[];
            // For example "a,b" with ports "1,2" and passwords "p,q" gives
            // openSignServer("a",1,"p") then ("b",2,"q"); a shorter port or password list throws
            // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
            ips = ip.split(",");
            ports = port.split(",");
            passwords = password.split(",");
            int length = ips.length;
            for (int i = 0; i < length; i++)
            {
                // The boolean result is ignored, so a server that fails to open is skipped without
                // stopping the loop.
                openSignServer(ips[i], Integer.parseInt(ports[i]), passwords[i]);
            }
        }
        else
        {
            // A single server; the boolean result of openSignServer is not passed back to the
            // caller.
            openSignServer(ip, Integer.parseInt(port), password);
        }
    }

    /**
     * 连接单个的NetSign Server
     *
     * @param ip
     *            服务器地址
     * @param port
     *            服务器端口
     * @param password
     *            API密码
     */
    public boolean openSignServer(String ip, int port, String password) 
    {
        logString(new StringBuffer("openSignServer{ip:").append(ip).append(";port:").append(port).append("}").toString()) ;
        // These fields are overwritten on every call, so in list mode they end up describing the
        // last server.
        this.ip = ip;
        this.port = port;
        try 
        {
            // The password is never stored as text: its SHA-1 digest of the GBK bytes becomes pwd,
            // and a failure here returns false before any service is registered.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            pwd = md.digest(password.getBytes("GBK"));
        } 
        catch (Exception e) 
        {
            logException(e);
            return false;
        }
        
        // A false result here comes only from the address probe; the service is registered
        // otherwise.
        boolean rtn = openConnection();
        return rtn;
    }

    /**
     * 是否检测IP地址<br>
     */
    public static void setCheckIPAddress(boolean isCheck){
        // Static flag on PBCAgent2G, so turning it on adds the socket probe in openConnection for
        // every agent.
        PBCAgent2G.checkIPAddress = isCheck;
    }

    /**
     * 建立与服务器的连接
     * 
     * @return 是否成功
     */
    private boolean openConnection() 
    {
        // Resetting first keeps -1002 or 1 as the only codes this method can leave behind.
        resetReturnCode();
        logString("openConnection{}");
        
        // With the flag off, no network check is made and the service is registered straight away.
        if(PBCAgent2G.checkIPAddress){
            try 
            {
                // The probe only proves that a TCP connection can be made within timeout; on any
                // failure returnCode becomes -1002 and the service is not added.
                InetSocketAddress ia = new InetSocketAddress(ip, port);
                connection = new java.net.Socket();
                connection.connect(ia, timeout);
                connection.setTcpNoDelay(true);
                connection.setSoTimeout(timeout);
                // Linger 0 makes the close in the finally block abort the connection at once
                // instead of waiting to flush.
                connection.setSoLinger(true, 0);
                connection.getOutputStream() ;
            } catch (Exception e) {
                returnCode = -1002;
                logException(e);
                return false;
            }
            finally
            {
                // The probe socket is closed whether or not the connect worked, so connection
                // never stays open after this method.
                try{
                    if (connection != null)
                        connection.close();
                }
                catch (Exception e){
                }
            }
        }
        
        // The service gets the current ip, port, timeout and pwd, so later changes to these fields
        // do not alter an already registered service.
        NSPSService s = new NSPSService();
        s.setIp(ip);
        s.setPort(port);
        s.setTimeout(timeout);
        s.setApiPasswd(pwd);
        // Each successful open adds one more service to cm; nothing here removes duplicates when
        // the same server is opened twice.
        this.cm.addService(s);
        
        return true;
    }
    
    
    /**
     * 断开与服务器的连接
     */
    public void Disconnect() 
    {
        // Same as closeSignServer, with the result dropped.
        closeSignServer();
    }

    /**
     * 断开与服务器的连接
     * 
     * @return 是否成功
     */
    public boolean closeSignServer() 
    {
        // Always returns true; close errors are swallowed.
        resetReturnCode();
        logString("closeSignServer{}");
        try 
        {
            // Normally already closed by openConnection, so this only matters if a probe left a
            // socket behind.
            if(connection != null)
                connection.close();
        } 
        catch (Exception e)
        {
        }
        // Shuts down the manager's communication with the registered services.
        cm.closeCommunitor();
        return true;
    }

    /**
     * 从服务器查询制定的籍别号获取证书
     * 
     * @param bankcode:
     *            籍别号
     * @return 通用证书,查询失败返回空
     */
    @SuppressWarnings("deprecation")
    public GenericCertificate[] getGenericCertificate(String bankcode) 
    {
        // Looks up one certificate; the array always has one element when not null.
        logString(new StringBuffer("getGenericCertificate{bankcode:").append(bankcode).append("}").toString()) ;
        resetReturnCode();
        // The bankcode travels in the signCertDN field of the request.
        NSMessage req = NetSignAgentUtil.createMessage("DownloadRAWCertProcessor");
        req.setSignCertDN(bankcode);
        NSMessageOpt result = sendMsg(req);
        if (result != null)
        {
            // A reply with a negative result leaves that code in returnCode and the method returns
            // null.
            returnCode = result.getResult();
            logString(new StringBuffer("getGenericCertificate{returncode:").append(returnCode).append("}").toString()) ;
            // Success with no certificate in the reply also returns null, but returnCode stays
            // non-negative, which tells it apart from a server error.
            if (returnCode>=0) 
            {
                X509Certificate cert = result.getCert();
                if (cert != null)
                {
                    GenericCertificate[] certs = { new GenericCertificate(cert) };
                    return certs;
                } else 
                {
                    logString("getGenericCertificate{no certificate found}");
                }
            }
        } 
        else 
        {
            logString("getGenericCertificate{connect to server failed}");
        }
        // null covers every failure; getReturnCode tells them apart (the sendMsg error code when
        // there was no reply).
        return null;
    }

    /**
     * Returns 1 when the lookup finds a certificate, 0 when the lookup left result -100205 or
     * -100224, and otherwise the lookup's negative code or, when it succeeded without a
     * certificate, its non-negative code.
     */
    public int IsCertExist(String bankcode)
    {
        if(getGenericCertificate(bankcode) != null)
            return 1;
        return (returnCode==-100205 || returnCode==-100224)? 0 : returnCode;
    }


    
    /**
     * Fetches all certificates: one request returns a "|"-separated list of identifiers, then each
     * one is fetched with the single-certificate lookup; the map is keyed by each certificate's
     * bankcode.
     */
    @SuppressWarnings("deprecation")
    public Map getGenericCertificate() {
        logString("getGenericCertificate{}") ;
        resetReturnCode();
        Map map = new HashMap();

        // The "all" identifier asks the list processor for every stored certificate name.
        NSMessage req = NetSignAgentUtil.createMessage("GetRAWCertListProcessor");
        req.setSignCertDN("all");
        NSMessageOpt result = sendMsg(req);
        if (result != null) {
            returnCode = result.getResult();
            logString(new StringBuffer("getGenericCertificate.getCertDNList{returncode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0) {
                String dns = result.getSignCertDN();
                // An empty list returns null, not an empty map.
                if (dns == null || dns.equals("")) {
                    logString("getGenericCertificate.getCertDNList{no cert found}") ;
                    return null;
                }
                // The separator is escaped because split takes a regular expression; "A|B" gives
                // two lookups, for "A" and "B".
                String[] pieces = dns.split("\\|");
                int length = pieces.length;
                for (int i = 0; i < length; i++) {
                    // Each nested lookup resets and overwrites returnCode, so after this loop
                    // getReturnCode reflects the last lookup, not the list request.
                    GenericCertificate[] certs = getGenericCertificate(pieces[i]);
                    if (certs != null) {
                        // Certificates that fail to load are left out; two entries with the same
                        // bankcode leave only the later one in the map.
                        map.put(certs[0].getBankcode(), certs);
                    }
                }
            } else {
                // A negative list result returns null and keeps that code in returnCode.
                return null;
            }
        } else {
            logString("getGenericCertificate.getCertDNList{connect to server failed}") ;
            return null;
        }
        return map;
    }

    /**
     * RAW签名。
     *
     * @param origBytes byte[] 要签名的数据---原文
     * @param dn String 证书的唯一英文标识名
     * @return String 返回签名的字串
     */
    public String rawSign(byte[] origBytes, String dn)
    {
        // Logging an array appends its identity string, not its contents.
        logString(new StringBuffer("rawSign{origBytes:").append(origBytes).append(";dn:").append(dn).append("}").toString()) ;
        resetReturnCode();
        // A null input returns null with returnCode still 1, without a request.
        if (origBytes == null)
            return null;

        nbcb.cn.com.infosec.netsign.base.NSMessage req = nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil.createMessage("RAWSignProcessor");
        req.setPlainText(origBytes);
        req.setSignCertDN(dn);
        // The digest of the last opened server's password is sent.
        req.setApiPasswd(pwd);
        NSMessage res = sendMsg(req);
        if (res != null){
            returnCode = res.getResult();
            logString(new StringBuffer("rawSign{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0){
                byte[] signed = res.getCryptoText();
                // The raw signature bytes from the reply are returned Base64-encoded.
                return Base64.encode(signed);
            }
            else return null;
        }
        logString("rawSign{connect to server failed}");
        return null;
    }
    
    /**
     * Text form of rawSign; the text becomes bytes using the configured encoding, or the platform
     * default when none is set, and a null data throws NullPointerException.
     */
    public String RawSign(String data, String dn)
    {
        byte[] origBytes = null ;
        
        // Both null and "" mean no encoding was configured.
        if(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding() == null || "".equals(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()))
        {
            origBytes = data.getBytes() ;
        }
        else
        {
            try {
                // An unknown charset name prints a stack trace and returns null instead of
                // throwing.
                origBytes = data.getBytes(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()) ;
            } catch (Exception e) {
                e.printStackTrace() ;
                return null ;
            }   
        }
        
        // Passes the bytes on; the signer must later turn the text into bytes with the same
        // encoding for verification to match.
        return rawSign(origBytes, dn) ;
    }

    
    /**
     * RAW签名验证。
     *
     * @param origBytes byte[] 要验证签名数据的原文数据
     * @param signedStr 要验证签名的数据
     * @param dn 证书的唯一英文标识名
     * @return boolean 验证签名的结果true验证成功，false 验证失败
     */
    public boolean rawVerify(byte[] origBytes, String signedStr, String dn)
    {
        // Verifies a raw Base64 signature against the certificate named by dn; true only when the
        // server result is 0 or more.
        logString(new StringBuffer("rawVerify{origBytes:").append(origBytes).append(";signedStr:").append(signedStr).append(";dn:").append(dn).append("}").toString()) ;
        resetReturnCode();
        // Missing or empty inputs return false with returnCode left at 1, so callers can tell that
        // no request was sent.
        if (origBytes == null || signedStr == null || "".equals(signedStr) || dn == null || "".equals(dn))
            return false;

        nbcb.cn.com.infosec.netsign.base.NSMessage req = nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil.createMessage("PBCRAWVerifyProcessor");
        // The signature is Base64-decoded here before sending.
        req.setCryptoText(Base64.decode(signedStr));
        req.setPlainText(origBytes);
        req.setSignCertDN(dn);
        NSMessageOpt res = sendMsg(req);
        if (res != null){
            returnCode = res.getResult();
            logString(new StringBuffer("rawVerify{returnCode:").append(returnCode).append("}").toString()) ;
            // A negative code stays in returnCode for the caller to inspect.
            if (returnCode>=0) return true;
            return false;
        }
        logString("rawSign{connect to server failed}");
        
        return false;
    }
    
    /**
     * Text form of rawVerify; it converts text with the same encoding rule as RawSign, so both
     * sides must share that setting.
     */
    public boolean RawVerify(String data, String signData, String dn)
    {
        byte[] origBytes = null ;
        
        // Null or empty encoding falls back to the platform default charset.
        if(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding() == null || "".equals(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()))
        {
            origBytes = data.getBytes() ;
        }
        else
        {
            try {
                origBytes = data.getBytes(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()) ;
            } catch (Exception e) {
                e.printStackTrace() ;
                return false ;
            }   
        }
        
        // An unknown charset has already returned false above.
        return rawVerify(origBytes, signData, dn) ;
    }

    /**
     * RAW验证直接调用RAW验证接口：VerifyRawSignedValueProcessor。
     */
    public boolean rawVerifySimple(byte[] origBytes, String signedStr, String dn)
    {
        // Same inputs, checks and results as rawVerify; only the server processor named in the
        // request differs.
        logString(new StringBuffer("rawVerify{origBytes:").append(origBytes).append(";signedStr:").append(signedStr).append(";dn:").append(dn).append("}").toString()) ;
        resetReturnCode();
        if (origBytes == null || signedStr == null || "".equals(signedStr) || dn == null || "".equals(dn))
            return false;

        // Logs use the rawVerify and rawSign tags, so its output looks like rawVerify's in debug
        // logs.
        nbcb.cn.com.infosec.netsign.base.NSMessage req = nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil.createMessage("VerifyRawSignedValueProcessor");
        req.setCryptoText(Base64.decode(signedStr));
        req.setPlainText(origBytes);
        req.setSignCertDN(dn);
        NSMessageOpt res = sendMsg(req);
        if (res != null){
            returnCode = res.getResult();
            logString(new StringBuffer("rawVerify{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0) return true;
            return false;
        }
        logString("rawSign{connect to server failed}");

        return false;
    }

    /**
     * 对数据做detached签名。
     *
     * @param origBytes byte[]  要签名的数据
     * @param dn String 证书的唯一英文标识名
     * @return String 返回签名的字串
     */
    private String dettachedSign(byte[] origBytes, String dn)
    {
        // Produces a Base64 detached signature for the data using the certificate named by dn.
        logString(new StringBuffer("dettachedSign{origBytes:").append(origBytes).append(";dn:").append(dn).append("}").toString()) ;
        resetReturnCode();
        // Null data returns null with returnCode still 1, without a request.
        if (origBytes == null) return null;

        nbcb.cn.com.infosec.netsign.base.NSMessage req = nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil.createMessage("DetachedSignProcessor");
        req.setPlainText(origBytes);
        req.setSignCertDN(dn);
        // Like rawSign, the request carries the digest of the last opened server's password.
        req.setApiPasswd(pwd);
        NSMessage res = sendMsg(req);
        if (res != null) {
            returnCode = res.getResult();
            logString(new StringBuffer("dettachedSign{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0) 
            {
	            // The signature bytes from the reply are Base64-encoded; a negative result returns
	            // null.
	            return Base64.encode(res.getCryptoText());
            }
            else
                return null;
        } else {
            logString("dettachedSign{connect to server failed}");
            return null;
        }
    }

    /**
     * Public entry for the private dettachedSign.
     */
    public String detachedSign(byte[] origBytes, String dn)
    {
        return dettachedSign(origBytes, dn) ;
    }

    /**
     * Text form of detachedSign, using the configured encoding or the platform default; an unknown
     * charset returns null.
     */
    public String DetachedSign(String data, String dn)
    {
        byte[] origBytes = null ;

        if(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding() == null || "".equals(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()))
        {
            origBytes = data.getBytes() ;
        }
        else
        {
            try {
                origBytes = data.getBytes(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()) ;
            } catch (Exception e) {
                e.printStackTrace() ;
                return null ;
            }
        }

        return detachedSign(origBytes, dn) ;
    }



    /**
     * 验证detached签名的数据真伪。
     *
     * @param origBytes byte[]  要验证签名数据的原文数据
     * @param signedStr String 要验证的签名数据字符串
     * @return GenericCertificate 证书
     */
    private GenericCertificate dettachedVerify(byte[] origBytes, String signedStr)
    {
        // Verifies a detached Base64 signature and, on success, returns the signer certificate
        // taken from the reply.
        logString(new StringBuffer("dettachedVerify{origBytes:").append(origBytes).append(";certStr:").append(signedStr).append("}").toString()) ;
        resetReturnCode();
        // Missing data or an empty signature return null without a request, leaving returnCode at
        // 1.
        if (origBytes == null || signedStr == null || "".equals(signedStr)) return null ;

        nbcb.cn.com.infosec.netsign.base.NSMessage req = nbcb.cn.com.infosec.netsign.agent.NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
        req.setCryptoText(Base64.decode(signedStr));
        req.setPlainText(origBytes);
        // Sets the trans-cert flag on the request; on success the reply's certificate is read and
        // wrapped.
        req.setTransCert(true);
        NSMessage res = sendMsg(req);
        if (res != null) {
            returnCode = res.getResult();
            logString(new StringBuffer("dettachedVerify{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0){
                X509Certificate cert = res.getCert();
                // Built from whatever certificate the reply holds, even if it is null.
                return new GenericCertificate(cert);
            }
            else return null;
        } else {
            logString("dettachedVerify{connect to server failed}");
            return null;
        }
    }

    /**
     * Public entry for the private dettachedVerify.
     */
    public GenericCertificate detachedVerify(byte[] origBytes, String signedStr)
    {
        return dettachedVerify(origBytes, signedStr) ;
    }

    /**
     * Text form of detachedVerify, converting with the configured encoding or the platform
     * default; an unknown charset returns null.
     */
    public GenericCertificate detachedVerify(String data, String signedStr)
    {
        byte[] origBytes = null ;

        if(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding() == null || "".equals(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()))
        {
            origBytes = data.getBytes() ;
        }
        else
        {
            try {
                origBytes = data.getBytes(nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes.getEncoding()) ;
            } catch (Exception e) {
                e.printStackTrace() ;
                return null ;
            }
        }

        return detachedVerify(origBytes, signedStr) ;
    }

    /**
     * 验证detached签名的数据真伪。调用VerifyDetachedSignedValueProcessor
     */
    private GenericCertificate dettachedVerifySimple(byte[] origBytes, String certStr){
        // Unlike dettachedVerify there is no null or empty check, so the inputs go straight into
        // the request; its log lines reuse other methods' tags.
        logString(new StringBuffer("uploadCert{origBytes:").append(origBytes).append(";certStr:").append(certStr).append("}").toString()) ;
        resetReturnCode();

        // Same shape of request as dettachedVerify, sent to a different server processor.
        NSMessage req = NetSignAgentUtil.createMessage("VerifyDetachedSignedValueProcessor");
        req.setPlainText(origBytes);
        req.setCryptoText(Base64.decode(certStr));
        req.setTransCert(true);

        NSMessage res = sendMsg(req);
        if (res == null){
            logString("checkCertCRL{connect to server failed}");
            return null;
        }
        returnCode = res.getResult();
        logString(new StringBuffer("dettachedVerifySimple{returnCode:").append(returnCode).append("}").toString()) ;
        // Any negative result gives null, with the code left in returnCode.
        if (returnCode<0) return null ;
        return new GenericCertificate(res.getCert()) ;
    }

    /**
     * Public entry for the private dettachedVerifySimple.
     */
    public GenericCertificate detachedVerifySimple(byte[] origBytes, String signedStr){
        return dettachedVerifySimple(origBytes, signedStr) ;
    }

    /**
     * 上传证书到服务器
     * 
     * @param bankcode
     *            证书的唯一标识名
     * @param cert
     *            证书对象
     * @return 1：证书已存在，0：上传成功，其他为错误码
     */
    @SuppressWarnings("deprecation")
    public int uploadCert(String bankcode, X509Certificate cert)
    {
        // The try guards against an exception while logging the certificate, and falls back to
        // logging the bankcode alone.
        try
        {
            logString(new StringBuffer("uploadCert{bankcode:").append(bankcode).append(";cert:").append(cert).append("}").toString()) ;
        }
        catch (Exception e)
        {
            logString(new StringBuffer("uploadCert{bankcode:").append(bankcode).append(")").toString()) ;
        }
        resetReturnCode();
        // A null certificate returns -1026 at once without touching the server.
        if (cert == null){
            return -1026;
        }

        //除非bankcode为空，否则查询服务器证书是否已存在时将以bankcode作为条件查询
        String bankcodeTemp = (bankcode!=null && !"".equals(bankcode)) ? bankcode : cert.getSubjectDN().getName();
        // The lookup uses the bankcode, or the certificate's subject DN when the bankcode is null
        // or empty, and it overwrites returnCode.
        GenericCertificate[] certs = getGenericCertificate (bankcodeTemp);

        if (certs != null) {
            for (int i=0;i<certs.length;i++) {
                X509Certificate tmp = certs[i].getCert();
                // Certificates count as the same when their signature bytes match exactly; a match
                // returns 1 and skips the upload.
                if (Arrays.equals(tmp.getSignature(),cert.getSignature())) {
                    return 1;
                }
            }
        }

        // Reached when nothing matched, or the lookup failed for any reason, including no
        // connection.
        NSMessage req = NetSignAgentUtil.createMessage("UploadRAWCertProcessor");
        req.setCert(cert);
        // The bank ID sent is the bankcode as given, even when it was null or empty and the lookup
        // used the subject DN.
        req.setBankID(bankcode);
        req.setApiPasswd(pwd);
        // A non-negative result returns 0 and a negative one returns that code, so 1 means only
        // "already present".
        NSMessage res = sendMsg(req);
        if (res != null){
            returnCode = res.getResult();
            logString(new StringBuffer("uploadCert{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0)
                return 0;
            else return returnCode;
        } else {
            logString("uploadCert{connect to server failed}");
            // With no reply, this is the error code set by sendMsg.
            return returnCode;
        }
    }

    /**
     * Broadcast upload with no existence check; returns one server result per entry in the sendAll
     * reply, and null when cert is null.
     */
    public int[] uploadCert2AllServices(String bankcode, X509Certificate cert) {
        try{
            logString(new StringBuffer("uploadCert{bankcode:").append(bankcode).append(";cert:").append(cert).append("}").toString()) ;
        }
        catch(Exception e){
            logString(new StringBuffer("uploadCert{bankcode:").append(bankcode).append(")").toString()) ;
        }

        // returnCode is neither reset nor updated by this method.
        if (cert == null)
            return null;

        NSMessage req = NetSignAgentUtil.createMessage("UploadRAWCertProcessor");
        req.setCert(cert);
        req.setBankID(bankcode);
        // This request carries no API password.
        NSMessageOpt res[] = cm.sendAll(req);
        int rtn[] = new int[res.length];
        // Entries with a null reply stay 0, the default int value, so 0 can mean either success or
        // no reply.
        for(int i=0;i<rtn.length;i++)
        {
            // Only non-null replies have their result copied.
            if(res[i] != null)
                rtn[i] = res[i].getResult();
        }
        return rtn;
    }

    /**
     * 验证制定籍别号证书的CA证书链
     * 
     * @param certdn
     *            证书唯一标识名
     * @return true：CA证书链有效，false:CA证书链无效
     */
    public boolean checkCertChain(String certdn) {
        // True when the server result for the certificate's chain is 0 or more; false when there
        // is no reply or a negative code.
        logString(new StringBuffer("checkCertChain{certdn:").append(certdn).append("}").toString()) ;
        resetReturnCode();
        // The certificate is named by certdn in the signCertDN field.
        NSMessage req = NetSignAgentUtil.createMessage("VerifyCertChainProcessor");
        req.setSignCertDN(certdn);
        NSMessageOpt res = sendMsg(req);
        if (res == null) {
            logString("checkCertChain{connect to server failed}");
            return false;
        }
        returnCode = res.getResult();
        logString(new StringBuffer("checkCertChain{returnCode:").append(returnCode).append("}").toString()) ;
        // The negative code stays available through getReturnCode.
        if (returnCode<0) return false;
        return true;
    }

    /**
     * 验证指定证书的CRL
     * 
     * @param certdn
     *            证书唯一标识名
     * @return true 证书有效，false：证书无效或验证失败
     */
    public boolean checkCertCRL(String certdn) {
        // True when the server result is 0 or more; false on a negative code or no reply, so false
        // alone does not tell a revoked certificate from a failed call.
        logString(new StringBuffer("checkCertCRL{certdn:").append(certdn).append("}").toString()) ;
        resetReturnCode();
        // The certificate is named by certdn in the signCertDN field.
        NSMessage req = NetSignAgentUtil.createMessage("IsCertRevokedProcessor");
        req.setSignCertDN(certdn);
        NSMessage res = sendMsg(req);
        if (res == null){
            logString("checkCertCRL{connect to server failed}");
            return false;
        }
        returnCode = res.getResult();
        logString(new StringBuffer("checkCertCRL{returnCode:").append(returnCode).append("}").toString()) ;
        if (returnCode<0) return false;
        return true;
    }

    /**
     * 验证制定证书
     * 
     * @param certdn
     *            证书的唯一标识名
     * @return 0：验证成功，1-4：对应的验证失败类型，其他为错误码
     */
    public int verifyCert(String certdn) {
        // Maps selected server codes onto 1 to 4 and passes any other negative code through
        // unchanged.
        logString(new StringBuffer("verifyCert{dn:").append(certdn).append("}").toString()) ;
        resetReturnCode();
        NSMessage req = NetSignAgentUtil.createMessage("VerifyCertProcessor");
        req.setSignCertDN(certdn);
        NSMessage res = sendMsg(req);
        if (res != null) {
            returnCode = res.getResult();
            logString(new StringBuffer("verifyCert{returnCode:").append(returnCode).append("}").toString()) ;
            // Any non-negative server result becomes 0.
            if (returnCode>=0) return 0;
            // Several codes share a value: for example -100126, -100125 and -100108 all give 3,
            // and -100280 and -100224 both give 4.
            switch (returnCode) {
                case -100106:
                    return 1;
                case -100126:
                    return 3;
                case -100105:
                    return 2;
                case -100125:
                    return 3;
                case -100124:
                    return 2;
                case -100108:
                    return 3;
                case -100280:
                    return 4;
                case -100224:
                    return 4;
            }
            // An unmapped negative code is returned as is, for example -100300 stays -100300.
            return returnCode;
        } else {
            logString(new StringBuffer("verifyCert{connect to server failed ").append(returnCode).append(" }").toString()) ;
            // With no reply, this is the error code set by sendMsg.
            return returnCode;
        }
    }

    /**
     * 删除服务器上指定唯一名的证书
     * 
     * @param certdn
     *            证书的唯一标识名
     * @return true：删除证书成功，false：证书可能不存在或无法删除
     */
    public boolean deleteCert(String certdn) {
        // Deletes by name only on the server chosen by cm; true when the result is 0 or more.
        logString(new StringBuffer("deleteCert{dn:").append(certdn).append("}").toString()) ;
        resetReturnCode();
        NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
        req.setSignCertDN(certdn);
        // Sends the password digest of the last opened server.
        req.setAPIPasswd(pwd);
        NSMessage res = sendMsg(req);
        if (res != null) {
            returnCode = res.getResult();
            logString(new StringBuffer("deleteCert{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0) return true;
            return false;
        } else {
            logString("deleteCert{connect to server failed}");
            return false;
        }
    }

    /**
     * 删除服务器上指定唯一名和证书的证书
     * 
     * @param certdn
     *            证书的唯一标识名
     * @param cert
     *            证书
     * @return true：删除证书成功，false：证书可能不存在或无法删除
     */
    public boolean deleteCert(String certdn, X509Certificate cert){
        // Same as deleteCert(String) but also sends the certificate, so the server gets both the
        // name and the certificate.
        logString(new StringBuffer("deleteCert{dn:").append(certdn).append("}").toString()) ;
        resetReturnCode();
        NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
        req.setSignCertDN(certdn);
        // The certificate is sent as given, which may be null.
        req.setCert(cert);
        req.setAPIPasswd(pwd);
        NSMessage res = sendMsg(req);
        if (res != null) {
            returnCode = res.getResult();
            logString(new StringBuffer("deleteCert{returnCode:").append(returnCode).append("}").toString()) ;
            if (returnCode>=0) return true;
            return false;
        } else {
            logString("deleteCert{connect to server failed}");
            return false;
        }
    }

    /**
     * 从所有服务器上删除证书
     * 
     * @param certdn
     *            证书的唯一标识名
     * @return 各服务器的返回码，无响应的为0
     */
    public int[] deleteCertFromAllServices(String certdn) {
        // Broadcast delete by name; no API password is attached and returnCode is not touched.
        logString(new StringBuffer("deleteCertFromAllServices{dn:").append(certdn).append("}").toString()) ;
        NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
        req.setSignCertDN(certdn);
        // One reply slot per service that sendAll returns.
        NSMessageOpt res[] = cm.sendAll(req);
        int rtn[] = new int[res.length];
        // Slots with no reply keep 0, as the method's comment states.
        for(int i=0;i<rtn.length;i++)
        {
            if(res[i] != null)
                rtn[i] = res[i].getResult();
        }
        
        return rtn;
    }

    /**
     * 从所有服务器上删除指定唯一名和证书的证书
     */
    public int[] deleteCertFromAllServices(String certdn, X509Certificate cert){
        // Broadcast form of deleteCert(String, X509Certificate), built the same way as the
        // name-only broadcast.
        logString(new StringBuffer("deleteCertFromAllServices{dn:").append(certdn).append("}").toString()) ;
        NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
        req.setSignCertDN(certdn);
        req.setCert(cert);
        // Replies are read the same way: null slots stay 0.
        NSMessageOpt res[] = cm.sendAll(req);
        int rtn[] = new int[res.length];
        for(int i=0;i<rtn.length;i++)
        {
            if(res[i] != null)
                rtn[i] = res[i].getResult();
        }
        return rtn;
    }

    /**
     * 发送消息，进行与服务器的交易<br>
     * 	内部将整个交易过程捕获，出错时设置错误码并返回null<br>
     *
     * @param req 请求消息
     * @return 回应消息
     */
    private NSMessageOpt sendMsg(NSMessage req) {
        // Uses the manager's long-connection path; which registered service answers is decided
        // inside cm.
        try{
            return cm.sendMessageUsingLongConnection(req);
        }catch(NetSignAgentException e){
            // Error codes from the agent exception become returnCode; any other exception gives
            // -9999, and both print a trace to standard output whatever the debug flag.
            returnCode = e.getErrorCode();
            e.printStackTrace(System.out) ;
        }
        catch(Exception e){
            returnCode = -9999 ;
            e.printStackTrace(System.out) ;
        }

        // Callers treat null as "no reply" and then rely on the returnCode set here.
        return null ;

    }

}
