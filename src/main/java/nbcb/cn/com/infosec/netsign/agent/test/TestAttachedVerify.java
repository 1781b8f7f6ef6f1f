/*
 * Loads agent settings from a properties file, initializes the static NetSignAgent, then runs
 * attached signing and verification. init must run first, because test and testVerify both call
 * static NetSignAgent methods that rely on that setup. main runs init and then testVerify, which
 * checks the preset Base64 signed text held in signedtextB64. test signs a short plaintext first
 * and overwrites signedtextB64 with the new result, so a later testVerify in the same run would
 * check that new value instead.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;

public class TestAttachedVerify {

	/**
	 * Wraps the file stream in a PropertyResourceBundle and passes the bundle to
	 * NetSignAgent.initialize. Any exception, including a missing file, is only printed, and
	 * control returns to the caller as normal.
	 */
	public static void init(){
		FileInputStream in;
		try {
			in = new FileInputStream("D:\\WORK\\myjava\\infosec\\netsign\\PBC2_COM_NetSign\\netsignagent.properties");
			PropertyResourceBundle res = new PropertyResourceBundle(in);
	        NetSignAgent.initialize(res);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the Base64 signed message that testVerify checks. It is not final because test
	 * replaces it with a freshly signed value.
	 */
	private static String signedtextB64="MIIGawYJKoZIhvcNAQcCoIIGXDCCBlgCAQExDzANBglghkgBZQMEAgEFADBPBgkqhkiG9w0BBwGgQgRAY2JkZGRiOGU4NDIxYjIz" + 
"NDk4NDgwNTcwZDdkNzUzMzA1MzhhNjg4MmY1ZGZkYzNiNjQxMTVjNjQ3ZjMzMjhjNKCCBFowggRW" + 
"MIIDPqADAgECAgVAAwIFEjANBgkqhkiG9w0BAQsFADBdMQswCQYDVQQGEwJDTjEwMC4GA1UEChMn" + 
"Q2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQDExNDRkNBIEFD" + 
"UyBURVNUIE9DQTMxMB4XDTE4MDEzMDA2NTMyNFoXDTE5MDEzMDA2NTMyNFowfzELMAkGA1UEBhMC" + 
"Q04xETAPBgNVBAoTCE9DQTMxUlNBMQ4wDAYDVQQLEwVvY2EzMTEZMBcGA1UECxMQT3JnYW5pemF0" + 
"aW9uYWwtMjEyMDAGA1UEAwwpMDUxQOS6uuihjOWPjea0l+mSseWxgF90ZXN0X3JzYUBaMTExMTEx" + 
"QDEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCk/LxYdkiFuEWS/8TyaN6Q7AVOi/ET" + 
"FED+Po19HAefOIcQfmmZVpu576+W/I0AmR3+a4O9Oxo+IBugo50aa3PyDYvfgREnGlUhqOC2SPUq" + 
"vHBxdhK4sWDPrGMi1evZTY1cf4Vy3aLz9JvhRvXZtDHbkZ/M8uhTVKHuIpBVGl1nOC5/cfdQE+Pe" + 
"pochs1IwdOsZYRv/b9Xx5rjt1perdeBeNBs8DUqqGy+UJc7CCKRtFkZVuF5nRhgHAj278XneFQvs" + 
"lXlVI+A9C7L63zNpoRiM7nXr1gdDkKYY4qu6c1bkuLhB825QT+OMG9l2FNkr+HoRdS+T5x+6j9Qz" + 
"ENR+0xjFAgMBAAGjgfowgfcwPwYIKwYBBQUHAQEEMzAxMC8GCCsGAQUFBzABhiNodHRwOi8vb2Nz" + 
"cHRlc3QuY2ZjYS5jb20uY246ODAvb2NzcDAfBgNVHSMEGDAWgBSaPbSuZVj7zloFeCagbSsEhrrG" + 
"7DAMBgNVHRMBAf8EAjAAMDcGA1UdHwQwMC4wLKAqoCiGJmh0dHA6Ly8yMTAuNzQuNDIuMy9PQ0Ez" + 
"MS9SU0EvY3JsMjkuY3JsMA4GA1UdDwEB/wQEAwIDyDAdBgNVHQ4EFgQUhXpMBP4LM6Au2CZrTbg4" + 
"4Kxl9EAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMA0GCSqGSIb3DQEBCwUAA4IBAQCJ" + 
"64LgjHD0d6VxjNQqqXsPcFcvaAVToG3rH52tvq4daTTFiPiuGLWLSRyHd7y+7kYJnfSV/kFwPZfM" + 
"FlROSJiXg/6wY208PzcvZUFppUg1yw576VlrcRBFwlRX5TAxbVbaPLBKJesXVaPxZYUZO4f3bfxT" + 
"BQ1ff4xbuAuCDfIU8qHzVW45aOfMrU4oNVL5eAbAujwpDAihBTwBqeek/corZ9ikMsJG9rf1Ciq" + 
"JGr6XJz3v0kbRcSZEsQMbcTYjoY9siZv+dQbyUdsaBlEjxd4S2zCd+cTDWfMzRyXErC6DxUOSEZ8" + 
"JYlJP87xsgYyNhmBhMqLOUFOOodzutos7/BQyMYIBkTCCAY0CAQEwZjBdMQswCQYDVQQGEwJDTjEw" + 
"MC4GA1UEChMnQ2hpbmEgRmluYW5jaWFsIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRwwGgYDVQQD" + 
"ExNDRkNBIEFDUyBURVNUIE9DQTMxAgVAAwIFEjANBglghkgBZQMEAgEFADANBgkqhkiG9w0BAQsF" + 
"AASCAQBwEWdvgnX5Te/34bXsOVFZ/1taTmQhsbA93AU67W0ePKFinrgGEtF05ZZkZNgTRWmw8QAD" + 
"ZbKqpCEhy8acsotkaZIh1yo4R2SGiE0cbKVz/XtCkJzbAMdl1boCYnXeJx4PMr09oz/Xpq2aOpAl" + 
"Odr9Pc4Q9UIm8dEIuS4ca4fLMLRAhHLx5Z1ZDOUfcUZ4VFXfIwfuN+sXN4Qm1eyQPdEsusQZf43X" + 
"OGbMemA9bkr59xucheUE7BTQgJgFnS+a2B/iYMgCpkZpakVrLezjV+nCNa2XEiwMbOfE5YvBzoPK" + 
"nldihPU1mB6L02Tpf/JFYZ7TOaQMJy9aBBnBCkc5TYv7";	
	
	/**
	 * Round trip: signs the bytes with the certificate chosen by the DN string, keeps the Base64
	 * signed text, verifies it, and prints the plaintext carried inside it.
	 */
	public static void test() throws Exception{
		
        NetSignResult nsr = NetSignAgent.attachedSignature("11111111".getBytes(),"CN=revoked,O=info",null,false);
        signedtextB64 = nsr.getStringResult("Base64_Signed_Text");
        nsr = NetSignAgent.attachedVerify(signedtextB64,null,false);
        // The generic getter returns the embedded plaintext under Byte_Array_Plain_Text, so it
        // needs a cast to byte[] before it can be turned into a String.
        System.out.println(new String((byte[])nsr.getResult("Byte_Array_Plain_Text")));
	}
	
	public static void testVerify() throws Exception{		
        // Unlike test, this passes true as the last argument. It reads the plaintext through the
        // typed byte-array getter, so no cast is needed.
        NetSignResult nsr = NetSignAgent.attachedVerify(signedtextB64,null,true);
        byte[] plaintext = nsr.getByteArrayResult("Byte_Array_Plain_Text");
        System.out.println(new String(plaintext));
	}
	
	public static void main(String args[]) throws Exception{
		init();
		testVerify();
	}
}
