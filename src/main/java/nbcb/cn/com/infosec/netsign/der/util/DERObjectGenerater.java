/*
 * Assembles DER byte arrays from parts. It wraps content in tag-and-length headers through
 * DERUtil.generateDERCode and joins pieces with DERUtil.connect. It provides the PKCS#7
 * content-type OID encodings as constants, certificate extensions wrapped in tag 0xA3, algorithm
 * identifiers with NULL parameters and distinguished names encoded by X500Principal, for
 * subclasses to reuse.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.IOException;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

public class DERObjectGenerater {
	
	/**
	 * Complete OBJECT IDENTIFIER TLVs, tag 0x06 and length byte included, so they can be joined
	 * straight into a structure without further wrapping.
	 */
	public static final byte[] OID_PKCS7_DATA = {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x01};

	public static final byte[] OID_PKCS7_SIGNEDDATA = {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x02};

	public static final byte[] OID_PKCS7_ENVELOPEDDATA = {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x03};
	
	public static final byte[] OID_PKCS7_SIGNEDANDENVELOPEDDATA = {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x04};
	
	public static final byte[] OID_PKCS7_DIGESTEDDATA = {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x05};
	
	public static final byte[] OID_PKCS7_ENCRYPTEDDATA= {0x06,0x09,0x2a,(byte) 0x86,0x48,(byte) 0x86,(byte) 0xf7,0x0d,0x01,0x07,0x06};
	
	/**
	 * Encodes each Extension in list order and concatenates the results. It wraps them in a
	 * SEQUENCE (0x30) and then in tag 0xA3; an empty list gives 0xA3 around an empty SEQUENCE.
	 */
	public byte[] generateExtensions(ArrayList extensions){
		byte[] es = new byte[0];
		int size = extensions.size();
		for(int i = 0;i < size;i++){
			byte[] e = generateExtension((Extension) extensions.get(i));
			es = DERUtil.connect(es, e);
		}
		es = DERUtil.generateDERCode(0x30, es);
		return DERUtil.generateDERCode(0xA3, es);
	}
	
	/**
	 * Produces SEQUENCE { OID, BOOLEAN TRUE only if critical, value }. The flag is omitted when
	 * false, and the value bytes are appended as given, so they must already be a complete DER
	 * element.
	 */
	private byte[] generateExtension(Extension e){
		byte bs[] = DERUtil.oid2ASN1(e.getOid());
		bs = DERUtil.generateDERCode(0x06, bs);
		if(e.isCritical()){
			bs = DERUtil.connect(bs, DERUtil.DERTRUE);
		}
		bs = DERUtil.connect(bs, e.getValue());
		return DERUtil.generateDERCode(0x30, bs);
	}
	
	/**
	 * Returns null for a null OID; otherwise returns SEQUENCE { OBJECT IDENTIFIER, NULL }, with a
	 * NULL parameter in every case.
	 */
	public byte[] generateAlgorithmIdentifier(String oidstr){
		if(oidstr==null){
			return null;
		}
		byte bs1[] = DERUtil.oid2ASN1(oidstr);
		bs1 = DERUtil.generateDERCode(0x06, bs1);
		bs1 = DERUtil.connect(bs1, DERUtil.DERNULL);
		return DERUtil.generateDERCode(0x30, bs1);
	}
	
	/**
	 * X500Principal parses the string name and returns its DER Name encoding; a malformed name
	 * makes the constructor throw IllegalArgumentException.
	 */
	public byte[] generateDN(String dn) throws IOException{
		X500Principal name = new X500Principal(dn);
		return name.getEncoded();
	}
}
