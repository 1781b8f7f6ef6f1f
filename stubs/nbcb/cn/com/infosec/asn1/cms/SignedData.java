/* Stand-in for the Infosec CMS class SignedData (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.cms;

import nbcb.cn.com.infosec.asn1.ASN1Set;
import nbcb.cn.com.infosec.asn1.DERObject;

public class SignedData {

	private org.bouncycastle.asn1.cms.SignedData s;

	private SignedData(org.bouncycastle.asn1.cms.SignedData s) {
		this.s = s;
	}

	/**
	 * A null argument gives a wrapper around null here, while BouncyCastle's getInstance returns
	 * null.
	 */
	public static SignedData getInstance(Object o) {
		return new SignedData(org.bouncycastle.asn1.cms.SignedData.getInstance(DERObject.unwrap(o)));
	}

	public ContentInfo getEncapContentInfo() {
		return new ContentInfo(s.getEncapContentInfo());
	}

	public ASN1Set getSignerInfos() {
		return new ASN1Set(s.getSignerInfos());
	}
}
