/*
 * Static helper with no instances that runs RSA signing, PKCS#7 signing and verification,
 * symmetric and RSA encryption, hashing, secret-key generation, self-signed certificate creation
 * and JKS certificate-reply import. Integer algorithm codes are turned into JCA names by getDesc,
 * which encrypt, decrypt and genSecretKey use to build both the key spec and the Cipher or
 * KeyGenerator. Most operations ask for the provider named "INFOSEC" by name, so that provider
 * must be registered (as main does with Security.addProvider) before they are called; hash instead
 * uses the default provider lookup. Most public methods wrap failures in CryptoException with a
 * prefix naming the operation, while generateCert lets raw exceptions through.
 */
package nbcb.cn.com.infosec.netsign.crypto.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nbcb.cn.com.infosec.asn1.x509.X509Name;
import nbcb.cn.com.infosec.jce.PKCS7SignedData;
import nbcb.cn.com.infosec.jce.X509V1CertificateGenerator;
import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.crypto.exception.CryptoException;

/**
 * 以软件方式实现签名、加解密及哈希等密码运算
 */
public class SoftCryptoImpl
{
    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private SoftCryptoImpl() {
    }

    /**
     * MessageDigest algorithm constant.
     */
    public static final int SHA1 = 100;
    /**
     * MessageDigest algorithm constant.
     */
    public static final int MD5 = 101;
    /**
     * MessageDigest algorithm constant.
     */
    public static final int MD2 = 102;

    /**
     * key的大小
     */
    public static final int KEY_128 = 128;
    public static final int KEY_192 = 192;
    public static final int KEY_256 = 256;
    public static final int KEY_512 = 512;
    public static final int KEY_1024 = 1024;
    public static final int KEY_2048 = 2048;
    public static final int KEY_4096 = 4096;

    /**
     * Algorithm constants.
     */
    public static int SHA1_WITH_RSA = 200;

    /**
     * Symmetric cipher codes, resolved to cipher names by getDesc before encrypt, decrypt or
     * genSecretKey use them.
     */
    public static final int AES = 300;
    public static final int TRIPLEDESCBC = 301;

    /**
     * Cryptographic algorithm constant.
     */
    public static int RC4 = 302;

    /**
     * Algorithm constants.
     */
    public static int RSA = 400;
    /**
     * Key pair generator constants
     */
    public static int RSAKeyPair = 500;

    /**
     * Maps to "DESEDE" in getDesc; it sits one above RSAKeyPair (500), and all codes must stay
     * distinct because getDesc returns the first branch that matches.
     */
    public static final int TRIPLEDES = 501;

    /**
     * 用私钥签名并返回签名值
     */
    public static byte[] sign(PrivateKey pk, byte[] srcdata, String digestalg ,String provider)
                       throws CryptoException
    {

        // The provider is chosen by the caller; the algorithm name is built by
        // getSignatureAlgorithm, so digestalg "SHA1" becomes "SHA1withRSA".
        try {
            Signature sig = Signature.getInstance(getSignatureAlgorithm(digestalg, "RSA") ,provider);
            if (sig == null) {
                throw new CryptoException("Sign Error:Signature generator fail");

            }
            sig.initSign(pk);
            // The whole array is signed in one update; a null srcdata raises NullPointerException,
            // which the Throwable catch turns into CryptoException.
            sig.update(srcdata, 0, srcdata.length);
            return sig.sign();
        } catch (CryptoException e) {
            throw e;
        } catch (Throwable e) {
            throw new CryptoException("Sign Error :"+e.toString() , e);
        }
    }
    /**
     * 用私钥签名并返回签名值
     */
    public static byte[] sign(PrivateKey pk, byte[] srcdata, String digestalg )
                       throws CryptoException
    {

        try {
            // Same steps as the overload above, but the provider is fixed to "INFOSEC".
            Signature sig = Signature.getInstance(getSignatureAlgorithm(digestalg, "RSA"), "INFOSEC");
            if (sig == null) {
                throw new CryptoException("Sign Error:Signature generator fail");

            }
            sig.initSign(pk);
            sig.update(srcdata, 0, srcdata.length);
            return sig.sign();
        } catch (CryptoException e) {
            throw e;
        } catch (Throwable e) {
            throw new CryptoException("Sign Error :"+e.toString() , e);
        }
    }

