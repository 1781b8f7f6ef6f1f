package example;

import nbcb.cn.cncc.bbms.common.X509CertInfo;
import nbcb.cn.cncc.bbms.sign.InfosecSignatureServiceImpl;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;

/**
 * Signs its argument attached and verifies it with the server named in netsignagent.properties, then does the bank
 * host's part of the CNCC plug-in (P7 sign and verify) against the same server.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		byte[] text = (args.length > 0 ? args[0] : "hello NetSign").getBytes("UTF-8");

		NetSignAgent.initialize();
		NetSignResult signed = NetSignAgent.attachedSignature(text, null, null, false);
		NetSignResult verified = NetSignAgent.attachedVerify(signed.getByteArrayResult("Base64_Signed_Text"), null, true);
		System.out.println("signed by " + verified.getStringResult("Sign_Subject") + ", serial "
				+ verified.getStringResult("Sign_Ser_Number"));
		System.out.println("content: " + new String(verified.getByteArrayResult("Byte_Array_Plain_Text"), "UTF-8"));

		// the stand-in runs without an API password, so any one does
		InfosecSignatureServiceImpl host = new InfosecSignatureServiceImpl();
		String p7 = host.p7SignMsg(text, null, "", "127.0.0.1", 40019);
		X509CertInfo info = host.p7VerifySignMsg(text, p7, "127.0.0.1", 40019, "");
		if (info == null) {
			System.out.println("plug-in failed: " + host.getReturnCode());
			return;
		}
		System.out.println("plug-in signer " + info.getDn() + ", serial " + info.getSn());
	}
}
