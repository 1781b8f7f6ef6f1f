/* Stand-in for the bank host's (CNCC BBMS) certificate information bean. */
package nbcb.cn.cncc.bbms.common;

public class X509CertInfo {

	private String dn;
	private String sn;
	private byte[] body;

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getDn() {
		return dn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getSn() {
		return sn;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
