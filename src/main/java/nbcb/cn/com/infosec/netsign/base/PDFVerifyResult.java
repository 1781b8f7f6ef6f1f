/*
 * Holds the result of checking one PDF signature and converts it to and from one
 * semicolon-separated line. toString writes the fields in a fixed order, and parse splits a line
 * in that same order into a new object, so the two methods must keep matching orders. A null
 * string is written as a single space and a null serial as "0"; parse leaves a field unset when
 * its piece is a space.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.math.BigInteger;

public class PDFVerifyResult {

	private String fieldName;
	/**
	 * Starts at 1, and parse keeps 1 when the second piece is a space; toString always writes it
	 * as a number.
	 */
	private int returnCode = 1;
	private String issuerSubject;
	private BigInteger sn;
	private String subject;
	private long notBefore;
	private long notAfter;
	private String b64cert;
    private long tsatime;
    
    public String getB64cert() {
		return b64cert;
	}

	public void setB64cert(String b64cert) {
		this.b64cert = b64cert;
	}

	public static PDFVerifyResult parse(String str){
		PDFVerifyResult pvr = new PDFVerifyResult();
		
		// Pieces 0 to 7 are required, so a line with fewer than eight pieces throws
		// ArrayIndexOutOfBoundsException. A value containing ";" shifts every later piece, and a
		// value that is exactly a space cannot be told apart from null.
		String[] pieces = str.split(";");
		if(!pieces[0].equals(" ")){
			pvr.setFieldName(pieces[0]);
		}
		if(!pieces[1].equals(" ")){			
			pvr.setReturnCode(Integer.parseInt(pieces[1]));
		}
		if(!pieces[2].equals(" ")){
			pvr.setIssuerSubject(pieces[2]);
		}
		if(!pieces[3].equals(" ")){
			pvr.setSubject(pieces[3]);
		}
		// A serial that is not valid hex is dropped without error and stays null; the "0" that
		// toString writes for a null serial parses to ZERO, which is also what getSn returns for
		// null.
		try{
			BigInteger bi = new BigInteger(pieces[4], 16);
			pvr.setSn(bi);
		}catch(Exception e){
		}
		// These pieces have no space check, so a space or any non-numeric text here throws
		// NumberFormatException.
		pvr.setNotBefore(Long.parseLong(pieces[5]));
		pvr.setNotAfter(Long.parseLong(pieces[6]));
		if(!pieces[7].equals(" ")){
			pvr.setB64cert(pieces[7]);
		}
		// split drops trailing empty strings, so this piece can be missing. Example: a default
		// object is written as " ;1; ; ;0;0;0; ; ", whose ninth piece is a space, so tsatime stays
		// 0.
		if(pieces.length>8&&!pieces[8].equals(" ")){
			pvr.setTsatime(Long.parseLong(pieces[8]));
		}
		return pvr;
	}
	
	public String toString(){
		String s = ";";
		StringBuffer buf = new StringBuffer();
		
		if(fieldName!=null){
			buf.append(fieldName);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		
		buf.append(returnCode);
		buf.append(s);
		if(issuerSubject!=null){
			buf.append(issuerSubject);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		if(subject!=null){
			buf.append(subject);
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
		buf.append(notBefore).append(s).append(notAfter).append(s);
		
		if(b64cert!=null){
			buf.append(b64cert);
		}else{
			buf.append(" ");
		}
		buf.append(s);
		
		// Only a non-zero time gets a trailing separator; zero is written as a lone space, which
		// parse skips.
		if(tsatime!=0){
			buf.append(tsatime).append(s);
		}else{
			buf.append(" ");
		}
		return buf.toString();
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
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
		// Callers never get null here: an unset serial reads as ZERO, the same value parse
		// produces from "0".
		return sn!=null?sn:BigInteger.ZERO;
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


	public void setTsatime(long tsatime) {
		this.tsatime = tsatime;
	}

	public long getTsatime() {
		return tsatime;
	}
 
}
