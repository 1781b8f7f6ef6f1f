// Stand-in for the NetSign server's PKCS#7 envelopes, multi-part envelopes (WangLian, PCAC/TYSH, CUPNCP) and asymmetric
// encryption (server-spec.md F6-F8); KeyProcessors adds F9 and F14.
package netsignserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Registers one instance under each of its fourteen names and passes itself to
 * KeyProcessors.register. process dispatches on the name prefix. Make*MSG builds a CMS enveloped
 * message, and the MakeMS names sign it first. MakeGroup envelopes to several recipients separated
 * by "<>". Decrypto opens a message, Rewarp opens one and encrypts it again, and UnSymm does raw
 * RSA or SM2 encryption or decryption. Every other name goes to multiPart, which encrypts a random
 * session key under the recipient's public key and the data (whole, or split by comma-separated
 * lengths) under that key, and returns the pieces as a length-prefixed list. The static helpers
 * asym, sym, alg, cat, split and join are also used by KeyProcessors.
 */
public class EnvelopeProcessors implements Processor {
	static final ASN1ObjectIdentifier SM2ENC = GMObjectIdentifiers.sm2encrypt;
	private static final String[] NAMES = { "MakeEnvelopedMSG", "DecryptoEnvelopedMSG", "MakeMSEnvelopedMSG",
			"DecryptoMSEnvelopedMSG", "MakeGroupEnvelopedMsg", "DecryptoGroupEnvelopedMSG", "RewarpEnvelope",
			"MakeWangLianEnveloped", "DecryptWangLianEnvelope", "MakePCACTYSHEnvelope", "DecryptPCACTYSHEnvelope",
			"CUPNCPEncrypt", "CUPNCPDecrypt", "UnSymmEncryption" };
	private static final String[] SYMS = { "DESEDE", "3DES", "DES", "RC2", "AES", "SM4" };
	private static final ASN1ObjectIdentifier[] OIDS = { CMSAlgorithm.DES_EDE3_CBC, CMSAlgorithm.DES_EDE3_CBC,
			CMSAlgorithm.DES_CBC, CMSAlgorithm.RC2_CBC, CMSAlgorithm.AES128_CBC, CMSAlgorithm.SM4_CBC };

	ServerKeys keys;

	static void register(NetSignServer s) {
		EnvelopeProcessors p = new EnvelopeProcessors();
		p.keys = s.getKeys();
		for (int i = 0; i < NAMES.length; i++)
			s.register(NAMES[i] + "Processor", p);
		KeyProcessors.register(s, p);
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		String enc = req.getEncCertDN();
		if (name.startsWith("Make") && name.indexOf("MSG") > 0) {
			byte[] pt = keys.payload(req, req.getPlainText());
			if (name.startsWith("MakeMS"))
				pt = ServerCrypto.p7Sign(keys.sign(req.getSignCertDN()), req.getDigestAlg(), pt, true, false);
			X509Certificate to = req.isTransCert() && req.getCert() != null ? req.getCert() : recipient(enc);
			resp.setCryptoText(envelope(pt, new X509Certificate[] { to }, req.getSymmetricalAlg()));
		} else if (name.startsWith("MakeGroup")) {
			String[] ids = (req.getCryptoText() != null ? new String(req.getCryptoText()) : enc).split("<>");
			X509Certificate[] to = new X509Certificate[ids.length];
			for (int i = 0; i < ids.length; i++)
				to[i] = req.getCryptoText() != null ? ServerCrypto.cert(java.util.Base64.getMimeDecoder().decode(ids[i]))
						: recipient(ids[i]);
			resp.setCryptoText(envelope(keys.payload(req, req.getPlainText()), to, req.getSymmetricalAlg()));
		} else if (name.startsWith("Decrypto")) {
			byte[] pt = open(keys.payload(req, req.getCryptoText()), enc, resp);
			if (name.startsWith("DecryptoMS"))
				ServerCrypto.signer(resp, ServerCrypto.p7Verify(pt, null, false, resp), false);
			else
				resp.setPlainText(pt);
		} else if (name.startsWith("Rewarp")) {
			byte[] pt = open(req.getCryptoText(), null, new NSMessageOpt());
			if (req.getCert() == null && req.getPublicKey() != null)
				resp.setCryptoText(asym(ServerCrypto.bc(req.getPublicKey()), null, Cipher.ENCRYPT_MODE, pt));
			else
				resp.setCryptoText(envelope(pt, new X509Certificate[] { req.getCert() != null ? req.getCert()
						: recipient(enc) }, req.getSymmetricalAlg()));
		} else if (name.startsWith("UnSymm")) {
			if ("dec".equals(req.getBankID()))
				resp.setPlainText(asym(own(enc).priv, req.getSymmetricalAlg(), Cipher.DECRYPT_MODE,
						req.getCryptoText()));
			else
				resp.setCryptoText(asym(recipient(enc).getPublicKey(), req.getSymmetricalAlg(), Cipher.ENCRYPT_MODE,
						req.getPlainText()));
		} else
			multiPart(name, req, resp);
	}

