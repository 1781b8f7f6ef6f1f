/*
 * Multi-threaded load test that times NetSignAgent raw signing or raw verification. main registers
 * the security provider and starts args[2] threads, each running args[1] iterations. args[0] equal
 * to "true" selects signing; any other value selects verification against a certificate loaded
 * from a fixed file. main then polls every 50 ms until all threads have finished and prints the
 * elapsed milliseconds.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import nbcb.cn.com.infosec.jce.provider.InfosecProvider;
import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;

public class TestRaw implements Runnable {

	private NetSignAgent nsa;
	private int count;
	private String issign;

	private X509Certificate cert;

	private Thread t;

	/**
	 * The provider named INFOSEC must already be registered, which main does before creating
	 * instances. Any failure here is only printed, so cert stays null if the lookup or file read
	 * fails.
	 */
	public TestRaw(int count, String issign) {
		try {
			nsa = new NetSignAgent();
			NetSignAgent.initialize();
			this.count = count;
			this.issign = issign;

			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					"INFOSEC");
			cert = (X509Certificate) cf
					.generateCertificate(new FileInputStream(
							"/opt/infosec/NetSignServer20/NetSignServer/cert/dacert/threecert.cer"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * start must be called before isAlive, because t is only created here.
	 */
	public void start() {
		t = new Thread(this);
		t.start();
	}

	public void run() {
		try {
			for (int i = 0; i < count; i++) {
				// The comparison is exact, so a value such as "TRUE" selects verification.
				if (issign.equals("true")) {
					NetSignAgent.rawSignature("111111".getBytes(), null, false);
				} else {
					String plaintext = "111111";
					String cryptotext = "m7tBCE43pcWon3wyRdlS9H35hk9b74L/ajyQRi1aZPnbkPYg5RJJV2HPwCXOxcA5kVb8cFMslcHHTedqFwBdliSyfnkqUMbT0JkO26MnCvzUegbPVeVBqLj5ArhjyikJTWHBG6JmdjMzvUirxHU29NAmfU3/rnKt8yW7+zQ4Yvc=";
					NetSignAgent.rawVerify(plaintext.getBytes(), cryptotext,
							null, cert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAlive() {
		return t.isAlive();
	}

	public static void main(String[] args) {
		long start = System.currentTimeMillis();
		Security.addProvider(new InfosecProvider());

		int times = Integer.parseInt(args[1]);
		int threads = Integer.parseInt(args[2]);
		TestRaw[] trs = new TestRaw[threads];
		for (int i = 0; i < threads; i++) {
			trs[i] = new TestRaw(times, args[0]);
			trs[i].start();
		}
		boolean allstop = false;
		// allstop is reset to true on each pass and cleared by any live thread; with three threads
		// and one still running, the loop sleeps 50 ms and checks again.
		while (!allstop) {
			allstop = true;
			for (int i = 0; i < threads; i++) {
				if (trs[i].isAlive())
					allstop = false;
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
		// The elapsed time covers provider registration, thread construction and all the work.
		start = System.currentTimeMillis() - start;
		System.out.println(start);
	}
}
