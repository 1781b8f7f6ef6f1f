// Stand-in for the NetSign server's symmetric encryption and working keys (server-spec.md F9) and NSS key pairs (F14).
package netsignserver;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2GUtil;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.json.JsonObject;
import nbcb.cn.com.infosec.netsign.json.JsonParser;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Handles symmetric-key requests and labelled key pairs, which are held in the symm and nss maps
 * of the shared ServerKeys. The bankID field gives the label, and "enc" there selects encryption
 * of the plain text, while any other value selects decryption of the crypto text. SetSymmKey
 * stores a key by label and keeps the old one under label.bak when transCert is set. The symmetric
 * calls run EnvelopeProcessors.sym with a given or stored key, and the mode call makes a random IV
 * when none is given outside ECB. The NSS calls generate, export, import, delete and list key
 * pairs as "public:private" Base64 text, with private keys optionally wrapped by AES under a
 * digest of a server key.
 */
public class KeyProcessors implements Processor {
	private static final String[] NAMES = { "SetSymmKey", "SymmEncryption", "SymmEncryptionWithMode",
			"NSSJsonEncryptAndDecrypt", "NSSGenKeyPair", "NSSExportKeyPair", "NSSImportKeyPair", "NSSDeleteKeyPair",
			"NSSGetKeyPairList", "NSSGenP10" };

	private ServerKeys keys;
	private EnvelopeProcessors env;

	static void register(NetSignServer s, EnvelopeProcessors env) {
		KeyProcessors p = new KeyProcessors();
		p.keys = s.getKeys();
		p.env = env;
		for (int i = 0; i < NAMES.length; i++)
			s.register(NAMES[i] + "Processor", p);
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		String label = req.getBankID();
		boolean enc = "enc".equals(label);
		int op = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		byte[] in = enc ? req.getPlainText() : req.getCryptoText();
		if (name.equals("SetSymmKeyProcessor")) {
			if (req.isTransCert() && keys.symm.containsKey(label))
				keys.symm.put(label + ".bak", keys.symm.get(label));
			keys.symm.put(label, new SecretKeySpec(req.getPlainText(), EnvelopeProcessors.alg(req.getSymmetricalAlg())));
		} else if (name.equals("SymmEncryptionProcessor")) {
			SecretKey k = req.getHashValue() != null ? new SecretKeySpec(req.getHashValue(), EnvelopeProcessors.alg(req
					.getSymmetricalAlg())) : (SecretKey) keys.symm.get(req.getEncCertDN());
			if (k == null)
				throw new ServerException(-100100, "no symmetric key " + req.getEncCertDN());
			out(resp, enc, EnvelopeProcessors.sym(k.getAlgorithm(), k.getEncoded(), null, req.getBankName(), op, in));
		} else if (name.equals("SymmEncryptionWithModeProcessor")) {
			byte[] iv = req.getKeyHash();
			String m = req.getBankName() == null ? "" : req.getBankName().toUpperCase();
			if (iv == null && enc && m.length() > 0 && m.indexOf("ECB") < 0) {
				iv = new byte[EnvelopeProcessors.alg(req.getSymmetricalAlg()).startsWith("DES") ? 8 : 16];
				new SecureRandom().nextBytes(iv);
			}
			out(resp, enc, EnvelopeProcessors.sym(req.getSymmetricalAlg(), req.getEncKey(), iv, req.getBankName(), op, in));
			resp.setKeyHash(iv);
		} else if (name.equals("NSSJsonEncryptAndDecryptProcessor"))
			json(req, resp, enc);
		else
			nss(name, req, resp, label);
	}

	private static void out(NSMessageOpt resp, boolean enc, byte[] b) {
		if (enc)
			resp.setCryptoText(b);
		else
			resp.setPlainText(b);
	}

	// each field but infosecEncoding: value in infosecEncoding, alg + mode (dig), Base64; the key goes back under ID(enc)
	private void json(NSMessage req, NSMessageOpt resp, boolean enc) throws Exception {
		JsonObject in = new JsonParser("utf-8").parse(new String(req.getPlainText(), "GBK").toCharArray());
		String cs = PBCAgent2GUtil.getValueByKey(in, "infosecEncoding");
		cs = cs == null || cs.length() == 0 ? "UTF-8" : cs;
		byte[] key = req.getEncKey();
		if (!enc && req.getUsedTSA())
			key = EnvelopeProcessors.asym(env.own(req.getEncCertDN()).priv, null, Cipher.DECRYPT_MODE, key);
		JsonObject out = new JsonObject();
		for (Enumeration e = in.getNames(); e.hasMoreElements();) {
			String n = (String) e.nextElement();
			String v = PBCAgent2GUtil.getValueByKey(in, n);
			if (n.equals("infosecEncoding"))
				continue;
			byte[] r = EnvelopeProcessors.sym(req.getSymmetricalAlg(), key, req.getKeyHash(), req.getDigestAlg(),
					enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, enc ? v.getBytes(cs) : Base64.getDecoder().decode(v));
			PBCAgent2GUtil.putStringToJson(out, n, enc ? Base64.getEncoder().encodeToString(r) : new String(r, cs));
		}
		resp.setEncCertDN(out.toJson());
		if (enc)
			resp.setEncKey(EnvelopeProcessors.asym(env.recipient(req.getEncCertDN()).getPublicKey(), null,
					Cipher.ENCRYPT_MODE, key));
		resp.setResult(1);
	}

