/*
 * Loads agent settings from a properties file, then encrypts a PDF for a certificate through
 * NetSignAgent and writes the encrypted bytes to disk. main calls init first so the agent is
 * initialized before pdfEncrypt runs.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.PropertyResourceBundle;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.base.PDFParameters;

public class EncryptPDFTest {

	public static void main(String[] args) {
		init();
		testEncryptPDF();
	}
	
	public static void init(){
		try {
			FileInputStream in = new FileInputStream("netsignagent.properties");
			PropertyResourceBundle prb = new PropertyResourceBundle(in);
			NetSignAgent.initialize(prb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void testEncryptPDF(){
		FileInputStream in = null;
		FileOutputStream out = null;
		try{
			in = new FileInputStream("E:/temp/Test_Position/pdf2TestUse.pdf");
			// The buffer is sized from available() and filled with a single read.
			byte[] bs = new byte[in.available()];
			in.read(bs);
			PDFParameters para = new PDFParameters();
			para.setPdf(bs);
			// An owner password is set on the parameters alongside the PDF bytes.
			para.setOwnerPassword("11111111".getBytes());
			X509Certificate cert = null;
			// If loading the certificate fails, the error is only printed, cert stays null and
			// pdfEncrypt is still called with it.
			try {
				FileInputStream inCert = new FileInputStream("E:/certs/cert_5year/5year.cer");
				byte[] bsCert = new byte[inCert.available()];
				inCert.read(bsCert);
				cert = NetSignAgent.generateCertificate(bsCert);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetSignResult result =  NetSignAgent.pdfEncrypt(cert, para);
			// The encrypted PDF is taken from the result under the key Pdf_Encrypt_Text.
			bs = result.getByteArrayResult("Pdf_Encrypt_Text");
			out = new FileOutputStream("E:/temp/Test_Position/pdfEncrypt_test.pdf");
			out.write(bs);
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Each stream is closed in its own try, so an error closing the input does not stop
			// the output from being closed.
			try{
				if(in != null){
					in.close();
				}
			}catch(Exception e){
				
			}
			try{
				if(out != null){
					out.close();
				}
			}catch(Exception e){
				
			}
		}
	}
}
