/* Stand-in for the Infosec JCE SM2 public key: the project's SM2PublicKey, encoded as SubjectPublicKeyInfo,
 * and an ECPublicKey so that BouncyCastle's SM3withSM2 accepts it. */
package nbcb.cn.com.infosec.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import nbcb.cn.com.infosec.oscca.sm2.SM2PublicKey;
import nbcb.cn.com.infosec.oscca.sm2.SM2Util;

public class JCESM2PublicKey extends SM2PublicKey implements ECPublicKey {

	public JCESM2PublicKey(byte[] pub) {
		super(pub);
		if (pub.length <= 65)
			setX(getX()); // a raw point: getEncoded() then builds the SM2 SubjectPublicKeyInfo
	}

	public ECPoint getW() {
		return new ECPoint(new BigInteger(1, getX()), new BigInteger(1, getY()));
	}

	public ECParameterSpec getParams() {
		return new ECParameterSpec(new EllipticCurve(new ECFieldFp(SM2Util.gmp), SM2Util.gma, SM2Util.gmb),
				new ECPoint(SM2Util.gmgx, SM2Util.gmgy), SM2Util.gmn, 1);
	}
}
