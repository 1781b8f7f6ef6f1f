/*
 * Builds the DER form of an attribute as SEQUENCE { OBJECT IDENTIFIER, SET { value } } on first
 * request and caches it; if the OID bytes were not set directly, they are derived from the dotted
 * OID string.
 */
package nbcb.cn.com.infosec.netsign.der.util;

public class Attribute {
	private String oid;
	private byte[] oidbs,encoded;
	private byte[] value;
	public String getOid() {
		return oid;
	}
	public byte[] getOidbs() {
		return oidbs;
	}
	/**
	 * Returns the cached encoding whenever one exists, so setters called after that do not change
	 * the result. A null value is replaced by DERNULL before encoding.
	 */
	public byte[] getEncoded() {
		if(encoded!=null){
			return encoded;
		}
		if(oidbs == null){
			oidbs = DERUtil.oid2ASN1(oid);
		}
		if(value==null){
			value = DERUtil.DERNULL;
		}
		encoded = DERUtil.connect(
				DERUtil.generateDERCode(0x06, oidbs),
				DERUtil.generateDERCode(0x31, value)
				);
		encoded = DERUtil.generateDERCode(0x30, encoded);
		return encoded;
	}
	
	public byte[] getValue() {
		return value;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public void setOidbs(byte[] oidbs) {
		this.oidbs = oidbs;
	}
	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}
	public void setValue(byte[] value) {
		this.value = value;
	}
	
}
