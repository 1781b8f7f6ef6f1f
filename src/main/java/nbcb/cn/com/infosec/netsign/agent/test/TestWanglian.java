/*
 * Exercises the agent's envelope calls against a running sign server. Each test gets a PBCAgent2G
 * from connectServer or builds its own, makes an envelope, decrypts it on the same connection and
 * prints getReturnCode after each call. The array form returns Base64 strings: entry 0 is printed
 * as the encrypted key and the rest as messages. The stream form writes ciphertext to an output
 * stream and returns the envelope string that decryption needs. readCrypto, readFile and writeFile
 * print exceptions and return null or false instead of throwing, and main runs testEnc only.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;
import nbcb.cn.com.infosec.netsign.crypto.util.Base64;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class TestWanglian {
	/**
	 * encdn reuses this DN, so the same subject serves both for making and for decrypting
	 * envelopes.
	 */
	private static String signdn="O=infosec,CN=sm2_rev";
	private static String encdn=signdn;

	public static void main(String[] args) throws Exception {
		testEnc();
	}
	private static PBCAgent2G connectServer(){
		// Uses the int-port overload; tests that build their own agent pass the port as a String.
		// The caller owns the agent and must call closeSignServer.
		PBCAgent2G  agent=new PBCAgent2G();
		agent.openSignServer("10.20.89.240", 10001, "PASSWORD_PLACEHOLDER");
		return agent;
	}
	
	private static void testEncFile(){
		// isDebug is static, so once set here it stays on for every later call in the JVM.
		ConsoleLogger.isDebug=true;
		PBCAgent2G  agent=connectServer();
		FileInputStream in=null;
		FileOutputStream out=null;
		
		try {
			in=new FileInputStream("d:\\temp\\1.pdf");
			out=new FileOutputStream("d:\\temp\\1.pdf.cipher");
			// The returned envelope string is needed, together with the cipher file, for the
			// decrypt step below.
			String env=agent.makeWangLianEnvelope(in, encdn, "AES", out);
			System.out.println(env);
			// Both streams are closed before the cipher file is reopened for reading, so the
			// ciphertext is fully written and the handle released first.
			in.close();
			out.close();
			System.out.println("encrypt "+agent.getReturnCode());
			
			in=new FileInputStream("d:\\temp\\1.pdf.cipher");
			out=new FileOutputStream("d:\\temp\\2.pdf");
			agent.decryptWangLianEnvelope(env, in, encdn, out);
			in.close();
			out.close();
			System.out.println("decrypt "+agent.getReturnCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void testEnc(){
		PBCAgent2G  agent=connectServer();
		// Only entries 0 and 2 are filled; entry 1 stays null, so the envelope call gets a gap in
		// the middle of the array.
		byte[][] gs=new byte[3][];
		gs[0]="123123".getBytes();
		gs[2]="qwefsadfs".getBytes();
		String[] enced=agent.makeWangLianEnvelope(gs,encdn,"SM4");
		System.out.println(agent.getReturnCode());
		for (int i = 0; i < enced.length; i++) {
			System.out.println(i+":"+enced[i]);
		}
		// drop one ciphertext to check decryption with a missing entry
		enced[2]=null;
		
		byte[][]plain=agent.decryptWangLianEnvelope(enced,encdn);
		System.out.println(agent.getReturnCode());
		// new String throws NullPointerException on a null entry, so this loop assumes every
		// returned entry is non-null.
		for(int i=0;i<plain.length;i++){
			System.out.println(i+":"+new String(plain[i]));
			
		}
		
		agent.closeSignServer();
	}
	private static void testDec(){
		String[] enctexts=new String[]{"",
				"loan.csv","loan_rate.csv","open.csv","repay.csv","repay_item.csv","repay_plain.csv"
				};
		// Entry 0 is a fixed Base64 value; entries 1 to 6 start as file names that the loop
		// replaces with the Base64 of each file's bytes.
		enctexts[0]="MMXLP3/ej/1lGMYQP2uV51wYoFbzpmMrXEIL9BVgwLVT1+PK78nU9kdhQN0nt6Gv5UuMNxn492G2F68b04bCB7mV6OSclDSCHZwGSdLP6Lad1M2kg3HJWpPiUVDboH4THSjtTqEXDSWifwaR3dHm+geqxKN1QeSq8HJKL7Csml4ldPHGhskMfN7ahGLznbuXs5GyLyyU/BHvz0vBPEfCqbwaMOnRv9PF1pGsvmxgUVv49WH/TNxTYPFflOTWVkVKyc0wg72YIbbJ0PF3wUTioV/cAT13vAIzr1jFpSecQmL+mxAtZ32uZcZbyRPHUhMDZ0BlbkthyqHAOWssoDJyeQ==";
		for(int i=1;i<enctexts.length;i++){
			enctexts[i]=readCrypto(enctexts[i]);
			// A failed read returns before any connection is opened, so nothing needs closing.
			if(enctexts[i]==null){
				System.out.println("read file failed");
				return;
			}
		}
		
		PBCAgent2G  agent=null;
		try{
			agent=connectServer();
			byte[][] plaintexts=agent.decryptWangLianEnvelope(enctexts,"6f45ca10292e00028a78");
			// A negative code is treated as failure; the finally block still closes the server.
			if(agent.getReturnCode()<0){
				return;
			}
			for (int i = 0; i < plaintexts.length; i++) {
				System.out.println(new String(plaintexts[i]));
			}
		}finally{
			if(agent!=null)
				agent.closeSignServer();
		}
	}
	
	private static void testWangLianEnvelope() {
		String certid="sm2_rev";
		String encAlg="SM4";
		PBCAgent2G agent1=new PBCAgent2G();
		agent1.openSignServer("10.20.89.240", "10001","PASSWORD_PLACEHOLDER");
		byte[] plain1="111111112222222233333333".getBytes();
		byte[] plain2="sdjkwqpfpio".getBytes();
		byte[] plain3="asdfoiweqjefpo91208934".getBytes();
		byte[][] plain=new byte[][]{plain1,plain2,plain3};
		
		
		// For three inputs, index 0 of the result is printed as the encrypted key and indexes 1 to
		// 3 as the encrypted messages.
		String[] envelope=agent1.makeWangLianEnvelope(plain, certid, encAlg);
		System.out.println("ret:"+agent1.getReturnCode());
		System.out.println("encedkey:"+envelope[0]);
		for (int i = 1; i < envelope.length; i++) {
			System.out.println("encedmsg("+i+"):"+envelope[i]);
		}
		
		byte[][] deced=agent1.decryptWangLianEnvelope(envelope, certid);
		
		System.out.println("ret:"+agent1.getReturnCode());
		for (int i = 0; i < deced.length; i++) {
			System.out.println("plain("+(i+1)+"):"+new String(deced[i]));
			// deced[i] must equal plain[i], although the label prints plain(i+1); on a mismatch
			// System.exit ends the JVM before closeSignServer runs.
			if(!Arrays.equals(deced[i], plain[i])){
				System.out.print("decrypt failed");
				System.exit(0);
			}
		}
		
		agent1.closeSignServer();
	}
	private static String readCrypto(String file){
		FileInputStream in=null;
		try {
			in=new FileInputStream(file);
			// The buffer is sized from available() and filled by one read; the bytes come back
			// Base64 encoded, and any exception yields null, which testDec checks.
			byte[] c=new byte[in.available()];
			in.read(c);
			return Base64.encode(c);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void testWangLianEnvelope2() {
		String certid="sm2_rev";
		String encAlg="SM4";
		PBCAgent2G agent1=new PBCAgent2G();
		agent1.openSignServer("10.20.89.240", "10001","PASSWORD_PLACEHOLDER");
		String srcFile="d:/1.txt";
		
		
		// readFile returns null on failure, and that null becomes the single plaintext entry.
		byte[] plain1=readFile(srcFile);
		byte[][] plain=new byte[][]{plain1};
		
		
		String[] envelope=agent1.makeWangLianEnvelope(plain, certid, encAlg);
		System.out.println("ret:"+agent1.getReturnCode());
		System.out.println("encedkey:"+envelope[0]);
		
		String chipherFile="d:/1.txt.cipher";
		// Writes the decoded first message as raw bytes to the cipher file, which is then read
		// back and Base64 encoded into cipherText.
		writeFile(Base64.decode(envelope[1]), chipherFile);
		
		String cipherText=Base64.encode(readFile(chipherFile));
		String[] cipher=new String[]{envelope[0],cipherText};
		
		// Decrypts the envelope array exactly as makeWangLianEnvelope returned it.
		byte[][] deced=agent1.decryptWangLianEnvelope(envelope, certid);
		System.out.println("ret:"+agent1.getReturnCode());
	
		writeFile(deced[0], "d:/2.txt");
		
		agent1.closeSignServer();
	}
	
	private static byte[] readFile(String file){
		FileInputStream in=null;
		try {
			in=new FileInputStream(file);
			// Same single read as readCrypto, but returns the raw bytes instead of Base64.
			byte[] c=new byte[in.available()];
			in.read(c);
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static boolean writeFile(byte[] content,String file){
		FileOutputStream out=null;
		try {
			// Creating the stream truncates an existing file; the method returns true after write
			// and flush, false after printing any exception, and closes the stream either way.
			out=new FileOutputStream(file);
			out.write(content);
			out.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(out!=null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
