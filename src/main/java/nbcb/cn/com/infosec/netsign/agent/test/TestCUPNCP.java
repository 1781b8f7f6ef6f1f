/*
 * Calls PBCAgent2G's CUPNCP methods, plus rawSign and clientDebug, on a sign server reached
 * through connectServer. testSign signs a short byte string with the signdn certificate and
 * verifies it back, using the same DN and fourth argument. testVerify checks a preset signature
 * over a UTF-8 XML message, passing a serial number string where testSign passes a DN. encdn is
 * the same string as signdn, so testEnc uses the signing certificate's DN. main runs only
 * testSign.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

public class TestCUPNCP{

	private static String signdn = "C=cn,O=INFOSEC Technologies RSA,CN=10year";
	private static String encdn = signdn;
	
	public static void main(String[] args) throws Exception{
		testSign();
	}
	
	private static PBCAgent2G connectServer() {
        PBCAgent2G agent = new PBCAgent2G();
        agent.openSignServer("10.20.61.171", 10001, "12345678");
		return agent;
	}
	private static void testClientDebug(){
		PBCAgent2G agent = connectServer();
		
		// Sends fixed message bytes to the server. Nothing is read back except what the agent
		// keeps.
		agent.clientDebug("a debug msg".getBytes());

		agent.closeSignServer();		
	}
	private static void testVerify() throws Exception{
		PBCAgent2G agent = connectServer();
		// The bytes are taken explicitly as UTF-8, so the non-ASCII parts of the message encode
		// the same way on any platform default charset, as a signature check over bytes requires.
		byte[] plain = ("<root><MsgHeader><MsgVer>1000</MsgVer><SndDt>2017-08-10T10:55:10</SndDt><Trxtyp>0001</Trxtyp><IssrId>00010000</IssrId><Drctn>11</Drctn><SignSN>4000370700</SignSN><EncSN></EncSN><EncKey></EncKey><MDAlgo>1</MDAlgo><SignEncAlgo>1</SignEncAlgo><EncAlgo></EncAlgo></MsgHeader><MsgBody><BizTp>100001</BizTp><TrxInf><TrxId>0810105510000051</TrxId><TrxDtTm>2017-08-10T10:55:10</TrxDtTm><SettlmtDt>2017-08-10</SettlmtDt><TrxAmt></TrxAmt></TrxInf><RcverInf><RcverAcctIssrId>03039200</RcverAcctIssrId><RcverAcctId>6288888888888888</RcverAcctId><RcverNm>王明</RcverNm><IDTp>01</IDTp><IDNo>110101199001010000</IDNo><MobNo>13000000000</MobNo></RcverInf><SensInf></SensInf><SderInf><SderIssrId>W0ACQ001</SderIssrId><SderAcctIssrId>W0ACQ001</SderAcctIssrId><SderAcctIssrNm>测试机构</SderAcctIssrNm></SderInf><CorpCard><CorpName></CorpName><USCCode></USCCode></CorpCard><ProductInf><ProductTp>00000000</ProductTp><ProductAssInformation>银联在线支付</ProductAssInformation></ProductInf><MrchntInf><MrchntNo></MrchntNo><MrchntTpId></MrchntTpId><MrchntPltfrmNm></MrchntPltfrmNm></MrchntInf><SubMrchntInf><SubMrchntNo></SubMrchntNo><SubMrchntTpId></SubMrchntTpId><SubMrchntPltfrmNm></SubMrchntPltfrmNm></SubMrchntInf><RskInf><deviceMode>设备型号</deviceMode><deviceLanguage>zho</deviceLanguage><sourceIP>127.0.0.1</sourceIP><MAC>00-24-7E-0A-6C-2E</MAC><devId>SEID</devId><extensiveDeviceLocation>+37.12/-121.23</extensiveDeviceLocation><deviceNumber>13888888888</deviceNumber><deviceSIMNumber>4</deviceSIMNumber><accountIDHash>456</accountIDHash><riskScore>0</riskScore><riskReasonCode>原因码</riskReasonCode><mchntUsrRgstrTm>20170711171100</mchntUsrRgstrTm><mchntUsrRgstrEmail>user@mail.example</mchntUsrRgstrEmail><rcvProvince>2900</rcvProvince><rcvCity>2900</rcvCity><goodsClass>0</goodsClass></RskInf></MsgBody></root>").getBytes("UTF-8");
		String signed="EmNWaI/JnsX9Jpt5FmujyalpkpmhYbWvElXasWyUjO9Kwsr+npFYa71r20TnVBIEHxyWssBTHT8Dxspi8kIy/w==";
	// Only the first call's result is kept and printed. The two calls after it repeat the same
	// inputs on the same agent.
	boolean ret = agent.CUPNCPRawVerify(plain, signed, "4000370700", "1");
	agent.CUPNCPRawVerify(plain, signed, "4000370700", "1");
	agent.CUPNCPRawVerify(plain, signed, "4000370700", "1");
	System.out.println("verify result:"+ret);
	agent.closeSignServer();
	}
	private static void testEnc(){
		PBCAgent2G agent = connectServer();
		final byte[] plain = "12345678952432".getBytes();
		// The returned array is read at index 0 and index 1 and printed as the key and the
		// message. This assumes it has at least two elements.
		String[] enced = agent.CUPNCPEncrypt(plain, encdn,"1");
		System.out.println("enckey:"+enced[0]);
		System.out.println("encmsg:"+enced[1]);
	}

	/**
	 * Works on an agent the caller already opened, and leaves closing it to the caller.
	 */
	private static void testSign2(PBCAgent2G agent) {
		String sig = agent.rawSign("12345678".getBytes(), signdn);
		System.out.println("returncode:"+agent.getReturnCode());
		System.out.println("sig:" + sig);
	}
	private static void testSign() {
		PBCAgent2G agent = connectServer();
		
		String sig = agent.CUPNCPRawSign("12345678".getBytes(), signdn, "0");
		System.out.println("returncode:"+agent.getReturnCode());
		System.out.println("sig:" + sig);
		
		// Checks the signature string just returned, using the same DN and fourth argument as
		// signing. The return code is printed again after this call.
		boolean ret = agent.CUPNCPRawVerify("12345678".getBytes(), sig, signdn, "0");
		System.out.println("returncode:"+agent.getReturnCode());
		System.out.println("ret:" + ret);

		agent.closeSignServer();
	}
}
