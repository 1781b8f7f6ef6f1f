/*
 * A client agent that turns certificate, signing, verification, envelope and key operations into
 * request messages for a remote signing server and maps each reply to a return value.
 * openSignServer runs first: it hashes the password, stores the endpoint and registers it as a
 * service with a CommunitorManager. Every later call builds a message from a processor name and
 * its fields, sends it through sendMsg, and writes the outcome to the shared returnCode field,
 * where a negative value means failure. The JSON message methods chain these calls and stop as
 * soon as returnCode turns negative.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.agent.digest.SHA256Digest;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.agent.service.NSPSService;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.base.wanglian.WangLianUtil;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.crypto.util.NSRandom;
import nbcb.cn.com.infosec.netsign.crypto.util.SM3;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;
import nbcb.cn.com.infosec.netsign.json.JsonObject;
import nbcb.cn.com.infosec.netsign.json.JsonParser;
import nbcb.cn.com.infosec.netsign.json.JsonValueObject;
import nbcb.cn.com.infosec.netsign.json.JsonValueString;
import nbcb.cn.com.infosec.netsign.pool.Poolable;
import nbcb.cn.com.infosec.oscca.encryption.SM4ECB;

/**
 * Implements Poolable so a pool can hold agents. destory closes the server connection, init does
 * nothing, and equals(Poolable) reports false for every argument. It overloads rather than
 * overrides Object.equals.
 */
public class PBCAgent2G implements Poolable{
	/**
	 * Controls whether logString and logException print anything. It is per instance and defaults
	 * to off.
	 */
	public  boolean isDebug=false;
	/**
	 * Static, so every agent shares this one Date and formatter. Each log call resets the Date to
	 * the current time before formatting it.
	 */
	private static Date now=null;
	private static SimpleDateFormat format=null;

	static{
		now=new Date();
		format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Adds the provider only when none is registered under the name INFOSEC, so loading the
		// class again does not add a duplicate. The CUPNCP and CUPBCP digest code asks
		// MessageDigest for that provider by name and would throw without it.
		if (Security.getProvider("INFOSEC") == null)
			Security.addProvider(new InfosecProvider());
	}

	/**
	 * The 20-byte SHA-1 digest of the last password passed to openSignServer. Signing, delete and
	 * upload requests carry it as the API password, and each registered service gets a copy.
	 */
	private byte[] pwd;
	/**
	 * Endpoint of the most recent openSignServer call. openConnection reads these fields when it
	 * probes and registers the service.
	 */
	private String ip;
	private int port;
	/**
	 * Holds only the throwaway probe socket from openConnection. Requests never go over it; they
	 * travel through cm.
	 */
	private Socket connection;
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout of the probe, and handed
	 * to each registered service. openConnection reads it, so setTimeout must run before
	 * openSignServer to affect that server.
	 */
	private int timeout = 60000;
	/**
	 * Result of the most recent operation: the server's result code, a transport error code set in
	 * sendMsg, or a local validation code such as -1026 for missing input. Every public operation
	 * overwrites it.
	 */
	private int returnCode;
	private String encoding = null;
	/**
	 * Owns the service list and the long-lived connections. All single-server requests go through
	 * sendMessageUsingLongConnection, and the *AllServices methods use sendAll.
	 */
	private CommunitorManager cm = null;
	
	/**
	 * Static, so it applies to every agent. When it is true, openSignServer first tries a TCP
	 * connect to the endpoint and reports whether that worked; the service is registered either
	 * way.
	 */
	static boolean checkIPAddress=true;
	
	/**
	 * Key label for keyType "1" in the CUPSTC methods. The decrypt paths also try this label with
	 * ".bak" appended.
	 */
	public static final String CUPSTC_PINKEY ="cupstcpinkey"; 
	/**
	 * Key label for keyType "3". The JSON message methods use it to encrypt and decrypt the
	 * encryptData field.
	 */
	public static final String CUPSTC_TRANSKEY="cupstctranskey";
    /**
    * 设置连接方式
    */
	public static void setConnectionMode(int mode){
		// A static call into NetSignAgentRes, so the mode is not tied to this instance.
		NetSignAgentRes.setConnectionMode(mode);
	}
    /**
     * 是否开启服务检测
     * @param on 是否开启服务检测
     */
	public static void setIsAutoTestServices(boolean on){
		// Static delegation as well, so it affects the shared resource settings rather than only
		// this agent.
		NetSignAgentRes.setAutoTest(on);
	}
	public static void setServiceTestInterval(long interval){
		NetSignAgentRes.setTestInterval(interval);
	}
	public static void setCheckIPAddress(boolean checkIPAddress) {
		// Changes the probe behaviour for all agents, including ones already constructed. It takes
		// effect on their next openSignServer call.
		PBCAgent2G.checkIPAddress = checkIPAddress;
	}

	public PBCAgent2G() {
		// Builds the manager with usingSingleServiceList set to true. The second constructor lets
		// the caller choose that flag.
		cm = new CommunitorManager(true);
	}

	public PBCAgent2G(boolean usingSingleServiceList) {
		cm = new CommunitorManager(usingSingleServiceList);
	}
	
