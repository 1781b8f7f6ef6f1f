/* Stand-in for the Infosec JCE PKCS7SignedData (the old BouncyCastle class of that name): PKCS#7 signing without
 * signed attributes and verification, done by BouncyCastle's CMS classes. */
package nbcb.cn.com.infosec.jce;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PKCS7SignedData {

	static final Provider BC = new BouncyCastleProvider();

	CMSSignedData signed;
	SignerInformation signer;
	private PrivateKey key;
	private Certificate[] chain;
	private String digestAlg;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public PKCS7SignedData(byte[] p7) throws Exception {
		signed = new CMSSignedData(p7);
		// A message with several signers keeps only its first here, where BouncyCastle's old
		// PKCS7SignedData throws a SecurityException.
		signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
	}

	public PKCS7SignedData(PrivateKey key, Certificate[] chain, String digestAlg) {
		this.key = key;
		this.chain = chain;
		this.digestAlg = digestAlg;
	}

	X509CertificateHolder signerCert() {
		return (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
	}

	public byte[] getContentData() {
		CMSTypedData c = signed.getSignedContent();
		return c == null ? null : (byte[]) c.getContent();
	}

	public void update(byte[] buf, int off, int len) {
		data.write(buf, off, len);
	}

	public boolean verify() throws Exception {
		CMSSignedData s = new CMSSignedData(new CMSProcessableByteArray(data.toByteArray()), signed.toASN1Structure());
		SignerInformation si = (SignerInformation) s.getSignerInfos().getSigners().iterator().next();
		return si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signerCert()));
	}

	public byte[] getEncoded() throws Exception {
		return sign(data.toByteArray(), false);
	}

	public byte[] getEncoded(byte[] content) throws Exception {
		return sign(content, true);
	}

	private byte[] sign(byte[] content, boolean attached) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The signature algorithm is always the digest name plus "withRSA", so only RSA keys sign
		// here, where BouncyCastle's old class also takes DSA keys.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.setDirectSignature(true)
				.build(new JcaContentSignerBuilder(digestAlg + "withRSA").setProvider(BC).build(key), (X509Certificate) chain[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		return gen.generate(new CMSProcessableByteArray(content), attached).getEncoded("DER");
	}
}
