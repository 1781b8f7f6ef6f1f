/*
 * Tests NetSignX509CRL loading a CRL from a file or from an X509CRL, merging in a second CRL and
 * answering revocation by serial number. Each CRL is built on the fly and signed by one RSA key.
 * The user certificates checked against it are issued under the same CA name.
 */
package nbcb.cn.com.infosec.netsign.base;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;

public class NetSignX509CRLTest {
	private static final String CA = "CN=Test CA,O=Test,C=CN";
	private static final CertificateFactory CF;
	private static final KeyPair CA_KEY;
	static {
		try {
			CF = CertificateFactory.getInstance("X.509");
			CA_KEY = TestCerts.rsa();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a DER CRL that is valid for one hour from now and lists each serial, in the order
	 * given, as revoked for key compromise.
	 */
	private static byte[] crl(long[] serials) throws Exception {
		Date now = new Date();
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(CA), now);
		b.setNextUpdate(new Date(now.getTime() + 3600000L));
		for (int i = 0; i < serials.length; i++)
			b.addCRLEntry(BigInteger.valueOf(serials[i]), now, CRLReason.keyCompromise);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEY.getPrivate())).getEncoded();
	}

	/**
	 * Issues a certificate with the given serial under the CA name; its subject key is simply the
	 * CA's own public key.
	 */
	private static X509Certificate cert(long serial) throws Exception {
		return TestCerts.cert("CN=User " + serial, CA_KEY.getPublic(), CA, CA_KEY.getPrivate(), serial, false);
	}

	@Test
	public void revocationFromFile() throws Exception {
		File f = File.createTempFile("crl", ".crl");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		// The serials are written out of order, 9 before 5.
		out.write(crl(new long[] { 9, 5 }));
		out.close();

		NetSignX509CRL crl = NetSignX509CRL.getInstance(f, CF);
		assertEquals(2, crl.size());
		assertTrue(crl.isRevoked(cert(5)));
		assertFalse(crl.isRevoked(cert(7)));
		// checkValidity holds because nextUpdate is an hour away.
		assertTrue(crl.checkValidity());
		// The file has not changed since it was loaded, so it is not reported as new.
		assertFalse(crl.isNewFile(f));
	}

	@Test
	public void addCRLThenSortAndMissingFile() throws Exception {
		NetSignX509CRL crl = NetSignX509CRL.getInstance(
				(X509CRL) CF.generateCRL(new ByteArrayInputStream(crl(new long[] { 20, 30 }))));
		crl.addCRL((X509CRL) CF.generateCRL(new ByteArrayInputStream(crl(new long[] { 10 }))));
		// After the merge and sort the entries are 10, 20 and 30; serial 25 falls between listed
		// serials but is not itself revoked.
		crl.sort();
		assertEquals(3, crl.size());
		assertTrue(crl.isRevoked(cert(10)));
		assertTrue(crl.isRevoked(cert(30)));
		assertFalse(crl.isRevoked(cert(25)));
		try {
			NetSignX509CRL.getInstance(new File(System.getProperty("java.io.tmpdir"), "none-" + System.nanoTime()), CF);
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
