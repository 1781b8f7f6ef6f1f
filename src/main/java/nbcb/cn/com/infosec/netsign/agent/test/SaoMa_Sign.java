/*
 * Repeatedly encrypts a fixed byte string with PBCAgent2G's CUPBCP calls under one certificate
 * subject name, decrypts it, and checks that the original bytes came back. The constructor opens
 * the sign-server connection, and run1 reuses it on every pass of its endless loop. After each
 * step, getReturnCode is read to judge whether that step worked. A failed decryption or a mismatch
 * ends the whole process.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.security.cert.X509Certificate;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

public class SaoMa_Sign {
	/**
	 * Opened once in the constructor and shared by every loop pass in run1.
	 */
	PBCAgent2G agent;
	String certID = "CN=5year,O=syn080924,C=cn";
	String encdn = certID;
	String certID1 = "hello";
	 byte[] plant = ("111111111").getBytes();
	 String digestAlg = "SHA1";
	 String cert2 = "MIIDuzCCAqOgAwIBAgIFO1OkHf0wDQYJKoZIhvcNAQELBQAwSzELMAkGA1UEBhMCY24xJjAkBgNVBAoMHUlORk9TRUMgVGVjaG5vbG9naWVzIFNIQTI1NklEMRQwEgYDVQQDDAthcHBTSEEyNTZJRDAeFw0xNzEwMjYwNTE3MjlaFw0yMDA0MTMwNTE3MjlaMC4xLDAqBgNVBAMMIzA0MUAwMjIz6K+B5Lmm566h55CGMzIzMjRAMTIzMzQzeWVzMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAigRRwTY5P4NE2EZr5oP5F+aUc+/XlVIubb/+PdjWYzInWjYoEWNPyejWSKUutbV7apRYwFLKNou87b2CDDfgmleNyk8Yb5bdtU991Y+h9Fw/JGftksMsXXtWXsnoPV1adfSqcb6H5Dk9K2I9xSWJnjcIjRGKqa1Xa3mpz7A38RWqGQr0fQmfFXfnqjj/Vgs0ENCDTKQ1hCjYzJ61KCjF9+vliFX5FCzSDU83C/2hjcFW1Ic5JLPvBaaEbU0n34EvZhDAp1BlEIO/fRHHrL75xznw1jQgo95ZKsmydc9+1mMt0IdatSzVE/+gLtvFcHFx1vR0YXsrOGjB6lchBP2lHQIDAQABo4HCMIG/MB8GA1UdIwQYMBaAFH7Y1LfmJCgtU3Gj5y5LqsCj3LsYMAkGA1UdEwQCMAAwZQYDVR0fBF4wXDBaoFigVqRUMFIxDTALBgNVBAMMBGNybDUxDDAKBgNVBAsMA2NybDEmMCQGA1UECgwdSU5GT1NFQyBUZWNobm9sb2dpZXMgU0hBMjU2SUQxCzAJBgNVBAYTAmNuMAsGA1UdDwQEAwIHgDAdBgNVHQ4EFgQU3iBFoTRwGkcCfXF4YlwWO0aVSgYwDQYJKoZIhvcNAQELBQADggEBAKK3Nb/MtSTlrUS62uaJdeBLdMcBoQgQI/4piuOb8M7y4bEROCo2HON/CMbJjFLk+kpiQetAEX6NMLZhFhdiw9d/dh3a/lHICPqwKHMyc4NWeEwMSBZc7YKAUBakHTAXCWLT5fX3EONP1ae6UOw0fcVA7q/m4lSIqs9Fje3WcppeJw4uf9dkSXhRUUE1uULKjxEQ7D8FTux1Xkrs4VltNtz/+JLwqBrb7Lfblp3T6fMFab02ErCXNHSdip23caTWfqsPQA2+jRja0SsWSpEnvninytBWFETENXiacfQch7EY7lZTZXOB0H3MUxr25ovbpbG+wg/rtxz3xuQf40Advqc=";
	 String cert1 = "MIIC3TCCAoCgAwIBAgIFQAJUQCQwDAYIKoEcz1UBg3UFADBhMQswCQYDVQQGEwJDTjEwMC4GA1UECgwnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSAwHgYDVQQDDBdDRkNBIEFDUyBURVNUIFNNMiBPQ0EzMTAeFw0xNzEwMTAxMzA2NDBaFw0yMjEwMTAxMzA2NDBaMIGHMQswCQYDVQQGEwJDTjEcMBoGA1UECgwTQ0ZDQSBURVNUIFNNMiBPQ0EzMTERMA8GA1UECwwITG9jYWwgUkExGTAXBgNVBAsMEE9yZ2FuaXphdGlvbmFsLTExLDAqBgNVBAMMIzA1MUDkuIrmtbfnpajmja7kuqTmmJPmiYBAQUFBQUFBQDEwMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEiLTPIfFgmZ1cBhGUckT2iDjgPiSWA5pobuxGM0YTOjj8m2amQOrepmxH44V7WC2jVrOaMKJJEQ4mO/suW8ETIaOB+zCB+DA/BggrBgEFBQcBAQQzMDEwLwYIKwYBBQUHMAGGI2h0dHA6Ly9vY3NwdGVzdC5jZmNhLmNvbS5jbjo4MC9vY3NwMB8GA1UdIwQYMBaAFATHvPlZAWk+jDQ2IGIYPN68tbsMMAwGA1UdEwEB/wQCMAAwOAYDVR0fBDEwLzAtoCugKYYnaHR0cDovLzIxMC43NC40Mi4zL09DQTMxL1NNMi9jcmwxNDYuY3JsMA4GA1UdDwEB/wQEAwIGwDAdBgNVHQ4EFgQUIVr8yEOqcsEx48dfk8/YQNpYcD0wHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAwGCCqBHM9VAYN1BQADSQAwRgIhAIPdt4sdDU5eNSX4iN4F/XJKfGaS+8wj15M+W7wa45jWAiEApXBSvreFyFQdDA3OOhxdT+RmxhsDk0Ewri5pfp9R6Zs=";
	 String bankcode = "ECDS1";
	 X509Certificate cert;
	public static void main(String[] args){
		SaoMa_Sign sign = new SaoMa_Sign();
		sign.run1();
	}
	/**
	 * A connection failure is only printed, so the object is still built and run1 starts
	 * regardless.
	 */
	public SaoMa_Sign(){
		try{
			agent = new PBCAgent2G();
			agent.openSignServer("10.20.85.34", 20014, "111");//根据实际场景配置
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void run1(){
		while(true){
			try{
				long start = System.nanoTime();
				// Prints the default encoding, which the new String calls below use to turn bytes
				// into text.
				System.out.println(System.getProperty("file.encoding"));
				String enced = agent.CUPBCPEncrypt(plant, certID);
				// A negative code means failure; an encryption failure is only printed, and the
				// loop still goes on to decrypt whatever enced holds.
				if(agent.getReturnCode()>-1){
					System.out.println("cipher text:"+enced);
				}else{
					System.out.println("encrypt failed:"+agent.getReturnCode());
				}
				// Uses the same subject name as the encryption, so the round trip needs the
				// matching key for that certificate.
				byte[] plain = agent.CUPBCPDecrypt(enced, certID);
				if(agent.getReturnCode()>-1){
					System.out.println("plain text:"+new String(plain));
				}else{
					System.out.println("decrypt failed:"+agent.getReturnCode());
					// A failed decryption stops the process, which is the only way out of the loop
					// besides the mismatch below.
					System.exit(0);
				}
				// Both sides are compared as strings decoded with the default encoding; for the
				// nine-digit input this succeeds only if the decrypted bytes equal the original.
				if((new String(plant)).equals(new String(plain))){
					System.out.println("扫码支付解密成功！");
				}else{
					System.out.print("decrypt failed");
					System.exit(0);
				}
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		}
	}
}
