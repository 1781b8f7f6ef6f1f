/*
 * Holds the result of checking one XML signature, including a signature id and a list of
 * references, and converts it to and from one semicolon-separated line. toString and parse share a
 * fixed field order, which differs from the PDF result: there is no field name, and sn comes
 * before subject. A null string is written as a space and a null serial as "0", so both methods
 * must change together.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.math.BigInteger;

public class XMLVerifyResult {
	/**
	 * Defaults to 1, and parse keeps 1 when the first piece is a space.
	 */
	private int returnCode = 1;
	private String issuerSubject;
	private BigInteger sn;
	private String subject;
	private long notBefore;
	private long notAfter;
	private String sigId;
	private String b64cert;
	private String[] reference;
	
	public String getSigId() {
		return sigId;
	}
	public void setSigId(String sigId) {
		this.sigId = sigId;
	}
	public int getReturnCode() {
		return returnCode;
	}
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
	public String getIssuerSubject() {
		return issuerSubject;
	}
	public void setIssuerSubject(String issuerSubject) {
		this.issuerSubject = issuerSubject;
	}
	public BigInteger getSn() {
		// Unlike the PDF result, this may return null: parse leaves the serial null when its piece
		// is not valid hex.
		return sn;
	}
	public void setSn(BigInteger sn) {
		this.sn = sn;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public long getNotBefore() {
		return notBefore;
	}
	public void setNotBefore(long notBefore) {
		this.notBefore = notBefore;
	}
	public long getNotAfter() {
		return notAfter;
	}
	public void setNotAfter(long notAfter) {
		this.notAfter = notAfter;
	}
	public String[] getReference() {
		return reference;
	}
	public void setReference(String[] reference) {
		this.reference = reference;
	}
	
	public String getB64cert() {
		return b64cert;
	}
	public void setB64cert(String b64cert) {
		this.b64cert = b64cert;
	}
	/*
	 *  0   returnCode
	 *  1   issuerSubject
	 *  2   sn
	 *  3   subject
	 *  4   sigId
	 *  5   notBefore
	 *  6   notAfter
	 *  7   b64cert
	 *  8   reference
	 */
	public String toString(){
		String s = ";";
		
		StringBuffer buf = new StringBuffer();
		// The return code is always written as a number, never as the space placeholder.
		buf.append(returnCode);
		buf.append(s);
		if(issuerSubject!=null){
			buf.append(issuerSubject);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		if(sn!=null){
			buf.append(sn.toString(16));
		}else{
			buf.append("0");
		}
		buf.append(s);
		if(subject!=null){
			buf.append(subject);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		if(sigId!=null){
			buf.append(sigId);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		buf.append(notBefore).append(s).append(notAfter).append(s);
		if(b64cert!=null){
			buf.append(b64cert);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		
		// Entries are joined with "," and no separator is escaped, so an entry that contains ","
		// or ";" does not round-trip. An empty array writes nothing after the last separator.
		if(reference!=null){
			for(int i=0;i<reference.length;i++){
				buf.append(reference[i]);
				if(i<reference.length-1){
					buf.append(",");
				}
			}
		}else{
			buf.append(" ");
		}
		return buf.toString();
	}
	
	public static XMLVerifyResult parse(String str){
		XMLVerifyResult pvr = new XMLVerifyResult();
		
		// Pieces 0 to 7 must exist, or indexing throws. Pieces 5 and 6 must be decimal longs,
		// which the "0" that toString writes for unset times satisfies.
		String[] pieces = str.split(";");
		if(!pieces[0].equals(" ")){			
			pvr.setReturnCode(Integer.parseInt(pieces[0]));
		}
		if(!pieces[1].equals(" ")){
			pvr.setIssuerSubject(pieces[1]);
		}
		
		// A failed hex parse is swallowed and the serial stays null; "0" parses to ZERO rather
		// than null.
		try{
			BigInteger bi = new BigInteger(pieces[2], 16);
			pvr.setSn(bi);
		}catch(Exception e){
		}
		if(!pieces[3].equals(" ")){
			pvr.setSubject(pieces[3]);
		}
		if(!pieces[4].equals(" ")){
			pvr.setSigId(pieces[4]);
		}
		pvr.setNotBefore(Long.parseLong(pieces[5]));
		pvr.setNotAfter(Long.parseLong(pieces[6]));
		if(!pieces[7].equals(" ")){
			pvr.setB64cert(pieces[7]);
		}
		// An empty reference array leaves a trailing empty piece, which split drops, so it comes
		// back as {""}. A space leaves reference null. Example: {"a","b"} is written as "a,b" and
		// read back as {"a","b"}.
		if(pieces.length < 9){
			pvr.setReference(new String[]{""});
		}else if(!pieces[8].equals(" ")){
			// trim removes surrounding whitespace before the split, so padding at either end of
			// the list is not kept in the first or last entry.
			String[] refs =pieces[8].trim().split(",");
			pvr.setReference(refs);
		}
		return pvr;
	}
}
