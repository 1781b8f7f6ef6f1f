// Part of the NetSign server stand-in: families F1-F5 of server-spec.md (PKCS#7 and raw signing with server keys,
// PFX and NSS keys; PKCS#7 and raw verification), for RSA and SM2 keys.
package netsignserver;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Base64;

public class SignProcessors implements Processor {
	private static final String[] NAMES = {"AttachedSign", "CMSAttachedSign", "DetachedSign", "CMSDetachedSign", "DetachedSignHash",
			"PBCCRCDetachedSign", "PBCCRCAttachedSign", "AttachedSignWithPFX", "DetachedSignWithPFX", "RAWSignWithPFX", "RAWSign",
			"RAWSignHash", "CUPNCPRawSign", "NSSRAWSign", "AttachedVerify", "DetachedVerify", "AttachedAfterwardsVerify",
			"DetachedAfterwardsVerify", "DetachedVerifyHash", "VerifyDetachedSignedValue", "RAWVerify", "RAWAfterwardsVerify",
			"RAWVerifyHash", "PBCRAWVerify", "VerifyRawSignedValue", "CUPNCPRawVerify", "NSSRAWVerify", "VerifyQLBKeyBusiness",
			"DigestSignVerify"};
	private ServerKeys keys;

	public static void register(NetSignServer s) {
		SignProcessors p = new SignProcessors();
		p.keys = s.getKeys();
		for (int i = 0; i < NAMES.length; i++)
			s.register(NAMES[i] + "Processor", p);
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		String n = name.substring(0, name.length() - "Processor".length());
		if (n.indexOf("Verify") >= 0) verify(n, req, resp);
		else sign(n, req, resp);
	}

	private void sign(String n, NSMessage req, NSMessageOpt resp) throws Exception {
		byte[] data = keys.payload(req, req.getPlainText());
		if (data == null) throw new ServerException(-100100, "No plain text");
		String dig = req.getDigestAlg();
		if (n.startsWith("NSS")) {
			KeyPair kp = nss(req);
			resp.setCryptoText(ServerCrypto.rawSign(kp.getPrivate(), kp.getPublic(), dig, data, false));
			return;
		}
		ServerKeys.Key k = n.endsWith("WithPFX") ? pfx(req) : keys.sign(req.getSignCertDN());
		if (n.startsWith("RAW") || n.startsWith("CUPNCP")) {
			byte[] sig = ServerCrypto.rawSign(k, dig, data, n.endsWith("Hash") || n.startsWith("CUPNCP") && !k.isSM2());
			if (n.startsWith("CUPNCP") && k.isSM2()) {
				ASN1Sequence q = ASN1Sequence.getInstance(sig);
				sig = Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(q.getObjectAt(0)).getValue()),
						BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(q.getObjectAt(1)).getValue()));
			}
			resp.setCryptoText(sig);
			if (req.getUsedTSA()) resp.setTSAText(ServerCrypto.timestamp(sig));
		} else {
			boolean hash = n.endsWith("Hash");
			resp.setCryptoText(ServerCrypto.p7Sign(k, dig, hash ? null : data, hash ? data : null, n.indexOf("Attached") >= 0,
					n.startsWith("CMS") || n.startsWith("PBCCRC"), req.getUsedTSA()));
		}
	}

	private ServerKeys.Key pfx(NSMessage req) throws Exception {
		byte[] p12 = req.getHashValue() != null ? req.getHashValue() : req.getCryptoText();
		char[] pin = new String(req.getTSAText()).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try {
			ks.load(new ByteArrayInputStream(p12), pin);
		} catch (Exception e) {
			throw new ServerException(-100100, "Can not open the PFX: " + e);
		}
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String a = (String) e.nextElement();
			if (!ks.isKeyEntry(a)) continue;
			ServerKeys.Key k = new ServerKeys.Key();
			k.alias = a;
			k.priv = (PrivateKey) ks.getKey(a, pin);
			k.cert = (X509Certificate) ks.getCertificate(a);
			return k;
		}
		throw new ServerException(-100100, "No key in the PFX");
	}

	private KeyPair nss(NSMessage req) throws Exception {
		if (req.getBankID() == null && req.getCryptoText() != null) {
			String[] p = new String(req.getCryptoText()).split(":");
			return new KeyPair(pub(p[0]), KeyProcessors.session(keys, req.getEncCertDN(), p[1]));
		}
		KeyPair kp = (KeyPair) keys.nss.get(String.valueOf(req.getBankID()));
		if (kp == null) throw new ServerException(-100204, "No NSS key pair " + req.getBankID());
		return kp;
	}

	private static PublicKey pub(String b64) throws Exception {
		return BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(Base64.decode(b64)));
	}

	private void verify(String n, NSMessage req, NSMessageOpt resp) throws Exception {
		boolean ignoreTime = n.indexOf("Afterwards") >= 0 || n.endsWith("SignedValue");
		byte[] token = req.getUsedTSA() ? req.getTSAText() : null;
		X509Certificate c = null;
		if (n.startsWith("Attached") || n.indexOf("Detached") >= 0) {
			boolean att = n.startsWith("Attached");
			byte[] p7 = att ? keys.payload(req, req.getCryptoText()) : req.getCryptoText();
			byte[] data = att ? null : keys.payload(req, req.getPlainText());
			if (p7 == null || !att && data == null) throw new ServerException(-100100, "No signature or plain text");
			c = ServerCrypto.p7Verify(p7, data, n.endsWith("Hash"), ignoreTime, token, resp);
		} else {
			boolean hash = n.endsWith("Hash") || n.startsWith("Digest");
			byte[] data = hash ? req.getPlainText() : keys.payload(req, req.getPlainText());
			if (n.startsWith("Digest")) data = req.getHashValue();
			byte[] sig = req.getCryptoText();
			PublicKey pub;
			if (n.startsWith("NSS") && req.getBankName() != null) {
				pub = pub(req.getBankName().split(":")[0]);
			} else if (req.getPublicKey() != null) {
				pub = req.getPublicKey();
			} else if (n.startsWith("NSS")) {
				pub = nss(req).getPublic();
			} else {
				c = req.getCert() != null ? req.getCert() : keys.cert(req.getSignCertDN());
				pub = c.getPublicKey();
			}
			if (n.startsWith("CUPNCP")) hash = !ServerCrypto.isSM2(pub);
			if (data == null || sig == null) throw new ServerException(-100100, "No plain text or signature");
			if (!ServerCrypto.rawVerify(pub, req.getDigestAlg(), data, sig, hash)) throw new ServerException(-100104, "Signature invalid");
			if (c != null && !ignoreTime) ServerCrypto.validity(c);
			if (token != null) resp.setTSAGenerateTime(ServerCrypto.checkToken(token, sig));
		}
		if (c != null) ServerCrypto.signer(resp, c, req.isTransCert());
	}
}
