/*
 * A console harness that drives the agent's PDF operations. main calls init, which configures the
 * agent from a properties file, and then runs one scenario. Each scenario reads a PDF into memory
 * and puts it in a PDFParameters together with signature rectangles or images. It then makes one
 * static NetSignAgent call and writes the byte array stored under "Base64_Signed_Text" to a new
 * file. Failures are printed rather than rethrown; agent and server exceptions also print their
 * error code and message.
 */
package nbcb.cn.com.infosec.netsign.agent.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import nbcb.cn.com.infosec.netsign.agent.NetSignAgent;
import nbcb.cn.com.infosec.netsign.agent.NetSignResult;
import nbcb.cn.com.infosec.netsign.agent.exception.NetSignAgentException;
import nbcb.cn.com.infosec.netsign.agent.exception.ServerProcessException;
import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.PDFParameters;

public class TestPDF {
	public static void main(String[] args) throws Exception {
		// init catches its own exceptions, so the scenario below still runs after a failed
		// initialization, and only a stack trace shows the failure.
		init();
		
		// Only this scenario runs; the other test methods are reached only by changing this call.
		testCFCASceneSign();
	}
	
	public static void init() {
		try {
			// The path is fixed and Windows-style, so the harness runs only where this file
			// exists.
			String configFile = "D:\\WORK\\myjava\\vendor\\netsign\\PBC2_COM_NetSign\\netsignagent.properties";
			NetSignAgent.initialize(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Signs with a scene certificate: the PDF parameters and the CSR parameters are both sent in
	 * one pdfSignWithSceneCert call.
	 */
	public static void testBJCASceneSign() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			// 读入待签名PDF文档
			in = new FileInputStream("D:/temp/branch/1.pdf");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			
			// 构造PDF签名参数
			PDFParameters para = new PDFParameters();
			para.setPdf(bs);
			// All coordinates are zero and the page is 1. The last argument is null here, whereas
			// testSign passes a subject DN in that position.
			para.addRectangle2Sign(0, 0, 0, 0, 1, "fieldName_i", "", null);
			
			// 构造CSR参数
			CSRParameters csr = new CSRParameters();
			csr.setRaName("BJCA");
			csr.setUserName("tom");
			csr.setIdType("SF");
			csr.setUserid("12345678");
			csr.setMobile("12345678901");
			csr.setExpDate("1440");
			// The CN joins the user name, "@", the id type and the user id set above, giving "tom"
			// + "@" + "SF" + "12345678".
			csr.setDN("C=CN,O=BJCA test,OU=BRANCH,CN=tom@SF12345678");
			NetSignResult result = NetSignAgent.pdfSignWithSceneCert(para, csr);
			
			// The output file receives these bytes exactly as returned; every test in this class
			// reads its result under this same key.
			bs = result.getByteArrayResult("Base64_Signed_Text");
			// No separator is appended, so the output reads "signed size" followed directly by the
			// digits.
			System.out.println(new StringBuffer("signed size").append(bs.length).toString());
			
			out = new FileOutputStream("D:/temp/1.sign.bjca.pdf");
			out.write(bs);
			out.flush();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so a failure closing the input does not skip closing the
			// output.
			try{
				if(in != null)
					in.close();
			}catch (Exception e) {}
			try{
				if(out != null)
					out.close();
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Follows the same flow as testBJCASceneSign. The CSR here sets a certificate type instead of
	 * a mobile number, expiry and DN, and the output goes to a separate file.
	 */
	public static void testCFCASceneSign() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			// 读入待签名PDF文档
			in = new FileInputStream("D:/temp/branch/1.pdf");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			
			// 构造PDF签名参数
			PDFParameters para = new PDFParameters();
			para.setPdf(bs);
			para.addRectangle2Sign(0, 0, 0, 0, 1, "field1", "", null);
			
			// 构造CSR参数
			CSRParameters csr = new CSRParameters();
			csr.setRaName("CFCA");
			csr.setUserName("tom");
			csr.setIdType("Z");
			csr.setUserid("12345678");
			csr.setCertType("RSA1024");
			NetSignResult result = NetSignAgent.pdfSignWithSceneCert(para, csr);
			
			bs = result.getByteArrayResult("Base64_Signed_Text");
			System.out.println(new StringBuffer("signed size").append(bs.length).toString());
			
			out = new FileOutputStream("D:/temp/1.sign.cfca.pdf");
			out.write(bs);
			out.flush();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				if(in != null)
					in.close();
			}catch (Exception e) {}
			try{
				if(out != null)
					out.close();
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Signs and stamps in one pdfSignature call. It places three signature rectangles, located by
	 * coordinates, by bookmark and by text, then adds a signature and three image stamps to the
	 * same parameters.
	 */
	public static void testSign() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream("E:/temp/Test_Position/pdf2TestUse.pdf");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			PDFParameters para = new PDFParameters();
			para.setPdf(bs);
			// The owner password is the string's bytes in the platform default charset.
			para.setOwnerPassword("11111111".getBytes());
			in = new FileInputStream("E:/temp/Test_Position/sunshine.jpg");
			// From here bs holds the image bytes; the PDF bytes were already passed to para
			// through setPdf.
			bs = new byte[in.available()];
			in.read(bs);
			para.addRectangle2Sign(100, 100, 200, 200, 1,"fieldName_i", "", "CN=5year,O=syn080924,C=cn");
			para.addRectangleByBookmark2Sign("FitR", "2", "mystamp.jpg", "O=vendor,CN=incrl", "SHA256");
			para.addRectangleByText2Sign("\u569eA1", 100, 100, 7, "fieldName_t", "mystamp.jpg", "CN=5year,O=syn080924,C=cn");
			// 签名
			para.addSignature("test sign 3", "O=vendor,CN=incrl");
			// 添加图章
			para.addImage(bs, 100, 100, 1, 100, 100);
			para.addImageByBookmarkPos(bs, "XYZ");
			para.addImageByTextpos(bs, "\u569eA5", 100, 100, 9);
			NetSignResult result = NetSignAgent.pdfSignature(para);
			bs = result.getByteArrayResult("Base64_Signed_Text");
			out = new FileOutputStream("E:/temp/Test_Position/sign_test_222.pdf");
			out.write(bs);
			out.flush();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs only the image-stamping part of testSign: the same three images are added by position,
	 * bookmark and text, and addImage2PDF is called with no signature rectangles.
	 */
	public static void testAddImage() {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream("E:/temp/Test_Position/pdf2TestUse.pdf");
			byte[] bs = new byte[in.available()];
			in.read(bs);
			PDFParameters para = new PDFParameters();
			para.setPdf(bs);
			para.setOwnerPassword("11111111".getBytes());
			in = new FileInputStream("E:/temp/Test_Position/sunshine.jpg");
			bs = new byte[in.available()];
			in.read(bs);
			para.addImage(bs, 100, 100, 1, 100, 100);
			para.addImageByBookmarkPos(bs, "XYZ");
			para.addImageByTextpos(bs, "\u569eA5", 100, 100, 9);
			NetSignResult result = NetSignAgent.addImage2PDF(para);
			bs = result.getByteArrayResult("Base64_Signed_Text");
			out = new FileOutputStream("E:/temp/Test_Position/image_test1.pdf");
			out.write(bs);
			out.flush();
		} catch (NetSignAgentException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (ServerProcessException e) {
			e.printStackTrace();
			System.out.println(new StringBuffer("errorCode:").append(e.getErrorCode()).toString());
			System.out.println(new StringBuffer("errorMsg:").append(e.getMessage()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				// Unlike the other finally blocks, this one prints a failure to close the output.
				e.printStackTrace();
			}
		}
	}
}
