/* Stand-in for the Infosec OSCCA digest helper: SM3 (BouncyCastle) or a JCA digest over prefix and stream. */
package nbcb.cn.com.infosec.oscca;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jcajce.provider.digest.SM3;

public class OSCCAMessageDigest {

	public static byte[] SM3Digest(byte[] prefix, InputStream in) throws IOException {
		return digest(new SM3.Digest(), prefix, in);
	}

	public static byte[] SHADigest(byte[] prefix, InputStream in, String alg) throws IOException, NoSuchAlgorithmException {
		return digest(MessageDigest.getInstance(alg), prefix, in);
	}

	private static byte[] digest(MessageDigest md, byte[] prefix, InputStream in) throws IOException {
		md.update(prefix);
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			md.update(buf, 0, n);
		return md.digest();
	}
}
