/*
 * Holds the serial numbers of certificates revoked by one or more X.509 CRLs in an array and
 * answers revocation lookups with a binary search. getInstance builds an instance from a CRL file
 * or an X509CRL, sorts the serials and records nextUpdate, and the file variant also records the
 * path, modification time and load time so that callers can detect a changed file with isNewFile.
 * addCRL appends further serials unsorted, so sort must run before isRevoked for its binary search
 * to be reliable.
 */
package nbcb.cn.com.infosec.netsign.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class NetSignX509CRL {
	/**
	 * Revoked serial numbers; this array must be sorted for isRevoked, which getInstance ensures
	 * but addCRL does not.
	 */
	private BigInteger[] ids;

	/**
	 * Milliseconds from the CRL's nextUpdate, left at 0 when the CRL has none, so checkValidity
	 * then returns false.
	 */
	private long nextUpdate;

	/**
	 * CRL文件的最后修改时间
	 */
	private long fileModify;

	/**
	 * CRL文件路径
	 */
	private String file;

	/**
	 * 真正加载的时间
	 */
	private long lastLoadTime;

	private long lastCheckTime;

	/**
	 * @return the lastCheckTime
	 */
	public long getLastCheckTime() {
		return lastCheckTime;
	}

	/**
	 * @param lastCheckTime the lastCheckTime to set
	 */
	public void setLastCheckTime(long lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	public long getLastLoadTime() {
		return lastLoadTime;
	}

	public void setLastLoadTime(long lastLoadTime) {
		this.lastLoadTime = lastLoadTime;
	}

	public void setFileName(String file) {
		this.file = file;
	}

	public String getFileName() {
		return this.file;
	}

	public void setFileModify(long time) {
		this.fileModify = time;
	}

	public boolean isNewFile(File file) {
		// File.lastModified returns 0 for a missing file, so a missing file counts as new unless
		// fileModify is also 0.
		if (this.fileModify != file.lastModified()) {
			return true;
		}
		return false;
	}

	public boolean isNewFile(String file) {
		File f = new File(file);
		if ((this.fileModify != f.lastModified())) {
			return true;
		}

		return false;
	}

	public NetSignX509CRL() {
		ids = new BigInteger[0];
	}

	public void addCRL(X509CRL crl) {
		try {
			// If the CRL lists no revoked certificates, the NullPointerException is swallowed by
			// the empty catch and ids stays unchanged.
			Object[] os = crl.getRevokedCertificates().toArray();
			BigInteger[] certSN = new BigInteger[os.length];

			int length = os.length;
			for(int i=0; i<length; i++) {
			    certSN[i] = ((X509CRLEntry) os[i]).getSerialNumber();
			}
			// New serials go after the existing ones without merging or removing duplicates, so
			// call sort before isRevoked.
			BigInteger[] idTmp = new BigInteger[ids.length + os.length];

			System.arraycopy(ids, 0, idTmp, 0, ids.length);
			System.arraycopy(certSN, 0, idTmp, ids.length, certSN.length);

			ids = idTmp;
		} catch (Exception e) {
		}
	}

	public void addCRL(File f, CertificateFactory crlFact) throws Exception {
		X509CRL crl = genCRL(f, crlFact);
		if(crl != null)
			addCRL(crl);
	}

	public boolean checkValidity(){
		if(nextUpdate >= System.currentTimeMillis())
			return true;
		return false;
	}

	public void sort() {
		Arrays.sort(ids);
	}

	private static X509CRL genCRL(File f, CertificateFactory crlFact) throws Exception  {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			X509CRL x509crl = null;
			try {
				// If parsing fails once, the stream is closed, the method waits 10 ms and parses a
				// freshly opened stream. A second failure propagates to the caller.
				x509crl = (X509CRL)crlFact.generateCRL(fis);
			} catch (Exception e1) {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e2) {}

				Thread.sleep(10l);
				fis = new FileInputStream(f);
				x509crl = (X509CRL)crlFact.generateCRL(fis);
			}
			return x509crl;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e2) {}
		}
	}
	public static NetSignX509CRL getInstance(File f, CertificateFactory crlFact) throws Exception {
		try {
			X509CRL x509crl = genCRL(f, crlFact);

			if (x509crl == null) {
				return null;
			}

			NetSignX509CRL crl = getInstance(x509crl);
			// The modification time is read after parsing and is the value isNewFile later
			// compares against.
			crl.setFileModify(f.lastModified());
			crl.setFileName(f.getAbsolutePath());
			crl.setLastLoadTime(System.currentTimeMillis());

			return crl;
		} catch (Exception e) {
			throw e;
		}
	}

	public static NetSignX509CRL getInstance(X509CRL crl){
		NetSignX509CRL nscrl = new NetSignX509CRL();
		try {
			if (crl != null) {
				Set crls = crl.getRevokedCertificates();

				if (crls != null) {
					// The array is filled in set order and sorted afterwards; the copied
					// references are cleared as the loop goes.
					nscrl.ids = new BigInteger[crls.size()];
					Object[] os = crls.toArray();
					crls = null;
					int size = os.length;
					for (int i = 0; i < size; i++) {
						nscrl.ids[i] = ((X509CRLEntry) os[i]).getSerialNumber();
						os[i] = null;
					}
					os = null;
					Arrays.sort(nscrl.ids);
				} else {
					nscrl.ids = new BigInteger[0];
				}
				// This runs after ids is filled, so a missing nextUpdate leaves the serials loaded
				// and only logs the exception.
				nscrl.nextUpdate = crl.getNextUpdate().getTime();
			}
		} catch (Exception e) {
			ConsoleLogger.logException(e);
		}

		return nscrl;
	}

	public boolean isRevoked(X509Certificate cert){
		// binarySearch returns a non-negative index only on a match, and it gives that reliably
		// only when ids is sorted.
		if(Arrays.binarySearch(ids, cert.getSerialNumber()) > -1){
			return true;
		}
		return false;
	}

	public int size(){
		return ids == null ? 0 : ids.length;
	}

	void write(OutputStream out){
		if(ids != null){
			int length = ids.length;
			for(int i = 0 ; i < length ; i++){
				try {
					// Each serial is written in decimal, indented by two tabs, one per line, using
					// the platform default charset; a failed write is logged and the loop goes on.
					out.write(new StringBuffer("\t\t").append(ids[i].toString()).append("\n").toString().getBytes());
				} catch (Exception e) {
					ConsoleLogger.logException(e);
				}
			}
		}
	}
}
