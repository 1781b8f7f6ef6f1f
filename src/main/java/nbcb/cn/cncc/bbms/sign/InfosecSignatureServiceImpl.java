/*
 * Signs and verifies messages through a PBCAgent2G sign server, in raw (p1) and detached (p7)
 * forms, opening a new connection for each call and closing it in a finally block. Every public
 * operation goes through connect, which either returns an open agent or records the failure code
 * and returns null. After each operation the agent's code is copied into returnCode, so
 * getReturnCode reports the outcome of the latest call on this instance. That single field is
 * shared by all calls, so concurrent calls on one instance overwrite each other's code.
 */
package nbcb.cn.cncc.bbms.sign;

import nbcb.cn.cncc.bbms.common.X509CertInfo;
import nbcb.cn.com.infosec.netsign.agent.GenericCertificate;
import nbcb.cn.com.infosec.netsign.agent.ISignatureServiceImpl;
import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

/**
 * 签名服务实现类
 */
public class InfosecSignatureServiceImpl extends ISignatureServiceImpl {

	/**
	 * Set by connect and after each operation. It is distinct from the parent's private field of
	 * the same name, and the getReturnCode below reads this one.
	 */
	private int returnCode = 0;

	/**
	 * On failure the agent's code is read before the agent is closed, then null is returned;
	 * callers treat null as "not connected" and learn why from getReturnCode.
	 */
	protected PBCAgent2G connect(String ip, int port, String pwd) {
		PBCAgent2G agent = new PBCAgent2G(true);
		if (agent.openSignServer(ip, port, pwd)) {
			returnCode = 0;
			return agent;
		} else {
			returnCode = agent.getReturnCode();
			agent.closeSignServer();
			return null;
		}
	}

	public int getReturnCode() {
		return returnCode;
	}

	public String p1SignMsg(byte[] msg, String certname, String pwd,
			String ip, int port) {
		PBCAgent2G agent = connect(ip, port, pwd);
		if (agent != null) {
			try {
				// The finally block closes the session even when rawSign throws; a failed connect
				// returns null without ever signing.
				String signed = agent.rawSign(msg, certname);				
				returnCode = agent.getReturnCode();
				return signed;
			} finally {
				agent.closeSignServer();
			}
		}
		return null;
	}

	public boolean p1VerifySignMsg(byte[] sourceData, String signData,
			String dn, byte[] certData, String ip, int port, String pwd) {
		PBCAgent2G agent = connect(ip, port, pwd);
		if (agent != null) {
			try {
				// Returns false both on a failed connect and on a failed check; only getReturnCode
				// tells the two apart.
				boolean ret = agent.rawVerify(sourceData, signData, dn);
				returnCode = agent.getReturnCode();
				return ret;
			} finally {
				agent.closeSignServer();
			}
		}
		return false;
	}

	public String p7SignMsg(byte[] msg, String certname, String pwd,
			String ip, int port) {
		PBCAgent2G agent = connect(ip, port, pwd);
		if (agent != null) {
			try {
				String ret = agent.dettachedSign(msg, certname);
				returnCode = agent.getReturnCode();
				return ret;
			} finally {
				agent.closeSignServer();
			}
		}
		return null;
	}

	public X509CertInfo p7VerifySignMsg(byte[] sourceData, String signData,
			String ip, int port, String pwd) {
		PBCAgent2G agent = connect(ip, port, pwd);
		if (agent != null) {
			try {
				// The result is built only when dettachedVerify returns the signer certificate and
				// uploadCert accepts it; otherwise null is returned. returnCode holds the verify
				// code, not the upload result.
				GenericCertificate cert = agent.dettachedVerify(sourceData, signData);
				returnCode = agent.getReturnCode();
				if (cert != null) {
					boolean ret = agent.uploadCert(null, cert.getCert());
					if (ret) {
						X509CertInfo certInfo = new X509CertInfo();
						certInfo.setDn(cert.getSubject());
						certInfo.setSn(cert.getSer_number());
						// The Base64 text is ASCII, so getBytes gives the same bytes under any
						// common default charset.
						certInfo.setBody(cert.getBase64Cert().getBytes());
						return certInfo;
					}
				}
			} finally {
				agent.closeSignServer();
			}
		}
		return null;
	}

}
