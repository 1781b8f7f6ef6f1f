/*
 * Gives two ways to get an attached signature. test goes through NetSignAgent after init has
 * loaded the agent settings. socketSend bypasses the agent and writes fixed bytes straight to a
 * socket, then logs whatever comes back. test signs a fixed input once, decodes the Base64
 * signature to report its length, then pauses one second. main runs init and then test, and does
 * not call socketSend.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;
import nbcb.cn.com.infosec.util.Base64;

public class TestAttachedSign {
    /**
     * socketSend Base64-decodes this text and writes the bytes exactly as they are, adding no
     * framing and checking none.
     */
    private static String attachedsignsocket = "AjAwMDAwMDAwMjE2MwFTMDAwMDAwMDAwMDIxQXR0YWNoZWRTaWduUHJvY2Vzc29yAlMwMDAwMDAwMDAwMDdyZXF1ZXN0BmIwMDAwMDAwMDAwMDEBB0IwMDAwMDAwMDAwMDEACmIwMDAwMDAwMDIwNDgxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0MTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNA1CMDAwMDAwMDAwMDAxAA==";

    public static void main(String[] args) throws Exception {
        init();
        test();
    }

    public static void init() {
        try {
            FileInputStream in = new FileInputStream("netsignagent.properties");
            PropertyResourceBundle prb = new PropertyResourceBundle(in);
            NetSignAgent.initialize(prb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void test() throws Exception {
        long t = 1;
        int l = 0;
        try {
            // Signs the five bytes of "11111". The signature comes back Base64-encoded, so it is
            // decoded below to measure its real byte length.
            NetSignResult result = NetSignAgent.attachedSignature("11111".getBytes(), null, null, false);
            String signed = result.getStringResult("Base64_Signed_Text");
            byte[] signedbs = Base64.decode(signed);
            int tl = signedbs.length;
            // l starts at 0, so any non-empty signature takes this branch: a 1200-byte signature,
            // for example, prints "length changed :1200" and sets l to 1200.
            if (tl != l) {
                System.out.println(new StringBuffer("length changed :").append(tl).toString());
                l = tl;
            }
            t++;
            if (t % 1000 == 0) {
                System.out.println(t);
            }
        } catch (Exception e) {
            // Signing or decoding failures are only printed, and the one-second sleep below still
            // runs.
            e.printStackTrace();
        }

        try {
            Thread.sleep(1000);

        } catch (Exception e) {
        }

    }
    public static void socketSend() throws Exception{
        InetSocketAddress isa = new InetSocketAddress("192.168.2.150", 40019);
        Socket s = new Socket();
        // connect gives up after 3000 ms. Once connected, each read blocks for at most 30000 ms
        // before a SocketTimeoutException leaves socketSend.
        s.connect(isa, 3000);
        s.setTcpNoDelay(true);
        s.setSoTimeout(30000);
        // Linger on with a zero timeout makes close reset the connection at once instead of
        // waiting for unsent data to drain.
        s.setSoLinger(true, 0);
        OutputStream out = s.getOutputStream();
        out.write(Base64.decode(attachedsignsocket));
        InputStream in = s.getInputStream();
        byte[] bs = new byte[1024];
        int r = 0;
        // Keeps reading until the peer closes its side and read returns -1; each chunk holds at
        // most 1024 bytes.
        while((r = in.read(bs)) > 0){
        // logBinary receives the whole 1024-byte array, and only the label shows how many bytes r
        // were actually read.
        ConsoleLogger.logBinary(new StringBuffer("return").append(r).toString(), bs);
        // A new buffer on each pass leaves zeros past r, rather than bytes from an earlier, longer
        // read.
        bs = new byte[1024];
        }
        s.close();
    }
}
