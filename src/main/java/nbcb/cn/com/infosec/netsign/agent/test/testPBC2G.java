/*
 * Runs scenarios against a remote signing server through PBCAgent2G, one private static method per
 * scenario. Each scenario opens a connection with host, port and password, runs one family of
 * operations (digest, raw, hash or detached signing and verification, envelope creation and
 * decryption, server info), then prints the output and the agent's return code. getReturnCode
 * reports the most recent call on that agent, so it is read right after the call it describes. The
 * round-trip scenarios compare decrypted bytes with the original plaintext. main calls only
 * testRAW.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgentRes;
import nbcb.cn.com.infosec.netsign.agent.PBCAgent2G;

public class testPBC2G {
	/**
	 * 构造函数
	 */
	public testPBC2G() {
	}

	public static void main(String[] args) throws Exception {
		// Only this scenario runs, so to exercise another method replace this call.
		testRAW();
	}

	private static void testDigest() throws Exception {
		PBCAgent2G agent = new PBCAgent2G();
		// The port is passed as an int here, while the other scenarios use the String overload of
		// openSignServer.
		agent.openSignServer("10.20.89.240", 10001, "11111111");
		// One open connection serves all three digest calls; only the algorithm name differs
		// between them.
		String digest = agent.messageDigest("11111111".getBytes(), "SHA1");
		System.out.println(digest);
		digest = agent.messageDigest("11111111".getBytes(), "SHA256");
		System.out.println(digest);
		digest = agent.messageDigest("11111111".getBytes(), "SM3");
		System.out.println(digest);
		agent.closeSignServer();
	}

	/**
	 * 测试PCAC加解密
	 */
	private static void testPCAC() throws Exception {
		String certid = "5year";
		String encAlg = "AES";
		
		 PBCAgent2G agent1 = new PBCAgent2G();
		 agent1.openSignServer("10.20.89.240", "10001", "11111111");

		byte[] plain1 = "12312323foijsdfwqwqef".getBytes();
		byte[][] plain = { plain1 };

		// 生成信封
		System.out.println(System.currentTimeMillis());
		// The printing below treats element 0 as the encrypted key and elements 1 onward as
		// encrypted messages.
		String[] envelope = agent1.makePCACEnvelope(plain, certid, encAlg);
		System.out.println(System.currentTimeMillis());

		System.out.println(new StringBuffer("ret:").append(
				agent1.getReturnCode()));
		System.out.println(new StringBuffer("encedkey:")
				.append(envelope[0]));
		for (int i = 1; i < envelope.length; i++) {
			System.out.println(new StringBuffer("encedmsg(").append(i).append(
					"):").append(envelope[i]));
		}

		// The whole envelope array goes back with the same certid and encAlg, and one byte[] per
		// message is expected back.
		byte[][] deced = agent1.decryptPCACEnvelope(envelope, certid, encAlg);

		System.out
				.println(new StringBuffer("ret:").append(agent1.getReturnCode()));

		for (int i = 0; i < deced.length; i++) {
			System.out.println(new StringBuffer("plain(").append(i + 1).append(
					"):").append(new String(deced[i])));
			// deced[i] is compared with plain[i] by index, so deced must be no longer than plain.
			// With the single plaintext here, deced must have exactly one element.
			if (!Arrays.equals(deced[i], plain[i])) {
				System.out.print("decrypt failed");
				// Exits the JVM at the first mismatch, so later messages are not checked and
				// closeSignServer is not reached.
				System.exit(0);
			}

		}

		agent1.closeSignServer();
	}

	/**
	 * 测试HASH签名
	 */
	private static void testSignHash() throws Exception {
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("10.20.89.240", "10001", "11111111");
		// The hash is computed locally with the JDK, so the algorithm name given to rawSignHash
		// and rawVerifyHash has to match the one used here. SHA1 yields a 20-byte digest.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] digest = md.digest("11111111".getBytes());

		String signed = agent1.rawSignHash(digest, "CN=5year,O=syn080924,C=cn", "SHA1");
		System.out.println(signed);

		// Verification reuses the same digest bytes and subject DN that produced the signature.
		boolean verify = agent1.rawVerifyHash(digest, signed,
				"CN=5year,O=syn080924,C=cn", "SHA1");
		System.out.println(new StringBuffer("verify:").append(verify));

	}

	/**
	 * 测试获取服务器信息
	 * 
	 */
	private static void testGetServerInfo() {
		// 初始化
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("10.20.89.163", "10001", "11111111");

		System.out.println(agent1.getServerInfo("cavium"));

		// 打印返回状态
		System.out.println(agent1.getReturnCode());
	}

	/**
	 * 测试旺链信封解密
	 */
	private static void testWangLianEnvelopeCMB() {
		String certid = "C=cn,ST=GuangDong,L=ShenZhen,O=CMB,OU=IT,CN=C1030844001362";
		PBCAgent2G agent1 = new PBCAgent2G();

		agent1.openSignServer("10.20.89.240", "10001", "11111111");


		// The envelope is laid out as makeWangLianEnvelope produces it: element 0 is the key part
		// and element 1 is the message part, both as Base64 text.
		String envelope[] = {
				"EIOuacPzkBhMJSk/HJESvsBTjM/5IGadqqijO5xZHiWMQZXqbx6T8v1EWMgPxNDowm1mR7D0Mdq3xeXElPODgnT2KkiNn+ONT4XfVgoCag+js13gzqt/OVpm6w6UucRyzjXY5EpRStwn47CtKVnLqt3BNkty/+EjxU2y8acRRRDx91gAKLETj/Jy5ISxzNNvsr7U0V0QC7357257ddg+IDV1A0HftnmmOvkI22iFImBQskn/Q9hyrhpetqIeIrRWMheUECtgTx4lmN8OC/G1YI3TF7gKDHm+",
				"kRlRk6oMHIHxo+Jg4O4mICF+Ehy9Ms7B9v0+vfQUvDQ=", };

		// Unlike the PCAC variant, this decryption takes no algorithm argument.
		byte[][] deced = agent1.decryptWangLianEnvelope(envelope, certid);

		System.out.println(agent1.getReturnCode());

		System.out.println(new String(deced[0]));
	}

	/**
	 * 测试旺链信封
	 */
	private static void testWangLianEnvelope() {
		String certid = "5year";
		String encAlg = "AES";

		PBCAgent2G agent1 = new PBCAgent2G();

		agent1.openSignServer("10.20.89.163", "10001", "11111111");

		byte[] plain1 = "12312323foijsdfwqwqef".getBytes();
		byte[][] plain = { plain1 };

		// 生成旺链信封
		System.out.println(System.currentTimeMillis());
		String[] envelope = agent1.makeWangLianEnvelope(plain, certid, encAlg);
		System.out.println(System.currentTimeMillis());

		System.out.println(new StringBuffer("ret:").append(
				agent1.getReturnCode()));

		System.out.println(new StringBuffer("encedkey:")
				.append(envelope[0]));
		for (int i = 1; i < envelope.length; i++) {
			System.out.println(new StringBuffer("encedmsg(").append(i).append(
					"):").append(envelope[i]));
		}

		byte[][] deced = agent1.decryptWangLianEnvelope(envelope, certid);

		System.out
				.println(new StringBuffer("ret:").append(agent1.getReturnCode()));

		for (int i = 0; i < deced.length; i++) {
			System.out.println(new StringBuffer("plain(").append(i + 1).append(
					"):").append(new String(deced[i])));
			if (!Arrays.equals(deced[i], plain[i])) {
				System.out.print("decrypt failed");
				System.exit(0);
			}

		}

		agent1.closeSignServer();
	}

	/**
	 * 测试单证书
	 */
	private static void testRAWwithDigest() {
		String certid = "O=infosec,CN=sm2_rev";

		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("10.20.89.240", "10001", "11111111");

		String signed = agent1.rawSign("1".getBytes(), certid, "SM3");
		System.out.println(new StringBuffer("ret:").append(
				agent1.getReturnCode()));
		System.out.println(signed);

		boolean verified = agent1.rawVerify("1".getBytes(), signed, certid, "SHA1");
		System.out.println(verified);

		// 关闭连接
		agent1.closeSignServer();
	}

	/**
	 * 测试单证书验签
	 */
	private static void testRAWVerify() {
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("192.168.2.248", "40019", "123");

		// The boolean result is not used; the outcome is read from getReturnCode instead.
		agent1.rawVerify("1".getBytes(),
				"MEQCIIZYPHBfJ6BebSLoeCV7mnXdw2Uzzy9ivFu6mRLwuQ3SAiB+X25gtBxxG8BucdLsgqHhgpkbghGqMdhrN8hOcEPXtQ==",
				"testuser3");
		System.out.println(agent1.getReturnCode());

		// 关闭连接
		agent1.closeSignServer();
	}

	/**
	 * 测试游离签名验证
	 */
	private static void testDetachedVerify() throws Exception {
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("192.168.2.248", "40019", "123");

		int length = 0;
		String signed = null;

		// The file's contents, decoded as a String, serve as the detached signature checked
		// against the data "1".
		FileInputStream in = new FileInputStream("D:\\TEMP\\pbc\\CIPS\\Detached.txt");
		byte bs[] = new byte[in.available()];
		in.read(bs);
		System.out.println(new String(bs));

		// 测试游离签名
		agent1.dettachedVerify("1".getBytes(), new String(bs));

		System.out.println(agent1.getReturnCode());

		agent1.closeSignServer();
	}


	/**
	 * 测试游离签名
	 */
	private static void testDetachedSign() throws Exception {
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("192.168.2.248", "40019", "123");
		
		int length = 0;
		String signed = null;
			signed = agent1.unstandardDettachedSign("1".getBytes(), "C=cn,O=infosec,CN=testuser3",
					"PBCSHLC");

			// length starts at 0, so the single pass sets it from this signature and the
			// inequality check below cannot be true.
			if (length == 0)
				length = signed.length();
			if (length != signed.length()) {
				System.out.println(signed);
			}

			// 验证游离签名
			agent1.unstandardDettachedVerify("1".getBytes(), signed, "PBCSHLC");
			System.out.println(agent1.getReturnCode());
			
			// The signature text's bytes are written to disk as they are.
			FileOutputStream out = new FileOutputStream("D:\\TEMP\\pbc\\CIPS\\1.p7b");
			out.write(signed.getBytes());
			out.flush();
			out.close();
		agent1.closeSignServer();
	}

	/**
	 * 测试单证书
	 */
	private static void testRAW() {
		PBCAgent2G agent1 = new PBCAgent2G();
		agent1.openSignServer("10.20.88.251", "10001", "11111111");

		int length = 0;
		String signed = null;
		signed = agent1.rawSign("1".getBytes(),
				"CN=20171124_SM2（信安世纪）,C=CN");
		System.out.println(signed);
	}

	/**
	 * 测试未标准化游离签名
	 */
	private static void testUnstandardDetached() {
		PBCAgent2G agent1 = new PBCAgent2G();

		agent1.openSignServer("192.168.3.248", "8446", "123");

		// null is passed as the certificate identifier, unlike testDetachedSign, which names a
		// subject DN.
		String signed = agent1.unstandardDettachedSign("1".getBytes(), null, "PBCSHLC");
		System.out.println(agent1.getReturnCode());

		agent1.unstandardDettachedVerify("1".getBytes(), signed, "PBCSHLC");
		System.out.println(agent1.getReturnCode());

		agent1.closeSignServer();
	}

	/**
	 * 测试服务器切换
	 */
	private static void test2() {

		// 初始化
		PBCAgent2G agent1 = new PBCAgent2G();
		// These static settings are made before openSignServer so they are in effect when the
		// connection is opened.
		PBCAgent2G.setIsAutoTestServices(false);
		PBCAgent2G.setServiceTestInterval(3000L);
		PBCAgent2G.setConnectionMode(1);
		// The hosts, ports and passwords are comma-separated lists paired by position: the first
		// server uses port 40019 and the second uses 5555.
		agent1.openSignServer("192.168.2.248,192.168.2.248", "40019,5555", "11111111,11111111");
		String signed = "";

		signed = agent1
				.rawSign(
						"11111111".getBytes(),
						"C=CN,O=CFCA SM2 TEST OCA21,OU=CMBC,CN=041@ZtestSM273101@testSM273101@00000001");
		System.out.println(signed);

		agent1.rawVerify("1111111".getBytes(), signed, "testSM273101");
		System.out.println(agent1.getReturnCode());

	}

	/**
	 * 测试服务器切换-单实例
	 */
	private static void test1() {

		// 设置参数
		NetSignAgentRes.setTestInterval(3000L);
		// NetSignAgentRes is configured before any agent is constructed.
		NetSignAgentRes.setConnectionMode(2);

		// 初始化
		PBCAgent2G agent1 = new PBCAgent2G();
		// Both agents get the same two-server list, and the password list holds two blank entries
		// that match the two positions.
		agent1.openSignServer("192.168.2.248,192.168.2.248", "40019,5555", " , ");

		PBCAgent2G agent2 = new PBCAgent2G();
		agent2.openSignServer("192.168.2.248,192.168.2.248", "40019,5555", " , ");

		String signed = "";

		// The loop never ends. Both agents sign once per second, so the output shows how each
		// agent behaves while servers go up or down.
		while (true) {
			signed = agent1.dettachedSign("123".getBytes(), "CN=5year,O=syn080924,C=cn");
			System.out.println(agent1.getReturnCode());
			System.out.println(signed);

			signed = agent2.dettachedSign("123".getBytes(), "CN=5year,O=syn080924,C=cn");
			System.out.println(agent2.getReturnCode());
			System.out.println(signed);

			try {
				Thread.sleep(1000L);
			} catch (Exception ee) {
			}

		}

	}

}
