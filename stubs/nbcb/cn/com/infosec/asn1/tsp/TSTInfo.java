/* Stand-in for the Infosec TSP class TSTInfo (old BouncyCastle API), over BouncyCastle's. */
package nbcb.cn.com.infosec.asn1.tsp;

import java.text.ParseException;

import nbcb.cn.com.infosec.asn1.DERObject;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

public class TSTInfo {

	private org.bouncycastle.asn1.tsp.TSTInfo t;

	private TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo t) {
		this.t = t;
	}

	public static TSTInfo getInstance(Object o) {
		return new TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo.getInstance(DERObject.unwrap(o)));
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(t.getMessageImprint());
	}

	public ASN1GeneralizedTime getGenTime() {
		try {
			return new ASN1GeneralizedTime(t.getGenTime().getDate()); // whole seconds, the form its caller parses
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}
}
