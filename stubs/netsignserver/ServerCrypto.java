// Part of the NetSign server stand-in: signing, verification, certificate fields and time stamps, done with BouncyCastle.
package netsignserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;

import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.BigIntegers;

public class ServerCrypto {
	static final SecureRandom RND = new SecureRandom();
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	static final ASN1ObjectIdentifier GM_SIGNED = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
	static final byte[] UID = "1234567812345678".getBytes();
	static ServerKeys.Key tsa;

	public static String digest(String dig, boolean sm2) {
		if (sm2) return "SM3";
		if (dig == null || dig.trim().length() == 0) return "SHA-1";
		String d = dig.trim().toUpperCase().replaceAll("-", "");
		return d.startsWith("SHA") ? "SHA-" + d.substring(3) : d;
	}

	static byte[] md(String alg, byte[] prefix, byte[] data) throws Exception {
		MessageDigest m = MessageDigest.getInstance(alg, "BC");
		if (prefix != null) m.update(prefix);
		return m.digest(data);
	}

	static SubjectPublicKeyInfo spki(PublicKey k) {
		return SubjectPublicKeyInfo.getInstance(k.getEncoded());
	}

	static boolean isRSA(PublicKey k) {
		return spki(k).getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption);
	}

	static boolean isSM2(PublicKey k) {
		AlgorithmIdentifier a = spki(k).getAlgorithm();
		return GMObjectIdentifiers.sm2p256v1.equals(a.getAlgorithm()) || GMObjectIdentifiers.sm2p256v1.equals(a.getParameters());
	}

	static PublicKey bc(PublicKey k) throws IOException {
		return BouncyCastleProvider.getPublicKey(spki(k));
	}

	public static byte[] z(PublicKey k) throws Exception {
		ECPoint q = SM2.getCurve().decodePoint(spki(k).getPublicKeyData().getBytes()).normalize();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(UID.length * 8);
		o.write(UID);
		o.write(SM2.getCurve().getA().getEncoded());
		o.write(SM2.getCurve().getB().getEncoded());
		o.write(SM2.getG().getAffineXCoord().getEncoded());
		o.write(SM2.getG().getAffineYCoord().getEncoded());
		o.write(q.getAffineXCoord().getEncoded());
		o.write(q.getAffineYCoord().getEncoded());
		return md("SM3", null, o.toByteArray());
	}

	static byte[] hash(PublicKey k, String dig, byte[] data) throws Exception {
		return isSM2(k) ? md("SM3", z(k), data) : md(digest(dig == null && !isRSA(k) ? "SHA256" : dig, false), null, data);
	}

	public static byte[] rawSign(ServerKeys.Key k, String dig, byte[] data, boolean isHash) throws Exception {
		return rawSign(k.priv, k.cert.getPublicKey(), dig, data, isHash);
	}

	static byte[] rawSign(PrivateKey priv, PublicKey pub, String dig, byte[] data, boolean isHash) throws Exception {
		byte[] h = isHash ? data : hash(pub, dig, data);
		if (isSM2(pub)) return sm2Sign(((ECPrivateKey) priv).getS(), h);
		boolean rsa = isRSA(pub);
		Signature s = Signature.getInstance(rsa ? "NONEwithRSA" : "NONEwithECDSA", "BC");
		s.initSign(priv);
		AlgorithmIdentifier a = new DefaultDigestAlgorithmIdentifierFinder().find(digest(dig, false));
		s.update(rsa ? new DigestInfo(a, h).getEncoded(ASN1Encoding.DER) : h);
		return s.sign();
	}

	static byte[] sm2Sign(BigInteger d, byte[] e) throws IOException {
		BigInteger n = SM2.getN(), k, r, s;
		do {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RND);
			r = new BigInteger(1, e).add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
		return new DERSequence(new ASN1Encodable[] {new ASN1Integer(r), new ASN1Integer(s)}).getEncoded();
	}

	public static boolean rawVerify(PublicKey pub, String dig, byte[] data, byte[] sig, boolean isHash) {
		try {
			if (isSM2(pub)) {
				BigInteger n = SM2.getN(), r, s;
				if (sig.length == 64) {
					r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 32));
					s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
				} else {
					ASN1Sequence q = ASN1Sequence.getInstance(sig);
					r = ASN1Integer.getInstance(q.getObjectAt(0)).getValue();
					s = ASN1Integer.getInstance(q.getObjectAt(1)).getValue();
				}
				BigInteger t = r.add(s).mod(n);
				if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0) return false;
				ECPoint q = SM2.getCurve().decodePoint(spki(pub).getPublicKeyData().getBytes());
				ECPoint p = SM2.getG().multiply(s).add(q.multiply(t)).normalize();
				byte[] e = isHash ? data : hash(pub, dig, data);
				return r.equals(new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n));
			}
			if (isRSA(pub)) {
				Cipher c = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
				c.init(Cipher.DECRYPT_MODE, bc(pub));
				DigestInfo di = DigestInfo.getInstance(c.doFinal(sig));
				return Arrays.equals(di.getDigest(), isHash ? data : md(di.getAlgorithmId().getAlgorithm().getId(), null, data));
			}
			Signature s = Signature.getInstance("NONEwithECDSA", "BC");
			s.initVerify(bc(pub));
			s.update(isHash ? data : hash(pub, dig, data));
			return s.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] p7Sign(ServerKeys.Key k, String dig, byte[] content, boolean attached, boolean signedAttrs) throws Exception {
		return p7Sign(k, dig, content, null, attached, signedAttrs, false);
	}

	static byte[] p7Sign(ServerKeys.Key k, String dig, byte[] content, byte[] hash, boolean attached, boolean signedAttrs, boolean useTSA)
			throws Exception {
		PublicKey pub = k.cert.getPublicKey();
		boolean sm2 = isSM2(pub);
		String d = digest(dig, sm2);
		ASN1ObjectIdentifier data = sm2 ? GM_DATA : CMSObjectIdentifiers.data;
		AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(d);
		AlgorithmIdentifier sigAlg = sm2 ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign)
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		ASN1Set attrs = null;
		byte[] sig;
		if (signedAttrs) {
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new Attribute(CMSAttributes.contentType, new DERSet(data)));
			v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
			v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash != null ? hash : md(d, null, content)))));
			attrs = new DERSet(v);
			sig = rawSign(k, d, attrs.getEncoded(ASN1Encoding.DER), false);
		} else {
			sig = hash != null ? rawSign(k, d, hash, true) : rawSign(k, d, content, false);
		}
		ASN1Set unsigned = null;
		if (useTSA)
			unsigned = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(timestamp(sig)))));
		IssuerAndSerialNumber ias = new IssuerAndSerialNumber(X500Name.getInstance(k.cert.getIssuerX500Principal().getEncoded()), k.cert.getSerialNumber());
		SignerInfo si = new SignerInfo(new SignerIdentifier(ias), digAlg, attrs, sigAlg, new DEROctetString(sig), unsigned);
		SignedData sd = new SignedData(new DERSet(digAlg), new ContentInfo(data, attached ? new DEROctetString(content) : null),
				new DERSet(Certificate.getInstance(k.cert.getEncoded())), null, new DERSet(si));
		return new ContentInfo(sm2 ? GM_SIGNED : CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
	}

	public static X509Certificate p7Verify(byte[] p7, byte[] detachedContent, boolean ignoreTime, NSMessageOpt resp) throws ServerException {
		return p7Verify(p7, detachedContent, false, ignoreTime, null, resp);
	}

	static X509Certificate p7Verify(byte[] p7, byte[] data, boolean isHash, boolean ignoreTime, byte[] token, NSMessageOpt resp)
			throws ServerException {
		SignedData sd;
		SignerInfo si;
		X509Certificate c = null;
		try {
			sd = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7)).getContent());
			si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			BigInteger sn = IssuerAndSerialNumber.getInstance(si.getSID().getId()).getSerialNumber().getValue();
			ASN1Set certs = sd.getCertificates();
			for (int i = 0; certs != null && i < certs.size(); i++) {
				X509Certificate x = cert(certs.getObjectAt(i).toASN1Primitive().getEncoded());
				if (x.getSerialNumber().equals(sn)) c = x;
			}
			if (data == null) {
				data = ASN1OctetString.getInstance(sd.getEncapContentInfo().getContent()).getOctets();
				resp.setPlainText(data);
			}
		} catch (Exception e) {
			throw new ServerException(-100120, "Bad PKCS#7 signature: " + e);
		}
		if (c == null) throw new ServerException(-100204, "No signer certificate in the PKCS#7");
		PublicKey pub = c.getPublicKey();
		ASN1ObjectIdentifier dig = si.getDigestAlgorithm().getAlgorithm();
		byte[] sig = si.getEncryptedDigest().getOctets();
		ASN1Set a = si.getAuthenticatedAttributes();
		boolean ok;
		try {
			if (a != null) {
				AttributeTable t = new AttributeTable(a);
				byte[] md = ASN1OctetString.getInstance(t.get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets();
				if (!Arrays.equals(md, isHash ? data : md(dig.getId(), null, data))) throw new ServerException(-100127, "Message digest mismatch");
				Attribute st = t.get(CMSAttributes.signingTime);
				if (st != null) resp.setAuthAttrSignTime("" + Time.getInstance(st.getAttrValues().getObjectAt(0)).getDate().getTime() / 1000);
				ok = rawVerify(pub, dig.getId(), a.getEncoded(ASN1Encoding.DER), sig, false);
			} else {
				ok = rawVerify(pub, dig.getId(), data, sig, isHash);
			}
			if (token == null && si.getUnauthenticatedAttributes() != null) {
				Attribute ts = new AttributeTable(si.getUnauthenticatedAttributes()).get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
				if (ts != null) token = ts.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
			}
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerException(-100120, "Bad PKCS#7 signature: " + e);
		}
		if (!ok) throw new ServerException(-100104, "Signature invalid");
		if (!ignoreTime) validity(c);
		if (token != null) resp.setTSAGenerateTime(checkToken(token, sig));
		resp.setDigestAlg(new DefaultAlgorithmNameFinder().getAlgorithmName(dig));
		return c;
	}

	static void validity(X509Certificate c) throws ServerException {
		try {
			c.checkValidity();
		} catch (Exception e) {
			throw new ServerException(-100106, "Certificate not valid now: " + e.getMessage());
		}
	}

	static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
	}

	static String cn(X509Certificate c) {
		String[] p = c.getSubjectX500Principal().getName().split(",");
		for (int i = 0; i < p.length; i++)
			if (p[i].startsWith("CN=")) return p[i].substring(3);
		return null;
	}

	public static void signer(NSMessageOpt resp, X509Certificate c, boolean withCert) {
		resp.setSignSubject(c.getSubjectX500Principal().toString());
		resp.setSignSerNumber(c.getSerialNumber().toString(16).toUpperCase());
		resp.setSignIssuerSubject(c.getIssuerX500Principal().toString());
		resp.setSignStartTime(time(c.getNotBefore()));
		resp.setSignEndTime(time(c.getNotAfter()));
		resp.setSignCertType(isSM2(c.getPublicKey()) ? "SM2" : "RSA");
		if (withCert) resp.setCert(c);
	}

	public static void encer(NSMessageOpt resp, X509Certificate c) {
		resp.setEncSubject(c.getSubjectX500Principal().toString());
		resp.setEncSerNumber(c.getSerialNumber().toString(16).toUpperCase());
		resp.setEncIssuerSubject(c.getIssuerX500Principal().toString());
		resp.setEncStartTime(time(c.getNotBefore()));
		resp.setEncEndTime(time(c.getNotAfter()));
	}

	public static String time(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}

	public static byte[] timestamp(byte[] data) throws Exception {
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", tsa.priv, tsa.cert),
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.156.112559.1.1"));
		g.addCertificates(new JcaCertStore(Collections.singletonList(tsa.cert)));
		TimeStampRequestGenerator r = new TimeStampRequestGenerator();
		r.setCertReq(true);
		return g.generate(r.generate(TSPAlgorithms.SHA1, md("SHA-1", null, data)), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
	}

	static String checkToken(byte[] token, byte[] data) throws ServerException {
		TimeStampToken t;
		try {
			t = new TimeStampToken(new CMSSignedData(token));
			X509CertificateHolder h = (X509CertificateHolder) t.getCertificates().getMatches(t.getSID()).iterator().next();
			t.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(h));
		} catch (Exception e) {
			throw new ServerException(-100220, "Time stamp invalid: " + e);
		}
		byte[] imprint;
		try {
			imprint = md(t.getTimeStampInfo().getMessageImprintAlgOID().getId(), null, data);
		} catch (Exception e) {
			throw new ServerException(-100220, "Time stamp invalid: " + e);
		}
		if (!Arrays.equals(imprint, t.getTimeStampInfo().getMessageImprintDigest())) throw new ServerException(-100297, "Time stamp does not match");
		return time(t.getTimeStampInfo().getGenTime());
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			o.write(b, 0, n);
		return o.toByteArray();
	}
}
