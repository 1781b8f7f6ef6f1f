/* Stand-in for the Infosec CMS class ContentInfo (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.cms;

import nbcb.cn.com.infosec.asn1.DEREncodable;
import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.asn1.DERObjectIdentifier;

public class ContentInfo {

	private org.bouncycastle.asn1.cms.ContentInfo c;

	ContentInfo(org.bouncycastle.asn1.cms.ContentInfo c) {
		this.c = c;
	}

	public static ContentInfo getInstance(Object o) {
		return new ContentInfo(org.bouncycastle.asn1.cms.ContentInfo.getInstance(DERObject.unwrap(o)));
	}

	public DERObjectIdentifier getContentType() {
		return new DERObjectIdentifier(c.getContentType().getId());
	}

	/**
	 * Absent content, as in detached data, gives a DERObject around null here, where
	 * BouncyCastle's getContent gives null.
	 */
	public DEREncodable getContent() {
		return DERObject.wrap(c.getContent());
	}
}
