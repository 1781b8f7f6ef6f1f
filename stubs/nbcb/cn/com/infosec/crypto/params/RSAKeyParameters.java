/* Stand-in for the Infosec lightweight RSA key parameters: BouncyCastle's RSAKeyParameters. */
package nbcb.cn.com.infosec.crypto.params;

import java.math.BigInteger;

public class RSAKeyParameters extends org.bouncycastle.crypto.params.RSAKeyParameters {

	public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
		super(isPrivate, modulus, exponent);
	}
}