    /**
     * Decodes PKCS#8 PrivateKeyInfo bytes into a key object through the provider's KeyFactory for
     * alg; the error text carries the p7Sign prefix because it serves the byte[] overload of
     * p7sign.
     */
    private static PrivateKey getPrivateKey(String alg , byte[] privKey) throws CryptoException {
        try {
            PKCS8EncodedKeySpec p8 = new PKCS8EncodedKeySpec(privKey);
            KeyFactory kf = KeyFactory.getInstance(alg, "INFOSEC");
            PrivateKey pk = kf.generatePrivate(p8);
            return pk;
        } catch (Throwable e) {
            throw new CryptoException("p7Sign Error:Can not convert PrivateKey(Not PrivateKeyInfo) bytearray to Privatekey object :"+e.toString() , e);
        }
    }


    /**
     * Plain concatenation with no case change: ("SHA256", "RSA") gives "SHA256withRSA", and
     * whether the result is accepted is left to the provider lookup.
     */
    private static String getSignatureAlgorithm(String digestAlgorithm,
                                                String digestEncryptionAlgorithm) {
        String da = digestAlgorithm;
        String dea = digestEncryptionAlgorithm;
        String alg = da + "with" +
            dea;
        return alg;
    }


    /**
     * Parses PKCS#7 signed data that carries its content, then feeds that same content back
     * through update because verify checks the signature against the data supplied that way; the
     * content is returned only when verification succeeds.
     */
    public static byte[] p7verify(byte[] SignedMessage) throws CryptoException {
        try {
            PKCS7SignedData pkcs7 = new PKCS7SignedData(SignedMessage);            //byte[] SignedMsg  as PKCS7EncodedObject
            byte[] plaintext = pkcs7.getContentData();
            pkcs7.update(plaintext, 0 , plaintext.length);
            boolean isverify = pkcs7.verify();

            // A failed check becomes a CryptoException that the first catch passes on unchanged.
            if (!isverify) throw new CryptoException("Can not Verify GssAMessage");
            return plaintext;
        } catch (CryptoException e) {
            throw e;
        } catch (Throwable e) {
            throw new CryptoException("p7verify Error"+e.toString() , e);
        }
    }

    /**
     * Overload for PKCS#8 key bytes: the key is decoded as RSA and then processed exactly like the
     * PrivateKey overload below.
     */
    public static byte[] p7sign(byte[] priKey
                                , Certificate[] certChain
                                , byte[] srcdata
                                , boolean isAttached) throws CryptoException {
        try {
            PrivateKey pk = getPrivateKey("RSA" , priKey);
            // The digest is fixed to SHA1 whatever key or chain is passed.
            PKCS7SignedData pkcs7 = new PKCS7SignedData(pk, certChain, "SHA1");                              //pkcs7 document
            pkcs7.update(srcdata, 0, srcdata.length);
            // With isAttached the signed content is embedded in the encoding through
            // getEncoded(srcdata); otherwise only signature data is emitted, and the receiver must
            // supply the content separately.
            if (isAttached) {
                return pkcs7.getEncoded(srcdata);
            } else {
                return pkcs7.getEncoded();
            }
        } catch (Throwable e) {
            // Every Throwable, including the CryptoException from getPrivateKey, is wrapped again;
            // getMessage may be null, giving "P7Sign Error :null".
            throw new CryptoException("P7Sign Error :"+ e.getMessage() , e);
        }
    }
    /**
     * Signs srcdata with an already-built key and the given certificate chain, using SHA1 as the
     * digest.
     */
    public static byte[] p7sign(PrivateKey pk
                                , Certificate[] certChain
                                , byte[] srcdata
                                , boolean isAttached) throws CryptoException {
        try {
            PKCS7SignedData pkcs7 = new PKCS7SignedData(pk, certChain, "SHA1");                              //pkcs7 document
            pkcs7.update(srcdata, 0, srcdata.length);
            if (isAttached) {
                return pkcs7.getEncoded(srcdata);
            } else {
                return pkcs7.getEncoded();
            }
        } catch (Throwable e) {
            throw new CryptoException("P7Sign Error:"+e.getMessage() , e);
        }
    }


