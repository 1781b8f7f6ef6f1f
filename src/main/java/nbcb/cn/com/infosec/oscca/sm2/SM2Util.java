/*
 * Holds fixed curve constants as BigInteger values, parsed once from hex in the static initializer
 * so every reference shares the same instances.
 */
package nbcb.cn.com.infosec.oscca.sm2;

import java.math.BigInteger;

/**
 * 本类定义椭圆曲线-国密SM2算法相关参数。
 */
public class SM2Util {

	/**
	 * Each hex constant has 64 digits, that is 32 bytes, which matches this size and the 32 bytes
	 * SM2PublicKey copies per coordinate.
	 */
	public static final int SM2_SIZE = 32;
	public static final BigInteger gmp;
	public static final BigInteger gma;
	public static final BigInteger gmb;
	public static final BigInteger gmgx;
	public static final BigInteger gmgy;
	public static final BigInteger gmn;

	static {
		gmp = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
		gma = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
		gmb = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
		gmgx = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
		gmgy = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
		gmn = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	}
}
