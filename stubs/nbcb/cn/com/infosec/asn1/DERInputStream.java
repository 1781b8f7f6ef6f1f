/* Stand-in for the Infosec ASN.1 class DERInputStream (old BouncyCastle API), reading with BouncyCastle's ASN1InputStream. */
package nbcb.cn.com.infosec.asn1;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;

public class DERInputStream extends FilterInputStream {

	public DERInputStream(InputStream in) {
		super(in);
	}

	public DERObject readObject() throws IOException {
		return DERObject.wrap(new ASN1InputStream(in).readObject());
	}
}
