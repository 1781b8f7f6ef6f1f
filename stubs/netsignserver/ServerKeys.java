// Part of the NetSign server stand-in: its test CA, own keys and certificates, and the stores of server-spec §2.6.
package netsignserver;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import nbcb.cn.com.infosec.netsign.base.NSMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class ServerKeys {
	public static class Key {
		public String alias;
		public PrivateKey priv;
		public X509Certificate cert;

		public boolean isSM2() {
			return ServerCrypto.isSM2(cert.getPublicKey());
		}
	}

	public Map raw = new Hashtable();
	public Map symm = new Hashtable();
	public Map nss = new Hashtable();
	public X509CRL crl;
	private Key ca, tsa;
	private Key[] sign, enc, own;

	public ServerKeys() throws Exception {
		ca = make("CN=NetSign Stand-in CA,O=Infosec Stand-in,C=CN", "RSA", 1);
		tsa = make(dn("tsa"), "RSA", 2);
		sign = new Key[] {issue(dn("rsasign"), "RSA"), issue(dn("sm2sign"), "SM2")};
		enc = new Key[] {issue(dn("rsaenc"), "RSA"), issue(dn("sm2enc"), "SM2")};
		own = new Key[] {sign[0], sign[1], enc[0], enc[1]};
		if (ServerCrypto.tsa == null) ServerCrypto.tsa = tsa;
	}

	private static String dn(String cn) {
		return "CN=" + cn + ",OU=NetSign,O=Infosec Stand-in,C=CN";
	}

	public Key ca() {
		return ca;
	}

	public Key tsa() {
		return tsa;
	}

	public List keys() {
		return Arrays.asList(own);
	}

	public Key issue(String dn, String keyType) throws Exception {
		return make(dn, keyType, 0);
	}

	private Key make(String dn, String keyType, int kind) throws Exception {
		KeyPairGenerator g;
		if ("SM2".equalsIgnoreCase(keyType)) {
			g = KeyPairGenerator.getInstance("EC", "BC");
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
		} else {
			g = KeyPairGenerator.getInstance("RSA", "BC");
			g.initialize(2048);
		}
		KeyPair kp = g.generateKeyPair();
		X500Name subject = X500Name.getInstance(new X500Principal(dn).getEncoded());
		X500Name issuer = kind == 1 ? subject : X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded());
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, ServerCrypto.RND),
				new Date(now - 86400000L), new Date(now + 3650L * 86400000L), subject, kp.getPublic());
		if (kind == 1) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		if (kind == 2) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		PrivateKey signer = kind == 1 ? kp.getPrivate() : ca.priv;
		Key k = new Key();
		k.priv = kp.getPrivate();
		k.cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(signer)));
		k.alias = ServerCrypto.cn(k.cert);
		return k;
	}

	public Key sign(String id) throws ServerException {
		Key k = find(sign, id);
		if (k == null) throw new ServerException(-100204, "Can not find sign cert: " + id);
		return k;
	}

	public Key enc(String id) throws ServerException {
		Key k = find(enc, id);
		if (k == null) throw new ServerException(-100203, "Can not find enc cert: " + id);
		return k;
	}

	private static Key find(Key[] ks, String id) {
		if (id == null || id.length() == 0) return ks[0];
		for (int i = 0; i < ks.length; i++)
			if (matches(ks[i].cert, id) || id.equalsIgnoreCase(ks[i].alias)) return ks[i];
		return null;
	}

	public X509Certificate cert(String id) throws ServerException {
		Key k = find(own, id);
		if (k != null) return k.cert;
		if (raw.get(id) != null) return (X509Certificate) raw.get(id);
		synchronized (raw) {
			for (Iterator i = raw.values().iterator(); i.hasNext();) {
				X509Certificate c = (X509Certificate) i.next();
				if (matches(c, id)) return c;
			}
		}
		throw new ServerException(-100224, "Can not find RAW cert: " + id);
	}

	public static boolean matches(X509Certificate c, String id) {
		if (id == null) return false;
		id = id.trim();
		if (id.indexOf('=') > 0) return rdns(c.getSubjectX500Principal().getName()).equals(rdns(id));
		String cn = ServerCrypto.cn(c);
		if (id.equalsIgnoreCase(cn)) return true;
		String[] p = cn == null ? new String[0] : cn.split("@");
		if (p.length > 1 && p[1].length() > 1 && id.equals(p[1].substring(1))) return true;
		return id.equalsIgnoreCase(c.getSerialNumber().toString(16)) || id.equals(c.getSerialNumber().toString());
	}

	private static List rdns(String dn) {
		String[] p = dn.replaceAll("\\s", "").toLowerCase().split(",");
		Arrays.sort(p);
		return Arrays.asList(p);
	}

	public byte[] payload(NSMessage req, byte[] v) throws ServerException {
		if (v == null) return null;
		if (req.getCommunicateMode() == 0) v = rc4(req, v);
		if (req.isZipMode()) {
			try {
				v = ServerCrypto.readAll(new InflaterInputStream(new ByteArrayInputStream(v)));
			} catch (Exception e) {
				throw new ServerException(-100215, "Unzip failed: " + e);
			}
		}
		return v;
	}

	public byte[] rc4(NSMessage req, byte[] v) throws ServerException {
		if (req.getEncKey() == null) throw new ServerException(-100209, "No session key");
		if (req.getKeyHash() == null) throw new ServerException(-100210, "No session key hash");
		byte[] key;
		try {
			Cipher c = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			c.init(Cipher.DECRYPT_MODE, enc[0].priv);
			key = c.doFinal(req.getEncKey());
		} catch (Exception e) {
			throw new ServerException(-100211, "Decrypt session key failed: " + e);
		}
		try {
			if (!Arrays.equals(ServerCrypto.md("SHA-1", null, key), req.getKeyHash())) throw new ServerException(-100211, "Session key hash mismatch");
			Cipher c = Cipher.getInstance("RC4", "BC");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC4"));
			return c.doFinal(v);
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerException(-100212, "RC4 failed: " + e);
		}
	}
}