	// NSS key pairs by label; key pairs travel as "pubB64:privB64", private keys protected under a server key
	private void nss(String name, NSMessage req, NSMessageOpt resp, String label) throws Exception {
		String r = null;
		if (name.equals("NSSGenKeyPairProcessor")) {
			KeyPair kp = gen(req.getSignCertType());
			if (label == null) {
				Key w = pair(keys, req.getEncCertDN()).getPrivate();
				r = b64(kp.getPublic().getEncoded()) + ":" + b64(protect(w, kp.getPrivate().getEncoded(), true));
			} else {
				store(req, label, kp);
				r = b64(kp.getPublic().getEncoded()) + ":";
			}
		} else if (name.equals("NSSGenP10Processor")) {
			KeyPair kp = gen(req.getSignCertType());
			String alg = kp.getPublic() instanceof RSAKey ? "SHA256withRSA" : "SM2".equalsIgnoreCase(req
					.getSignCertType()) ? "SM3withSM2" : "SHA256withECDSA";
			byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Name(req.getSignCertDN()), kp.getPublic())
					.build(new JcaContentSignerBuilder(alg).setProvider("BC").build(kp.getPrivate()))
					.getEncoded();
			store(req, label, kp);
			r = b64(p10) + ":" + b64(kp.getPublic().getEncoded());
		} else if (name.equals("NSSExportKeyPairProcessor")) {
			KeyPair kp = pair(keys, label);
			r = (kp.getPublic() == null ? "" : b64(kp.getPublic().getEncoded())) + ":";
			if (kp.getPrivate() != null)
				r += b64(req.getUsedTSA() ? protect(keys.ca().priv, kp.getPrivate().getEncoded(), true) : kp
						.getPrivate().getEncoded());
		} else if (name.equals("NSSImportKeyPairProcessor")) {
			String[] kp = new String(req.getCryptoText()).split(":", -1);
			byte[] pk = kp[1].length() == 0 ? null : Base64.getMimeDecoder().decode(kp[1]);
			if (pk != null && req.getUsedTSA())
				pk = protect(keys.ca().priv, pk, false);
			store(req, label, new KeyPair(kp[0].length() == 0 ? null : BouncyCastleProvider.getPublicKey(
					SubjectPublicKeyInfo.getInstance(Base64.getMimeDecoder().decode(kp[0]))), pk == null ? null
					: BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(pk))));
		} else if (name.equals("NSSDeleteKeyPairProcessor")) {
			pair(keys, label);
			keys.nss.remove(label);
		} else {
			StringBuffer b = new StringBuffer();
			for (Iterator i = keys.nss.keySet().iterator(); i.hasNext();)
				b.append(b.length() > 0 ? "$" : "").append(i.next());
			resp.setSignCertDN(b.toString());
		}
		if (r != null)
			resp.setCryptoText(r.getBytes());
	}

	private static KeyPair gen(String type) throws Exception {
		String t = String.valueOf(type).toUpperCase();
		KeyPairGenerator g = KeyPairGenerator.getInstance(t.equals("RSA") ? "RSA" : "EC", "BC");
		if (t.equals("RSA"))
			g.initialize(2048);
		else if (t.equals("SM2") || t.startsWith("ECDSA"))
			g.initialize(new ECGenParameterSpec(t.equals("SM2") ? "sm2p256v1" : "secp256r1"));
		else
			throw new ServerException(-100112, "no such key type: " + type);
		return g.generateKeyPair();
	}

	private void store(NSMessage req, String label, KeyPair kp) throws ServerException {
		if (keys.nss.containsKey(label) && !req.isTransCert())
			throw new ServerException(-100100, "key pair exists: " + label);
		keys.nss.put(label, kp);
	}

	private static KeyPair pair(ServerKeys keys, String label) throws ServerException {
		KeyPair kp = label == null ? null : (KeyPair) keys.nss.get(label);
		if (kp == null)
			throw new ServerException(-100100, "no key pair " + label);
		return kp;
	}

	// AES under the first 16 bytes of SHA-256 of the protecting key's encoding
	private static byte[] protect(Key k, byte[] data, boolean wrap) throws Exception {
		byte[] aes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(k.getEncoded()), 16);
		return EnvelopeProcessors.sym("AES", aes, null, null, wrap ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, data);
	}

	// private key of a session key pair (NSSGenKeyPair without label) wrapped under the NSS key of encLabel
	static PrivateKey session(ServerKeys keys, String encLabel, String wrapped) throws Exception {
		return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(protect(pair(keys, encLabel).getPrivate(),
				Base64.getMimeDecoder().decode(wrapped), false)));
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}
}