	// WangLian: key blob "ALG:key" under the recipient key; PCAC and CUPNCP: the raw key. Parts are ALG/ECB/PKCS5Padding.
	private void multiPart(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		boolean wl = name.indexOf("WangLian") > 0;
		String lens = req.getBankName();
		List out = new ArrayList();
		if (name.startsWith("Make") || name.endsWith("EncryptProcessor")) {
			String alg = alg(req.getSymmetricalAlg());
			byte[] key = new byte[alg.equals("DESede") ? 24 : alg.equals("DES") ? 8 : 16];
			new SecureRandom().nextBytes(key);
			byte[] blob = wl ? cat((alg + ":").getBytes(), key) : key;
			out.add(asym(recipient(req.getEncCertDN()).getPublicKey(), null, Cipher.ENCRYPT_MODE, blob));
			if (wl && lens == null)
				out.add(key);
			else {
				byte[][] parts = lens == null ? new byte[][] { req.getPlainText() } : split(req.getPlainText(), lens);
				for (int i = 0; i < parts.length; i++)
					out.add(sym(alg, key, null, null, Cipher.ENCRYPT_MODE, parts[i]));
			}
			resp.setCryptoText(join(out));
			return;
		}
		byte[] key = asym(own(req.getEncCertDN()).priv, null, Cipher.DECRYPT_MODE, req.getCryptoText());
		String alg = req.getSymmetricalAlg();
		if (wl) {
			int i = new String(key, "ISO-8859-1").indexOf(':');
			alg = new String(key, 0, i, "ISO-8859-1");
			if (lens == null) {
				out.add(key);
				resp.setPlainText(join(out));
				return;
			}
			key = Arrays.copyOfRange(key, i + 1, key.length);
		}
		if (name.startsWith("CUP")) {
			resp.setPlainText(sym(alg, key, null, null, Cipher.DECRYPT_MODE, req.getHashValue()));
			return;
		}
		byte[][] parts = split(req.getHashValue(), lens);
		for (int i = 0; i < parts.length; i++)
			out.add(sym(alg, key, null, null, Cipher.DECRYPT_MODE, parts[i]));
		resp.setPlainText(join(out));
	}

