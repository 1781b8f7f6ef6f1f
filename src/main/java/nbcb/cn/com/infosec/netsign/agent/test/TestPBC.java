/*
 * Manual checks for PBCAgent and NetSignAgent. Each method sets up its own NetSignService
 * connections, runs a signing, verification or certificate call, and prints the result or the
 * stack trace. main registers InfosecProvider with the JCA and then runs only the raw signing
 * check. The two testCQNS methods build an RSA public key from a key file and recover the
 * signature block with it. They log that block beside a SHA-1 digest of the plain text, for
 * comparison by eye, before calling NetSignAgent.rawVerify.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import nbcb.cn.com.infosec.crypto.params.RSAKeyParameters;
import nbcb.cn.com.infosec.crypto.util.PublicKeyFactory;
import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.NetSignService;
import nbcb.cn.com.infosec.netsign.agent.PBCAgent;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class TestPBC {

	public static void main(String[] args) throws Exception {
		Security.addProvider(new InfosecProvider());
		testRAWSign();
	}

	public static void testConnectionPool() throws Exception{
		NetSignService nss = NetSignService.getInstance("192.168.3.248", 10007, "11111111");
		// A second service is created, but only nss goes into the array handed to initialize.
		NetSignService.getInstance("192.168.3.248", 11111, "11111111");
		PBCAgent.initialize(new NetSignService[]{nss});
		TestPBC tpbc = new TestPBC();
		// Fifty threads share what initialize set up, and each signs in a tight loop with no
		// pause.
		for(int i=0;i<50;i++){
			// TestConnectionPool is an inner class and needs an enclosing instance, which this
			// static method gets through the factory method on tpbc.
			TestConnectionPool tcp = tpbc.getTestConnectionPool();
			Thread t = new Thread(tcp);
			t.start();
		}
		
	}
	
	public class TestConnectionPool implements Runnable{
		
		public TestConnectionPool() throws Exception{
		}

		public void run() {
			try{
				// The catch lies outside the loop, so the first exception ends this thread after
				// its stack trace is printed.
				while(true){
					PBCAgent.PBCRAWSignature("11111111".getBytes(), null);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	public TestConnectionPool getTestConnectionPool() throws Exception{
		return new TestConnectionPool();
	}
	
	private static void testGenAndVerifyBrondMsg(){
		try{
			NetSignService s = NetSignService.getInstance("192.168.2.248", 40019, "11111111");
			PBCAgent.initialize(new NetSignService[] {s});
			// Connection mode 1 with one service; testGenBrondMsg uses mode 2 with two services.
			PBCAgent.setConnectionMode(1);
			NetSignResult res = PBCAgent.generateBondMsg("1".getBytes(),"CN=5year,O=syn080924,C=cn");
			String signed = res.getStringResult("Base64_Signed_Text");
			ConsoleLogger.logString(signed);
			// Verifies the bond message against the same plain bytes and prints the signer
			// certificate taken from the result.
			NetSignResult result = PBCAgent.verifyBondMsg("1".getBytes(), signed);
			System.out.println(result.getSignCert().toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testGenBrondMsg(){
		try{
			NetSignService s = NetSignService.getInstance("192.168.2.248", 40019, "11111111");
			NetSignService s2 = NetSignService.getInstance("192.168.2.248", 5555, "11111111");
			PBCAgent.initialize(new NetSignService[] {s,s2});
			PBCAgent.setConnectionMode(2);
			NetSignResult res = PBCAgent.generateBondMsg("1".getBytes(),"5year");
			System.out.println(res.getStringResult("Base64_Signed_Text"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testRAWVerify(){
		try{
			NetSignService s = NetSignService.getInstance("192.168.2.150", 40020, null);
			PBCAgent.initialize(new NetSignService[] {s});
			// Fields are joined by the ~|~ separator; verification runs over exactly these bytes.
			byte[] plain = "BankId=9999~|~CifNo=501000000468~|~UserId=USER2~|~LoginType=C~|~_PESignTimestamp=1302159869785".getBytes();
			String signed = "V3dKo9sfjMZug27YV1EOVtlmaQCdUSBQxI0gSI902DdH9dUiXTZPhxWzesEPlt20DrqU/9NFTE9acox2epGKg+3Y9AeDsnQ7wLffSYI+NcJ87LUedCQ7/eFwzM8fgX2tEbv0qzTOLALQg7c1NTeuNM0y/Yz9Klx/LPokBhSSAlQ=";
			FileInputStream in = new FileInputStream("D:\\TEMP\\cfca\\user1.cer");
			// The buffer is sized from available() and filled by a single read.
			byte[] bs = new byte[in.available()];
			in.read(bs);
			X509Certificate cert = NetSignAgent.generateCertificate(bs);
			NetSignAgent.rawVerify(plain, signed, null, cert);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void testRAWSign(){
		try{
			NetSignService s = NetSignService.getInstance("10.20.60.115", 6010, "11111111");
			PBCAgent.initialize(new NetSignService[] {s});
			byte[] plain = "BankId=9999~|~CifNo=501000000468~|~UserId=USER2~|~LoginType=C~|~_PESignTimestamp=1302159869785".getBytes();
			// The subject is encoded and decoded as UTF-8, then as GBK; for this all-ASCII name
			// both round trips give back an equal string.
			NetSignResult signed = PBCAgent.PBCRAWSignature(plain,new String((new String("C=CN,O=CFCA Operation CA2,OU=NCS2,OU=Enterprises,CN=041@Z402100000018@BeiJing@00000002".getBytes("UTF-8"),"UTF-8")).getBytes("GBK"),"GBK"));
			System.out.println(new StringBuffer("signedData = ").append(signed.getStringResult("Base64_Signed_Text")).toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testCQNS2(){
		try{
			FileInputStream in = new FileInputStream("D:\\TEMP\\cqnsh\\public.cer");
			byte[] pubkbs = new byte[in.available()];
			in.read(pubkbs);
			ConsoleLogger.logBinary("pubk", pubkbs);
			// PublicKeyFactory parses the key bytes into RSAKeyParameters, and the cast throws
			// ClassCastException for a non-RSA key. The modulus and exponent are then rebuilt into
			// a JCA PublicKey through KeyFactory.
			RSAKeyParameters kp = (RSAKeyParameters)PublicKeyFactory.createKey(pubkbs);
			RSAPublicKeySpec pks = new RSAPublicKeySpec(kp.getModulus(),kp.getExponent());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pk = kf.generatePublic(pks);
			
			in = new FileInputStream("D:\\TEMP\\cqnsh\\二进制原文.txt");
			byte[] all = new byte[in.available()];
			in.read(all);
			String str = new String(all);
			// The file holds bytes as space-separated hex tokens, such as "0A 1F", laid out as a
			// 4-token header, the plain bytes, then 128 signature tokens.
			String[] pieces = str.split(" ");
			
			// the last 128 hex bytes hold the signature
			byte[] signed = new byte[128];
			// The array is filled from the end: i = 0 reads the last token into signed[127], and i
			// = 127 reads token length-128 into signed[0], so byte order is kept.
			for(int i=0;i<128;i++){
				// parseInt on a two-digit hex token gives 0 to 255, and the cast stores it as a
				// signed byte, for example "FF" becomes -1.
				int x = Integer.parseInt(pieces[pieces.length-1-i], 16)&0xFF;
				signed[127-i] = (byte)x;
			}
			ConsoleLogger.logBinary("signed", signed);
			
			// the bytes between the 4-byte header and the signature are the plain text
			byte[] plain = new byte[pieces.length - 4 - 128];
			// With 140 tokens, plain gets 140 - 4 - 128 = 8 bytes, from tokens 4 to 11. Fewer than
			// 132 tokens gives a negative size and a NegativeArraySizeException.
			int length = pieces.length-128;
			for(int i=4;i<length;i++){
				int x = Integer.parseInt(pieces[i], 16)&0xFF;
				plain[i - 4] = (byte)x;
			}
			
			
			ConsoleLogger.logBinary("plain", plain);
			
			// Decrypting with the public key under PKCS#1 padding strips the padding and returns
			// the block the private key produced.
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, pk);
			byte[] ds = c.doFinal(signed);
			ConsoleLogger.logBinary("decrypt rsa", ds);
			
			// SHA-1 of the plain bytes, logged so it can be compared with the decrypted block.
			MessageDigest md = MessageDigest.getInstance("sha1");
			byte[] sha1 = md.digest(plain);
			ConsoleLogger.logBinary("digest", sha1);
			NetSignService s = NetSignService.getInstance("192.168.2.150", 40019, null);
			PBCAgent.initialize(new NetSignService[] {s});
			// Verification is against the PublicKey itself rather than a certificate.
			NetSignAgent.rawVerify(plain, signed, null, pk);
			System.out.println("verify successed");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void testCQNS(){
		try{
			FileInputStream in = new FileInputStream("D:\\TEMP\\cqnsh\\public.cer");
			byte[] pubkbs = new byte[in.available()];
			in.read(pubkbs);
			ConsoleLogger.logBinary("pubk", pubkbs);
			RSAKeyParameters kp = (RSAKeyParameters)PublicKeyFactory.createKey(pubkbs);
			RSAPublicKeySpec pks = new RSAPublicKeySpec(kp.getModulus(),kp.getExponent());
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey pk = kf.generatePublic(pks);
			
			in = new FileInputStream("D:\\TEMP\\cqnsh\\signed.txt");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			// signed.txt holds the signature as Base64 text, which is decoded here to raw bytes.
			byte[] signed = Base64.decode(bs);
			ConsoleLogger.logBinary("signed", signed);
			
			in = new FileInputStream("D:\\TEMP\\cqnsh\\plain.txt");
			byte[] plain = new byte[in.available()];
			in.read(plain);
			ConsoleLogger.logBinary("plain", plain);
			
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, pk);
			byte[] ds = c.doFinal(signed);
			ConsoleLogger.logBinary("decrypt rsa", ds);
			
			MessageDigest md = MessageDigest.getInstance("sha1");
			byte[] sha1 = md.digest(plain);
			ConsoleLogger.logBinary("digest", sha1);
			NetSignService s = NetSignService.getInstance("192.168.2.150", 40019, null);
			PBCAgent.initialize(new NetSignService[] {s});
			NetSignAgent.rawVerify(plain, signed, null, pk);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testDetachedSign(){
		try{
			// Connections come from NetSignAgentRes.initConnections rather than from a
			// NetSignService array passed to an agent.
			NetSignAgentRes.initConnections("192.168.2.150", 40019, 10, 0);
			NetSignResult result = NetSignAgent.detachedSignature("1111".getBytes(), null, null, false);
			// The same result field is logged as bytes and then printed as a string.
			ConsoleLogger.logBinary("result", result.getByteArrayResult("Base64_Signed_Text"));
			System.out.println(result.getStringResult("Base64_Signed_Text"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testGenCert(){
		FileInputStream in = null;
		try {
			in = new FileInputStream("d:/TEMP/5year.cer");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			PBCAgent.generateCert(bs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The stream is closed only if it was opened; a failed close is printed, not rethrown.
			try{
				if(in != null) in.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
