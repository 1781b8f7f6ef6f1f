/* Stand-in for the Infosec CMS class SignerInfo (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.cms;

import nbcb.cn.com.infosec.asn1.ASN1OctetString;
import nbcb.cn.com.infosec.asn1.ASN1Set;
import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.asn1.DEROctetString;
import nbcb.cn.com.infosec.asn1.x509.AlgorithmIdentifier;

import org.bouncycastle.asn1.cms.SignerIdentifier;

public class SignerInfo {

	private org.bouncycastle.asn1.cms.SignerInfo s;

	private SignerInfo(org.bouncycastle.asn1.cms.SignerInfo s) {
		this.s = s;
	}

	public static SignerInfo getInstance(Object o) {
		return new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(DERObject.unwrap(o)));
	}

	/**
	 * Without signed attributes this returns a wrapper around null, whose size() then throws,
	 * while BouncyCastle's SignerInfo returns null.
	 */
	public ASN1Set getAuthenticatedAttributes() {
		return new ASN1Set(s.getAuthenticatedAttributes());
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return new AlgorithmIdentifier(s.getDigestAlgorithm());
	}

	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return new AlgorithmIdentifier(s.getDigestEncryptionAlgorithm());
	}

	public ASN1OctetString getEncryptedDigest() {
		return new DEROctetString(s.getEncryptedDigest().getOctets());
	}

	public SignerIdentifier getSID() {
		return s.getSID();
	}
}
