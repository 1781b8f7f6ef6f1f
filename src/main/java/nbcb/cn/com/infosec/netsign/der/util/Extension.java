package nbcb.cn.com.infosec.netsign.der.util;

/**
 * Read-only view of one certificate extension: its OID, its criticality flag and its encoded
 * value.
 */
public interface Extension {

	String getOid();

	boolean isCritical();

	/**
	 * @return 完整的extnValue编码(OCTET STRING，含标签和长度)
	 */
	byte[] getValue();
}
