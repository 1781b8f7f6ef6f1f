/* Stand-in for the Infosec CMS class Attribute (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.cms;

import nbcb.cn.com.infosec.asn1.ASN1Set;
import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.asn1.DERObjectIdentifier;

public class Attribute {

	private org.bouncycastle.asn1.cms.Attribute a;

	private Attribute(org.bouncycastle.asn1.cms.Attribute a) {
		this.a = a;
	}

	/**
	 * A null argument gives a wrapper around null here, while BouncyCastle's getInstance returns
	 * null.
	 */
	public static Attribute getInstance(Object o) {
		return new Attribute(org.bouncycastle.asn1.cms.Attribute.getInstance(DERObject.unwrap(o)));
	}

	public DERObjectIdentifier getAttrType() {
		return new DERObjectIdentifier(a.getAttrType().getId());
	}

	public ASN1Set getAttrValues() {
		return new ASN1Set(a.getAttrValues());
	}
}
