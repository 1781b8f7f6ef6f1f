package nbcb.cn.com.infosec.netsign.der.util;

public class Extension {
	private String oid;
	private boolean critical;
	private byte[] value;

	/**
	 * @param value 完整的extnValue编码(OCTET STRING，含标签和长度)
	 */
	public Extension(String oid, boolean critical, byte[] value){
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	public String getOid() {
		return oid;
	}

	public boolean isCritical() {
		return critical;
	}

	public byte[] getValue() {
		return value;
	}
}
