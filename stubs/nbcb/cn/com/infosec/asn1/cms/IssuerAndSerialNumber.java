/* Stand-in for the Infosec CMS class IssuerAndSerialNumber (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.cms;

import nbcb.cn.com.infosec.asn1.DERObject;
import nbcb.cn.com.infosec.asn1.x509.X509Name;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class IssuerAndSerialNumber {

	private org.bouncycastle.asn1.cms.IssuerAndSerialNumber i;

	private IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber i) {
		this.i = i;
	}

	/**
	 * A null argument gives a wrapper around null here, while BouncyCastle's getInstance returns
	 * null.
	 */
	public static IssuerAndSerialNumber getInstance(Object o) {
		return new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(DERObject.unwrap(o)));
	}

	public X509Name getName() {
		return new X509Name(ASN1Sequence.getInstance(i.getName().toASN1Primitive()));
	}

	public ASN1Integer getSerialNumber() {
		return i.getSerialNumber();
	}
}
