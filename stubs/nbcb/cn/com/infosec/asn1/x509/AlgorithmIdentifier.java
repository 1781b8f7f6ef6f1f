/* Stand-in for the Infosec X.509 class AlgorithmIdentifier (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.x509;

import nbcb.cn.com.infosec.asn1.DERObjectIdentifier;

public class AlgorithmIdentifier {

	private org.bouncycastle.asn1.x509.AlgorithmIdentifier a;

	public AlgorithmIdentifier(org.bouncycastle.asn1.x509.AlgorithmIdentifier a) {
		this.a = a;
	}

	public DERObjectIdentifier getObjectId() {
		return new DERObjectIdentifier(a.getAlgorithm().getId());
	}
}
