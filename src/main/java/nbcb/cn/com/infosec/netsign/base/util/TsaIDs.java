/*
 * Holds the OID constants used to check CMS time-stamp tokens and their attributes. It also maps
 * between algorithm names, OIDs and digest sizes for SHA-1, SM3, SM2 and RSA.
 */
package nbcb.cn.com.infosec.netsign.base.util;

import nbcb.cn.com.infosec.asn1.DERObjectIdentifier;

public class TsaIDs {
	//内容类型//
	public static final DERObjectIdentifier id_ContentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");
	//消息摘要//
	public static final DERObjectIdentifier id_messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");
	public static final DERObjectIdentifier id_aa_signingCertificate = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.12");
	//签名时间//
	public static final DERObjectIdentifier id_signingTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");
	//SHA-1//
	public static final DERObjectIdentifier id_SHA1 = new DERObjectIdentifier("1.3.14.3.2.26");
	//SM3//
	public static final DERObjectIdentifier id_SM3 = new DERObjectIdentifier("1.2.156.10197.1.401");
	//SM2//
	public static final DERObjectIdentifier id_SM2 = new DERObjectIdentifier("1.2.156.10197.1.301.1");
	//SM3withSM2//
	public static final String OID_SM3withSM2_N = "1.2.156.10197.1.501";
	public static final String OID_SM3withSM2 = "1.2.156.197.1.501";
	//RSA//
	public static final DERObjectIdentifier rsa = new DERObjectIdentifier("1.2.840.113549.1.1.1");
	//SignedData//
	public static final DERObjectIdentifier signedData = new DERObjectIdentifier("1.2.840.113549.1.7.2");
	/**
	 * TimeStampToken's constructor accepts this as an alternative outer content type alongside the
	 * PKCS#7 signedData OID above.
	 */
	public static final DERObjectIdentifier OID_signedData = new DERObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	//时间戳//
	public static final DERObjectIdentifier id_ct_TSTInfo = new DERObjectIdentifier("1.2.840.113549.1.9.16.1.4");
	
	/**
	 * 通过算法名称获取算法OID. <br>
	 */
	public static DERObjectIdentifier getAlgOid(String s){
		// Names are compared case-insensitively, so "sm3" returns id_SM3; any other name returns
		// null, and a null name throws NullPointerException.
		if(s.equalsIgnoreCase("SHA1")){
			return id_SHA1;
		}
		if(s.equalsIgnoreCase("RSA")){
			return rsa;
		}
		if(s.equalsIgnoreCase("SM3")){
			return id_SM3;
		}
		if(s.equalsIgnoreCase("SM2")){
			return id_SM2;
		}
		return null;
	}
	
	/**
	 * 通过算法OID获取算法名称. <br>
	 */
	public static String getAlgName(DERObjectIdentifier oid){
		// Reverses getAlgOid over the same four algorithms and returns upper-case names; any other
		// OID yields null.
		if(oid.equals(id_SHA1)){
			return "SHA1";
		}
		if(oid.equals(rsa)){
			return "RSA";
		}
		if(oid.equals(id_SM3)){
			return "SM3";
		}
		if(oid.equals(id_SM2)){
			return "SM2";
		}
		return null;
	}
	
	/**
	 * 通过摘要算法OID，得出摘要长度. <br>
	 */
	public static int getHashByteSize(DERObjectIdentifier oid){
		// Sizes are in bytes. The -1 returned for other algorithms can never equal an array
		// length, so TimeStampToken rejects imprints under those algorithms.
		if(id_SHA1.equals(oid)){
			return 20;
		}else if(id_SM3.equals(oid)){
			return 32;
		}
		return -1;
	}
}
