/* Stand-in for the Infosec TSP class MessageImprint (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.tsp;

import nbcb.cn.com.infosec.asn1.x509.AlgorithmIdentifier;

public class MessageImprint {

	private org.bouncycastle.asn1.tsp.MessageImprint m;

	MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint m) {
		this.m = m;
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier(m.getHashAlgorithm());
	}

	public byte[] getHashedMessage() {
		return m.getHashedMessage();
	}
}
