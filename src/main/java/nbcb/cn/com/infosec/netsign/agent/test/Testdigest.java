/*
 * Computes the SHA-1 digest of a fixed XML fragment and prints it Base64 encoded.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.security.MessageDigest;

import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

public class Testdigest {

	public static void main(String[] args) throws Exception {
		test1();
	}

	private static void test1() throws Exception {
		String text="<SalesData>"

+"<PaymentInfo xmlns=\"http://example.com/payment\" id=\"SimonPayment\">"

+"abc"

+"</PaymentInfo>"

+"</SalesData>";
		MessageDigest md=MessageDigest.getInstance("SHA1");
		// getBytes uses the platform default charset; the fragment is all ASCII, so it encodes to
		// the same bytes under any ASCII-compatible charset.
		byte[] bs=md.digest(text.getBytes());
		System.out.println(Base64.encode(bs));
	}

}
