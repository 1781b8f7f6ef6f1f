/*
 * Tests the signed-data parser and builder in this package against BouncyCastle's CMS classes,
 * along with the DER header and DN helpers. BouncyCastle produces an attached SHA256withRSA
 * message that the parser must take apart. The builder produces a message that BouncyCastle must
 * verify. The signer certificate returned by the parser is then checked for both an RSA and an SM2
 * key. Parse calls that name a provider rely on the INFOSEC provider installed once before all
 * tests.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.jce.provider.JCESM2PublicKey;
import nbcb.cn.com.infosec.netsign.TestCerts;
import nbcb.cn.com.infosec.netsign.base.util.Utils;

public class PKCS7SignedDataParserTest {
	private static final String DN = "CN=Signer,O=Test,C=CN";
	private static final byte[] DATA = "content to sign".getBytes();

	@BeforeClass
	public static void provider() {
		// Registering the provider lets the parse calls that name "INFOSEC" find it; a second
		// addProvider under the same name is ignored rather than failing.
		Security.addProvider(new InfosecProvider());
	}

	@Test
	public void parseAndBuild() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate cert = TestCerts.cert(DN, kp.getPublic(), DN, kp.getPrivate(), 77, false);
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()), cert));
		g.addCertificate(new JcaX509CertificateHolder(cert));
		// Passing true encapsulates the content, which is what lets getContent return the original
		// bytes below.
		byte[] p7 = g.generate(new CMSProcessableByteArray(DATA), true).getEncoded("DER");

		// A null provider name is accepted here, unlike the "NOSUCH" name at the end, which must
		// raise NoSuchProviderException.
		PKCS7SignedData sd = PKCS7SignedDataParser.parse(p7, null);
		assertArrayEquals(DATA, sd.getContent());
		assertEquals(1, sd.getCerts().length);
		// The signer certificate must be picked out of the certificate list and equal the one
		// added above; 77, the number given to TestCerts.cert, comes back as its serial.
		assertEquals(cert, sd.getSignCert());
		assertEquals(BigInteger.valueOf(77), sd.getSignCertSN());
		// Both OIDs must match the SHA256withRSA signer built above.
		assertEquals("2.16.840.1.101.3.4.2.1", sd.getDigestAlgOid());
		assertEquals("1.2.840.113549.1.1.11", sd.getDigestEncryptionAlgOid());
		// The message-digest attribute is expected as the whole DER OCTET STRING, tag and length
		// included, not just the 32 digest bytes.
		byte[] md = new DEROctetString(MessageDigest.getInstance("SHA-256").digest(DATA)).getEncoded();
		assertArrayEquals(md, sd.getAuthenticateAttribute("1.2.840.113549.1.9.4"));
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(kp.getPublic());
		// Inside the SignerInfo the signed attributes carry a context tag, but the signature
		// covers them encoded as a SET, so a copy gets first byte 0x31 before verifying; the clone
		// keeps that edit off the returned array.
		byte[] attrs = (byte[]) sd.getAuthenticateAttributesData().clone();
		attrs[0] = 0x31;
		v.update(attrs);
		assertTrue(v.verify(sd.getSignature()));

		PKCS7SignedData b = new PKCS7SignedData();
		b.setContent(DATA);
		b.addCert(cert);
		// Issuer and subject are both DN because the certificate is self-signed, so the signer is
		// named by this DN plus the serial.
		b.setSignCertIssuerSubject(DN);
		b.setSignCertSN(cert.getSerialNumber());
		b.setDigestAlgOid("1.3.14.3.2.26");
		b.setDigestEncryptionAlgOid("1.2.840.113549.1.1.1");
		// No signed attributes are set, so the signature is made straight over the content, which
		// is what BouncyCastle checks when a SignerInfo has none; the OIDs set above have to name
		// the same algorithms for the verification below to pass.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(kp.getPrivate());
		s.update(DATA);
		b.setSignature(s.sign());
		CMSSignedData cms = new CMSSignedData(b.getEncoded());
		SignerInformation si = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
		// The built encoding must also round-trip through the parser with the INFOSEC provider.
		assertEquals(cert, PKCS7SignedDataParser.parse(b.getEncoded(), "INFOSEC").getSignCert());

		try {
			PKCS7SignedDataParser.parse(p7, "NOSUCH");
			fail();
		} catch (NoSuchProviderException e) {
		}
	}

	@Test
	public void badDERHeadsAndEqualsDN() throws Exception {
		// Three heads must give null: an indefinite length (0x80); a declared length of 5 with
		// only 1 content byte; and offset 1 of a two-byte array, which leaves a tag with no length
		// byte.
		assertNull(DERUtil.parseDERHead(new byte[] { 0x30, (byte) 0x80, 0, 0 }, 0));
		assertNull(DERUtil.parseDERHead(new byte[] { 0x04, 0x05, 1 }, 0));
		assertNull(DERUtil.parseDERHead(new byte[] { 0x04, 0x00 }, 1));

		byte[] utf8 = new X500Name("CN=Signer").getEncoded();
		byte[] printable = new X500Name(new RDN[] { new RDN(BCStyle.CN, new DERPrintableString("signer")) }).getEncoded();
		// A UTF8String "Signer" and a PrintableString "signer" must compare equal, so the DN match
		// ignores string type and letter case; a different value, or bytes that are not a DN, give
		// false rather than an exception.
		assertTrue(DERUtil.equalsDN(utf8, printable));
		assertFalse(DERUtil.equalsDN(utf8, new X500Name("CN=Other").getEncoded()));
		assertFalse(DERUtil.equalsDN(utf8, new byte[] { 1, 2 }));
	}

	@Test
	public void sm2CertificateKey() throws Exception {
		KeyPair kp = TestCerts.sm2();
		X509Certificate cert = TestCerts.cert(DN, kp.getPublic(), DN, kp.getPrivate(), 5, false);
		PKCS7SignedData b = new PKCS7SignedData();
		b.addCert(cert);
		b.setSignCertIssuerSubject(DN);
		b.setSignCertSN(cert.getSerialNumber());
		// Only the certificate path is tested here: the content is left unset and the signature is
		// 64 zero bytes that nothing verifies.
		b.setDigestAlgOid("1.2.156.10197.1.401");
		b.setDigestEncryptionAlgOid("1.2.156.10197.1.301.1");
		b.setSignature(new byte[64]);

		// Parsing through INFOSEC must give the certificate the SM2 key class, and that key's
		// encoding must match the original public key.
		X509Certificate parsed = PKCS7SignedDataParser.parse(b.getEncoded(), "INFOSEC").getSignCert();
		assertTrue(parsed.getPublicKey() instanceof JCESM2PublicKey);
		assertEquals(Utils.CERTIFICATE_TYPE_SM2, Utils.getCertType(parsed));
		assertEquals(Utils.CERTIFICATE_TYPE_SM2, Utils.getPublicKeyType(parsed.getPublicKey().getEncoded()));
		assertArrayEquals(kp.getPublic().getEncoded(), parsed.getPublicKey().getEncoded());
	}
}
