/*
 * Holds the agent's process-wide settings in static fields, filled once from a properties resource
 * bundle or a service descriptor, then read and changed through static getters and setters. At
 * class load, three JVM system properties give the first values. initialize(ResourceBundle) then
 * loads the bundle, registers one service per comma-separated server entry in a new
 * CommunitorManager, and reads the remaining keys, falling back to defaults for most of them. The
 * hasDone flag makes only the first successful initialization take effect. In communication mode
 * 0, a random RC4 key is generated and wrapped with a server certificate's RSA public key, and
 * callers read the raw key, its SHA-1 hash and the wrapped form.
 */
package nbcb.cn.com.infosec.netsign.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.communication.APIToServer;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.newcommunitor.CommunitorManager;
import nbcb.cn.com.infosec.netsign.agent.service.NSService;
import nbcb.cn.com.infosec.netsign.crypto.util.SoftCryptoImpl;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class NetSignAgentRes {
	
	private static ResourceBundle resBundle = null;
	/**
	 * Set once an initialize path completes; after that, both initialize methods and
	 * initConnections(String,int,int,int) return without doing anything.
	 */
	static boolean hasDone = false;
	
	/**
	 * Mode 0 makes initialize generate the session key; setEncryptMode also switches to 0.
	 */
	private static int communicateMode = 1;
	private static boolean zipMode = false;
	/**
	 * Held in bytes, while configured values are kilobytes multiplied by 1024; this default of 200
	 * is not scaled.
	 */
	private static int minZipSize = 200;
	/**
	 * These three arrays stay null until initSecKey or setEncryptMode fills them.
	 */
	private static byte[] secKey = null;
	private static byte[] keyHash = null;
	private static byte[] encSecKey = null;
	private static String clientId = null;
	private static int seq = 0;
	private static String encoding;
	private static int orderDN = 0;
	private static int snmode = 1;
	public static final int CONNECTION_MODE_CONCENTRATE = 1;
	public static final int CONNECTION_MODE_HASH = 2;
	public static final int CONNECTION_MODE_ORDER = 3;
	public static final int CONNECTION_MODE_POLLING = 4;
	/**
	 * initConnectionMode replaces any value of zero or below with CONNECTION_MODE_ORDER.
	 */
	private static int connectionMode = CONNECTION_MODE_CONCENTRATE;
	
	private static boolean autoTest = false;
	private static long testInterval = 30000L;
	private static boolean logConnection = false;
	private static boolean poolFlag = false;
	private static int maxPoolSize = 20;
	
	private static int retryTimes = 1;
	private static int retryInterval = 500;
	private static int encLock = 8;
	
	/**
	 * Stays -1 when the maxparallelthread key is missing, because initMaxParallelThread returns
	 * the current value on any failure.
	 */
	private static int maxWorkingThread = -1;
	
	static {
		// Runs before any bundle exists. The servicetestistest, servicetestinterval and
		// connectionmode keys read later in initConnections overwrite these values when present.
		initNewConnectionParameters();
	}

	public static void initNewConnectionParameters() {
		// An unparsable value leaves the 30000 default unchanged.
		String value = System.getProperty("nbcb.cn.com.infosec.netsign.agent.servicetest.interval");
		if(value!=null) {
			try{
				testInterval = Long.parseLong(value);
			}catch(Exception e){
				//do nothing;
			}
		}
		
		value = System.getProperty("nbcb.cn.com.infosec.netsign.agent.servicetest.isautotest");
		if(value!=null) {
			// Only the exact lowercase "yes" enables auto test; any other present value, including
			// "true", disables it.
			autoTest = (value.equals("yes"));
		}
		
		value = System.getProperty("nbcb.cn.com.infosec.netsign.agent.connection.mode");
		if(value!=null) {
			try{
				connectionMode = Integer.parseInt(value);
			}catch(Exception e){
				//do nothing;
			}
		}
	}

	/**
	 * The bundle must be set before the init readers run, since each of them reads resBundle. A
	 * required key that is missing aborts with an exception while hasDone is still false, so a
	 * later call retries.
	 */
	static synchronized void initialize(ResourceBundle res) throws NetSignAgentException {
		if (!hasDone) {
			System.out.println("NetSignServerAPI initialize start...");
			// A bundle kept from an earlier failed attempt is reused, and the res argument of the
			// retry is ignored.
			if (NetSignAgentRes.resBundle == null) {
				NetSignAgentRes.resBundle = getResourceBundle(res);
			}
			maxWorkingThread = initMaxParallelThread();
			initConnections();
			if (initPooledFlag().equals("true") && initHeartBeat()) {
				int beat = APIToServer.timeout == 0 ? 10000 : APIToServer.timeout / 2;
	    	}
    		// initGC returns 60 when the gc key is missing or not a number, so AutoGC is started
    		// unless gc is set to 0.
    		long gc = initGC();
    		if (gc != 0) {
    			AutoGC tgc = new AutoGC(gc);
    			tgc.start();
    		}
		
			NetSignAgentRes.clientId = initClientId();
			//CommunicateMode 
			NetSignAgentRes.communicateMode = initCommunicateMode();
			//ZipMode		
			NetSignAgentRes.zipMode = initZipMode();
			//MinZipSize		
			if (NetSignAgentRes.zipMode) {
				NetSignAgentRes.minZipSize = initMinZipSize();
			}
			//generate secretkey
			if (communicateMode == 0) {
				initSecKey();
			}
			
			// A missing or blank encoding key keeps the current field, which may have been set
			// earlier through setEncoding.
			NetSignAgentRes.encoding = initEncoding() == null || "".equals(initEncoding()) ? NetSignAgentRes.encoding : initEncoding();
			// With no encoding, ExtendedConfig gets GBK while the field itself stays null or
			// empty.
			if(NetSignAgentRes.encoding == null || "".equals(NetSignAgentRes.encoding)){
				ExtendedConfig.setEncoding("GBK");
			} else {
				ExtendedConfig.setEncoding(NetSignAgentRes.encoding);
			}
			NetSignAgentRes.orderDN = initOrderDN();
			NetSignAgentRes.snmode = initSNMode();
			hasDone = true;
			encLock = initEncryptLock();
			System.out.println("NetSignServerAPI initialize finished...");
		}
	}

	public static void setMaxWorkingThread(int maxWorkingThread) {
		NetSignAgentRes.maxWorkingThread = maxWorkingThread;
	}

	public static int getMaxParallelThread() {
		return maxWorkingThread;
	}

	public static int getEncLock() {
		return encLock;
	}

	/**
	 * Returning the field on any failure keeps a value set through setMaxWorkingThread before
	 * initialization.
	 */
	static int initMaxParallelThread(){
		try {
			String tmp = resBundle.getString("maxparallelthread");
			return Integer.parseInt(tmp);
		}
		catch (Exception e) {
			return maxWorkingThread;
		}
	}
	
	/**
	 * Same fallback as above: a missing or unparsable encryptlock keeps the current value, 8 by
	 * default.
	 */
	static int initEncryptLock() {
		try {
			String tmp = resBundle.getString("encryptlock");
			return Integer.parseInt(tmp);
		}
		catch (Exception e) {
			return encLock;
		}
	}

	/**
	 * Takes host, port, pool size and timeout from the service object instead of the bundle, so no
	 * other keys are read on this path.
	 */
	static synchronized void initialize(NetSignService service)  throws NetSignAgentException{
		if(!hasDone){
			System.out.println("NetSignServerAPI initialize start...");
			initConnections(service.getHost(), service.getPort(), service.getPoolSize(), service.getTimeout());
			hasDone = true;
			System.out.println("NetSignServerAPI initialize finished...");
		}
	}
	
	/**
	 * Required key, possibly a comma-separated list of hosts; its absence aborts initialization.
	 */
	private static String initServerIP() 
											throws NetSignAgentException{
		try {
			return resBundle.getString("ServerIP").trim();
		}
		catch (MissingResourceException ex) {
			throw new NetSignAgentException("ServerIP can not be null");
		}
	}
	
	/**
	 * Any failure, not only a missing key, yields a single 30000 entry.
	 */
	private static String initTimeout()
				throws NetSignAgentException {
		try{
			return resBundle.getString("Timeout").trim();
		}
		catch(Exception e){
			return "30000";
		}
	}

	private static String initConnectTimeout()
				throws NetSignAgentException {
		try{
			return resBundle.getString("ConnectTimeout").trim();
		}
		catch(Exception e){
			return "30000";
		}
	}
	
	private static String initServerPort() throws NetSignAgentException {
		try {
			return resBundle.getString("ServerPort").trim();
		}
		catch (MissingResourceException missEx) {
			throw new NetSignAgentException("ServerPort can not be null");
		}
	}	
	
	private static int initCommunicateMode() throws NetSignAgentException {
		try {
			return Integer.parseInt(resBundle.getString("CommunicateMode").trim());
		}
		catch (MissingResourceException missEx) {
			throw new NetSignAgentException("CommunicateMode can not be null");
		}
		catch (NumberFormatException numEx) {
			throw new NetSignAgentException("Invalid CommunicateMode value");
		}
	}
	
	/**
	 * Also sets maxPoolSize. A non-numeric value propagates as NumberFormatException rather than
	 * NetSignAgentException.
	 */
	private static String initMaxConnections() throws NetSignAgentException{
		try {
			String max = resBundle.getString("MaxConnections").trim();
			maxPoolSize = Integer.parseInt(max);
			return max;
		}
		catch (MissingResourceException missEx) {
			maxPoolSize = 20;
			return "20";
		}
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; any other text gives false,
	 * and a missing key throws.
	 */
	private static boolean initZipMode() throws NetSignAgentException {
		try {
			return Boolean.valueOf(resBundle.getString("ZipMode").trim()).booleanValue();
		}
		catch (MissingResourceException missEx) {
			throw new NetSignAgentException("ZipMode can not be null");
		}
	}
	
	/**
	 * Kilobytes to bytes, e.g. MinZipSize=2 gives 2048.
	 */
	private static int initMinZipSize() throws NetSignAgentException {
		try {
			return 1024 * Integer.parseInt(resBundle.getString("MinZipSize").trim());
		}
		catch (MissingResourceException missEx) {
			throw new NetSignAgentException("MinZipSize can not be null");
		}
		catch (NumberFormatException numEx) {
			throw new NetSignAgentException("Invalid MinZipSize value");
		}
	}
	
	/**
	 * Reads the certificate path, parses it as X.509 through the named provider, then generates a
	 * 128-bit RC4 key, hashes it with SHA1 and encrypts it with the certificate's RSA public key.
	 * The stream is closed in finally on every outcome.
	 */
	private static void initSecKey() throws NetSignAgentException {
		String certFile = null;
		FileInputStream in = null;
		try {
			certFile = resBundle.getString("ServerEncCert").trim();
		}
		catch (MissingResourceException missEx) {
			throw new NetSignAgentException("ServerEncCert can not be null");
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
			in = new FileInputStream(certFile);
			System.out.println("comm cert:" + certFile+" length:"+in.available());
			X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
			NetSignAgentRes.secKey = SoftCryptoImpl.genSecretKey(SoftCryptoImpl.RC4, 128);
			NetSignAgentRes.keyHash = SoftCryptoImpl.hash("SHA1", secKey);
			NetSignAgentRes.encSecKey = SoftCryptoImpl.encryptWithRSAPubkey(cert.getPublicKey(), secKey);
		}
		catch (FileNotFoundException fileEx) {
			throw new NetSignAgentException("Can not found cert file: " + certFile);
		}
		catch (Exception ex) {
			ConsoleLogger.logException(ex);
			throw new NetSignAgentException("Generate SecKey Error: " +ex.getMessage());
		}
		finally{
			try{
			if(in!=null) in.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Optional: a missing ClientID yields null without an error.
	 */
	private static String initClientId() {
		try {
			return resBundle.getString("ClientID").trim();
		}
		catch (MissingResourceException missEx) {
			return null;
		}
	}
	
	/**
	 * Sets poolFlag case-insensitively, but returns the raw trimmed text, which initialize
	 * compares with "true" exactly.
	 */
	private static String initPooledFlag() {
		try{
			String flag = resBundle.getString("UsedConnectionPool").trim();
			poolFlag = Boolean.valueOf(flag).booleanValue();
			return flag;
		} catch (Exception e) {
			poolFlag = false;
			return "false";
		}
	}
	
	/**
	 * The order matters: pool settings and the optional reader keys come first, then a fresh
	 * CommunitorManager replaces NetSignAgent.cm before any service is added.
	 */
	private static void initConnections() throws NetSignAgentException{
		initPooledFlag();
		initMaxConnections();
		
		initConnectTimeout();
		
		initServiceTestIsTest();
		initConnectionMode();
		initConnectionLog();
		initServiceTestInterval();
		initRetryTimes();
		initRetryInerval();
		
		NetSignAgent.cm = new CommunitorManager(false);
		
		String ip = initServerIP();
		
		String port = initServerPort();
		String timeout = initTimeout();
		
		// Each IP takes the port and timeout at the same position, e.g. ServerIP=a,b with
		// ServerPort=9000,9001 and Timeout=3000,5000 registers two services.
		String[] ips = ip.split(",");
		String[] ports = port.split(",");
		String[] timeouts = timeout.split(",");
		
		for (int i = 0; i < ips.length; i++) {
			NSService service = new NSService();
			service.setIp(ips[i].trim());
			service.setPort(Integer.parseInt(ports[i].trim()));
			service.setTimeout(Integer.parseInt(timeouts[i].trim()));
			NetSignAgent.cm.addService(service);
		}
	}
	
	/**
	 * Only true or yes, in any case, turns logging on; other values leave the current setting as
	 * it is.
	 */
	private static void initConnectionLog() {
		try{
			String value = resBundle.getString("logconnection");
			if(value!=null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))){
				logConnection = true;
			}
		}catch(Exception e) {
			
		}
	}
	
	private static void initRetryTimes() {
		try{
			String value = resBundle.getString("retrytimes");
			if(value!=null){
				retryTimes = Integer.parseInt(value);
			}
		}catch(Exception e){
			
		}
	}
	
	private static void initRetryInerval() {
		try{
			String value = resBundle.getString("retryinterval");
			if(value!=null){
				retryInterval = Integer.parseInt(value);
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Unlike the system property, this key accepts yes or true in any case and sets false for
	 * anything else.
	 */
	private static void initServiceTestIsTest() {
		try{
			String value = resBundle.getString("servicetestistest");
			if(value!=null){
				autoTest = ("yes".equals(value.toLowerCase()) || "true".equals(value.toLowerCase()));
			}
		}catch(Exception e){
			//do nothing;
		}
	}
	
	private static void initServiceTestInterval() {
		try{
			String value = resBundle.getString("servicetestinterval");
			if(value!=null){
				try{
					testInterval = Integer.parseInt(value);
				}catch(Exception e){
					//do nothing;
				}
			}
		}catch(Exception e){
			//do nothing;
		}
	}
	
	/**
	 * A missing or unparsable key keeps the current mode; e.g. connectionmode=0 parses but then
	 * becomes 3.
	 */
	private static void initConnectionMode() {
		try{
			String value = resBundle.getString("connectionmode");
			connectionMode = Integer.parseInt(value);
		}catch(Exception e){
			//do nothing;
		}
		if(connectionMode <= 0){
			connectionMode = CONNECTION_MODE_ORDER;
		}
	}
	
	/**
	 * Heartbeat is on only when the trimmed value is exactly "true".
	 */
	private static boolean initHeartBeat() {
		try{
			String start = resBundle.getString("heartbeat").trim();
			if(!start.equals("true")){
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any failure, including a missing key, gives 60.
	 */
	private static long initGC() {
		try{
			String gc = resBundle.getString("gc").trim();
			return Long.parseLong(gc);
		} catch (Exception e) {
			return 60L;
		}
	}

	private static String initEncoding() {
		try{
			return resBundle.getString("encoding").trim();
		} catch (Exception e) {
			return null;
		}
	}	
	
	private static int initOrderDN() {
		try{
			return Integer.parseInt(resBundle.getString("orderdn"));
		} catch (Exception e) {
			return 0;
		}
	}	
	
	private static int initSNMode() {
		try{
			return Integer.parseInt(resBundle.getString("snmode"));
		} catch (Exception e) {
			return 1;
		}
	}	
	
	/**
	 * Builds the Properties for APIToServer with pooling always on. A maxConns below 1 becomes 50
	 * and a timeout below 1 becomes 0, e.g. maxConns=0 gives maxconn "50".
	 */
	public static void initConnections(String ip,int port,int maxConns,int timeout) throws NetSignAgentException {
		if (!hasDone) {
		Properties p = new Properties();

		// set connection type

		p.setProperty("ip", ip);
		p.setProperty("port", port+"");
		
		p.setProperty("pooled", "true");
		if(maxConns<1)maxConns = 50;
		
		p.setProperty("maxconn", maxConns + "");
		// set timeout
		if(timeout<1)timeout=0;
		p.setProperty("timeout", timeout + "");
		APIToServer.initConnections(p);

		hasDone = true;
		}
	}
	
	public static void setClientId(String id) {
		NetSignAgentRes.clientId = id;
	}

	/**
	 * Performs the same key generation as initSecKey from a given path. communicateMode becomes 0
	 * first, so it stays 0 even if loading the certificate or generating the key throws.
	 */
	public static void setEncryptMode(String encCertFile)
		throws NetSignAgentException {
		communicateMode = 0;
		String certFile = encCertFile;

		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", "INFOSEC");
			new File(certFile);
			FileInputStream in = new FileInputStream(certFile);
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(in);
			in.close();
			NetSignAgentRes.secKey = SoftCryptoImpl.genSecretKey(SoftCryptoImpl.RC4, 128);
			NetSignAgentRes.keyHash = SoftCryptoImpl.hash("SHA1", secKey);
			NetSignAgentRes.encSecKey = SoftCryptoImpl.encryptWithRSAPubkey(certificate.getPublicKey(), secKey);
		}
		catch (FileNotFoundException fileEx) {
			fileEx.printStackTrace();
			throw new NetSignAgentException("Can not found cert file: " + certFile);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new NetSignAgentException("Generate SecKey Error: " +ex.getMessage());
		}
	}
	
	/**
	 * zipSize is in kilobytes, e.g. 3 gives 3072. Values of 1 or less enable zipping but keep the
	 * previous minimum.
	 */
	public static void setZipMode(int zipSize) {
		NetSignAgentRes.zipMode = true;
		if (zipSize > 1) {
			NetSignAgentRes.minZipSize = 1024 * zipSize;
		}
	}
	
	static String getClientId() {
		return NetSignAgentRes.clientId;
	}

	static int getCommunicateMode() {
		return NetSignAgentRes.communicateMode;
	}
	
	static boolean isZipMode() {
		return NetSignAgentRes.zipMode;
	}

	static int getMinZipSize() {
		return NetSignAgentRes.minZipSize;
	}

	static byte[] getSecKey() {
		return NetSignAgentRes.secKey;
	}

	static byte[] getKeyHash() {
		return NetSignAgentRes.keyHash;
	}

	static byte[] getEncSecKey() {
		return NetSignAgentRes.encSecKey;
	}

	static int getOrderDN() {
		return NetSignAgentRes.orderDN;
	}
	/**
	 * @return sn mode
	 */
	static int getSNMode() {
		return NetSignAgentRes.snmode;
	}
	
	public static void setLogConnection(boolean on) {
		NetSignAgentRes.logConnection = on;
	}

	public static boolean isLogConnection() {
		return logConnection;
	}
	
	public static int getRetryTimes() {
		return retryTimes;
	}

	public static int getRetryInterval() {
		return retryInterval;
	}

	public static void setEncoding(String encoding) {
		NetSignAgentRes.encoding = encoding;
		// Pushes the encoding to ExtendedConfig at once; a later initialize overrides it only when
		// the bundle has a non-blank encoding key.
		ExtendedConfig.setEncoding(encoding);
	}

	public static boolean isUseConnectionPool() {
		return poolFlag;
	}
	
	/**
	 * initPooledFlag overwrites this value if initialize runs afterwards.
	 */
	public static void setUseConnectionPool(boolean ispool) {
		NetSignAgentRes.poolFlag = ispool;
	}
	
	public static int getMaxPoolSize() {
		return maxPoolSize;
	}
	
	/**
	 * initMaxConnections always overwrites this value if initialize runs afterwards.
	 */
	public static void setMaxPoolSize(int poolsize) {
		NetSignAgentRes.maxPoolSize = poolsize;
	}
	
	public static void setAutoTest(boolean isautotest) {
		NetSignAgentRes.autoTest = isautotest;
	}
	
	public static boolean isAutoTest() {
		return NetSignAgentRes.autoTest;
	}
	
	public static void setConnectionMode(int mode) {
		connectionMode = mode;
	}
	
	public static int getConnectionMode() {
		return connectionMode;
	}
	
	public static void setTestInterval(long interval) {
		NetSignAgentRes.testInterval = interval;
	}
	
	public static long getTestInterval() {
		return testInterval;
	}
	
	static void setOrderDN(int orderdn) {
		NetSignAgentRes.orderDN = orderdn;
	}

	/**
	 * Masking keeps the counter non-negative after overflow. Adding 100000 and dropping the first
	 * digit gives five zero-padded digits, e.g. seq 42 becomes 100042, which yields "00042".
	 */
	static String getSeq() {
		seq ++;
		seq &= 0x7FFFFFFF;
		return String.valueOf(seq % 100000 + 100000).substring(1);
	}
	
	public static String getEncoding(){
		return NetSignAgentRes.encoding;
	}
	
	/**
	 * Prints the system class loader's classpath entries for diagnosis; a loader that is not a
	 * URLClassLoader fails the cast, and that failure is only printed. It then returns res if
	 * given, or else loads the netsignagent bundle, turning a lookup failure into
	 * NetSignAgentException.
	 */
	private static ResourceBundle getResourceBundle(ResourceBundle res) throws NetSignAgentException{
		ResourceBundle bundle = null;
		System.out.println("vvvvvvvvvvvvvvvv NetSignAgent ENV vvvvvvvvvvvvvvvvv");
		try{
		ClassLoader cl = ClassLoader.getSystemClassLoader();
        URL[] urls = ((URLClassLoader)cl).getURLs();
        if (urls != null){
        	for(int i = 0, length = urls.length;i < length;i++){
        		System.out.println(urls[i].getFile());
        	}
        }
		}catch(Throwable t){
			t.printStackTrace(System.out);
		}
		System.out.println("^^^^^^^^^^^^^^^^^ NetSignAgent ENV ^^^^^^^^^^^^^^^^");
		try {
			if (res != null) {
				bundle = res;
			} else {
				bundle = ResourceBundle.getBundle("netsignagent");
			}
			return bundle;
		}
		catch (Exception miss1ex) {
			miss1ex.printStackTrace(System.out);
			throw new NetSignAgentException("Can not Found Config File netsignagent.properties");
		}
	}
}
