/* Stand-in for the Infosec ASN.1 class DERObjectIdentifier (old BouncyCastle API), over BouncyCastle's
 * ASN1ObjectIdentifier; equal by value. */
package nbcb.cn.com.infosec.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DERObjectIdentifier extends DERObject {

	public DERObjectIdentifier(String id) {
		super(new ASN1ObjectIdentifier(id));
	}

	public String getId() {
		return ((ASN1ObjectIdentifier) bc).getId();
	}
}