    /**
     * 验证证书链是否有效
     * @param dn 证书DN
     * @return 验证结果
     */
	public boolean checkCertChain(String dn) {
		// Asks the server to check the chain of the certificate it stores under this DN. Any
		// non-negative result counts as valid. With no reply the method returns false and
		// returnCode keeps the code sendMsg set.
		logString("checkCertChain{certdn:"+dn+"}");
		NSMessage req = NetSignAgentUtil.createMessage("VerifyCertChainProcessor");
		req.setSignCertDN(dn);
		NSMessage res = sendMsg(req);
		if (res == null) {
			logString("checkCertCRL{connect to server failed}");
			return false;
		}
		// A result of 0 or above is success. The same test is used in every method below that
		// checks the sign of returnCode.
		returnCode = res.getResult();
		logString("checkCertChain{returnCode:"+returnCode+"}");
		if (returnCode < 0)
			return false;
		else
			return true;
	}
	/**
	 * 验证证书是否被吊销
	 * @param dn 证书DN
	 * @return 验证结果
	 */
	public boolean checkCertCRL(String dn) {
		logString("checkCertCRL{certdn:"+dn+"}");
		// Same flow as checkCertChain, but with the revocation processor. Here true means the
		// server returned a non-negative code.
		NSMessage req = NetSignAgentUtil.createMessage("IsCertRevokedProcessor");
		req.setSignCertDN(dn);
		NSMessage res = sendMsg(req);
		if (res == null) {
			logString("checkCertCRL{connect to server failed}");
			return false;
		}
		returnCode = res.getResult();
		logString("checkCertCRL{returnCode:"+returnCode+"}");
		if (returnCode < 0)
			return false;
		else
			return true;
	}
	/**
	 * 关闭签名服务器连接
	 * @return 关闭是否成功,当前一直返回true
	 */
	public boolean closeSignServer() {
		logString("closeSignServer{}");
		try {
			// Only the probe socket is closed here. Close errors are swallowed so that the
			// manager's communicator is closed regardless.
			if (connection != null)
				connection.close();
		} catch (Exception e1) {
		}
		// Releases the manager's connections. The registered services stay in cm, since nothing
		// here removes them.
		cm.closeCommunitor();
		return true;
	}
	/**
	 * 删除证书
	 * @param dn 证书DN
	 * @return 证书删除结果
	 */
	public boolean deleteCert(String dn) {
		logString("deleteCert{dn:"+dn+"}");
		// Deletes the stored certificate identified by DN. The password digest from openSignServer
		// authorizes the request, so pwd is null when this runs before openSignServer.
		NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
		req.setSignCertDN(dn);
		req.setAPIPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("deleteCert{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return false;
			else {
				return true;
			}
		} else {
			logString("deleteCert{connect to server failed}");
			return false;
		}
	}
	/**
     * 删除证书
	 * @param dn 证书通用名称
	 * @param x509 证书对象
	 * @return 证书删除结果
	 */
	public boolean deleteCert(String dn, X509Certificate x509) {
		logString("deleteCert{dn:"+dn+"}");
		NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
		req.setSignCertDN(dn);
		// This overload also sends the certificate object, so the server can match on it as well
		// as on the DN.
		req.setCert(x509);
		req.setAPIPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("deleteCert{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return false;
			else {
				return true;
			}
		} else {
			logString("deleteCert{connect to server failed}");
			return false;
		}
	}
    /**
     * 同时从签名服务器列表中所有服务删除证书
     * @param dn 证书DN
     * @return 返回指定dn的证书在所有服务器上的删除结果
     */
	public int[] deleteCertFromAllServices(String dn) {
		logString("deleteCertFromAllServices{dn:"+dn+"}");
		NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
		req.setSignCertDN(dn);
		// Sends one request to every service in the manager's list. resps has one slot per
		// service.
		NSMessageOpt[] resps = cm.sendAll(req);
		int results[] = new int[resps.length];
		// Copies each service's result code into the same index. A slot with no response stays 0,
		// so a 0 here can mean either success or no reply.
		for(int i=0;i<results.length;i++){
			if(resps[i]!=null){
				results[i] = resps[i].getResult();
			}
		}
		return results;		
	}
    /**
     * 同时从签名服务器列表中所有服务删除证书
     * @param dn 证书通用名称
     * @param x509 证书对象
     * @return 返回指定dn的证书在所有服务器上的删除结果
     */
	public int[] deleteCertFromAllServices(String dn, X509Certificate x509) {
		logString("deleteCertFromAllServices{dn:"+dn+"}");
		NSMessage req = NetSignAgentUtil.createMessage("DeleteRAWCertProcessor");
		req.setSignCertDN(dn);
		req.setCert(x509);
		// Same broadcast as the DN-only overload, with the certificate attached. No API password
		// is set on this request.
		NSMessageOpt[] resps = cm.sendAll(req);
		int results[] = new int[resps.length];
		for(int i=0;i<results.length;i++){
			if(resps[i]!=null){
				results[i] = resps[i].getResult();
			}
		}
		return results;	
	}
	/**
	 * 分离式签名
	 * @param origBytes 待签名的字节内容
	 * @param dn 证书DN
	 * @return 分离式签名BASE64编码后的字符串
	 */
	public String dettachedSign(byte[] origBytes, String dn) {
		logString("dettachedSign{origBytes:"+origBytes+";dn:"+dn+"}");
		// A null input is rejected locally with -1026 and no request is sent. An empty array is
		// still sent to the server.
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("DetachedSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		// On success the server returns the detached signature in cryptoText, and the method hands
		// it back as Base64. On failure it returns null, and returnCode tells a server error apart
		// from a transport error.
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("dettachedSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				return Base64.encode(res.getCryptoText());
			}
		} else {
			logString("dettachedSign{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * Same request shape as dettachedSign, but through the PBCCRC processor. It returns a result
	 * object that carries returnCode even when signing failed.
	 */
	public PBCCRCAgentResult PBCCRCDettachedSign(byte[] origBytes, String dn) {
		logString("dettachedSign{origBytes:"+origBytes+";dn:"+dn+"}");
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("PBCCRCDetachedSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		// Returns null only for null input or no reply. Any server answer yields a result object,
		// and the signature is filled in only when returnCode is 0 or above.
		if (res != null) {
			PBCCRCAgentResult result	= new PBCCRCAgentResult();
			
			returnCode = res.getResult();
			result.setReturncode(returnCode);
			logString("dettachedSign{returnCode:"+returnCode+"}");
			if (returnCode >= 0)
				result.setCryptoData(Base64.encode(res.getCryptoText()));
			return result;
		} else {
			logString("dettachedSign{connect to server failed}");
			return null;
		}
	}
	
	public PBCCRCAgentResult PBCCRCDettachedVerify(byte[] origBytes, String signedStr) {
		logString("dettachedVerify{origBytes:"+origBytes+";signedStr:"+signedStr+"}");
		// An empty signature string is rejected as well, because Base64-decoding it would leave
		// nothing to verify.
		if ((origBytes == null)|| (signedStr == null) || "".equals(signedStr)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		// The transCert flag asks the server to return the signer certificate, which is then
		// wrapped into the result.
		req.setTransCert(true);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			PBCCRCAgentResult result = new PBCCRCAgentResult();
			returnCode = res.getResult();
			result.setReturncode(returnCode);
			logString("PBCCRCDettachedVerify{returnCode:"+returnCode+"}");
			// The certificate is wrapped only on success. The sign time is copied only when the
			// server supplied one, so getSignTime on the result may stay unset.
			if (returnCode >= 0){
				logString("PBCCRCDettachedVerify{signTime:"+res.getAuthAttrSignTime()+"}");
				X509Certificate cert=res.getCert();
				GenericCertificate certificate = new GenericCertificate(cert);
				result.setCertificate(certificate);
				if (res.getAuthAttrSignTime()!=null){
					result.setSignTime(res.getAuthAttrSignTime());
				}
					
			}
			return result;
		} else {
			logString("PBCCRCDettachedVerify{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * Attached variant: the server embeds origBytes in the signature. PBCCRCAttachedVerify can
	 * then recover the original text from it.
	 */
	public PBCCRCAgentResult PBCCRCAttachedSign(byte[] origBytes, String dn) {
		logString("dettachedSign{origBytes:"+origBytes+";dn:"+dn+"}");
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("PBCCRCAttachedSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			PBCCRCAgentResult result	= new PBCCRCAgentResult();
			
			returnCode = res.getResult();
			result.setReturncode(returnCode);
			logString("dettachedSign{returnCode:"+returnCode+"}");
			if (returnCode >= 0)
				result.setCryptoData(Base64.encode(res.getCryptoText()));
			return result;
		} else {
			logString("dettachedSign{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * Only the signature is sent. On success the result also carries the plaintext the server
	 * extracted from the attached signature.
	 */
	public PBCCRCAgentResult PBCCRCAttachedVerify(String signedStr) {
		logString("dettachedVerify{signedStr:"+signedStr+"}");
		if ((signedStr == null) || "".equals(signedStr)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("AttachedVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setTransCert(true);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			PBCCRCAgentResult result = new PBCCRCAgentResult();
			returnCode = res.getResult();
			result.setReturncode(returnCode);
			logString("PBCCRCAttachedVerify{returnCode:"+returnCode+"}");
			if (returnCode >= 0){
				logString("PBCCRCAttachedVerify{signTime:"+res.getAuthAttrSignTime()+"}");
				X509Certificate cert=res.getCert();
				GenericCertificate certificate = new GenericCertificate(cert);
				result.setCertificate(certificate);
				if (res.getAuthAttrSignTime()!=null){
					result.setSignTime(res.getAuthAttrSignTime());
				}
				// The plaintext is set only inside the success branch, so a failed verification
				// never exposes content.
				result.setPlaintext(res.getPlainText());	
			}
			return result;
		} else {
			logString("PBCCRCAttachedVerify{connect to server failed}");
			return null;
		}
	}
    /**
	 * 分离式验签
	 * @param origBytes 原文的字节内容
	 * @param signedStr BASE64编码后的签名字符串
	 * @return 校验通过后，返回签名证书对象
	 */
	public GenericCertificate dettachedVerify(byte[] origBytes, String signedStr) {
		// Same request as PBCCRCDettachedVerify, but it returns only the signer certificate. null
		// covers bad input, failed verification and no reply alike; returnCode tells them apart.
		logString("dettachedVerify{origBytes:"+origBytes+";signedStr:"+signedStr+"}");
		if ((origBytes == null)|| (signedStr == null) || "".equals(signedStr)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("DetachedVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		req.setTransCert(true);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("dettachedVerify{returnCode:"+returnCode+"}");
			if (returnCode >= 0){
				X509Certificate cert=res.getCert();
				return new GenericCertificate(cert);
			
			}
			else
				return null;
		} else {
			logString("dettachedVerify{connect to server failed}");
			return null;
		}
	}
    /**
     * 分离式验签
     * @param origBytes 原文的字节内容
     * @param certStr BASE64编码后的签名值
     * @return 校验通过后，返回签名证书
     */
	public GenericCertificate dettachedVerifySimple(byte[] origBytes, String certStr) {
		// Uses a different processor from dettachedVerify and has no local input check. A null
		// origBytes or certStr goes straight into the request.
		logString("uploadCert{origBytes:"+origBytes+";certStr:"+certStr+"}");
		NSMessage req = NetSignAgentUtil.createMessage("VerifyDetachedSignedValueProcessor");
		req.setPlainText(origBytes);
		req.setCryptoText(Base64.decode(certStr));
		req.setTransCert(true);
		NSMessage res = sendMsg(req);
		if (res == null) {
			logString("checkCertCRL{connect to server failed}");
			return null;
		}
		returnCode = res.getResult();
		logString("dettachedVerifySimple{returnCode:"+returnCode+"}");
		if (returnCode < 0)
			return null;
		else
			return new GenericCertificate(res.getCert());
	}
	/**
	 * 下载所有顶层证书
	 * @return 证书对象列表
	 */
	public Map getGenericCertificate() {
		// Works in two phases: one request lists stored certificates as a "|"-separated string in
		// signCertDN, then one download request is made per entry.
		logString("getGenericCertificate{}");
		Map map = new HashMap();
		NSMessage req = NetSignAgentUtil.createMessage("GetRAWCertListProcessor");
		req.setSignCertDN("all");
		NSMessageOpt result = sendMsg(req);
		if (result != null) {
			returnCode = result.getResult();
			logString("getGenericCertificate.getCertDNList{returncode:"+returnCode+"}");
			if (returnCode >= 0) {
				String dns = result.getSignCertDN();
				// An empty list yields null, not an empty map, so callers must handle null for
				// both "none stored" and "failed".
				if ((dns == null) || dns.equals("")) {
					logString("getGenericCertificate.getCertDNList{no cert found}");
					return null;
				}
				// For example, "A|B" gives the pieces A and B, so two download calls follow. Each
				// call overwrites returnCode, so its final value reflects the last download.
				String[] pieces = dns.split("\\|");
				int length = pieces.length;
				for (int i = 0; i < length; i++) {
					GenericCertificate[] certs = getGenericCertificate(pieces[i]);
					// A piece that fails to download is skipped. Two pieces with the same bank
					// code leave only the later one in the map.
					if (certs != null)
						map.put(certs[0].getBankcode(), certs);
				}
				return map;
			} else {
				return null;
			}
		} else {
			logString("getGenericCertificate.getCertDNList{connect to server failed}");
			return null;
		}
	}
	/**
	 * 下载证书
	 * @param bankcode 证书所属机构代码
	 * @return 证书列表
	 */
	public GenericCertificate[] getGenericCertificate(String bankcode) {
		logString("getGenericCertificate{bankcode:"+bankcode+"}");
		// The bank code travels in the signCertDN field of the request.
		NSMessage req = NetSignAgentUtil.createMessage("DownloadRAWCertProcessor");
		req.setSignCertDN(bankcode);
		NSMessageOpt result = sendMsg(req);
		if (result != null) {
			returnCode = result.getResult();
			logString("getGenericCertificate{returncode:"+returnCode+"}");
			if (returnCode >= 0) {
				X509Certificate cert = result.getCert();
				if (cert == null) {
					logString("getGenericCertificate{no certificate found}");
					return null;
				}
				// The array always has exactly one element here. Callers such as makeEnvelope and
				// CUPSTCEncryptAndSign index [0] without checking the length.
				GenericCertificate[] certs=new GenericCertificate[1];
				certs[0]=new GenericCertificate(cert);
				return certs;
			} else {
				return null;
			}
		} else {
			logString("getGenericCertificate{connect to server failed}");
			return null;
		}
	}
	/**
	 * 获取最近一次操作返回码
	 * @return 错误码
	 */
	public int getReturnCode() {
		return returnCode;
	}
	public void isDebug(boolean isDebug){
		this.isDebug=isDebug;
	}
	public void logException(Throwable e){
		// Returns before any formatting work when debugging is off. This is the case on every call
		// unless isDebug(true) was called.
		if(!isDebug){
			return;
		}
		// Reuses the shared static Date rather than allocating one per call.
		now.setTime(System.currentTimeMillis());
		String time=format.format(now);
		
		System.out.println("---------------NetSign("+time+")----------------");
		System.out.println("An Exception catched:"+e.toString());
		System.out.println("Full stacktrace as below:");
		e.printStackTrace(System.out);
		System.out.flush();
		System.out.println("----------------------------------------------------------");
		
		
	}
	public void logString(String msg){
		if(!isDebug){
			return;
		}
		now.setTime(System.currentTimeMillis());
		String time=format.format(now);
		// Builds the framed message in one buffer so that a single print call writes it.
		StringBuffer buf=new StringBuffer();
		buf.append("---------------NetSign("+time+")----------------\n");
		buf.append(msg).append("\n");
		buf.append("----------------------------------------------------------\n");
		System.out.print(buf.toString());
	}
	/**
	 * 检测TCP连接并添加签名服务
	 * @return 链接是否成功
	 */
	private boolean openConnection() {
		logString("openConnection{}");
		boolean connectionok=true;
		
		// Reachability probe: connect, apply the options, then close in finally whatever the
		// result. Only the success or failure is kept.
		if(checkIPAddress){
			try {
				// An unresolvable host or a refused connection throws here. The catch turns that
				// into false without stopping the service registration below.
				InetSocketAddress ia = new InetSocketAddress(ip, port);
				connection = new Socket();
				connection.connect(ia, timeout);
				connection.setTcpNoDelay(true);
				connection.setSoTimeout(timeout);
				connection.setSoLinger(true, 0);
			} catch (Exception e) {
				logException(e);
				connectionok=false;
			} finally{
				try{
					connection.close();
				}catch(Exception e){
					
				}
			}
			
		}
		
		// Registers the endpoint with the manager even when the probe failed. Each call adds
		// another service, so opening several servers builds up the list that sendAll uses.
		NSPSService s = new NSPSService();
		
		s.setIp(ip);
		s.setPort(port);
		s.setTimeout(timeout);
		// The service receives the same password digest that requests carry.
		s.setApiPasswd(pwd);
		cm.addService(s);
		return connectionok;
	}
	/**
	 * 打开签名服务器
	 * @param ip 签名服务IP
	 * @param port 签名服务的端口号
	 * @param password 操作密码
	 * @return 连接是否成功
	 */
	public boolean openSignServer(String ip, int port, String password) {
		logString("openSignServer{ip:"+ip+";port:"+port+"}");
		// A null or empty IP or a negative port is rejected with -1025 before any state changes.
		// Port 0 passes this check.
		if (ip == null || "".equals(ip)||port<0) {
			returnCode = -1025;
			return false;
		}
		// Stored before hashing, so a failed digest still leaves the new endpoint in place. In
		// that case nothing is registered.
		this.ip = ip;
		this.port = port;
		try {
			// The password is reduced to its SHA-1 digest of its GBK bytes, and only that digest
			// is kept. A null password throws inside the try and ends in false.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			pwd = md.digest(password.getBytes("GBK"));
		} catch (Exception e) {
			logException(e);
			return false;
		}
		// The return value is the probe result, or true when checkIPAddress is off.
		return openConnection();
	}
	/**
	 * 打开签名服务器
	 * @param ips 签名服务IP列表
	 * @param ports 签名服务的端口号列表
	 * @param passwords 操作密码
	 * @return 连接是否成功
	 */
	public boolean[] openSignServer(String ips, String ports, String passwords) {
		logString("openSignServer{ip:"+ips+";port:"+ports+"}");
		// Accepts comma-separated lists and pairs entries by index. A missing list returns a
		// one-element array holding false, with returnCode -1025.
		if (ips == null || "".equals(ips)||ports==null||"".equals(ports)) {
			returnCode = -1025;
			return new boolean[1];
		}
		// With no comma the ports string must be a single number; Integer.parseInt throws
		// NumberFormatException otherwise.
		if(ips.indexOf(",")<0){
			boolean result=openSignServer(ips,Integer.parseInt(ports),passwords);
			return new boolean[]{result};
		}else{
			// For example, ips "a,b", ports "1,2" and passwords "p,q" open a with p on port 1 and
			// b with q on port 2. The port and password lists need at least as many entries as the
			// IP list.
			String [] ip=ips.split(",");
			String [] port=ports.split(",");
			String [] password =passwords.split(",");
			boolean [] results=new boolean[ip.length];
			int length=ip.length;
			for(int i=0;i<length;i++){
				// Each call overwrites ip, port and pwd, so after the loop pwd is the digest of
				// the last password and is used for later signing requests.
				boolean result=openSignServer(ip[i],Integer.parseInt(port[i]),password[i]);
				results[i]=result;
			}
			return results;
		}
	}
	/**
	 * 原文签名
	 * @param origBytes 待签名的原文
	 * @param dn 证书DN
	 * @return 原文签名后BASE64编码后的签名值
	 */
	public String rawSign(byte[] origBytes, String dn) {
		logString("rawSign{origBytes:"+origBytes+";dn:"+dn+"}");
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		// Raw signature over origBytes with the key stored under dn. The server's default digest
		// applies, because no digest algorithm is set.
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				byte[] signed = res.getCryptoText();
				return Base64.encode(signed);
			}
		} else {
			logString("rawSign{connect to server failed}");
			return null;
		}
	}
	/**
	 * 原文验签
	 * @param origBytes 原文的字节内容
	 * @param signedStr BASE64编码后的签名字符串
	 * @param dn 证书(签名证书DN)
	 * @return 校验结果
	 */
	public boolean rawVerify(byte[] origBytes, String signedStr, String dn) {
		logString("rawVerify{origBytes:"+origBytes+";signedStr:"+signedStr+";dn:"+dn+"}");
		// All inputs are mandatory here, the DN included, because the server needs it to find the
		// verification certificate.
		if ((origBytes == null) || (signedStr == null) || "".equals(signedStr) || (dn == null) || ("".equals(dn))) {
			returnCode = -1026;
			return false;
		}
		NSMessage req = NetSignAgentUtil.createMessage("PBCRAWVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		// A non-negative result means the signature verified. A negative result and a missing
		// reply both give false, so returnCode is the only way to tell them apart.
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawVerify{returnCode:"+returnCode+"}");
			if (returnCode < 0) {
				return false;
			}
			return true;
		} else {
			logString("rawSign{connect to server failed}");
			return false;
		}
	}
	
	public boolean rawVerifySimple(byte[] origBytes, String signedStr, String dn) {
		logString("rawVerify{origBytes:" + origBytes + ";signedStr:" + signedStr + ";dn:" + dn + "}");
		if ((origBytes == null) || (signedStr == null) || "".equals(signedStr) || (dn == null) || ("".equals(dn))) {
			returnCode = -1026;
			return false;
		}
		// Same inputs as rawVerify, sent to a different server processor.
		NSMessage req = NetSignAgentUtil.createMessage("VerifyRawSignedValueProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawVerify{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return false;
			}
			return true;
		} else {
			logString("rawSign{connect to server failed}");
			return false;
		}
	}

	/**
	 * 发送消息
	 * @param req 封装好的消息体
	 * @return 服务器返回的消息，失败时为null
	 */
	private NSMessageOpt sendMsg(NSMessage req) {
		try{
			// The single route to the server for most methods. Exceptions never reach the caller;
			// they become a returnCode and a null reply.
			return cm.sendMessageUsingLongConnection(req);
			
		}catch(NetSignAgentException e){
			// Agent exceptions carry their own code. Any other exception maps to -9999. Callers
			// that then see null log a connection failure and leave this code in place.
			returnCode = e.getErrorCode();
			e.printStackTrace(System.out);
		}catch(Exception e){
			returnCode = -9999;
			e.printStackTrace(System.out);
		}
		return null;
		
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setOrderdn(int orderdn) {
		// Static delegation, so the DN order setting is shared across agents.
		NetSignAgentRes.setOrderDN(orderdn);
	}
    /**
     * 设置超时时间
     * @param timeout 超时时间
     */
	public void setTimeout(int timeout) {
		// Affects only servers opened after this call, because the value is read in
		// openConnection.
		this.timeout = timeout;
	}
	/**
	 * 分离式签名
	 * @param origBytes 待签名字节内容
	 * @param dn 证书DN
	 * @param standard 标准前缀
	 * @return 返回BASE64编码后的分离签名值
	 */
	public String unstandardDettachedSign(byte[] origBytes, String dn, String standard) {
		logString("unstandardDettachedSign{origBytes:"+origBytes+";dn:"+dn+"}");
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		// The processor name is formed by prefixing standard. For example, standard "X" selects
		// "XDetachedSignProcessor", so the prefix must match a processor the server knows.
		NSMessage req = NetSignAgentUtil.createMessage(standard + "DetachedSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("unstandardDettachedSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				return Base64.encode(res.getCryptoText());
			}
		} else {
			logString("unstandardDettachedSign{connect to server failed}");
			return null;
		}
	}
	/**
	 * 分离式验签
	 * @param origBytes 原文字节内容
	 * @param signedStr 签名值
	 * @param standard 标准前缀
	 * @return 校验通过后，返回签名证书
	 */
	public GenericCertificate unstandardDettachedVerify(byte[] origBytes, String signedStr, String standard) {
		logString("unstandardDettachedVerify{origBytes:"+origBytes+";certStr:"+signedStr+"}");
		if ((origBytes == null)|| (signedStr == null) || "".equals(signedStr)) {
			returnCode = -1026;
			return null;
		}
		// Verification counterpart of unstandardDettachedSign, with the same prefix rule for the
		// processor name.
		NSMessage req = NetSignAgentUtil.createMessage(standard + "DetachedVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		req.setTransCert(true);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("unstandardDettachedVerify{returnCode:"+returnCode+"}");
			if (returnCode >= 0){
				X509Certificate cert = res.getCert();
				return new GenericCertificate(cert);
			}else
				return null;
		} else {
			logString("unstandardDettachedVerify{connect to server failed}");
			return null;
		}
	}
    /**
     * 上传证书
     * @param bankcode 机构代码
     * @param cert 证书对象(必填)
     * @return 证书上传结果
     */
	public boolean uploadCert(String bankcode, X509Certificate cert) {
		// Logging can throw when the certificate's toString fails, so a shorter message without
		// the certificate is logged instead.
		try{
			logString("uploadCert{bankcode:"+bankcode+";cert:"+cert+"}");
		}catch(Exception e){
			logString("uploadCert{bankcode:"+bankcode+")");
		}
		// A null certificate is refused before any request is built.
		if (cert == null)
			return false;
		NSMessage req = NetSignAgentUtil.createMessage("UploadRAWCertProcessor");
		req.setCert(cert);
		// The bank code travels as the bank ID. CUPSTCDecryptAndVerify calls this with a null bank
		// code.
		req.setBankID(bankcode);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("uploadCert{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return false;
			else
				return true;
		} else {
			logString("uploadCert{connect to server failed}");
			return false;
		}
	}
	/**
     * 上传证书到签名服务器列表中所有服务
     * @param bankcode 机构代码
     * @param cert 证书对象(必填)
     * @return 证书在所有服务器上的上传结果
     */
	public int[] uploadCert2AllServices(String bankcode, X509Certificate cert) {
		try{
			logString("uploadCert{bankcode:"+bankcode+";cert:"+cert+"}");
		}catch(Exception e){
			logString("uploadCert{bankcode:"+bankcode+")");
		}
		// Unlike uploadCert, a null certificate here sets -1026 and returns null rather than an
		// array.
		if (cert == null){
			returnCode=-1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("UploadRAWCertProcessor");
		req.setCert(cert);
		req.setBankID(bankcode);
		// Broadcast to every registered service. Index i of the result holds service i's code, or
		// 0 when that service did not reply.
		NSMessageOpt[] resps = cm.sendAll(req);
		int results[] = new int[resps.length];
		for(int i=0;i<results.length;i++){
			if(resps[i]!=null){
				results[i] = resps[i].getResult();
			}
		}
		return results;		
	}
	
	/***
	 * 信封加密
	 * @param encCert 接收方证书
	 * @param sAlg 对称算法
	 * @param plainText 明文内容
	 * @return 返回BASE64编码后的信封密文
	 */
	public String makeEnvelope(X509Certificate encCert, String sAlg, byte[] plainText) {
		// The server builds an envelope for the recipient certificate using the symmetric
		// algorithm sAlg.
		NSMessage req = NetSignAgentUtil.createMessage("MakeEnvelopedMSGProcessor");
		req.setPlainText(plainText);
		req.setTransCert(true);
		try {
			// The certificate is first converted by transcertificate. If that conversion throws,
			// the original object is sent unchanged rather than aborting.
			req.setCert(NetSignAgentUtil.transcertificate(encCert));
		} catch (NetSignAgentException e) {
			req.setCert(encCert);
		}		
		req.setSymmetricalAlg(sAlg);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("makeEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else
				return Base64.encode(res.getCryptoText());
		} else {
			logString("makeEnvelope {connect to server failed}");
			return null;
		}
	}
	/***
	 *信封加密
	 *@param plainText 明文内容
	 *@param subject 接收方证书DN
	 *@param sAlg 对称算法
	 */
	public String makeEnvelope(byte[] plainText, String subject, String sAlg) {
		// Looks up the recipient certificate by bank code on the server, then reuses the
		// certificate overload. A failed lookup returns null and leaves returnCode from the
		// download.
		GenericCertificate[] certs = getGenericCertificate(subject);
		if (certs != null)
			return makeEnvelope(certs[0].getCert(), sAlg, plainText);
		else
			return null;
	}
    /**
     * 带证书签名的信封加密
     * @param signSubject 签名证书DN
     * @param encCert 加密接收方证书
     * @param digestAlg 摘要算法
     * @param sAlg 对称算法
     * @param plainText 明文内容
     * @return 带证书签名的信封加密结果
     */
	public String makeMSEnvelope(String signSubject, X509Certificate encCert, String digestAlg, String sAlg, byte[] plainText) {
		// Signed-and-enveloped variant: the server signs with the key under signSubject, digests
		// with digestAlg and encrypts for encCert.
		NSMessage req = NetSignAgentUtil.createMessage("MakeMSEnvelopedMSGProcessor");
		byte [] plainBytes=plainText;
		req.setPlainText(plainBytes);
		req.setTransCert(true);
		try {
			req.setCert(NetSignAgentUtil.transcertificate(encCert));
		} catch (NetSignAgentException e) {
			req.setCert(encCert);
		}
		req.setSignCertDN(signSubject);
		req.setSymmetricalAlg(sAlg);
		req.setDigestAlg(digestAlg);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("makeMSEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else
				return Base64.encode(res.getCryptoText());
		} else {
			logString("makeMSEnvelope {connect to server failed}");
			return null;
		}
	}
	/***
	 *带证书签名信封加密
	 *@param plainText 明文内容
	 *@param  signSubject  签名证书DN
	 *@param encSubject 接收方加密证书DN
	 *@param digestAlg 摘要算法
	 *@param sAlg 对称算法
	 */
	public String makeMSEnvelope(byte[] plainText, String signSubject, String encSubject, 
			String digestAlg, String sAlg) {
		// Downloads the recipient certificate first. Only element [0] of the downloaded array is
		// used.
		GenericCertificate[] certs = getGenericCertificate(encSubject);
		if (certs == null) {
			return null;
		}
		return makeMSEnvelope(signSubject, certs[0].getCert(), digestAlg, sAlg,
				plainText);
	}
	/***
	 *解密信封密文
	 *@param encText 信封密文
	 *@param subject 接收方证书DN
	 *@return 解密后明文内容的base64编码及加密证书信息
	 */
	public Object[] decryptEnvelope(String encText, String subject) {
		NSMessage req = NetSignAgentUtil.createMessage("DecryptoEnvelopedMSGProcessor");
		byte[] encBytes = null;
			// The decoded envelope is sent whole. The server uses the key stored under subject to
			// open it.
			encBytes = Base64.decode(encText);
		req.setCryptoText(encBytes);
		req.setEncCertDN(subject);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("decryptEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				// The certificate object is filled field by field from the reply's
				// encryption-certificate attributes, because no X509Certificate is returned here.
				GenericCertificate genCert = new GenericCertificate();
				genCert.setSubject(res.getEncSubject());
				genCert.setSer_number((res.getEncSerNumber()));
				genCert.setIssuer_subject(res.getEncIssuerSubject());
				genCert.setStart_time(res.getEncStartTime());
				genCert.setEnd_time(res.getEncEndtime());
	
				// Element 0 is the plaintext as Base64 and element 1 the decrypting certificate's
				// details. Callers must cast by position.
				return new Object[] { Base64.encode(res.getPlainText()), genCert };

			}
		} else {
			logString("decryptEnvelope {connect to server failed}");
			return null;
		}
	}
	/**
	 * 解密带证书签名信封密文
	 * @param encText 密文
	 * @param subject 接收方加密证书DN
	 * @return 解密后的明文内容  
	 */
	public Object[] decryptMSEnvelope(String encText, String subject) {
		// Passes a null digest algorithm, leaving the choice to the server.
		return decryptMSEnvelope(encText, subject, null);
	}
	/**
	 * 解密带证书签名信封密文
	 * @param encText 密文
	 * @param subject 接收方加密证书DN
	 * @param digestAlg 摘要算法
	 * @return 解密后的明文内容  
	 */
	public Object[] decryptMSEnvelope(String encText, String subject,String digestAlg) {
		NSMessage req = NetSignAgentUtil.createMessage("DecryptoMSEnvelopedMSGProcessor");
		byte[] encBytes = Base64.decode(encText);
		req.setCryptoText(encBytes);
		req.setEncCertDN(subject);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("decryptMSEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				// Two certificate summaries are built, one for the decryption certificate and one
				// for the signer. They are returned after the Base64 plaintext in that order, so
				// the array has three elements.
				GenericCertificate genCertEnc = new GenericCertificate();
				genCertEnc.setSubject(res.getEncSubject());
				genCertEnc.setSer_number(res.getEncSerNumber());
				genCertEnc.setIssuer_subject(res.getEncIssuerSubject());
				genCertEnc.setStart_time(res.getEncStartTime());
				genCertEnc.setEnd_time(res.getEncEndtime());
				GenericCertificate genCertSign = new GenericCertificate();
				genCertSign.setSubject(res.getSignSubject());
				genCertSign.setSer_number(res.getSignSerNumber());
				genCertSign.setIssuer_subject(res.getSignIssuerSubject());
				genCertSign.setStart_time(res.getSignStartTime());
				genCertSign.setEnd_time(res.getSignEndtime());				
				return new Object[] { Base64.encode(res.getPlainText()), genCertEnc, genCertSign };
			}
		} else {
			logString("decryptMSEnvelope {connect to server failed}");
			return null;
		}
	}
	/**
	 * 原文签名
	 * @param origBytes 待签名的原文
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 返回BASE64编码后的签名字符串
	 */
	public String rawSign(byte[] origBytes, String dn, String digestAlg) {
		logString("rawSign{origBytes:"+origBytes+";dn:"+dn+"}");
		if (origBytes == null) {
			returnCode = -1026;
			return null;
		}
		// Same as the two-argument rawSign, but the digest algorithm is named explicitly.
		// CUPBCPRawSign and CUPSTCRawSign reach the server through this overload.
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignProcessor");
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		req.setDigestAlg(digestAlg);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				byte[] signed = res.getCryptoText();
				return Base64.encode(signed);
			}
		} else {
			logString("rawSign{connect to server failed}");
			return null;
		}
	}
	/**
	 * 原文验签
	 * @param origBytes 原文字节内容
	 * @param signedStr  签名值
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 校验结果
	 */
	public boolean rawVerify(byte[] origBytes, String signedStr, String dn, String digestAlg) {
		logString("rawVerify{origBytes:"+origBytes+";signedStr:"+signedStr+";dn:"+dn+"}");
		if ((origBytes == null) || (signedStr == null) || "".equals(signedStr) || (dn == null) || ("".equals(dn))) {
			returnCode = -1026;
			return false;
		}
		// Verification counterpart with an explicit digest. CUPBCPRawVerify, CUPSTCRawVerify and
		// the CUPCQP verify methods end here.
		NSMessage req = NetSignAgentUtil.createMessage("PBCRAWVerifyProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(origBytes);
		req.setSignCertDN(dn);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawVerify{returnCode:"+returnCode+"}");
			if (returnCode < 0) {
				return false;
			}
			return true;
		} else {
			logString("rawSign{connect to server failed}");
			return false;
		}
	}
	
	
	/**
	 * 王联信封加密
	 * @param plainText 待加密的原文列表
	 * @param dn 证书DN
	 * @param encAlg 对称算法
	 * @return BASE64编码后的密文列表
	 */
	public String[] makeWangLianEnvelope(byte [][] plainText,String dn, String encAlg) {

		NSMessage req=NetSignAgentUtil.createMessage("MakeWangLianEnvelopedProcessor");

		String plainLength="";
		byte[] allPlain = null;
		// A null or empty list is rejected with -1027 before anything is sent.
		if(plainText==null||plainText.length==0){
			returnCode=-1027;
			return null;
		}
		// Null entries are replaced in the caller's own array with empty arrays, so they count as
		// length 0 in the length list.
		for(int i=0;i<plainText.length;i++){
			if(plainText[i]==null){
				plainText[i]=new byte[0];
			}
		}
		// Concatenates all parts into one buffer and records each length so the server can split
		// them again. For example, parts of 3 and 5 bytes give an 8-byte buffer and the length
		// string "3,5,", with a trailing comma.
		if(plainText.length!=1){
			for(int i=0;i<plainText.length;i++){
				if(allPlain==null){
					// The first pass (i == 0) seeds the buffer with part 0. Later passes grow it
					// by copying the old buffer and appending part i.
					allPlain=new byte[plainText[0].length];
					System.arraycopy(plainText[0],0,allPlain,0,plainText[0].length);
				}else{
					byte[] tmp=allPlain;
					allPlain=new byte[tmp.length+plainText[i].length];
					System.arraycopy(tmp,0,allPlain,0,tmp.length);
					System.arraycopy(plainText[i],0,allPlain,tmp.length,plainText[i].length);
				}
				plainLength+=plainText[i].length+",";
			}
		}else{
			// A single part is sent as is, and its length has no trailing comma, for example "3".
			allPlain = plainText[0];
			plainLength=plainText[0].length+""; 
		}
		req.setPlainText(allPlain);
		// The bank name field carries the length list, not a bank name.
		req.setBankName(plainLength);
		req.setEncCertDN(dn);
		req.setSymmetricalAlg(encAlg);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("makeWangLianEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				// The reply packs several values into cryptoText. Each piece split from it is
				// returned Base64-encoded, in the order the server produced them.
				byte[][] cryptoText = NetSignAgentUtil.splitTextFromTransValue(res
						.getCryptoText());
				String[] ret = new String[cryptoText.length];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = Base64.encode(cryptoText[i]);
				}
				return ret;
			}
		}
		else {
			logString("makeWangLianEnvelope {connect to server failed}");
			return null;
		}


	}
	public byte[][] decryptWangLianEnvelope(String[] cryptoText, String dn) {
		NSMessage req = NetSignAgentUtil.createMessage("DecryptWangLianEnvelopeProcessor");
		String cryptoLength = "";
		byte[] allCrypto = null;
		// Needs at least two entries: [0] is the envelope and [1..] are the data parts. Fewer
		// entries give -1022.
		if(cryptoText==null||cryptoText.length<2) {
			returnCode=-1022;
			return null;
		}
		for(int i=0;i<cryptoText.length;i++){
			if(cryptoText[i]==null){
				cryptoText[i]="";
			}
		}
		// Parts 1 to n are Base64-decoded and concatenated, with their lengths recorded. For
		// example, parts decoding to 16 and 32 bytes give a 48-byte buffer and "16,32,". With
		// exactly two entries the string is just "16".
		if(cryptoText.length!=2){
			for(int i=1;i<cryptoText.length;i++){
				byte [] cryptbs=Base64.decode(cryptoText[i]);
				if(allCrypto==null){
					allCrypto=new byte[cryptbs.length];
					System.arraycopy(cryptbs,0,allCrypto,0,cryptbs.length);
				}else{
					byte[] tmp=allCrypto;
					allCrypto=new byte[tmp.length+cryptbs.length];
					System.arraycopy(tmp,0,allCrypto,0,tmp.length);
					System.arraycopy(cryptbs,0,allCrypto,tmp.length,cryptbs.length);
				}
				cryptoLength+=cryptbs.length+",";
			}
		}else{
			allCrypto = Base64.decode(cryptoText[1]);
			cryptoLength=allCrypto.length+"";
		}
		req.setEncCertDN(dn);
		// The envelope goes in cryptoText and the joined parts ride in the hash value field, with
		// the length list in the bank name field.
		req.setCryptoText(Base64.decode(cryptoText[0]));
		req.setHashValue(allCrypto);
		req.setBankName(cryptoLength);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("decryptWangLianEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else{
				// The server returns the decrypted parts packed together, and they are split back
				// into one array per part.
				byte[][] plainText=NetSignAgentUtil.splitTextFromTransValue(res.getPlainText());
				return plainText;	
			}
		} else {
			logString("decryptWangLianEnvelope {connect to server failed}");
			return null;
		}

	}
	/**
	 * 当前未实现，始终返回false
	 */
	public boolean symmDecAndSetSymmkey(byte[] cryptoText, String decKeylable, String destKeyLable, String modAndPadding) {
		// Reorders the arguments for the private helper, which returns false without sending
		// anything.
		return decryptAndSetSymmKey(cryptoText,decKeylable,modAndPadding,destKeyLable,null);
	}
	private boolean decryptAndSetSymmKey(byte[] cryptoText, String decKeylable,
			String modAndPadding, String destKeyLable, String certDN) {
		return false;
	}
	public String makeWangLianEnvelope(InputStream plain, String dn, String encAlg,OutputStream cryptoText) 
	{
		// Stream variant: only the certificate DN and algorithm are sent, with no plaintext. The
		// server returns an envelope plus the symmetric key, and the stream is then encrypted
		// locally.
		NSMessage req=NetSignAgentUtil.createMessage("MakeWangLianEnvelopedProcessor");
		req.setEncCertDN(dn);
		req.setSymmetricalAlg(encAlg);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("makeWangLianEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				// Piece [0] is the envelope, returned to the caller as Base64. Piece [1] is the
				// raw symmetric key used for the local encryption.
				byte[][] cipher = NetSignAgentUtil.splitTextFromTransValue(res
						.getCryptoText());
				String ret = Base64.encode(cipher[0]);
				try {
					// SM4 in any letter case selects the SM4 ECB routine. Any other name is passed
					// to the JCE cipher path with ECB and PKCS5 padding.
					if(encAlg.toUpperCase().equals("SM4"))
						NetSignAgentUtil.symmCipherSM4(plain,cryptoText,cipher[1],null,SM4ECB.ENC_MOD);
					else
						NetSignAgentUtil.symmCipher(plain	,cryptoText,cipher[1],null,encAlg,"/ECB/PKCS5Padding",Cipher.ENCRYPT_MODE);
					
					return ret;
				}catch (Exception e) {
					e.printStackTrace(System.out);
					returnCode=-1022;
					return null;
				}
			}
		}
		else {
			logString("makeWangLianEnvelope {connect to server failed}");
			return null;
		}
	}
	/**
	 * 获取机器信息.
	 * @param type 类型
	 */
	public String getServerInfo(String type){
		// The type argument is not used in the request. The request asks the server's information
		// processor for its data, and the reply's plaintext is turned into a String with the
		// platform default charset.
		NSMessage req = NetSignAgentUtil.createMessage("GetServerInfoProcessor");
		req.setSignCertDN("cavium");
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("getServerInfo{returnCode:"+returnCode+"}");
				if (returnCode < 0)
					return null;
				else 
					return new String(res.getPlainText());
		} else {
			logString("getServerInfo {connect to server failed}");
			return null;
		}
	}
	public void decryptWangLianEnvelope(String envelope, InputStream cryptoText,
			String dn, OutputStream plainText)
	{	
		NSMessage req = NetSignAgentUtil.createMessage("DecryptWangLianEnvelopeProcessor");
		try{  
			// An empty stream counts as missing input. available() can throw, which is why it sits
			// in a try, and that case yields -1022.
			if((envelope==null )||(cryptoText==null )||(cryptoText.available()==0 )||(plainText==null))
			{
				returnCode = -1026;
				return;
			}
		}catch(Exception e){
			e.printStackTrace(System.out);
			returnCode=-1022;
			return;
		}
		req.setEncCertDN(dn);
		// Only the envelope goes to the server, which returns the recovered envelope contents. The
		// bulk ciphertext stays local and is decrypted from the stream.
		req.setCryptoText(Base64.decode(envelope));
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("decryptWangLianEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return;
			else{
				byte[][] plain = NetSignAgentUtil.splitTextFromTransValue(res
						.getPlainText());
				try{
					// The algorithm name and key are both read out of the first unpacked piece,
					// and the name then chooses SM4 or the JCE path exactly as in the encrypt
					// stream method.
					String encAlg=WangLianUtil.getSymmAlg(plain[0]);
					byte[] key = WangLianUtil.getKeyInPlainEnv(plain[0],encAlg);
					if(encAlg.toUpperCase().equals("SM4"))
						NetSignAgentUtil.symmCipherSM4(cryptoText,plainText,key,null,SM4ECB.DEC_MOD);
					else
						NetSignAgentUtil.symmCipher(cryptoText,plainText,key,null,encAlg,"/ECB/PKCS5Padding",Cipher.DECRYPT_MODE);
					
				}catch(Exception e){
					e.printStackTrace(System.out);
					// A failure while extracting the key or decrypting sets -1027. The method
					// returns no value, so returnCode is the only signal of failure.
					returnCode=-1027;
				}
				return ;	
			}
		} else {
			logString("decryptWangLianEnvelope {connect to server failed}");
			return ;
		}
	}
	/**
	 * PCAC信封加密
	 * @param plainText 待加密的明文列表
	 * @param dn 证书DN
	 * @param encAlg 对称算法
	 * @return 返回BASE64编码的字符串
	 */
	public String[] makePCACEnvelope(byte[][] plainText,String dn, String encAlg) {

		NSMessage req=NetSignAgentUtil.createMessage("MakePCACTYSHEnvelopeProcessor");

		String plainLength="";
		byte[] allPlain = null;
		// Same packing scheme as makeWangLianEnvelope, sent to a different processor. Null entries
		// are not replaced here, so every element must be non-null.
		if(plainText.length==0){
			returnCode=-1027;
			return null;
		}
		// For example, parts of 2 and 4 bytes give a 6-byte buffer and the lengths "2,4,". A
		// single part gives its length with no comma.
		if(plainText.length!=1){
			for(int i=0;i<plainText.length;i++){
				if(allPlain==null){
					allPlain=new byte[plainText[0].length];
					System.arraycopy(plainText[0],0,allPlain,0,plainText[0].length);
				}else{
					byte[] tmp=allPlain;
					allPlain=new byte[tmp.length+plainText[i].length];
					System.arraycopy(tmp,0,allPlain,0,tmp.length);
					System.arraycopy(plainText[i],0,allPlain,tmp.length,plainText[i].length);
				}
				plainLength+=plainText[i].length+",";
			}
		}else{
			allPlain = plainText[0];
			plainLength=plainText[0].length+""; 
		}
		req.setPlainText(allPlain);
		req.setBankName(plainLength);
		req.setEncCertDN(dn);
		req.setSymmetricalAlg(encAlg);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("makePCACEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				byte[][] cryptoText = NetSignAgentUtil.splitTextFromTransValue(res
						.getCryptoText());
				String[] ret = new String[cryptoText.length];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = Base64.encode(cryptoText[i]);
				}
				return ret;
			}
		}
		else {
			logString("makePCACEnvelope{connect to server failed}");
			return null;
		}


	}
	/**
	 * PCAC信封解密
	 * @param cryptoText BASE64编码的密文列表，第一项为信封
	 * @param dn 证书DN
	 * @param encAlg 对称算法
	 * @return 解密后的明文列表
	 */
	public byte[][] decryptPCACEnvelope(String[] cryptoText, String dn, String encAlg) {

		NSMessage req = NetSignAgentUtil.createMessage("DecryptPCACTYSHEnvelopeProcessor");
		String cryptoLength = "";
		byte[] allCrypto = null;
		// Same layout as decryptWangLianEnvelope: [0] is the envelope and the remaining entries
		// are concatenated data parts. Here the algorithm is also sent to the server.
		if(cryptoText.length<2) {
			returnCode=-1022;
			return null;
		}
		// Parts after the envelope are decoded and joined, with lengths such as "16,32," recorded
		// for two parts.
		if(cryptoText.length!=2){
			for(int i=1;i<cryptoText.length;i++){
				byte [] cryptbs=Base64.decode(cryptoText[i]);
				if(allCrypto==null){
					allCrypto=new byte[cryptbs.length];
					System.arraycopy(cryptbs,0,allCrypto,0,cryptbs.length);
				}else{
					byte[] tmp=allCrypto;
					allCrypto=new byte[tmp.length+cryptbs.length];
					System.arraycopy(tmp,0,allCrypto,0,tmp.length);
					System.arraycopy(cryptbs,0,allCrypto,tmp.length,cryptbs.length);
				}
				cryptoLength+=cryptbs.length+",";
			}
		}else{
			allCrypto = Base64.decode(cryptoText[1]);
			cryptoLength=allCrypto.length+"";
		}
		req.setEncCertDN(dn);
		req.setCryptoText(Base64.decode(cryptoText[0]));
		req.setHashValue(allCrypto);
		req.setSymmetricalAlg(encAlg);
		req.setBankName(cryptoLength);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("decryptPCACEnvelope{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else{
				byte[][] plainText=NetSignAgentUtil.splitTextFromTransValue(res.getPlainText());
				return plainText;	
			}
		} else {
			logString("decryptPCACEnvelope {connect to server failed}");
			return null;
		}

	}
	/**
	 * 文本杂凑签名
	 * @param digest 待签名的杂凑
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 返回BASE64编码后的签名字符串
	 */
	public String rawSignHash(byte[] digest, String dn, String digestAlg) {
		// The caller supplies an already computed digest, which the server signs directly.
		// digestAlg tells it which algorithm produced the digest.
		logString("rawSignHash{origBytes:"+digest+";dn:"+dn+"}");
		if (digest == null) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("RAWSignHashProcessor");
		req.setPlainText(digest);
		req.setSignCertDN(dn);
		req.setDigestAlg(digestAlg);
		req.setApiPasswd(pwd);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				byte[] signed = res.getCryptoText();
				return Base64.encode(signed);
			}
		} else {
			logString("rawSign{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * 文本杂凑验签
	 * @param digest 杂凑值
	 * @param signedStr  签名值
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 校验结果
	 */
	public boolean rawVerifyHash(byte[] digest, String signedStr, String dn, String digestAlg) {
		logString("rawVerifyHash{origBytes:"+digest+";signedStr:"+signedStr+";dn:"+dn+"}");
		if ((digest == null) || (signedStr == null) || "".equals(signedStr) || (dn == null) || ("".equals(dn))) {
			returnCode = -1026;
			return false;
		}
		// Verifies a signature against a precomputed digest. It requires the same non-empty inputs
		// as rawVerify.
		NSMessage req = NetSignAgentUtil.createMessage("RAWVerifyHashProcessor");
		req.setCryptoText(Base64.decode(signedStr));
		req.setPlainText(digest);
		req.setSignCertDN(dn);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawVerifyHash{returnCode:"+returnCode+"}");
			if (returnCode < 0) {
				return false;
			}
			return true;
		} else {
			logString("rawVerifyHash{connect to server failed}");
			return false;
		}
	}
	/**
	 * 银联非现金原文签名
	 * @param plain 待签名原文内容
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 返回BASE64编码后的签名数据
	 */
	public String CUPNCPRawSign(byte[] plain, String dn, String digestAlg) {
		logString("CUPNCPRawSign{plain:"+plain+";digestAlg:"+digestAlg+";dn:"+dn+"}");
		if (plain == null || digestAlg == null || "".equals(digestAlg))  {
			returnCode = -1026;
			return null;
		}
		// Maps the digest code to a name: "0" becomes SHA256, "1" becomes SM3 and "SHA-256"
		// becomes SHA256. Other values pass through upper-cased.
		digestAlg = digestAlg.toUpperCase();
		if (digestAlg.equals("0")) {
			digestAlg = "SHA256";
		} else if (digestAlg.equals("1")) {
			digestAlg = "SM3";
		} else if (digestAlg.equals("SHA-256")) {
			digestAlg = "SHA256";
		}
		byte [] digest = null;
		// SM3 is computed with the local SM3 helper. Every other name leads to a SHA256 digest
		// from the registered provider.
		if (digestAlg.equals("SM3")) {
			digest = SM3.SM3Digest(plain);
		} else {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA256",
						"INFOSEC");
				digest = md.digest(plain);
			} catch (Exception e) {
				e.printStackTrace();
				returnCode = -100101;
				return null;
			}
		}
		
		NSMessage req = NetSignAgentUtil.createMessage("CUPNCPRawSignProcessor");
		// The locally computed digest, not the original text, is what the server signs.
		req.setPlainText(digest);
		req.setSignCertDN(dn);
		req.setApiPasswd(pwd);
		req.setDigestAlg(digestAlg);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawSign{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				byte[] signed = res.getCryptoText();
				return Base64.encode(signed);
			}
		} else {
			logString("rawSign{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * 银联非现金原文验签
	 * @param plain 希望验证的原文内容
	 * @param signature 签名值
	 * @param dn 证书DN
	 * @param digestAlg 摘要算法
	 * @return 验签结果
	 */
	public boolean CUPNCPRawVerify(byte[] plain, String signature, String dn, String digestAlg) {
		logString("CUPNCPRawVerify{plain:"+plain+";digestAlg:"+digestAlg+";dn:"+dn+"}");
		if ((plain == null) || digestAlg == null || "".equals(digestAlg) || (signature == null) || "".equals(signature)) {
			returnCode = -1026;
			return false;
		}
		// Applies the same code-to-name mapping as CUPNCPRawSign, so the two compute the same
		// digest for the same input.
		digestAlg = digestAlg.toUpperCase();
		if (digestAlg.equals("0")) {
			digestAlg = "SHA256";
		} else if (digestAlg.equals("1")) {
			digestAlg = "SM3";
		} else if (digestAlg.equals("SHA-256")) {
			digestAlg = "SHA256";
		}
		byte[] digest = null;
		if (digestAlg.equals("SM3")) {
			digest = SM3.SM3Digest(plain);
		} else {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA256",
						"INFOSEC");
				digest = md.digest(plain);
			} catch (Exception e) {
				e.printStackTrace();
				returnCode = -100101;
				return false;
			}
		}
		NSMessage req = NetSignAgentUtil
				.createMessage("CUPNCPRawVerifyProcessor");
		// The server checks the signature against the local digest, with the algorithm name passed
		// alongside.
		req.setCryptoText(Base64.decode(signature));
		req.setPlainText(digest);
		req.setSignCertDN(dn);
		req.setDigestAlg(digestAlg);
		NSMessageOpt res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("rawVerify{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return false;
			}
			return true;
		} else {
			logString("rawSign{connect to server failed}");
			return false;
		}
	}
	/**
	 * 银联非现金证书加密
	 * @param plain 待加密的数据
	 * @param subject 证书DN
	 * @param encAlg  加密算法
	 * @return 返回BASE64编码后的加密数据
	 */
	public String[] CUPNCPEncrypt(byte[] plain, String subject, String encAlg) {
		if (plain == null || subject == null || "".equals(subject)) {
			returnCode = -1026;
			return null;
		}
		// Encryption codes: "0" means DESEde and "1" means SM4. Any other value, including null,
		// is passed to the server unchanged.
		if ("0".equals(encAlg)) {
			encAlg = "DESEde";
		}
		if ("1".equals(encAlg)) {
			encAlg = "SM4";
		}
		NSMessage req = NetSignAgentUtil.createMessage("CUPNCPEncryptProcessor");
		req.setPlainText(plain);
		req.setEncCertDN(subject);
		req.setSymmetricalAlg(encAlg);
		NSMessage res = sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("CUPNCPEncrypt{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else {
				// The reply packs several values into cryptoText. CUPNCPDecrypt expects them back
				// in the same order, with [0] and [1] used.
				byte[][] cryptoText = NetSignAgentUtil.splitTextFromTransValue(res
						.getCryptoText());
				String[] ret = new String[cryptoText.length];
				for (int i = 0; i < ret.length; i++) {
					ret[i] = Base64.encode(cryptoText[i]);
				}
				return ret;
			}
		}
		else {
			logString("CUPNCPEncrypt {connect to server failed}");
			return null;
		}
	}

	

    /**
     * 银联非现金证书解密
     * @param cryptoText BASE64编码的密文数据
     * @param subject 证书DN
     * @param encAlg 加密算法
     * @return 解密后的数据
     */
	public byte[] CUPNCPDecrypt(String[] cryptoText, String subject, String encAlg) {
		// Needs at least two entries: [0] goes in as the encrypted key material and [1] as the
		// data. Later entries are ignored.
		if (cryptoText == null || subject == null || "".equals(subject) || cryptoText.length < 2) {
			returnCode = -1026;
			return null;
		}
		if ("0".equals(encAlg)) {
			encAlg = "DESEde";
		}
		if ("1".equals(encAlg)) {
			encAlg = "SM4";
		}
		NSMessage req  = NetSignAgentUtil.createMessage("CUPNCPDecryptProcessor");
		req.setEncCertDN(subject);
		req.setCryptoText(Base64.decode(cryptoText[0]));
		// The second element travels in the hash value field, mirroring the packing of the encrypt
		// reply.
		req.setHashValue(Base64.decode(cryptoText[1]));
		req.setSymmetricalAlg(encAlg);
		NSMessage res = sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("CUPNCPDecrypt{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else
				return res.getPlainText();
		} else {
			logString("CUPNCPDecrypt {connect to server failed}");
			return null;
		}
	}


	public String CUPBCPRawSign(byte[] plain, String certID, String digestAlg) {
		// An empty certID is rejected, but a null one is passed through. SHA1 is the default
		// digest.
		if (plain == null || "".equals(certID)) {
			returnCode = -1026;
			return null;
		}
		if (digestAlg == null) {
			digestAlg = "SHA1";
		}
		digestAlg = digestAlg.toUpperCase();
		// The server signs the hex text of the digest rather than the raw digest bytes. For
		// example, a SHA1 digest of 20 bytes becomes 40 hex characters, and those 40 bytes are
		// signed.
		byte[] tbs = getCUPBCPPlain(plain, digestAlg);
		return rawSign(tbs, certID, digestAlg);
	}


	public boolean CUPBCPRawVerify(byte[] plain, String signature, String certID, String digestAlg) {
		if (plain == null || "".equals(certID) || signature == null || "".equals(signature)) {
			returnCode = -1026;
			return false;
		}
		if (digestAlg == null) {
			digestAlg = "SHA1";
		}
		digestAlg = digestAlg.toUpperCase();
		// Rebuilds the same hex text from plain so the server verifies over exactly the bytes that
		// CUPBCPRawSign signed.
		byte[] tbs = getCUPBCPPlain(plain, digestAlg);
		return rawVerify(tbs, signature, certID, digestAlg);
	}
	
	private byte[] getCUPBCPPlain(byte[] plain, String digestAlg) {
		byte[] digest = null;
		if ("SM3".equals(digestAlg)) {
			digest = SM3.SM3Digest(plain);
		} else {
			try {
				// digestAlg is used as a JCA algorithm name with the INFOSEC provider, so it must
				// be a name that provider knows, such as SHA1.
				MessageDigest md = MessageDigest.getInstance(digestAlg, "INFOSEC");
				digest = md.digest(plain);
			}  catch (Exception e) {
				e.printStackTrace();
				returnCode = -100101;
				return null;
			}
		}
		// Converts the digest to hex and then to bytes in the platform charset. Unlike
		// getCUPSTCPlain, the letter case is left to Utils.
		return Utils.toHexString(digest).getBytes();
	}
	
	
	public String CUPBCPEncrypt(byte[] plain, String certID) {
		// Asymmetric encryption with the certificate stored under certID, in ECB mode with PKCS#1
		// padding.
		byte[] cipher = asymmEncrypt(plain, "/ECB/PKCS1Padding", certID);
		if (cipher != null) {
			return Base64.encode(cipher);
		} else {
			return null;
		}
	}


	public byte[] CUPBCPDecrypt(String cryptoText, String certID) {
		if (cryptoText == null || cryptoText.length() == 0 || "".equals(certID)) {
			returnCode = -1026;
			return null;
		}
		// Decodes the Base64 text and has the server decrypt it with the private key for certID.
		return asymmDecrypt(Base64.decode(cryptoText), "/ECB/PKCS1Padding", certID);
	}


	public String CUPSTCRawSign(byte[] plain, String certID, String digestAlg) {
		if (plain == null || "".equals(certID)) {
			returnCode = -1026;
			return null;
		}
		if (digestAlg == null) {
			digestAlg = "SHA256";
		}
		digestAlg = digestAlg.toUpperCase();
		// Only SM3 and SHA256 are accepted. A null digest algorithm means SHA256, and any other
		// name ends with -1111 from getCUPSTCPlain.
		byte[] tbs = getCUPSTCPlain(plain, digestAlg);
		if (tbs == null) {
			return null;
		}
		return rawSign(tbs, certID, digestAlg);
	}

	private byte[] getCUPSTCPlain(byte[] plain, String digestAlg) {
		byte[] digest = null;
		if ("SM3".equals(digestAlg)) {
			digest = SM3.SM3Digest(plain);
		} else if ("SHA256".equals(digestAlg)) {
			// SHA256 is computed with the bundled digest class rather than through a provider. Its
			// output is 32 bytes, which is why the buffer is sized 32.
			SHA256Digest sha256Digest = new SHA256Digest();
			digest = new byte[32];
			sha256Digest.update(plain, 0, plain.length);
			sha256Digest.doFinal(digest, 0);
		} else {
			returnCode = -1111;
			return null;
		}
		// The digest becomes upper-case hex. For example, 32 SHA256 bytes become 64 characters
		// such as "A1B2…", and those ASCII bytes are what gets signed.
		return Utils.toHexString(digest).toUpperCase().getBytes();
	}
	
	public boolean CUPSTCRawVerify(byte[] plain, String signature, String certID, String digestAlg) {
		if (plain == null || "".equals(certID) || signature == null || "".equals(signature)) {
			returnCode = -1026;
			return false;
		}
		if (digestAlg == null) {
			digestAlg = "SHA256";
		}
		digestAlg = digestAlg.toUpperCase();
		// Recomputes the same upper-case hex text as the signing side. A null result means the
		// algorithm was rejected, and -1111 is already set.
		byte[] tbs = getCUPSTCPlain(plain, digestAlg);
		if (tbs == null) {
			return false;
		}
		return rawVerify(tbs, signature, certID, digestAlg);
	}
    /**
     * 银联手机安全控件数据加密
     * @param plain 待加密的数据
     * @param keyType 密钥标识
     * @return 返回BASE64编码后的加密数据
     */
	public String CUPSTCEncrypt(byte[] plain, String keyType) {
		// Only "1" (the PIN key label) and "3" (the transport key label) are accepted. Anything
		// else gives -1050.
		if (keyType == null || !("1".equals(keyType) || "3".equals(keyType))) {
			returnCode = -1050;
			return null;
		}
		String keylabel = "1".equals(keyType) ? CUPSTC_PINKEY : CUPSTC_TRANSKEY;
		// Encrypts on the server with the stored key, in ECB mode and with no padding requested.
		byte[] enced = (byte[]) symmEncrypt(plain, keylabel, "/ECB/NoPadding");
		if (enced != null) {
			return Base64.encode(enced);
		} else {
			return null;
		}
	}

    /**
     * 银联手机安全控件数据解密
     * @param cryptoText BASE64编码的密文数据
     * @param keyType 密钥标识
     * @return 解密后的数据
     */
	public byte[] CUPSTCDecrypt(String cryptoText, String keyType) {
		if (keyType == null || !("1".equals(keyType) || "3".equals(keyType))) {
			returnCode = -1050;
			return null;
		}
		String keylabel = "1".equals(keyType) ? CUPSTC_PINKEY : CUPSTC_TRANSKEY;
		// Tries the current key first. If the result is null or does not look like JSON, it
		// retries with the ".bak" label, so data encrypted under a key that was just replaced can
		// still be read.
		byte[] deced = (byte[]) symmDecrypt(Base64.decode(cryptoText), keylabel, "/ECB/NoPadding");
		if (deced == null || !checkCUPSTCDATA(deced)) {
			deced = (byte[]) symmDecrypt(Base64.decode(cryptoText), keylabel + ".bak", "/ECB/NoPadding");
			if (deced != null) {
				// The backup key's result must also pass the JSON check. Otherwise returnCode
				// becomes -1014.
				if (checkCUPSTCDATA(deced)) {
					return deced;
				} else {
					returnCode = -1014;
					return null;
				}
			} else {
				return null;
			}
		}
		return deced;
	}

	private boolean checkCUPSTCDATA(byte[] decData) {
		// Plausibility test for a decrypted message: after decoding with the default charset and
		// trimming, it must start with "{".
		String str = new String(decData).trim();
		if (str.startsWith("{")) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * 加密写入银联控件的密钥
     * @param keyText 要写入的密钥
     * @param certID 证书DN(加密证书)
     * @return 返回BASE64编码后的加密密钥
     */
	public String CUPSTCEncryptWorkingKey(String keyText, String certID) {
		byte[] plainText = null;
		// The key text is encoded with the platform default charset before asymmetric encryption.
		plainText = keyText.getBytes();
		byte[] enced = asymmEncrypt(plainText, "/ECB/PKCS1Padding", certID);
		if (enced != null) {
			return Base64.encode(enced);
		} else {
			return null;
		}
	}

	public String CUPSTCDecryptWorkingKey(String cryptoText, String certID) {
		// Decrypts with the private key under certID and decodes the result with the default
		// charset, the reverse of CUPSTCEncryptWorkingKey.
		byte[] deced = asymmDecrypt(Base64.decode(cryptoText), "/ECB/PKCS1Padding", certID);
		if (deced != null)
			return new String(deced);
		else
			return null;
	}
	public boolean CUPSTCRenewKey(String keytype) {
		return false;
	}
	public boolean CUPSTCSetWorkingKey(String key, String keytype) {
		if (key == null || key.length() == 0 || keytype == null || "".equals(keytype)) {
			returnCode = -1026;
			return false;
		}
		if (!(keytype.equals("1") || keytype.equals("3"))) {
			returnCode = -1050;
			return false;
		}
		// Pads an odd-length hex string with a leading zero so it splits evenly into bytes. For
		// example, "ABC" becomes "0ABC", which gives the bytes 0A BC.
		if (key.length() % 2 == 1) {
			key = "0" + key;
		}
		// BigInteger adds a sign byte when the top bit is set. For example, "FF" yields 00 FF, and
		// the copy below keeps only the last key.length()/2 bytes, leaving FF.
		byte[] keyData = new BigInteger(key, 16).toByteArray();
		if (keyData.length > key.length() / 2) {
			byte[] tmp = new byte[key.length() / 2];
			System.arraycopy(keyData, keyData.length - tmp.length, tmp, 0, tmp.length);
			keyData = tmp;
		}
		if (keytype.equals("1")) {
			// The key is stored as DESEde under the PIN or transport label, with the backup flag
			// set.
			return setWorkingKey(CUPSTC_PINKEY, keyData, "DESEde", true);
		} else {
			return setWorkingKey(CUPSTC_TRANSKEY, keyData, "DESEde", true);
		}
	}

	public boolean setWorkingKey(String keyLabel, byte[] key, String keyType, boolean needBackup) {
		if (key == null || key.length == 0 || keyType == null || "".equals(keyType)) {
			returnCode = -1026;
			return false;
		}
		NSMessage req = NetSignAgentUtil.createMessage("SetSymmKeyProcessor");
		// The label travels in the bank ID field and the raw key in the plaintext field. The
		// transCert flag carries needBackup.
		req.setBankID(keyLabel);
		req.setSymmetricalAlg(keyType);
		req.setPlainText(key);
		req.setTransCert(needBackup);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("setWorkingKey{returnCode:" + returnCode + "}");
			if (returnCode < 0)
				return false;
			else
				return true;
		} else {
			logString("setWorkingKey{connect to server failed}");
			return false;
		}
	}
	
	public byte[] asymmEncrypt(byte[] plain, String modAndPadding, String certID) {
		if (plain == null || plain.length == 0 || "".equals(certID) || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("UnSymmEncryptionProcessor");
		// "enc" in the bank ID selects encryption on the shared asymmetric processor, and
		// asymmDecrypt uses "dec". The mode and padding travel in the algorithm field.
		req.setBankID("enc");
		req.setSymmetricalAlg(modAndPadding);
		req.setPlainText(plain);
		req.setEncCertDN(certID);
		
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("asymmEncrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getCryptoText();
		} else {
			logString("asymmEncrypt{connect to server failed}");
			return null;
		}
	}


	public byte[] asymmDecrypt(byte[] cryptoText, String modAndPadding, String certID) {
		if (cryptoText == null || cryptoText.length == 0 || "".equals(certID) || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("UnSymmEncryptionProcessor");
		req.setBankID("dec");
		req.setSymmetricalAlg(modAndPadding);
		req.setCryptoText(cryptoText);
		req.setEncCertDN(certID);
		
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("asymmDecrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getPlainText();
		} else {
			logString("asymmDecrypt{connect to server failed}");
			return null;
		}
	}
	

	
	public byte[] symmEncrypt(byte[] plainText, byte[] key, String symmetricalAlg, String modAndPadding) {
		if (plainText == null || plainText.length == 0 || key == null || key.length == 0  
				 || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionProcessor");
		req.setBankID("enc");
		// This overload sends the key bytes themselves in the hash value field. The label overload
		// sends a stored key name in the certificate DN field instead.
		req.setHashValue(key);
		req.setSymmetricalAlg(symmetricalAlg);
		req.setBankName(modAndPadding);
		req.setPlainText(plainText);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmEncrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getCryptoText();
		} else {
			logString("symmEncrypt{connect to server failed}");
			return null;
		}
	}
	
	public byte[] symmEncrypt(byte[] plainText, String keyLabel, String modAndPadding) {
		if (plainText == null || plainText.length == 0 || keyLabel == null || "".equals(keyLabel)  
				 || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionProcessor");
		req.setBankID("enc");
		// The key is chosen by label on the server, with no algorithm given. The mode and padding
		// string travels in the bank name field.
		req.setEncCertDN(keyLabel);
		req.setBankName(modAndPadding);
		req.setPlainText(plainText);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmEncrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getCryptoText();
		} else {
			logString("symmEncrypt{connect to server failed}");
			return null;
		}
	}


	public byte[] symmDecrypt(byte[] cryptoText, String keyLabel, String modAndPadding) {
		if (cryptoText == null || cryptoText.length == 0 || keyLabel == null || "".equals(keyLabel)  
				 || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionProcessor");
		// Mirror of the label-based symmEncrypt: "dec", the same label field and the same mode
		// field.
		req.setBankID("dec");
		req.setEncCertDN(keyLabel);
		req.setBankName(modAndPadding);
		req.setCryptoText(cryptoText);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmDecrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getPlainText();
		} else {
			logString("symmDecrypt{connect to server failed}");
			return null;
		}
	}
	public byte[] symmDecrypt(byte[] cryptoText, byte[] key, String symmetricalAlg, String modAndPadding) {
		if (cryptoText == null || cryptoText.length == 0 || key == null || key.length == 0  
				 || modAndPadding == null || "".equals(modAndPadding)) {
			returnCode = -1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionProcessor");
		req.setBankID("dec");
		// Mirror of the key-bytes symmEncrypt. Both the key and the algorithm must match the ones
		// used for encryption.
		req.setHashValue(key);
		req.setBankName(modAndPadding);
		req.setSymmetricalAlg(symmetricalAlg);
		req.setCryptoText(cryptoText);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmDecrypt{returnCode:" + returnCode + "}");
			if (returnCode < 0) {
				return null;
			}
			return res.getPlainText();
		} else {
			logString("symmDecrypt{connect to server failed}");
			return null;
		}
	}
	
	/**
	 * 客户端日志输出
	 * @param msg 日志内容
	 */
	public void clientDebug(byte[] msg) {
		if (msg == null) {
			// A null message is replaced with the bytes of "null" so the server always receives a
			// body.
			msg = "null".getBytes();
		}
		NSMessage req = NetSignAgentUtil.createMessage("ClientDebugProcessor");
		req.setPlainText(msg);
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
		} else {
			logString("CUPBCPDecrypt{connect to server failed}");
		}
	}
	
	public boolean equals(Poolable p) {
		
		
		return false;
	}
	public void init(Object para) throws Exception {
		
		
	}
	public void destory() throws Exception {
		// Pool teardown closes both the probe socket and the manager's connections.
		closeSignServer();
		
	}
	
	/**
	 * 由服务端计算摘要
	 * @param plain 原文
	 * @param digestAlg 摘要算法
	 * @return BASE64编码后的摘要值
	 */
	public String messageDigest(byte[] plain, String digestAlg){
		if(plain==null||digestAlg==null){
			returnCode=-1026;
			return null;
		}
		NSMessage req = NetSignAgentUtil.createMessage("MessageDigestProcessor");
		// The server computes the digest and returns it in cryptoText, which this method
		// Base64-encodes.
		req.setPlainText(plain);
		req.setDigestAlg(digestAlg);
		NSMessage res=sendMsg(req);
		if(res!=null){
			returnCode=res.getResult();
			logString("messageDigest{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				return null;
			else
				return Base64.encode(res.getCryptoText());
		}else{
			logString("messageDigest{connect to server failed}");
			return null;
		}
	}
	/**
	 * Charset used to parse the CUPSTC JSON messages and to turn their strings into bytes for
	 * encryption and signing.
	 */
	private String CUPSTCEncoding = "GBK";
	public void setCUPSTCEncoding(String encoding) {
		this.CUPSTCEncoding = encoding;
	}
	/**
	 * 银联手机安全控件报文加密和签名
	 * @param jsonMessage  JSON明文报文
	 * @param encryptCertID 加密证书，txnType为SA009时使用
	 * @param signCertID 签名证书
	 * @return 加密并签名后的JSON报文
	 */
	public String CUPSTCEncryptAndSign(String jsonMessage, String encryptCertID,String signCertID){
		JsonParser jsonParser = null;
    	jsonParser = new JsonParser(CUPSTCEncoding);
        JsonObject jsonObject = null;
		String signature = null;
		String encryptResult = null;
        JsonValueObject encryptData = null;
        // The order matters: parse the message, check txnType and encryptData, transform
        // encryptData by transaction type, encode riskInfo, and sign last. The signature then
        // covers the final encrypted fields.
        if (PBCAgent2GUtil.empty(jsonMessage)||PBCAgent2GUtil.empty(signCertID)){
        	returnCode = -1026;
        	return null;
		}
        try {
            jsonObject = jsonParser.parse(jsonMessage.toCharArray());
        } catch (Exception e){
        	e.printStackTrace();
        	returnCode = -1060;
        	return null;
        }
        if (PBCAgent2GUtil.empty(jsonObject)){
        	returnCode = -1062;
        	return null;
		}
        String txnType = PBCAgent2GUtil.getValueByKey(jsonObject, "txnType");
        if(PBCAgent2GUtil.empty(txnType)){
        	returnCode = -1061;
        	return null;
        }
        try {
			encryptData = (JsonValueObject) jsonObject.getValue("encryptData");
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1063;
			return null;
		}
        // Every transaction type except SA008 must carry encryptData.
        if(PBCAgent2GUtil.empty(encryptData)&&(!txnType.equals("SA008"))){
			returnCode = -1061;
			return null;
		}
        // SA009 carries a key update. If newKey is present with a key type or label, the new
        // working key is installed first, then encryptData is encrypted with the certificate
        // instead of a symmetric key.
        if("SA009".equals(txnType)){
        	JsonObject encryptJson = (JsonObject) encryptData.getValue();
			String newKey = PBCAgent2GUtil.getValueByKey(encryptJson, "newKey");
			String keyTp = PBCAgent2GUtil.getValueByKey(encryptJson, "keyTp");
			String keyLb = PBCAgent2GUtil.getValueByKey(encryptJson, "keyLabel");
			if(PBCAgent2GUtil.notEmpty(newKey)&&(!PBCAgent2GUtil.empty(keyTp)||!PBCAgent2GUtil.empty(keyLb))){
				CUPSTCSetWorkingKey(newKey, keyTp, keyLb);
				if(getReturnCode() < 0)
					return null;
			}
			if(PBCAgent2GUtil.empty(encryptCertID)) {
				returnCode = -1026;
				return null;
			}
			encryptResult = CUPSTCEncryptWorkingKey(encryptData.toJson(),encryptCertID);
			if(getReturnCode() < 0)
				return null;
			if(PBCAgent2GUtil.empty(encryptResult)){
	        	returnCode = -1080;
	        	return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
        }else if("SA008".equals(txnType)){
        	
        	// SA008 may omit encryptData. When present it is encrypted with the transport key, and
        	// the signing certificate is attached as cerFile so the receiver can verify.
        	if(PBCAgent2GUtil.notEmpty(encryptData)){
        		try {
        			encryptResult = CUPSTCEncrypt(encryptData.toJson().getBytes(CUPSTCEncoding),"3");
        			if(getReturnCode() < 0)
        				return null;
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
        		if(PBCAgent2GUtil.empty(encryptResult)){
	        		returnCode = -1080;
	        		return null;
	        	}
	        	PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
        	}
        	// The certificate is looked up by the signing ID. Its Base64 form goes into cerFile.
        	GenericCertificate[] certs = getGenericCertificate(signCertID);
        	if(getReturnCode() < 0)
				return null;
        	if(certs == null || certs[0] ==null)
			{
				returnCode = -1090;
				return null;
			}
			String cert = certs[0].getBase64Cert();
			if(!PBCAgent2GUtil.notEmpty(cert))
			{
				returnCode = -1091;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "cerFile", cert);
        }else{
        	try {
				// Default branch: encryptData is serialized, encoded in the configured charset and
				// encrypted with the transport key.
				encryptResult = CUPSTCEncrypt(encryptData.toJson().getBytes(CUPSTCEncoding),"3");
				if(getReturnCode() < 0)
    				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(PBCAgent2GUtil.empty(encryptResult)){
        		returnCode = -1080;
        		return null;
        	}
        	PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
        }
        // riskInfo is replaced by the Base64 of its JSON text before signing, so the signature
        // covers the encoded form.
        JsonValueObject riskInfo = (JsonValueObject) jsonObject.getValue("riskInfo");
        if(PBCAgent2GUtil.notEmpty(riskInfo)){
        	PBCAgent2GUtil.putStringToJson(jsonObject, "riskInfo", 
        			Base64.encode(riskInfo.toJson().getBytes()));
        }
        String signString = PBCAgent2GUtil.getCUPSTCSignString(jsonObject);
        try {
        	// Signs the canonical sign string with SHA256 through CUPSTCRawSign, which signs the
        	// upper-case hex digest of it.
        	signature = CUPSTCRawSign(signString.getBytes(CUPSTCEncoding), signCertID, "SHA256");
			if(getReturnCode() < 0)
				return null;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(PBCAgent2GUtil.notEmpty(signature)){
			PBCAgent2GUtil.putStringToJson(jsonObject, "signature", signature);
			return jsonObject.toJson();
		}else{
			returnCode = -1100;
			return null;
		}
       
	}
	/**
	 * 银联手机安全控件报文验签和解密
	 * @param jsonMessage   JSON报文
	 * @param encryptCertID 解密证书，txnType为SA009时使用
	 * @param signCertID  验签证书
	 * @return 解密后的JSON报文
	 */
	public String CUPSTCDecryptAndVerify(String jsonMessage, String encryptCertID,String signCertID){
		JsonParser jsonParser = null;
    	jsonParser = new JsonParser(CUPSTCEncoding);
        JsonObject jsonObject = null;
        if (PBCAgent2GUtil.empty(jsonMessage)||PBCAgent2GUtil.empty(signCertID)){
        	returnCode = -1026;
        	return null;
		}
        try {
            jsonObject = jsonParser.parse(jsonMessage.toCharArray());
        } catch (Exception e){
        	e.printStackTrace();
        	returnCode = -1060;
        	return null;
        }
        if (jsonObject == null){
        	returnCode = -1062;
        	return null;
		}
        String signature = PBCAgent2GUtil.getValueByKey(jsonObject, "signature");
        if (PBCAgent2GUtil.notEmpty(signature)){
        	// Verifies first, over the sign string built from the received message, and decrypts
        	// only after it passes. A message without a signature is rejected with -1061 in the
        	// final else.
        	CUPSTCRawVerify(PBCAgent2GUtil.getCUPSTCSignString(jsonObject).getBytes(), signature, signCertID, "SHA256");
        	if(getReturnCode() < 0)
				return null;
        	
        	String riskInfo = PBCAgent2GUtil.getValueByKey(jsonObject, "riskInfo");
        	if(PBCAgent2GUtil.notEmpty(riskInfo))
        	{
        		try {
					// Reverses the sender's encoding: riskInfo is decoded from Base64 and parsed
					// back into a JSON object.
					riskInfo = new String(Base64.decode(riskInfo), CUPSTCEncoding);
					PBCAgent2GUtil.putObjectToJson(jsonObject, "riskInfo", riskInfo, jsonParser);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
        	}
        	String decryptMessage = null;
        	String txnType = PBCAgent2GUtil.getValueByKey(jsonObject, "txnType");
			if(PBCAgent2GUtil.empty(txnType)){
				returnCode = -1061;
				return null;
			}
			String encryptData = PBCAgent2GUtil.getValueByKey(jsonObject, "encryptData");
			if(PBCAgent2GUtil.empty(encryptData)&&(!"SA008".equals(txnType))){
				returnCode = -1061;
				return null;
			}
			if("SA009".equals(txnType)){
				if(PBCAgent2GUtil.empty(encryptCertID)) {
					returnCode = -1026;
					return null;
				}
				// SA009: encryptData is decrypted with the private key, and the result must be
				// JSON containing newKey plus a key type or label, which is then installed as the
				// new working key.
				decryptMessage = CUPSTCDecryptWorkingKey(encryptData, encryptCertID);
				if(getReturnCode() < 0)
					return null;
				JsonObject decryptJson = null;
				if(PBCAgent2GUtil.empty(decryptMessage)){
					returnCode = -1110;
					return null;
				}
				try {
		            decryptJson = jsonParser.parse(decryptMessage.toCharArray());
		        } catch (Exception e){
		        	e.printStackTrace();
		        	returnCode = -1060;
		        	return null;
		        }
				String newKey = PBCAgent2GUtil.getValueByKey(decryptJson, "newKey");
				String keyTp = PBCAgent2GUtil.getValueByKey(decryptJson, "keyTp");
				String keyLb = PBCAgent2GUtil.getValueByKey(decryptJson, "keyLabel");
				if(!PBCAgent2GUtil.notEmpty(newKey)||(PBCAgent2GUtil.empty(keyTp)&&PBCAgent2GUtil.empty(keyLb))){
					returnCode = -1070;
					return null;
				}
				CUPSTCSetWorkingKey(newKey, keyTp, keyLb);
				if(getReturnCode() < 0)
					return null;
				PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
			}else if("SA008".equals(txnType)){
				if(PBCAgent2GUtil.notEmpty(encryptData)){
					// SA008: optional encryptData is decrypted with the transport key. cerFile is
					// required and is uploaded as a certificate, so the server holds the sender's
					// certificate afterwards.
					byte[] bs = CUPSTCDecrypt(encryptData, "3");
					if(getReturnCode() < 0)
						return null;
					if(bs == null){
						returnCode = -1110;
						return null;
					}
					try {
						decryptMessage = new String(bs, CUPSTCEncoding);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if(PBCAgent2GUtil.empty(decryptMessage)){
						returnCode = -1110;
						return null;
					}
					PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
				}
				
				X509Certificate certificate = null;
				String cerFile = PBCAgent2GUtil.getValueByKey(jsonObject, "cerFile");
				if(!PBCAgent2GUtil.notEmpty(cerFile))
				{
					returnCode = -1061;
					return null;
				}
				try {
					certificate = NetSignAgent.generateCertificate(cerFile.getBytes());
				}catch (Exception e) {
					e.printStackTrace();
				}
				uploadCert(null, certificate);
				if(getReturnCode() < 0)
					return null;
			}else{
				// Default branch: decrypt encryptData with the transport key and put the parsed
				// JSON back in place of the ciphertext.
				byte[] bs = CUPSTCDecrypt(encryptData, "3");
				if(getReturnCode() < 0)
					return null;
				if(bs == null){
					returnCode = -1110;
					return null;
				}
				try {
					decryptMessage = new String(bs, CUPSTCEncoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if(PBCAgent2GUtil.empty(decryptMessage)){
					returnCode = -1110;
					return null;
				}
				PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
			}
        	return jsonObject.toJson();
        }else{
        	returnCode = -1061;
        	return null;
		}
        
	
	}
	public boolean CUPSTCSetWorkingKey(String key, String keyType, String keyLabel){
		// Either keyType or keyLabel is enough. A non-empty label takes priority over the type.
		if ((PBCAgent2GUtil.empty(key)) ||(PBCAgent2GUtil.empty(keyType) && PBCAgent2GUtil.empty(keyLabel))) {
			returnCode = -1026;
			return false;
		}

		if (key.length() % 2 == 1) {
			key = "0" + key;
		}
		// Same hex-to-bytes conversion as the two-argument overload: pad to even length, then drop
		// BigInteger's extra sign byte.
		byte[] keyData = new BigInteger(key, 16).toByteArray();
		if (keyData.length > key.length() / 2) {
			byte[] tmp = new byte[key.length() / 2];
			System.arraycopy(keyData, keyData.length - tmp.length, tmp, 0, tmp.length);
			keyData = tmp;
		}
		String tem = null;
		if(!PBCAgent2GUtil.empty(keyLabel)){

			// The label must be 1 to 50 letters, digits or underscores. For example, "trans_key1"
			// passes and "trans-key" gives -1050.
			if(!keyLabel.matches("^[0-9A-Za-z_]{1,50}$"))
			{
				returnCode = -1050;
				return false;
			}
			tem = keyLabel;

		
		}else{
			if (!("1".equals(keyType) || "3".equals(keyType))) {
				returnCode = -1050;
				return false;
			}
			tem = "1".equals(keyType) ? CUPSTC_PINKEY : CUPSTC_TRANSKEY;
			
		}
		return setWorkingKey(tem, keyData, "DESEde", true);
	
	}
	/**
	 * 银联手机安全控件数据加密，支持新增参数keyLabel
	 * @param plain 待加密的数据
	 * @param keyType 密钥标识，keyLabel为空时必须为1或3，1时key为cupstcpinkey，3时key为cupstctranskey
	 * @param keyLabel 密钥标签，非空时优先使用
	 * @return 返回BASE64编码后的加密数据
	 */
	public String CUPSTCEncrypt(byte[] plain, String keyType, String keyLabel){
		byte[] enced = null;
		String tem =null;
		// Rejects empty input, or a call with neither a key type nor a label.
		if((PBCAgent2GUtil.empty(keyType)&&PBCAgent2GUtil.empty(keyLabel))||PBCAgent2GUtil.empty(plain))
		{
			returnCode =-1026;
			return null;
		}

		// Without a label the key type picks one of the two fixed labels. With a label the key
		// type is ignored.
		if(PBCAgent2GUtil.empty(keyLabel)){
			if (!("1".equals(keyType) || "3".equals(keyType))) {
				returnCode = -1050;
				return null;
			}
			tem = "1".equals(keyType) ? CUPSTC_PINKEY : CUPSTC_TRANSKEY;
		}else{
			tem =keyLabel;

		}
		
		enced = (byte[]) symmEncrypt(plain, tem, "/ECB/NoPadding");
		
		if (enced != null) {
			return Base64.encode(enced);
		} else {
			return null;
		}
	}
	/**
	 * 银联手机安全控件数据解密,支持新增参数keyLabel
	 * @param cryptoText BASE64编码的密文数据
	 * @param keyType 密钥标识，keyLabel为空时必须为1或3，1时key为cupstcpinkey，3时为cupstctranskey
	 * @param keyLabel 密钥标签，非空时优先使用
	 * @return 解密后的数据
	 */
	public byte[] CUPSTCDecrypt(String cryptoText, String keyType, String keyLabel){
		byte[] deced = null;
		String tem =null;
		if(PBCAgent2GUtil.empty(keyType)&&PBCAgent2GUtil.empty(keyLabel))
		{
			returnCode =-1026;
			return null;
		}

		if(PBCAgent2GUtil.empty(keyLabel)){
			if (!("1".equals(keyType) || "3".equals(keyType))) {
				returnCode = -1050;
				return null;
			}
			tem ="1".equals(keyType) ? CUPSTC_PINKEY : CUPSTC_TRANSKEY;
		}else{
			tem =keyLabel;

		}
		
		// Same current-then-backup strategy as the two-argument CUPSTCDecrypt. The backup is tried
		// under the chosen label plus ".bak".
		deced = (byte[]) symmDecrypt(Base64.decode(cryptoText), tem, "/ECB/NoPadding");
		if(deced==null||!checkCUPSTCDATA(deced)){
			deced = (byte[]) symmDecrypt(Base64.decode(cryptoText), tem+".bak", "/ECB/NoPadding");
			if(deced!=null){
				if(checkCUPSTCDATA(deced)){
					return deced;
				}else{
					returnCode = -1014;
					return null;
				}
			}else{
				return null;
			}
		}
		return deced;
	}
	/**
	 * 银联手机安全控件报文加密和签名，支持keyLabel
	 * @param jsonMessage  JSON明文报文
	 * @param encryptCertID 加密证书，txnType为SA009时使用
	 * @param signCertID 签名证书
	 * @param traKeyLabel 数据加密密钥标签
	 * @param pinKeyLabel PIN密钥标签
	 * @return 加密并签名后的JSON报文
	 */
	public String CUPSTCEncryptAndSign(String jsonMessage, String encryptCertID,String signCertID, String traKeyLabel, String pinKeyLabel) {
		// Same flow as the three-argument CUPSTCEncryptAndSign, except that SA008 and default
		// encryption use traKeyLabel when it is non-empty. pinKeyLabel is not used in this body.
		JsonParser jsonParser = null;
		jsonParser = new JsonParser(CUPSTCEncoding);
		JsonObject jsonObject = null;
		String signature = null;
		String encryptResult = null;
		JsonValueObject encryptData = null;
		if (PBCAgent2GUtil.empty(jsonMessage) || PBCAgent2GUtil.empty(signCertID)) {
			returnCode = -1026;
			return null;
		}
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String txnType = PBCAgent2GUtil.getValueByKey(jsonObject, "txnType");
		if (PBCAgent2GUtil.empty(txnType)) {
			returnCode = -1061;
			return null;
		}
		try {
			encryptData = (JsonValueObject) jsonObject.getValue("encryptData");
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1063;
			return null;
		}
		if (PBCAgent2GUtil.empty(encryptData) && (!txnType.equals("SA008"))) {
			returnCode = -1061;
			return null;
		}
		if ("SA009".equals(txnType)) {
			JsonObject encryptJson = (JsonObject) encryptData.getValue();
			String newKey = PBCAgent2GUtil.getValueByKey(encryptJson, "newKey");
			String keyTp = PBCAgent2GUtil.getValueByKey(encryptJson, "keyTp");
			String keyLb = PBCAgent2GUtil.getValueByKey(encryptJson, "keyLabel");
			if (PBCAgent2GUtil.notEmpty(newKey) && (!PBCAgent2GUtil.empty(keyTp) || !PBCAgent2GUtil.empty(keyLb))) {
				CUPSTCSetWorkingKey(newKey, keyTp, keyLb);
				if (getReturnCode() < 0)
					return null;
			}
			if (PBCAgent2GUtil.empty(encryptCertID)) {
				returnCode = -1026;
				return null;
			}
			encryptResult = CUPSTCEncryptWorkingKey(encryptData.toJson(), encryptCertID);
			if (getReturnCode() < 0)
				return null;
			if (PBCAgent2GUtil.empty(encryptResult)) {
				returnCode = -1080;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
		} else if ("SA008".equals(txnType)) {

			if (PBCAgent2GUtil.notEmpty(encryptData)) {
				try {
					// The key type "3" applies only when traKeyLabel is empty. The returnCode
					// check is placed after the catch, so it also runs when encoding fails.
					encryptResult = CUPSTCEncrypt(encryptData.toJson().getBytes(CUPSTCEncoding), "3", traKeyLabel);
		
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (getReturnCode() < 0)
					return null;
				if (PBCAgent2GUtil.empty(encryptResult)) {
					returnCode = -1080;
					return null;
				}
				PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
			}
			GenericCertificate[] certs = getGenericCertificate(signCertID);
			if (getReturnCode() < 0)
				return null;
			if (certs == null || certs[0] == null) {
				returnCode = -1090;
				return null;
			}
			String cert = certs[0].getBase64Cert();
			if (!PBCAgent2GUtil.notEmpty(cert)) {
				returnCode = -1091;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "cerFile", cert);
		} else {
			try {
				encryptResult = CUPSTCEncrypt(encryptData.toJson().getBytes(CUPSTCEncoding), "3", traKeyLabel);
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (getReturnCode() < 0)
				return null;
			if (PBCAgent2GUtil.empty(encryptResult)) {
				returnCode = -1080;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "encryptData", encryptResult);
		}
		JsonValueObject riskInfo = (JsonValueObject) jsonObject.getValue("riskInfo");
		if (PBCAgent2GUtil.notEmpty(riskInfo)) {
			PBCAgent2GUtil.putStringToJson(jsonObject, "riskInfo", Base64.encode(riskInfo.toJson().getBytes()));
		}
		String signString = PBCAgent2GUtil.getCUPSTCSignString(jsonObject);
		try {
			signature = CUPSTCRawSign(signString.getBytes(CUPSTCEncoding), signCertID, "SHA256");
			if (getReturnCode() < 0)
				return null;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if (PBCAgent2GUtil.notEmpty(signature)) {
			PBCAgent2GUtil.putStringToJson(jsonObject, "signature", signature);
			return jsonObject.toJson();
		} else {
			returnCode = -1100;
			return null;
		}

	}
	/**
	 * 银联手机安全控件报文验签和解密，支持keyLabel
	 * @param jsonMessage   JSON报文
	 * @param encryptCertID 解密证书，txnType为SA009时使用
	 * @param signCertID  验签证书
	 * @param traKeyLabel 数据解密密钥标签
	 * @param pinKeyLabel PIN密钥标签
	 * @return 解密后的JSON报文
	 */
	public String CUPSTCDecryptAndVerify(String jsonMessage, String encryptCertID,String signCertID, String traKeyLabel, String pinKeyLabel) {
		// Mirror of the label-aware encrypt method: verify the signature, restore riskInfo, then
		// decrypt according to txnType using traKeyLabel where given.
		JsonParser jsonParser = null;
		jsonParser = new JsonParser(CUPSTCEncoding);
		JsonObject jsonObject = null;
		if (PBCAgent2GUtil.empty(jsonMessage) || PBCAgent2GUtil.empty(signCertID)) {
			returnCode = -1026;
			return null;
		}
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String signature = PBCAgent2GUtil.getValueByKey(jsonObject, "signature");
		if (PBCAgent2GUtil.notEmpty(signature)) {
			CUPSTCRawVerify(PBCAgent2GUtil.getCUPSTCSignString(jsonObject).getBytes(), signature, signCertID, "SHA256");
			if (getReturnCode() < 0)
				return null;

			String riskInfo = PBCAgent2GUtil.getValueByKey(jsonObject, "riskInfo");
			if (PBCAgent2GUtil.notEmpty(riskInfo)) {
				try {
					riskInfo = new String(Base64.decode(riskInfo), CUPSTCEncoding);
					PBCAgent2GUtil.putObjectToJson(jsonObject, "riskInfo", riskInfo, jsonParser);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			String decryptMessage = null;
			String txnType = PBCAgent2GUtil.getValueByKey(jsonObject, "txnType");
			if (PBCAgent2GUtil.empty(txnType)) {
				returnCode = -1061;
				return null;
			}
			String encryptData = PBCAgent2GUtil.getValueByKey(jsonObject, "encryptData");
			if (PBCAgent2GUtil.empty(encryptData) && (!"SA008".equals(txnType))) {
				returnCode = -1061;
				return null;
			}
			if ("SA009".equals(txnType)) {
				if (PBCAgent2GUtil.empty(encryptCertID)) {
					returnCode = -1026;
					return null;
				}
				decryptMessage = CUPSTCDecryptWorkingKey(encryptData, encryptCertID);
				if (getReturnCode() < 0)
					return null;
				JsonObject decryptJson = null;
				if (PBCAgent2GUtil.empty(decryptMessage)) {
					returnCode = -1110;
					return null;
				}
				try {
					decryptJson = jsonParser.parse(decryptMessage.toCharArray());
				} catch (Exception e) {
					e.printStackTrace();
					returnCode = -1060;
					return null;
				}
				String newKey = PBCAgent2GUtil.getValueByKey(decryptJson, "newKey");
				String keyTp = PBCAgent2GUtil.getValueByKey(decryptJson, "keyTp");
				String keyLb = PBCAgent2GUtil.getValueByKey(decryptJson, "keyLabel");
				if (!PBCAgent2GUtil.notEmpty(newKey) || (PBCAgent2GUtil.empty(keyTp) && PBCAgent2GUtil.empty(keyLb))) {
					returnCode = -1070;
					return null;
				}
				CUPSTCSetWorkingKey(newKey, keyTp, keyLb);
				if (getReturnCode() < 0)
					return null;
				PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
			} else if ("SA008".equals(txnType)) {
				if (PBCAgent2GUtil.notEmpty(encryptData)) {
					// Decrypts with traKeyLabel, or with the transport key when the label is
					// empty, and falls back to the ".bak" key on a non-JSON result.
					byte[] bs = CUPSTCDecrypt(encryptData, "3", traKeyLabel);
					if (getReturnCode() < 0)
						return null;
					if (bs == null) {
						returnCode = -1110;
						return null;
					}
					try {
						decryptMessage = new String(bs, CUPSTCEncoding);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (PBCAgent2GUtil.empty(decryptMessage)) {
						returnCode = -1110;
						return null;
					}
					PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
				}

				X509Certificate certificate = null;
				String cerFile = PBCAgent2GUtil.getValueByKey(jsonObject, "cerFile");
				if (!PBCAgent2GUtil.notEmpty(cerFile)) {
					returnCode = -1061;
					return null;
				}
				try {
					certificate = NetSignAgent.generateCertificate(cerFile.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
				uploadCert(null, certificate);
				if (getReturnCode() < 0)
					return null;
			} else {
				byte[] bs = CUPSTCDecrypt(encryptData, "3", traKeyLabel);
				if (getReturnCode() < 0)
					return null;
				if (bs == null) {
					returnCode = -1110;
					return null;
				}
				try {
					decryptMessage = new String(bs, CUPSTCEncoding);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (PBCAgent2GUtil.empty(decryptMessage)) {
					returnCode = -1110;
					return null;
				}
				PBCAgent2GUtil.putObjectToJson(jsonObject, "encryptData", decryptMessage, jsonParser);
			}
			return jsonObject.toJson();
		} else {
			returnCode = -1061;
			return null;
		}

	}
	/**
	 * 银联CQP报文签名，并用本地生成的3DES密钥加密敏感字段
	 * @param jsonMessage JSON明文报文
	 * @param encryptCertID 加密证书
	 * @param signCertID 签名证书，为NoSign时不签名
	 * @return 处理后的JSON报文
	 */
	public String CUPCQPEncryptAndSign(String jsonMessage, String encryptCertID, String signCertID) {
		// Signs the plaintext fields first and then encrypts them locally, so the signature covers
		// the clear values. CUPCQPDecryptAndVerify decrypts before verifying for the same reason.
		if (PBCAgent2GUtil.empty(jsonMessage)) {
			returnCode = -1026;
			return null;
		}
		JsonObject jsonObject = null;
		JsonParser jsonParser = new JsonParser("utf-8");
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String cardNo = PBCAgent2GUtil.getValueByKey(jsonObject, "cardNo");
		String mobile = PBCAgent2GUtil.getValueByKey(jsonObject, "mobile");
		String realNm = PBCAgent2GUtil.getValueByKey(jsonObject, "realNm");
		String certifId = PBCAgent2GUtil.getValueByKey(jsonObject, "certifId");
		String accType = PBCAgent2GUtil.getValueByKey(jsonObject, "accType");
		String certType = PBCAgent2GUtil.getValueByKey(jsonObject, "certType");
		boolean encrypt = false;
		// Encryption runs only when cardNo, mobile, realNm and certifId are all present. Missing
		// accType and certType then default to "01".
		if (PBCAgent2GUtil.notEmpty(cardNo) && PBCAgent2GUtil.notEmpty(mobile) && PBCAgent2GUtil.notEmpty(realNm)
				&& PBCAgent2GUtil.notEmpty(certifId)) {
			if (!PBCAgent2GUtil.notEmpty(accType)) {
				accType = "01";
				PBCAgent2GUtil.putStringToJson(jsonObject, "accType", accType);
			}
			if (!PBCAgent2GUtil.notEmpty(certType)) {
				certType = "01";
				PBCAgent2GUtil.putStringToJson(jsonObject, "certType", certType);
			}
			encrypt = true;
		}
		// The literal "NoSign" skips signing. Otherwise the five fields checked below must all be
		// present or the method gives -1061.
		if (!"NoSign".equals(signCertID)) {
			String appId = PBCAgent2GUtil.getValueByKey(jsonObject, "appId");
			if (PBCAgent2GUtil.empty(appId)) {
				returnCode = -1061;
				return null;
			}
			String indUsrId = PBCAgent2GUtil.getValueByKey(jsonObject, "indUsrId");
			if (PBCAgent2GUtil.empty(indUsrId)) {
				returnCode = -1061;
				return null;
			}
			String nonceStr = PBCAgent2GUtil.getValueByKey(jsonObject, "nonceStr");
			if (PBCAgent2GUtil.empty(nonceStr)) {
				returnCode = -1061;
				return null;
			}
			String timestamp = PBCAgent2GUtil.getValueByKey(jsonObject, "timestamp");
			if (PBCAgent2GUtil.empty(timestamp)) {
				returnCode = -1061;
				return null;
			}
			String chnl = PBCAgent2GUtil.getValueByKey(jsonObject, "chnl");
			if (PBCAgent2GUtil.empty(chnl)) {
				returnCode = -1061;
				return null;
			}
			String signature = null;
			try {
				String signString = PBCAgent2GUtil.getCUPCQSignString(jsonObject);
				// The sign string is signed as UTF-8 bytes with an explicit SHA256 digest.
				signature = rawSign(signString.getBytes("utf-8"), signCertID, "SHA256");
				if (getReturnCode() < 0)
					return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!PBCAgent2GUtil.notEmpty(signature)) {
				returnCode = -1100;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "signature", signature);
		}
		if (encrypt) {
			// 24字节3DES密钥，后8字节与前8字节相同
			byte[] key = new byte[24];
			byte[] keys = new byte[16];
			new NSRandom().nextBytes(keys);
			System.arraycopy(keys, 0, key, 0, 16);
			System.arraycopy(keys, 0, key, 16, 8);
			// The key is wrapped with the recipient certificate using PKCS#1 and sent as the
			// symmetricKey field, Base64-encoded.
			byte[] enced = asymmEncrypt(key, "/ECB/PKCS1Padding", encryptCertID);
			if (getReturnCode() < 0)
				return null;
			if (enced == null) {
				returnCode = -1080;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "symmetricKey", Base64.encode(enced));
			HashMap map = new HashMap();
			map.put("cardNo", cardNo);
			map.put("mobile", mobile);
			map.put("realNm", realNm);
			map.put("certifId", certifId);
			map.put("accType", accType);
			map.put("certType", certType);
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String keyTem = (String) entry.getKey();
				String valueTem = (String) entry.getValue();
				// Each of the six fields is encrypted locally with the shared key and replaced in
				// place. An empty result gives -1015.
				String tem = PBCAgent2GUtil.symmEncryptLocal(valueTem, key, "DESede", "/ECB/PKCS5Padding");
				if (!PBCAgent2GUtil.notEmpty(tem)) {
					returnCode = -1015;
					return null;
				}
				PBCAgent2GUtil.putStringToJson(jsonObject, keyTem, tem);
			}
		} else if (PBCAgent2GUtil.notEmpty(cardNo) || PBCAgent2GUtil.notEmpty(mobile) || PBCAgent2GUtil.notEmpty(realNm)
				|| PBCAgent2GUtil.notEmpty(certifId) || PBCAgent2GUtil.notEmpty(accType)
				|| PBCAgent2GUtil.notEmpty(certType)) {
			returnCode = -1061;
			return null;
		}
		return jsonObject.toJson();
	}
	/**
	 * 银联CQP报文解密敏感字段并验签
	 * @param jsonMessage JSON报文
	 * @param encryptCertID 解密证书
	 * @param signCertID 验签证书
	 * @return 处理后的JSON报文
	 */
	public String CUPCQPDecryptAndVerify(String jsonMessage, String encryptCertID, String signCertID) {
		if (PBCAgent2GUtil.empty(jsonMessage)) {
			returnCode = -1026;
			return null;
		}
		JsonObject jsonObject = null;
		JsonParser jsonParser = new JsonParser("utf-8");
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String symmetricKey = PBCAgent2GUtil.getValueByKey(jsonObject, "symmetricKey");
		if (PBCAgent2GUtil.notEmpty(symmetricKey)) {
			// Unwraps the triple-DES key with the private key under encryptCertID, and only when
			// the message carries symmetricKey.
			byte[] key = asymmDecrypt(Base64.decode(symmetricKey), "/ECB/PKCS1Padding", encryptCertID);
			if (getReturnCode() < 0)
				return null;
			if (key == null) {
				returnCode = -1110;
				return null;
			}
			String cardNo = PBCAgent2GUtil.getValueByKey(jsonObject, "cardNo");
			String mobile = PBCAgent2GUtil.getValueByKey(jsonObject, "mobile");
			String realNm = PBCAgent2GUtil.getValueByKey(jsonObject, "realNm");
			String certifId = PBCAgent2GUtil.getValueByKey(jsonObject, "certifId");
			String certType = PBCAgent2GUtil.getValueByKey(jsonObject, "certType");
			String accType = PBCAgent2GUtil.getValueByKey(jsonObject, "accType");
			// When a key is present, all six fields must be present to decrypt. A missing one
			// gives -1061.
			if (!PBCAgent2GUtil.notEmpty(cardNo) || !PBCAgent2GUtil.notEmpty(mobile) || !PBCAgent2GUtil.notEmpty(realNm)
					|| !PBCAgent2GUtil.notEmpty(certifId) || !PBCAgent2GUtil.notEmpty(accType)
					|| !PBCAgent2GUtil.notEmpty(certType)) {
				returnCode = -1061;
				return null;
			}
			HashMap map = new HashMap();
			map.put("cardNo", cardNo);
			map.put("mobile", mobile);
			map.put("realNm", realNm);
			map.put("certifId", certifId);
			map.put("certType", certType);
			map.put("accType", accType);
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String keyTem = (String) entry.getKey();
				String valueTem = (String) entry.getValue();
				// A field that decrypts to an empty value gives -1016.
				String tem = PBCAgent2GUtil.symmDecryptLocal(valueTem, key, "DESede", "/ECB/PKCS5Padding");
				if (!PBCAgent2GUtil.notEmpty(tem)) {
					returnCode = -1016;
					return null;
				}
				PBCAgent2GUtil.putStringToJson(jsonObject, keyTem, tem);
			}
		}
		String signature = PBCAgent2GUtil.getValueByKey(jsonObject, "signature");
		// Verifies over the decrypted values, matching the sender, who signed before encrypting.
		// An unsigned message is returned without verification.
		if (PBCAgent2GUtil.notEmpty(signature)) {
			try {
				String signString = PBCAgent2GUtil.getCUPCQSignString(jsonObject);
				rawVerify(signString.getBytes("utf-8"), signature, signCertID, "SHA256");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (getReturnCode() < 0)
				return null;
		}
		return jsonObject.toJson();
	}
	/**
	 * 银联CQP报文签名，敏感字段由服务端加密
	 * @param jsonMessage JSON明文报文
	 * @param encryptCertID 加密证书
	 * @param signCertID 签名证书，为NoSign时不签名
	 * @return 处理后的JSON报文
	 */
	public String CUPCQPEncAndSign(String jsonMessage, String encryptCertID, String signCertID) {
		// Same validation, defaults and signing as CUPCQPEncryptAndSign, but the field encryption
		// is done by the server.
		if ("".equals(jsonMessage) || jsonMessage == null) {
			returnCode = -1026;
			return null;
		}
		JsonObject jsonObject = null;
		JsonParser jsonParser = new JsonParser("utf-8");
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String cardNo = PBCAgent2GUtil.getValueByKey(jsonObject, "cardNo");
		String mobile = PBCAgent2GUtil.getValueByKey(jsonObject, "mobile");
		String realNm = PBCAgent2GUtil.getValueByKey(jsonObject, "realNm");
		String certifId = PBCAgent2GUtil.getValueByKey(jsonObject, "certifId");
		String accType = PBCAgent2GUtil.getValueByKey(jsonObject, "accType");
		String certType = PBCAgent2GUtil.getValueByKey(jsonObject, "certType");
		boolean encrypt = false;
		if (PBCAgent2GUtil.notEmpty(cardNo) && PBCAgent2GUtil.notEmpty(mobile) && PBCAgent2GUtil.notEmpty(realNm)
				&& PBCAgent2GUtil.notEmpty(certifId)) {
			if (!PBCAgent2GUtil.notEmpty(accType)) {
				accType = "01";
				PBCAgent2GUtil.putStringToJson(jsonObject, "accType", accType);
			}
			if (!PBCAgent2GUtil.notEmpty(certType)) {
				certType = "01";
				PBCAgent2GUtil.putStringToJson(jsonObject, "certType", certType);
			}
			encrypt = true;
		}
		if (!"NoSign".equals(signCertID)) {
			String appId = PBCAgent2GUtil.getValueByKey(jsonObject, "appId");
			if (appId == null || "".equals(appId)) {
				returnCode = -1061;
				return null;
			}
			String indUsrId = PBCAgent2GUtil.getValueByKey(jsonObject, "indUsrId");
			if (indUsrId == null || "".equals(indUsrId)) {
				returnCode = -1061;
				return null;
			}
			String nonceStr = PBCAgent2GUtil.getValueByKey(jsonObject, "nonceStr");
			if (nonceStr == null || "".equals(nonceStr)) {
				returnCode = -1061;
				return null;
			}
			String timestamp = PBCAgent2GUtil.getValueByKey(jsonObject, "timestamp");
			if (timestamp == null || "".equals(timestamp)) {
				returnCode = -1061;
				return null;
			}
			String chnl = PBCAgent2GUtil.getValueByKey(jsonObject, "chnl");
			if (chnl == null || "".equals(chnl)) {
				returnCode = -1061;
				return null;
			}
			String signature = null;
			try {
				String signString = PBCAgent2GUtil.getCUPCQSignString(jsonObject);
				signature = rawSign(signString.getBytes("utf-8"), signCertID, "SHA256");
				if (getReturnCode() < 0)
					return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ("".equals(signature) || signature == null) {
				returnCode = -1100;
				return null;
			}
			PBCAgent2GUtil.putStringToJson(jsonObject, "signature", signature);
		}
		if (encrypt) {
			// Packs the six fields plus an "infosecEncoding" entry of "utf-8" into a new JSON
			// object for the server.
			JsonObject newJsonObj = new JsonObject();
			HashMap map = new HashMap();
			map.put("infosecEncoding", "utf-8");
			map.put("cardNo", cardNo);
			map.put("mobile", mobile);
			map.put("realNm", realNm);
			map.put("certifId", certifId);
			map.put("accType", accType);
			map.put("certType", certType);
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry item = (Map.Entry) it.next();
				JsonValueString jsonString = new JsonValueString();
				jsonString.setValue((String) item.getValue());
				newJsonObj.put((String) item.getKey(), jsonString);
			}
			String jsonString = CUPCQPEncryptJson(newJsonObj.toJson(), encryptCertID);
			if (jsonString == null) {
				// The helper returns null when the server's result is 0 as well as on failure. A 0
				// is turned into -1080 here so the caller still sees a negative code.
				if (returnCode == 0) {
					returnCode = -1080;
				}
				return null;
			}
			// Copies every key the server returned, including symmetricKey, back into the original
			// message over the clear values.
			newJsonObj = jsonParser.parse(jsonString.toCharArray());
			Enumeration keyNames = newJsonObj.getNames();
			while (keyNames.hasMoreElements()) {
				String key = (String) keyNames.nextElement();
				PBCAgent2GUtil.putStringToJson(jsonObject, key, PBCAgent2GUtil.getValueByKey(newJsonObj, key));
			}
		} else if (PBCAgent2GUtil.notEmpty(cardNo) || PBCAgent2GUtil.notEmpty(mobile)
				|| PBCAgent2GUtil.notEmpty(realNm) || PBCAgent2GUtil.notEmpty(certifId)
				|| PBCAgent2GUtil.notEmpty(accType) || PBCAgent2GUtil.notEmpty(certType)) {
			returnCode = -1061;
			return null;
		}
		return jsonObject.toJson();
	}
	/**
	 * 银联CQP报文验签，敏感字段由服务端解密
	 * @param jsonMessage JSON报文
	 * @param encryptCertID 解密证书
	 * @param signCertID 验签证书
	 * @return 处理后的JSON报文
	 */
	public String CUPCQPVerifyAndDec(String jsonMessage, String encryptCertID, String signCertID) {
		if ("".equals(jsonMessage) || jsonMessage == null) {
			returnCode = -1026;
			return null;
		}
		JsonObject jsonObject = null;
		JsonParser jsonParser = new JsonParser("utf-8");
		try {
			jsonObject = jsonParser.parse(jsonMessage.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1060;
			return null;
		}
		if (jsonObject == null) {
			returnCode = -1062;
			return null;
		}
		String symmetricKey = PBCAgent2GUtil.getValueByKey(jsonObject, "symmetricKey");
		if (PBCAgent2GUtil.notEmpty(symmetricKey)) {
			// Fields missing from the message go into the map as null, so the server receives
			// whatever is present.
			String cardNo = PBCAgent2GUtil.getValueByKey(jsonObject, "cardNo");
			String mobile = PBCAgent2GUtil.getValueByKey(jsonObject, "mobile");
			String realNm = PBCAgent2GUtil.getValueByKey(jsonObject, "realNm");
			String certifId = PBCAgent2GUtil.getValueByKey(jsonObject, "certifId");
			String certType = PBCAgent2GUtil.getValueByKey(jsonObject, "certType");
			String accType = PBCAgent2GUtil.getValueByKey(jsonObject, "accType");
			JsonObject newJsonObj = new JsonObject();
			HashMap map = new HashMap();
			map.put("infosecEncoding", "utf-8");
			map.put("cardNo", cardNo);
			map.put("mobile", mobile);
			map.put("realNm", realNm);
			map.put("certifId", certifId);
			map.put("accType", accType);
			map.put("certType", certType);
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry item = (Map.Entry) it.next();
				JsonValueString jsonString = new JsonValueString();
				jsonString.setValue((String) item.getValue());
				newJsonObj.put((String) item.getKey(), jsonString);
			}
			// The Base64 symmetricKey is passed on, and CUPCQPDecryptJson decodes it and marks it
			// as a wrapped key.
			String jsonString = CUPCQPDecryptJson(newJsonObj.toJson(), encryptCertID, symmetricKey);
			if (jsonString == null) {
				if (returnCode == 0) {
					returnCode = -1080;
				}
				return null;
			}
			newJsonObj = jsonParser.parse(jsonString.toCharArray());
			Enumeration keyNames = newJsonObj.getNames();
			while (keyNames.hasMoreElements()) {
				String key = (String) keyNames.nextElement();
				PBCAgent2GUtil.putStringToJson(jsonObject, key, PBCAgent2GUtil.getValueByKey(newJsonObj, key));
			}
		}
		String signature = PBCAgent2GUtil.getValueByKey(jsonObject, "signature");
		if (PBCAgent2GUtil.notEmpty(signature)) {
			try {
				String signString = PBCAgent2GUtil.getCUPCQSignString(jsonObject);
				rawVerify(signString.getBytes("utf-8"), signature, signCertID, "SHA256");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (getReturnCode() < 0)
				return null;
		}
		return jsonObject.toJson();
	}

	private String CUPCQPEncryptJson(String jsonMessage, String encCertID) {
		// 24字节3DES密钥，后8字节与前8字节相同
		byte[] key = new byte[24];
		byte[] keys = new byte[16];
		// Generates a K1|K2|K1 triple-DES key as in CUPCQPEncryptAndSign. Here the server does
		// both the field encryption and the key wrapping.
		new NSRandom().nextBytes(keys);
		System.arraycopy(keys, 0, key, 0, 16);
		System.arraycopy(keys, 0, key, 16, 8);
		NSMessageOpt res = multipleEncryptAndDecrypt(jsonMessage, key, "DESede", "enc", encCertID, null,
				"/ECB/PKCS5Padding", false);
		if (res != null) {
			returnCode = res.getResult();
			logString("CUPCQPEncryptJosn{returnCode:" + returnCode + "}");
			// Only a strictly positive result counts as success. The returned JSON travels in the
			// reply's certificate DN field, and the wrapped key in the encKey field.
			if (returnCode > 0) {
				JsonParser jsonParser = new JsonParser("utf-8");
				JsonObject jsonObject = jsonParser.parse(res.getEncCertDN().toCharArray());
				PBCAgent2GUtil.putStringToJson(jsonObject, "symmetricKey", Base64.encode(res.getEncKey()));
				return jsonObject.toJson();
			}
			return null;
		} else {
			logString("CUPCQPEncryptJosn{ connect to server failed }");
			return null;
		}
	}

	private String CUPCQPDecryptJson(String jsonMessage, String encCertID, String key) {
		// isEnckey true tells the server that key is the wrapped form, to be unwrapped with
		// encCertID before decrypting.
		NSMessageOpt res = multipleEncryptAndDecrypt(jsonMessage, Base64.decode(key), "DESede", "dec", encCertID, null,
				"/ECB/PKCS5Padding", true);
		if (res != null) {
			returnCode = res.getResult();
			logString("CUPCQPEncryptJosn{returnCode:" + returnCode + "}");
			// As in CUPCQPEncryptJson, a result of 0 returns null. The decrypted JSON comes back
			// in the certificate DN field.
			if (returnCode > 0) {
				return res.getEncCertDN();
			}
			return null;
		} else {
			logString("CUPCQPEncryptJosn{ connect to server failed }");
			return null;
		}
	}
	/**
	 * 由服务端对JSON报文字段进行加解密，使用密钥标签
	 * @param jsonMessage  JSON报文
	 */
	protected NSMessageOpt multipleEncryptAndDecrypt(String jsonMessage,String keyLable, String symmencAlg,String mod,
			String encryptCertID, byte[] iv, String symModAndPadd) {
			// Only empty strings are rejected here. Nulls pass through to the request.
			if("".equals(jsonMessage)||"".equals(symmencAlg)||"".equals(mod)){
				returnCode = -1026;
				return null;
			}
			NSMessage req = NetSignAgentUtil.createMessage("NSSJsonEncryptAndDecryptProcessor");
			try {
				// The JSON is encoded with the configured charset, or GBK when none is configured.
				// An unknown charset name gives -1027.
				req.setPlainText(jsonMessage.getBytes(ExtendedConfig.getEncoding()==null?"GBK":ExtendedConfig.getEncoding()));
			} catch (Exception e) {
				e.printStackTrace();
				returnCode= -1027;
				return null;
			}
			req.setEncCertDN(encryptCertID);
			req.setSymmetricalAlg(symmencAlg);
			// Fields are reused: the bank ID carries "enc" or "dec", the bank name the key label,
			// the key hash the IV and the digest field the mode and padding. This method does not
			// set returnCode from the reply; callers read res.getResult().
			req.setBankID(mod);
			req.setBankName(keyLable);
			req.setKeyHash(iv);
			req.setDigestAlg(symModAndPadd);
			NSMessageOpt res = sendMsg(req);
			return res;
	}
	/**
	 * 由服务端对JSON报文字段进行加解密，使用传入的密钥
	 * @param jsonMessage  JSON报文
	 */
	protected NSMessageOpt multipleEncryptAndDecrypt(String jsonMessage, byte[] key, String symmencAlg,String mod,
			String encryptCertID, byte[] iv, String symModAndPadd, boolean isEnckey) {
			if("".equals(jsonMessage)||"".equals(symmencAlg)||"".equals(mod)){
				returnCode = -1026;
				return null;
			}
			NSMessage req = NetSignAgentUtil.createMessage("NSSJsonEncryptAndDecryptProcessor");
			try {
				req.setPlainText(jsonMessage.getBytes(ExtendedConfig.getEncoding()==null?"GBK":ExtendedConfig.getEncoding()));
			} catch (Exception e) {
				e.printStackTrace();
				returnCode= -1027;
				return null;
			}
			req.setEncCertDN(encryptCertID);
			req.setSymmetricalAlg(symmencAlg);
			// This overload sends the key bytes themselves in the encKey field. The TSA flag
			// carries isEnckey to mark a wrapped key.
			req.setEncKey(key);
			req.setBankID(mod);
			req.setKeyHash(iv);
			req.setUsedTSA(isEnckey);
			req.setDigestAlg(symModAndPadd);
			NSMessageOpt res = sendMsg(req);
			return res;
	}

	public byte[][] symmEncrypt(byte[] plainText, byte[] key, byte[] iv, String symmetricalAlg, String modAndPadding) throws NetSignAgentException,
			ServerProcessException {
		logString("symmEncrypt{plainText:"+plainText+"key:"+key+" iv: "+iv+" symmetricalAlg:"+symmetricalAlg+" modAndPadding:"+modAndPadding+"}");
    	NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionWithModeProcessor");
    	// Unlike the other symmetric methods, this one throws on bad input, a server error or no
    	// reply instead of returning null.
    	if (plainText == null || plainText.length < 0) {
			throw new NetSignAgentException("Parameter error: plainText is null ");
		}

		if (key == null || key.length < 0) {
			throw new NetSignAgentException("Parameter error: key is null ");
		}
		if (symmetricalAlg == null || symmetricalAlg.equals("")) {
			throw new NetSignAgentException("Parameter error: symmetricalAlg is null ");
		}
		req.setPlainText(plainText);
		req.setEncKey(key);
		req.setKeyHash(iv);
		req.setSymmetricalAlg(symmetricalAlg);
		req.setBankName( modAndPadding );
		req.setBankID("enc");
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmEncrypt{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				throw new ServerProcessException(res.getErrMsg());
			else {
				
				// Returns the ciphertext in [0] and, in [1], the key hash field of the reply,
				// which is where the IV travels.
				byte[][] result = new byte[2][];
				result[0] = res.getCryptoText();
				result[1] = res.getKeyHash();

				return result;
			}
		} else {
			logString("symmEncrypt{connect to server failed}");
			throw new NetSignAgentException("symmEncrypt connect to server failed");
		}
	}
	/**
	 * Mirror of the IV-taking symmEncrypt. The IV goes in the key hash field and a negative result
	 * becomes a ServerProcessException with the server's message.
	 */
	public byte[] symmDecrypt(byte[] cryptoText, byte[] key, byte[] iv, String symmetricalAlg, String modAndPadding) throws NetSignAgentException,
            ServerProcessException {
		logString("symmDecrypt{ key:"+key+" iv: "+iv+" symmetricalAlg:"+symmetricalAlg+" modAndPadding:"+modAndPadding+"}");
    	NSMessage req = NetSignAgentUtil.createMessage("SymmEncryptionWithModeProcessor");
    	if (key == null || key.length < 0) {
			throw new NetSignAgentException("Parameter error: key is null ");
		}

		if (cryptoText == null || cryptoText.length < 0) {
			throw new NetSignAgentException("Parameter error: cryptoText is null ");
		}
		if (symmetricalAlg == null || symmetricalAlg.equals("")) {
			throw new NetSignAgentException("Parameter error: symmetricalAlg is null ");
		}
		req.setEncKey(key);
		req.setKeyHash(iv);
		req.setCryptoText(cryptoText);
		req.setSymmetricalAlg(symmetricalAlg);
		req.setBankName(modAndPadding);
		req.setBankID("dec");
		NSMessage res = sendMsg(req);
		if (res != null) {
			returnCode = res.getResult();
			logString("symmDecrypt{returnCode:"+returnCode+"}");
			if (returnCode < 0)
				throw new ServerProcessException(res.getErrMsg());
			else {
				return res.getPlainText();
			}
		} else {
			logString("symmDecrypt{connect to server failed}");
			throw new NetSignAgentException("symmDecrypt connect to server failed");
		}
	}
	
}
