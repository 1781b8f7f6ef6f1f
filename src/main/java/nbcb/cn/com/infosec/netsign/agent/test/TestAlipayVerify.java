/*
 * Initializes the agent from a properties bundle, loads a certificate through the "INFOSEC"
 * security provider, then reads an XML file whole into memory and asks the agent to verify it
 * against that certificate. Each element of the returned list is printed field by field, one value
 * per line. main runs init and then testVerify.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;

public class TestAlipayVerify {

    public static void init() {
        try {
            FileInputStream in = new FileInputStream("D:\\netsignagent.properties");
            PropertyResourceBundle prb = new PropertyResourceBundle(in);
            NetSignAgent.initialize(prb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void testVerify() throws Exception {
      
        // getInstance with a provider name throws NoSuchProviderException if no provider of that
        // name is registered, and testVerify passes it on to main.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "INFOSEC"); 
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new FileInputStream("D:\\alipay.cer"));
        System.out.println(cert.getIssuerDN().toString());
        File xf = new File("d:\\taobao_sig.xml");
        FileInputStream fis = null;
        ArrayList result = null;
        try {
            fis = new FileInputStream(xf);
            // The buffer is sized from the file length cast to int, and the file is read into it
            // with a single read call.
            byte[] xml = new byte[(int) xf.length()];
            fis.read(xml);
            result = NetSignAgent.XMLAlipayVerify(xml, cert);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServerProcessException e) {
            e.printStackTrace();
        } catch (NetSignAgentException e) {
            e.printStackTrace();
        } finally {
            // fis is closed here whether the read and the verify call succeeded or threw.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i < result.size(); i++) {
            // Each list element is cast to XMLVerifyResult, so an element of any other type throws
            // ClassCastException.
            XMLVerifyResult xmlvr = (XMLVerifyResult) result.get(i);
            System.out.println(xmlvr.getIssuerSubject());
            System.out.println(xmlvr.getNotAfter());
            System.out.println(xmlvr.getNotBefore());
            System.out.println(xmlvr.getReturnCode());
            System.out.println(xmlvr.getSigId());
            System.out.println(xmlvr.getSubject());
            System.out.println(xmlvr.getSn());
            System.out.println(xmlvr.getReference());
        }
    }

    public static void main(String[] args) throws Exception {
        init();
        testVerify();
    }

}
