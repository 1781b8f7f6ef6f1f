/* Stand-in for the Infosec lightweight PublicKeyFactory: BouncyCastle's, giving RSA keys as the stand-in RSAKeyParameters. */
package nbcb.cn.com.infosec.crypto.util;

import java.io.IOException;

import nbcb.cn.com.infosec.crypto.params.RSAKeyParameters;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public class PublicKeyFactory {

	public static AsymmetricKeyParameter createKey(byte[] spki) throws IOException {
		AsymmetricKeyParameter k = org.bouncycastle.crypto.util.PublicKeyFactory.createKey(spki);
		if (!(k instanceof org.bouncycastle.crypto.params.RSAKeyParameters))
			return k;
		org.bouncycastle.crypto.params.RSAKeyParameters r = (org.bouncycastle.crypto.params.RSAKeyParameters) k;
		return new RSAKeyParameters(r.isPrivate(), r.getModulus(), r.getExponent());
	}
}
