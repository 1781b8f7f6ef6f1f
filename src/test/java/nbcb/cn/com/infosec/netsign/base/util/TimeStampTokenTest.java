/*
 * Builds an RFC 3161 timestamp token with Bouncy Castle and checks that the project's
 * TimeStampToken reads back the same hash, hash algorithm, generation time, signature and
 * signed-content digest. It also checks the error numbers raised for a signer certificate built
 * without the final flag and for CMS data that is not signed data.
 */
package nbcb.cn.com.infosec.netsign.base.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Test;

import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.exceptions.TsaTokenException;

public class TimeStampTokenTest {
	private static final String TSA = "CN=Test TSA,O=Test,C=CN";

	@Test
	public void readToken() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate cert = TestCerts.cert(TSA, kp.getPublic(), TSA, kp.getPrivate(), 11, true);
		byte[] hash = MessageDigest.getInstance("SHA-1").digest("document".getBytes());
		// genTime is now rounded down to whole seconds, for example 12:00:00.000. The token is
		// stamped 977 ms later, 12:00:00.977, at millisecond resolution, and getGenTime must
		// return 12:00:00.000, so the fraction is dropped rather than rounded up.
		Date genTime = new Date(System.currentTimeMillis() / 1000 * 1000);
		// a genTime with fractional seconds, read back in whole seconds
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA1withRSA", kp.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		g.setResolution(TimeStampTokenGenerator.R_MILLISECONDS);
		g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		org.bouncycastle.tsp.TimeStampToken bc = g.generate(
				new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA1, hash), BigInteger.ONE, new Date(genTime.getTime() + 977));

		TimeStampToken t = new TimeStampToken(bc.getEncoded());
		assertArrayEquals(hash, t.getHashedMessage());
		assertEquals("SHA1", t.getMessageHashAlg());
		assertEquals(genTime, t.getGenTime());
		// getSignature and the getters that follow are only read after the signer certificate has
		// been set.
		t.setSignerCert(cert);
		SignerInformation si = (SignerInformation) bc.toCMSSignedData().getSignerInfos().getSigners().iterator().next();
		assertArrayEquals(si.getSignature(), t.getSignature());
		assertEquals("SHA1", t.getSignDigestAlg());
		// getMessageDigest must equal the SHA-1 digest of the encoded TSTInfo, which is the
		// content the TSA signed.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bc.getTimeStampInfo().getEncoded()),
				t.getMessageDigest());

		// The same key in a certificate built with the last argument false makes getSignature fail
		// with -100294.
		t.setSignerCert(TestCerts.cert(TSA, kp.getPublic(), TSA, kp.getPrivate(), 12, false));
		assertEquals(-100294, errorNo(t, null));
		assertEquals(-100291, errorNo(null, new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(hash)).getEncoded()));
	}

	/**
	 * Returns the TsaTokenException error number, or 0 when nothing is thrown; given a token
	 * object it calls getSignature, otherwise it parses the given bytes.
	 */
	private static int errorNo(TimeStampToken t, byte[] token) throws Exception {
		try {
			if (t != null)
				t.getSignature();
			else
				new TimeStampToken(token);
			return 0;
		} catch (TsaTokenException e) {
			return e.getErrorNo();
		}
	}
}
