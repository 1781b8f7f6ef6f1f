/*
 * Holds an algorithm identifier as the raw DER bytes given at construction, plus an OID string and
 * a parameter segment that a parser fills in through the setters. getEncoded returns the stored
 * bytes unchanged.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class AlgorithmIdentifier implements DERObject {
	private String oid;
	private DERSegment param;
	private byte[] encoded;
	
	AlgorithmIdentifier(byte[] aid){
		this.encoded = aid;
	}
	
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public DERSegment getParam() {
		return param;
	}
	public void setParam(DERSegment param) {
		this.param = param;
	}
	
	public byte[] getEncoded() throws IOException,
			GeneralSecurityException {
		
		return encoded;
	}
}
