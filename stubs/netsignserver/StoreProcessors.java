// Stand-in for the NetSign server's digest and random, RAW certificate store and signing-key info, certificate
// validation (test CA and its CRL), time-stamp token check and service processors (server-spec.md F10-F13, F19).
package netsignserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.frame.util.PBCUtil;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

public class StoreProcessors implements Processor {
	private static final String[] NAMES = { "MessageDigest", "GenerateRandom", "UploadRAWCert", "DownloadRAWCert",
			"GetRAWCertList", "DeleteRAWCert", "GetSignCert", "VerifyCert", "VerifyCertChain", "IsCertRevoked",
			"VerifyTSASignature", "Heartbeat", "GetServerInfo", "ClientDebug" };

	private ServerKeys keys;
	// RAW store ID -> bank name (pool) it was uploaded under
	private Map pools = new HashMap();

	// Also makes the CA's CRL, revoking a certificate kept in the RAW store as "revoked".
	static void register(NetSignServer s) throws Exception {
		StoreProcessors p = new StoreProcessors();
		p.keys = s.getKeys();
		ServerKeys.Key ca = p.keys.ca();
		X509Certificate rev = p.keys.issue("CN=revoked,O=NetSign stand-in,C=CN", "RSA").cert;
		p.keys.raw.put("revoked", rev);
		Date now = new Date();
		X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca.cert).getSubject(), now);
		b.setNextUpdate(new Date(now.getTime() + 365L * 86400000L));
		b.addCRLEntry(rev.getSerialNumber(), now, CRLReason.keyCompromise);
		String alg = ca.isSM2() ? "SM3withSM2" : "SHA256withRSA";
		p.keys.crl = new JcaX509CRLConverter().setProvider("BC")
				.getCRL(b.build(new JcaContentSignerBuilder(alg).setProvider("BC").build(ca.priv)));
		for (int i = 0; i < NAMES.length; i++)
			s.register(NAMES[i] + "Processor", p);
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		String id = req.getSignCertDN();
		if (name.equals("MessageDigestProcessor")) {
			resp.setCryptoText(ServerCrypto.md(ServerCrypto.digest(req.getDigestAlg(), false), null, req.getPlainText()));
		} else if (name.equals("GenerateRandomProcessor")) {
			resp.setCryptoText(random(req));
		} else if (name.equals("UploadRAWCertProcessor")) {
			X509Certificate c = req.getCert();
			if (c == null)
				throw new ServerException(-100205, "no certificate");
			String k = empty(req.getBankID()) ? PBCUtil.getBankID(c.getSubjectDN().getName()) : req.getBankID();
			keys.raw.put(k, c);
			if (req.getBankName() != null)
				pools.put(k, req.getBankName());
		} else if (name.equals("DownloadRAWCertProcessor")) {
			X509Certificate c = (X509Certificate) keys.raw.get(id);
			resp.setCert(c != null ? c : keys.cert(id));
		} else if (name.equals("GetRAWCertListProcessor")) {
			StringBuffer b = new StringBuffer();
			for (Iterator i = keys.raw.keySet().iterator(); i.hasNext();)
				b.append(b.length() > 0 ? "|" : "").append(i.next());
			resp.setSignCertDN(b.toString());
		} else if (name.equals("DeleteRAWCertProcessor")) {
			delete(id, req.getCert());
		} else if (name.equals("GetSignCertProcessor")) {
			X509Certificate c = req.getCert() != null ? req.getCert() : keys.sign(id).cert;
			boolean sm2 = ServerCrypto.isSM2(c.getPublicKey());
			resp.setDigestAlg(sm2 ? "SM3" : empty(req.getDigestAlg()) ? "SHA1" : req.getDigestAlg());
			if (sm2)
				resp.setHashValue(ServerCrypto.z(c.getPublicKey()));
			if (req.isTransCert()) {
				resp.setCert(c);
				resp.setPlainText(keys.ca().cert.getEncoded());
			}
		} else if (name.startsWith("VerifyCert") || name.equals("IsCertRevokedProcessor")) {
			if (req.getCert() == null && empty(id))
				throw new ServerException(-100205, "no certificate");
			X509Certificate c = req.getCert() != null ? req.getCert() : keys.cert(id);
			if (!name.equals("IsCertRevokedProcessor"))
				check(c);
			if (keys.crl.isRevoked(c))
				throw new ServerException(-100108, "certificate revoked: " + c.getSubjectDN());
			ServerCrypto.signer(resp, c, name.equals("VerifyCertChainProcessor"));
		} else if (name.equals("VerifyTSASignatureProcessor")) {
			TimeStampToken t = new TimeStampToken(new CMSSignedData(req.getCryptoText()));
			X509Certificate tsa = keys.tsa().cert;
			try {
				t.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa));
			} catch (Exception e) {
				throw new ServerException(-100294, "token not signed by the TSA: " + e);
			}
			if (!Arrays.equals(t.getTimeStampInfo().getMessageImprintDigest(), keys.payload(req, req.getTSAText())))
				throw new ServerException(-100297, "token does not match the data");
			resp.setTSAGenerateTime(ServerCrypto.time(t.getTimeStampInfo().getGenTime()));
			ServerCrypto.signer(resp, tsa, false);
		} else if (name.equals("GetServerInfoProcessor")) {
			resp.setPlainText(("type=" + id + ";status=absent").getBytes());
		} else if (name.equals("ClientDebugProcessor")) {
			System.out.println("client debug: " + new String(req.getPlainText()));
		}
	}

	private void check(X509Certificate c) throws Exception {
		ServerCrypto.validity(c);
		boolean ok = false;
		try {
			ok = new X509CertificateHolder(c.getEncoded())
					.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(keys.ca().cert));
		} catch (Exception e) {
		}
		if (!ok)
			throw new ServerException(-100105, "certificate not issued by the test CA");
	}

	private void delete(String id, X509Certificate c) throws ServerException {
		boolean gone = false;
		for (Iterator i = keys.raw.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			X509Certificate v = (X509Certificate) e.getValue();
			if ((e.getKey().equals(id) || String.valueOf(id).equals(pools.get(e.getKey())) || ServerKeys.matches(v, id))
					&& (c == null || c.equals(v))) {
				i.remove();
				gone = true;
			}
		}
		if (!gone)
			throw new ServerException(-100224, "no RAW certificate " + id);
	}

	// [flag: 1 = random encrypted under pk][len][random or its ciphertext][len][envelope of the random, as F6 makes it]
	private byte[] random(NSMessage req) throws Exception {
		byte[] ran = new byte[Integer.parseInt(new String(req.getPlainText()).trim())];
		new SecureRandom().nextBytes(ran);
		byte[] out = ran;
		if ("no".equals(req.getBankID()) && req.getPublicKey() != null)
			out = EnvelopeProcessors.asym(ServerCrypto.bc(req.getPublicKey()), null, Cipher.ENCRYPT_MODE, ran);
		EnvelopeProcessors e = new EnvelopeProcessors();
		e.keys = keys;
		X509Certificate to = req.isTransCert() ? req.getCert() : null;
		if (to == null && !empty(req.getEncCertDN()))
			to = e.recipient(req.getEncCertDN());
		byte[] env = to == null ? new byte[0] : e.envelope(ran, new X509Certificate[] { to }, req.getSymmetricalAlg());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(out == ran ? 0 : 1);
		d.writeInt(out.length);
		d.write(out);
		d.writeInt(env.length);
		d.write(env);
		return b.toByteArray();
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
