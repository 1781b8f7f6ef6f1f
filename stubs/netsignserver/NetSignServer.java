// Part of the NetSign server stand-in: the server itself (stands for the NetSign signing server the agent talks to).
// Listens on 127.0.0.1, reads and writes the agent's own frames (MultiCommunicator, flag 0x02) and dispatches on the processor name.
package netsignserver;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.communication.multiple.MultiCommunicator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class NetSignServer {
	private ServerSocket ss;
	private ServerKeys keys;
	private byte[] pwd;
	private Map procs = new Hashtable();

	public NetSignServer(int port, File certDir, String apiPassword) throws Exception {
		if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
		if (Security.getProvider("INFOSEC") == null) Security.addProvider(new InfosecProvider());
		keys = new ServerKeys();
		if (apiPassword != null) pwd = ServerCrypto.md("SHA-1", null, apiPassword.getBytes("GBK"));
		SignProcessors.register(this);
		StoreProcessors.register(this);
		EnvelopeProcessors.register(this);
		DocumentProcessors.register(this);
		ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		String[] names = {"ca", "tsa", "rsasign", "sm2sign", "rsaenc", "sm2enc"};
		ServerKeys.Key[] ks = {keys.ca(), keys.tsa(), keys.sign("rsasign"), keys.sign("sm2sign"), keys.enc("rsaenc"), keys.enc("sm2enc")};
		for (int i = 0; i < ks.length; i++) {
			System.out.println(names[i] + ": " + ks[i].cert.getSubjectX500Principal());
			if (certDir == null) continue;
			certDir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(certDir, names[i] + ".cer"));
			out.write(ks[i].cert.getEncoded());
			out.close();
		}
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	public ServerKeys getKeys() {
		return keys;
	}

	public void register(String processorName, Processor p) {
		procs.put(processorName, p);
	}

	public void start() {
		Thread t = new Thread() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						Thread c = new Thread() {
							public void run() {
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		System.out.println("NetSign stand-in listening on 127.0.0.1:" + getPort());
	}

	public void close() {
		try {
			ss.close();
		} catch (Exception e) {
		}
	}

	private void serve(Socket s) {
		MultiCommunicator mc = new MultiCommunicator(s);
		try {
			while (true)
				mc.send(answer((NSMessage) mc.recv()));
		} catch (Exception e) {
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	NSMessageOpt answer(NSMessage req) {
		String name = req.getProcessor();
		NSMessageOpt resp = new NSMessageOpt();
		resp.setProcessor(name);
		resp.setType("response");
		resp.setResult(0);
		try {
			Processor p = name == null ? null : (Processor) procs.get(name);
			if (p == null && name != null && !name.startsWith("null")) {
				if (name.endsWith("DetachedSignProcessor")) p = (Processor) procs.get("DetachedSignProcessor");
				if (name.endsWith("DetachedVerifyProcessor")) p = (Processor) procs.get("DetachedVerifyProcessor");
			}
			if (p == null) throw new ServerException(-100002, "Invalid processor: " + name);
			if (pwd != null && req.getAPIPasswd() == null) throw new ServerException(-100040, "No API password");
			if (pwd != null && !Arrays.equals(pwd, req.getAPIPasswd())) throw new ServerException(-100045, "API password wrong");
			p.process(name, req, resp);
			if (req.getCommunicateMode() == 0) {
				resp.setCommunicateMode(0);
				if (resp.getPlainText() != null) resp.setPlainText(keys.rc4(req, resp.getPlainText()));
				if (resp.getCryptoText() != null) resp.setCryptoText(keys.rc4(req, resp.getCryptoText()));
			}
		} catch (ServerException e) {
			resp.setResult(e.getCode());
			resp.setErrMsg(e.getMessage());
		} catch (Exception e) {
			resp.setResult(-100101);
			resp.setErrMsg(e.toString());
		}
		return resp;
	}

	public static void main(String[] args) throws Exception {
		NetSignServer s = new NetSignServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null, args.length > 2 ? args[2] : null);
		s.start();
		Thread.sleep(Long.MAX_VALUE);
	}
}