    /**
     * 进行加密并返回加密后的字节数据
     */
    public static byte[] encrypt(int alg , byte[] key , byte[] plaindata , byte[] iv) throws CryptoException {

        // The name from getDesc serves as both the SecretKeySpec algorithm and the cipher
        // transformation; for example AES (300) gives "AES", so the provider's default mode and
        // padding for "AES" apply.
        try {
            String strAlg = getDesc(alg);
            SecretKey sk = new SecretKeySpec(key, strAlg);
            Cipher c = Cipher.getInstance(strAlg, "INFOSEC");
            if (c == null) {
                throw new CryptoException("encryptError:Cipher construct fail");
            }
            byte[] edata = null;
            // An IV is applied only for non-RC4 codes when one is passed; RC4 ignores any iv, and
            // a null iv leaves the cipher to its own parameter handling.
            if (alg!=RC4 && iv != null) {
                IvParameterSpec paramSpec = new IvParameterSpec(iv);
                c.init(Cipher.ENCRYPT_MODE, sk, paramSpec);
                edata = c.doFinal(plaindata);
            } else {
                c.init(Cipher.ENCRYPT_MODE, sk);
                edata = c.doFinal(plaindata);
            }

            return edata;

        } catch (CryptoException ce) {
            throw ce;

        } catch (Throwable e) {
            throw new CryptoException("encryptError:" +e.toString() , e);
        }
    }

    /**
     * 用公钥加密并返回加密后的byte的值.
     */
    public static byte[] encryptWithRSAPubkey(PublicKey pubk, byte[] value) throws
        CryptoException {

        try {
            Cipher c = null;
            byte[] encKey = null;

            // PKCS#1 v1.5 padding caps the input at the modulus length minus 11 bytes: a 2048-bit
            // key has a 256-byte modulus, so at most 245 bytes.
            c = Cipher.getInstance("RSA/NONE/PKCS1Padding","INFOSEC");
            if (c == null) {
                throw new CryptoException("encryptWithRSAPubkeyError: Cipher construct fail");
            }
            c.init(Cipher.ENCRYPT_MODE, pubk);
            encKey = c.doFinal(value);
            return encKey;

        } catch (Throwable e) {
            throw new CryptoException("encryptWithRSAPubkeyError :"+e.toString(), e);
        }

    }

    /**
     * 用私钥解密数据并返回解密后的值.
     */
    public static byte[] decryptWithRSAprivatekey(PrivateKey privatekey, byte[] value) throws
        CryptoException {

        try {
            Cipher c = null;
            byte[] encKey = null;
			// value must be one ciphertext block of exactly the modulus length, as produced by
			// encryptWithRSAPubkey with the matching public key.
			c = Cipher.getInstance("RSA/NONE/PKCS1PADDING", "INFOSEC");
            if (c == null) {
                throw new CryptoException("decryptWithRSAprivatekeyError: Cipher construct fail");
            }
            c.init(Cipher.DECRYPT_MODE, privatekey);
            encKey = c.doFinal(value);

            return encKey;

        } catch (CryptoException e) {
            throw e;

        } catch (Throwable e) {
            throw new CryptoException("decryptWithRSAprivatekeyError: "+e.toString(), e);
        }

    }

    /**
     * 进行解密并返回解密后的字节数据
     */
    public static byte[] decrypt(int alg, byte[] key, byte[] encdata, byte[] iv) throws
        CryptoException {

        // Mirrors encrypt: the same alg code, key and iv must be passed, so decrypt(AES, k,
        // encrypt(AES, k, p, iv), iv) returns p.
        try {
            String strAlg = getDesc(alg);
            SecretKey sk = new SecretKeySpec(key, strAlg);
            byte[] endata = encdata;
            Cipher c = Cipher.getInstance(strAlg, "INFOSEC");
            if (c == null) {
                throw new CryptoException("decryptError:Cipher construct fail");
            }

            byte[] dedata = null;
            if (alg!=RC4 && iv != null) {
                IvParameterSpec paramSpec = new IvParameterSpec(iv);
                c.init(Cipher.DECRYPT_MODE, sk, paramSpec);
                dedata = c.doFinal(endata);
            } else {
                c.init(Cipher.DECRYPT_MODE, sk);
                dedata = c.doFinal(endata);
            }
            return dedata;

        } catch (CryptoException ce) {
            throw ce;

        } catch (Throwable e) {
            throw new CryptoException("decryptError :"+e.toString() , e);
        }
    }