	byte[] envelope(byte[] data, X509Certificate[] to, String sym) throws Exception {
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		boolean sm2 = false;
		for (int i = 0; i < to.length; i++) {
			X509Certificate c = ServerCrypto.cert(to[i].getEncoded());
			sm2 = !(c.getPublicKey() instanceof RSAKey);
			g.addRecipientInfoGenerator(sm2 ? new JceKeyTransRecipientInfoGenerator(c, new AlgorithmIdentifier(SM2ENC))
					.setAlgorithmMapping(SM2ENC, "SM2").setProvider("BC") : new JceKeyTransRecipientInfoGenerator(c)
					.setProvider("BC"));
		}
		String s = sym == null || sym.length() == 0 ? (sm2 ? "SM4" : "DESEDE") : sym.toUpperCase();
		int i = Arrays.asList(SYMS).indexOf(s.startsWith("AES") ? "AES" : s);
		if (i < 0)
			throw new ServerException(-100112, "no such algorithm: " + sym);
		return g.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(OIDS[i]).setProvider("BC").build()).toASN1Structure().getEncoded("DER");
	}

	// Opens with the own key named by enc, or with any own key a RecipientInfo names; fills E*.
	byte[] open(byte[] env, String enc, NSMessageOpt resp) throws Exception {
		CMSEnvelopedData ed = new CMSEnvelopedData(env);
		List ks = enc == null || enc.length() == 0 ? keys.keys() : Arrays.asList(new Object[] { own(enc) });
		for (Iterator i = ks.iterator(); i.hasNext();) {
			ServerKeys.Key k = (ServerKeys.Key) i.next();
			RecipientInformation ri = ed.getRecipientInfos().get(new JceKeyTransRecipientId(k.cert));
			if (ri != null) {
				byte[] pt = ri.getContent(new JceKeyTransEnvelopedRecipient(k.priv).setAlgorithmMapping(SM2ENC, "SM2")
						.setProvider("BC"));
				ServerCrypto.encer(resp, k.cert);
				return pt;
			}
		}
		throw new ServerException(-100202, "no recipient of the envelope matches " + enc);
	}

	X509Certificate recipient(String id) throws Exception {
		try {
			return ServerCrypto.cert(keys.enc(id).cert.getEncoded());
		} catch (ServerException e) {
			return ServerCrypto.cert(keys.cert(id).getEncoded());
		}
	}

	ServerKeys.Key own(String id) throws ServerException {
		try {
			return keys.enc(id);
		} catch (ServerException e) {
			for (Iterator i = keys.keys().iterator(); i.hasNext();) {
				ServerKeys.Key k = (ServerKeys.Key) i.next();
				if (ServerKeys.matches(k.cert, id))
					return k;
			}
			throw e;
		}
	}

	// RSA/<mode> (default ECB/PKCS1Padding) or SM2 encryption
	static byte[] asym(Key k, String mode, int op, byte[] data) throws Exception {
		Cipher c;
		try {
			c = Cipher.getInstance(k instanceof RSAKey ? "RSA" + (mode == null || mode.length() == 0
					? "/ECB/PKCS1Padding" : mode) : "SM2", "BC");
		} catch (Exception e) {
			throw new ServerException(-100230, "mode not supported: " + mode);
		}
		c.init(op, k);
		return c.doFinal(data);
	}

	// alg + mode (default /ECB/PKCS5Padding); NoPadding zero-pads on encryption; no IV outside ECB = zero IV
	static byte[] sym(String alg, byte[] key, byte[] iv, String mode, int op, byte[] data) throws Exception {
		alg = alg(alg);
		String m = mode == null || mode.length() == 0 ? "/ECB/PKCS5Padding" : mode.startsWith("/") ? mode : "/" + mode;
		Cipher c;
		try {
			c = Cipher.getInstance(alg + m, "BC");
		} catch (Exception e) {
			throw new ServerException(-100112, "no such algorithm: " + alg + m);
		}
		int b = c.getBlockSize();
		SecretKeySpec k = new SecretKeySpec(key, alg);
		if (m.toUpperCase().indexOf("ECB") >= 0 || b == 0)
			c.init(op, k);
		else
			c.init(op, k, new IvParameterSpec(iv != null ? iv : new byte[b]));
		if (data == null || data.length == 0 && op == Cipher.DECRYPT_MODE)
			return new byte[0];
		if (op == Cipher.ENCRYPT_MODE && b > 0 && m.toUpperCase().endsWith("NOPADDING") && data.length % b != 0)
			data = Arrays.copyOf(data, data.length + b - data.length % b);
		return c.doFinal(data);
	}

	static String alg(String a) {
		return a == null || a.equalsIgnoreCase("3DES") || a.equalsIgnoreCase("DESede") ? "DESede" : a.toUpperCase();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// parts by the lengths list "n1,n2,..."
	static byte[][] split(byte[] all, String lens) {
		String[] l = lens.split(",");
		byte[][] r = new byte[l.length][];
		for (int i = 0, off = 0; i < l.length; off += r[i++].length)
			r[i] = Arrays.copyOfRange(all == null ? new byte[0] : all, off, off + Integer.parseInt(l[i].trim()));
		return r;
	}

	// trans-value list: repeated [4-byte big-endian length][bytes]
	static byte[] join(List parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		for (Iterator i = parts.iterator(); i.hasNext();) {
			byte[] p = (byte[]) i.next();
			d.writeInt(p.length);
			d.write(p);
		}
		return b.toByteArray();
	}
}
