/*
 * Produces the parts of a JAR-style signature: a manifest holding a digest of every content entry,
 * a signature file holding digests of that manifest and of each of its sections, and a copy of the
 * listed entries into a new archive. The calls go in order: addDigestsToManifest first, then
 * writeSignatureFile and copyFiles on the same Manifest.
 */
package nbcb.cn.com.infosec.netsign.base.apksign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import nbcb.cn.com.infosec.netsign.crypto.util.Base64;

/**
 * APK（JAR）签名的清单、签名文件与内容复制
 */
public class ApkSignUtil {

	/**
	 * Builds the attribute name. "SHA256" gives "SHA-256-Digest", while "SHA1", "SHA-256" and
	 * "MD5" keep their spelling, as in "MD5-Digest".
	 */
	private static String digestName(String digestAlg) {
		String a = digestAlg.toUpperCase();
		if (a.startsWith("SHA") && !a.equals("SHA1") && a.indexOf('-') < 0)
			a = "SHA-" + a.substring(3);
		return a + "-Digest";
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;)
			out.write(b, 0, n);
		// Unlike the other copies, this one closes the input once it is drained.
		in.close();
	}

	public static Manifest addDigestsToManifest(JarFile jar, String digestAlg) throws IOException, GeneralSecurityException {
		Manifest in = jar.getManifest();
		Manifest mf = new Manifest();
		Attributes main = mf.getMainAttributes();
		if (in != null)
			main.putAll(in.getMainAttributes());
		if (main.getValue(Attributes.Name.MANIFEST_VERSION) == null)
			main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		MessageDigest md = MessageDigest.getInstance(digestAlg);
		String name = digestName(digestAlg);
		// Entries are sorted by name so the manifest sections come out in a stable order.
		TreeMap entries = new TreeMap();
		for (Enumeration e = jar.entries(); e.hasMoreElements();) {
			JarEntry je = (JarEntry) e.nextElement();
			entries.put(je.getName(), je);
		}
		for (Iterator i = entries.values().iterator(); i.hasNext();) {
			JarEntry je = (JarEntry) i.next();
			String n = je.getName();
			// Directories, the manifest itself and signature block files are not digested, so
			// re-signing a signed archive does not hash its old signature.
			if (je.isDirectory() || n.equals(JarFile.MANIFEST_NAME) || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC|SM2)"))
				continue;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			copy(jar.getInputStream(je), b);
			Attributes a = new Attributes();
			if (in != null && in.getAttributes(n) != null)
				a.putAll(in.getAttributes(n));
			// MessageDigest.digest resets the digest, so one instance serves every entry.
			a.putValue(name, Base64.encode(md.digest(b.toByteArray())));
			mf.getEntries().put(n, a);
		}
		return mf;
	}

	/** 各段摘要取自 Manifest.write 写出的同一字节 */
	public static void writeSignatureFile(Manifest mf, OutputStream out, String digestAlg) throws IOException, GeneralSecurityException {
		Manifest sf = new Manifest();
		sf.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
		MessageDigest md = MessageDigest.getInstance(digestAlg);
		String name = digestName(digestAlg);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		mf.write(b);
		sf.getMainAttributes().putValue(name + "-Manifest", Base64.encode(md.digest(b.toByteArray())));
		for (Iterator i = mf.getEntries().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Manifest one = new Manifest();
			one.getEntries().put((String) e.getKey(), (Attributes) e.getValue());
			b.reset();
			one.write(b);
			byte[] section = b.toByteArray();
			// A manifest with empty main attributes writes only a CRLF before its section, so
			// skipping two bytes digests just the entry's own section text.
			md.update(section, 2, section.length - 2);
			Attributes a = new Attributes();
			a.putValue(name, Base64.encode(md.digest()));
			sf.getEntries().put((String) e.getKey(), a);
		}
		sf.write(out);
	}

	public static void copyFiles(Manifest mf, JarFile in, JarOutputStream out) throws IOException {
		for (Iterator i = new TreeSet(mf.getEntries().keySet()).iterator(); i.hasNext();) {
			String n = (String) i.next();
			JarEntry je = in.getJarEntry(n);
			// Stored entries are copied with their size and CRC, which STORED output requires.
			// Other entries get a fresh JarEntry so the compressed size is recomputed.
			JarEntry o = je.getMethod() == JarEntry.STORED ? new JarEntry(je) : new JarEntry(n);
			o.setTime(je.getTime());
			out.putNextEntry(o);
			copy(in.getInputStream(je), out);
		}
	}
}