    /**
     * 对传入的数据（可能是像用户证书之类的字节流文件）作哈希计算并返回计算得到的哈希值.
     */
    public static byte[] hash(String strAlg, byte[] srcdata) throws
        CryptoException {

        // strAlg is a JCA digest name such as "SHA1" (what getDesc(SHA1) returns), not one of the
        // numeric codes.
        try {
            MessageDigest md = MessageDigest.getInstance(strAlg);
            if (md == null) {
                throw new CryptoException("hashError:Message Digest construct fail");
            }
            ByteArrayInputStream bi = new ByteArrayInputStream(srcdata);
            BufferedInputStream in = new BufferedInputStream(bi);

            if (in == null) {
                throw new CryptoException("hashError:source data is invalid");
            }
            int theByte = 0;
            // Feeds one byte at a time through a buffered stream, which yields the same value as a
            // single md.digest(srcdata); empty input gives the digest of the empty message, and
            // null input fails in the ByteArrayInputStream constructor and is wrapped.
            while ( (theByte = in.read()) != -1) {
                md.update( (byte) theByte);
            }
            in.close();
            byte[] theDigest = md.digest();
            return theDigest;

        } catch (CryptoException ce) {
            throw ce;

        } catch (Throwable e) {
            throw new CryptoException("hashError:"+e.toString() , e);
        }

    }

    /**
     * Builds a key pair from the INFOSEC provider seeded with a SHA1PRNG instance; keysize is in
     * bits, such as KEY_2048, and errors propagate unwrapped.
     */
    private static KeyPair genrsakeypair(String alg, int keysize) throws Exception {

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(alg, "INFOSEC");
        SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
        keyPairGen.initialize(keysize, rand);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        return keyPair;
    }

    /**
     * Writes the whole keystore to the file, protecting its integrity with cPassword; each catch
     * rethrows its exception type unchanged.
     */
    private static void saveKeyStore(KeyStore keyStore, File fKeyStoreFile,
                                     char[] cPassword) throws
        Exception {

        FileOutputStream fos = null;

        // Opening the stream truncates the existing file, so the stored contents fully replace the
        // old ones.
        fos = new FileOutputStream(fKeyStoreFile);
        try {
            keyStore.store(fos, cPassword);
        }

        catch (IOException ex) {
            throw ex;
        }
        catch (KeyStoreException ex) {
            throw ex;
        }
        catch (CertificateException ex) {
            throw ex;
        }
        catch (NoSuchAlgorithmException ex) {
            throw ex;
        }

        fos.close();
    }

    /**
     * Builds a self-signed X.509 v1 certificate whose issuer and subject are the same DN parsed
     * from subject, signed by privateKey with the named algorithm, such as "SHA1withRSA" from
     * getDesc(SHA1_WITH_RSA).
     */
    public static X509Certificate generateCert(String subject, PublicKey publicKey, PrivateKey privateKey,
            String signatureType) throws Exception {
        {

            X509Name dn = new X509Name(subject);

            // The long cast keeps the product in range: 365 * 24 * 60 * 60 * 1000 = 31,536,000,000
            // ms, well above the int maximum of about 2.1 billion.
            int iValidity = 365;
        	//生成自签名证书，颁发者与主题相同
            X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();

            // Sets issuer DN
            certGen.setIssuerDN(dn);
            // notBefore and notAfter read the clock separately, so the end is 365 days after a
            // moment at or just after the start.
            certGen.setNotBefore(new Date(System.currentTimeMillis()));
            certGen.setNotAfter(new Date(System.currentTimeMillis() +
                                         ( (long) iValidity * 24 * 60 * 60 *
                                          1000)));
            certGen.setSubjectDN(dn);

            certGen.setPublicKey(publicKey);
            certGen.setSignatureAlgorithm(signatureType.toString());
            // The serial number is the current epoch time in whole seconds.
            certGen.setSerialNumber(generateX509SerialNumber());
            try {
                X509Certificate cert = certGen.generateX509Certificate(privateKey);
                return cert;
            }
            catch (Exception ex) {
                throw ex;
            }


        }
    }
    private static BigInteger generateX509SerialNumber() {
        // Integer division drops milliseconds: a clock value of 1234567 ms gives serial 1234.
        return new BigInteger(Long.toString(System.currentTimeMillis() / 1000));
    }



