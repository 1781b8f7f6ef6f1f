/*
 * Static helpers for hex and big-endian int conversion, a reusable current-time Date, reading SM3
 * IDs from ExtendedConfig, and classifying certificates or encoded public keys as SM2 or other.
 */
package nbcb.cn.com.infosec.netsign.base.util;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import nbcb.cn.com.infosec.jce.provider.JCESM2PublicKey;
import nbcb.cn.com.infosec.netsign.der.util.DERSegment;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;

public class Utils {

    /**
     * A single Date is shared by every caller of getNow and overwritten on each call.
     */
    private static Date now = new Date();
    
	public static final int GET_VERIFY_CERT_ID = 1;  // 验证签名证书
	public static final int GET_SIGNATRURE_ID = 2;  //  签名证书

	public static final int CERTIFICATE_TYPE_SM2   = 1;
	public static final int CERTIFICATE_TYPE_OTHER = 99;
		
    /**
     * Each byte becomes two lowercase hex digits: -1 masks to 0xff and gives "ff", and 10 gives
     * "a", padded to "0a". The output is twice the input length.
     */
    public static String toHexString( byte[] bytes )
    {

        StringBuffer buf = new StringBuffer();
        for ( int i = 0, length = bytes.length; i < length; i++ )
        {
            int value = bytes[i] & 0xff;
            
            if(value == 0) {
            		buf.append("00");
            		continue;
            }
            
            String hex = Integer.toHexString( value );
            hex = ( hex.length() % 2 == 0 ) ? hex : new StringBuffer( "0" ).append( hex ).toString();
            buf.append( hex );
        }
        return buf.toString();
    }
    
    private static String formatHexString( String hexString )    
    {
        // Trims, removes every lowercase "0x", upper-cases, then keeps only 0-9 and A-F, so "0x1f
        // 2a" becomes "1F2A".
        hexString = hexString.trim().replaceAll( "0x", "" ).toUpperCase();
        StringBuilder formatedString = new StringBuilder();
        char hexChar[] = hexString.toCharArray();
        
        for ( int i = 0; i < hexChar.length; i++ )
        {
            if ( hexChar[i] >= 0x30 && hexChar[i] <= 0x39 || hexChar[i] >= 0x41 && hexChar[i] <= 0x46 )
            {
                formatedString.append( hexChar[i] );
            }
        }
        return formatedString.toString();
    }
    
    public static byte[] hexString2ByteArray( String hexString )
    {
        hexString = formatHexString( hexString );
        byte[] byteContent;
        
        if ( hexString.length() % 2 == 0 )
        {
            byteContent = new byte[hexString.length() / 2];
        }
        else
        {
            byteContent = new byte[hexString.length() / 2 + 1];
        }
        
        // Byte i comes from characters 2i and 2i+1, so "1F2A" gives {0x1F, 0x2A}, and an empty
        // string gives an empty array.
        for ( int i = byteContent.length - 1; i > -1; i-- )
        {
            String theHex = hexString.substring( i * 2, i * 2 + 2 ); 
            byteContent[i] = (byte)(Integer.parseInt( theHex, 16 ) & 0xFF);
        }
        
        return byteContent;
    }
	/**
	 * int 转换为 byte[]
	 * @param s int值
	 * @return byte[]
	 */
    public static byte[ ] generateBytes(int s) {
        // Big-endian, with the most significant byte first: 258 gives {0, 0, 1, 2}, and -1 gives
        // four 0xFF bytes.
        byte[ ] result = new byte[4];
        result[0] = (byte)((s >> 24) & 0xFF);
        result[1] = (byte)((s >> 16) & 0xFF);
        result[2] = (byte)((s >> 8) & 0xFF);
        result[3] = (byte)(s & 0xFF);
        return result;
    }
    
	/**
	 * byte[] 转换为 int
	 * @param b 4字节数组
	 * @return int
	 */
    public static int generateInt(byte[ ] b) {
        // Reads only the first four bytes as big-endian, so b needs at least four. {0,0,1,2} gives
        // 258, and four 0xFF bytes give -1 because the shifted sum wraps in int arithmetic.
        int s0 = b[0] & 0xFF;
        int s1 = b[1] & 0xFF;
        int s2 = b[2] & 0xFF;
        int s3 = b[3] & 0xFF;
        return (s0 << 24) + (s1 << 16) + (s2 << 8) + (s3 << 0);
    }
    
    /**
	* 获取当前的系统时间
	*
	* @return 返回当前的系统时间
	*/
	public static Date getNow() {
		// Returns the shared instance, so a Date returned by an earlier call also changes to the
		// new time.
		now.setTime(System.currentTimeMillis());
		return now;
	}
	
    /**
	* 根据用途获取SM3的pucID
	* @param type 用途（验证签名证书或签名证书）
	* @param para 附加参数，为null时按type从配置读取，否则返回null
	*/	
 	public static byte[] getOSCCApucID(int type,Object para []) {
 		
		// With no extra parameters the ID comes from configuration, and unknown types fall back to
		// the verify-certificate ID; any non-null array returns null.
		if(para == null)
		{
			switch(type) {
				case GET_VERIFY_CERT_ID:return 	ExtendedConfig.getSM3pucID();
				case GET_SIGNATRURE_ID:return 	ExtendedConfig.getSM3SignpucID();
				default:return ExtendedConfig.getSM3pucID();
			}
		}
		return null;
	}
	
	/**
	* 根据证书 声明证书类型
	* @param cert 证书
	*/	
 	public static int getCertType(X509Certificate cert) {
 		try {
 			// A certificate whose public key is not a JCESM2PublicKey counts as other; if reading
 			// the key throws, the result is SM2.
 			PublicKey pubk = cert.getPublicKey();
 				
			if(!(pubk instanceof JCESM2PublicKey)) 
				return CERTIFICATE_TYPE_OTHER;
			else
				return CERTIFICATE_TYPE_SM2  ;
 		}
 		catch(Exception e) {
			return CERTIFICATE_TYPE_SM2  ;
 		}
	}
	
	   public static int getPublicKeyType(byte[] publcuk) {
		   DERSegment pubk = new DERSegment(publcuk);  //PublicKey
		   // Examines the second DER element inside the outer public-key structure; only a header
		   // length of exactly 13 maps to other, and every other length maps to SM2.
		   DERSegment oid  = pubk.getInnerDERSegment().nextDERSegment(); //  PublicKey.OID
		   if( oid.getDERHead().getLengthInt() == 13)
				return CERTIFICATE_TYPE_OTHER;
		   else
				return CERTIFICATE_TYPE_SM2  ;
	 }	
	   
	   /**
	    * Reads one X.509 certificate from a local file and prints the key type that
	    * getPublicKeyType reports for its encoded public key.
	    */
	   public static void main(String[] args) throws Exception{
		   	FileInputStream in = new FileInputStream("d:/TEMP/5year.cer");
		   	CertificateFactory cf = CertificateFactory.getInstance("X.509");
		   	X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
		   	System.out.println(getPublicKeyType(cert.getPublicKey().getEncoded()));
	   }
}