    /**
     * Replaces the certificate chain of an existing key entry with the given reply certificate,
     * keeping the same private key, then rewrites the keystore file.
     */
    public static void importCAReplay(X509Certificate cert,
                                      String jksname,
                                      String jkspass,
                                      String alias,
                                      String aliaspass) throws
        CryptoException {

        try {

            KeyStore jksstore = KeyStore.getInstance("jks");
            File jksfile = new File(jksname);
            if (!jksfile.exists()) {
                throw new CryptoException("JKS File Is Not Exists");
            }
            FileInputStream finput = new FileInputStream(jksfile);
            jksstore.load(finput, jkspass.toCharArray());
            finput.close();
            Certificate certold = jksstore.getCertificate(alias);
            if (certold == null) {
                throw new CryptoException("The Alias Is Not Exists");
            }
            // The reply must carry the same public key as the certificate stored under alias;
            // encoded forms are compared byte by byte.
            if (!Arrays.equals(certold.getPublicKey().getEncoded(),
                               cert.getPublicKey().getEncoded()))
                throw new CryptoException("The CA reply is invalid");

            // The new chain holds only the reply certificate, with no issuing CA certificates
            // added.
            Certificate[] newCertChain = {
                cert};
            // aliaspass both unlocks the private key here and protects it again in the new entry.
            Key privKey = jksstore.getKey(alias, aliaspass.toCharArray());
            jksstore.deleteEntry(alias);
            jksstore.setKeyEntry(alias, privKey, aliaspass.toCharArray(),
                                 newCertChain);
            // Saved back to the same file under the original store password.
            saveKeyStore(jksstore,jksfile,jkspass.toCharArray());

        } catch (CryptoException e) {
            throw e;

        } catch (Throwable ex) {
            throw new CryptoException("Import CA replay error :"+ex.toString() , ex);
        }
    }


    /**
     * Returns the raw encoded key bytes; length is in bits, so AES with 128 yields 16 bytes, and
     * the result is meant as the key argument of encrypt or decrypt with the same code.
     */
    public static byte[] genSecretKey(int alg , int length) throws CryptoException {
        try {
            String strAlg = getDesc(alg);
            KeyGenerator keyGenerator = KeyGenerator.getInstance(strAlg,"INFOSEC");
            if (keyGenerator == null) {
                throw new CryptoException("genSecretKeyError:KeyGenerator construct fail");
            }
            keyGenerator.init(length, new SecureRandom());
            SecretKey key = keyGenerator.generateKey();
            if (key != null) {
                return key.getEncoded();
            } else {
                throw new CryptoException("genSecretKeyError:SecretKey generator fail");
            }

        } catch (CryptoException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CryptoException("genSecretKeyError: "+e.toString() , e);
        }
    }

	/**
	 * Checks are made in order and the first match wins; the non-final codes are read at call
	 * time, and an unknown code such as 999 throws "Algorithmic 999 not yet implemented.".
	 */
	public static String getDesc(int alg) throws CryptoException {
        if (alg == SHA1) {
            return "SHA1";
        } else if (alg == MD5) {
            return "MD5";
        } else if (alg == MD2) {
            return "MD2";
        } else if (alg == SHA1_WITH_RSA) {
            return "SHA1withRSA";
        } else if (alg == AES) {
            // RSAKeyPair maps to the key algorithm name "RSA", while RSA below maps to a full
            // cipher transformation.
            return "AES";
        } else if (alg == RSAKeyPair) {
            return "RSA";
        } else if (alg == RC4) {
            return "RC4";
        } else if (alg == TRIPLEDES) {
            return "DESEDE";
        } else if (alg==TRIPLEDESCBC) {
            // Returns a dotted object-identifier string rather than a name; encrypt and decrypt
            // use it for both the key spec and the cipher lookup.
            return "1.2.840.113549.3.7";
        } else if (alg == RSA) {
            return "RSA/ECB/PKCS1Padding";
        } else {
            throw new CryptoException("Algorithmic " + alg +
                                      " not yet implemented.");
        }
    }

    public static void main(String[] args) throws Exception {
        // Registers the provider that the other methods request as "INFOSEC"; the digest below is
        // computed and discarded, and since hash uses the default lookup, MD2 is resolved among
        // all installed providers.
        Security.addProvider(new InfosecProvider());
        hash("MD2","11".getBytes());
    }
}
