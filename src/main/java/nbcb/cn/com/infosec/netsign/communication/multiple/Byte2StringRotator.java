/*
 * Encodes and decodes NSMessage objects as tag-length-value fields in which every length is 12
 * ASCII decimal digits, zero-padded on the left, instead of a binary int. read takes a 12-digit
 * body length and reads that many bytes, and generateMessage then walks them field by field: a tag
 * byte, one byte it skips, 12 length digits and the value, so each field carries 14 header bytes.
 * write lets the inherited generateBytes lay out the fields and then patches the body length into
 * the frame header. When a plain-text or crypto-text file is set, a separate stream follows the
 * frame; it is written by _writeStream and read by _readStream.
 */
package nbcb.cn.com.infosec.netsign.communication.multiple;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;

import nbcb.cn.com.infosec.jce.provider.JCESM2PublicKey;
import nbcb.cn.com.infosec.netsign.base.AbstractMessage;
import nbcb.cn.com.infosec.netsign.base.CSRParameters;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.util.Utils;
import nbcb.cn.com.infosec.netsign.frame.config.ExtendedConfig;
import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

/**新增字符串用于标示长度的协议（在byte2的基础上，将长度由int变为byte[]）
 *
 */
public class Byte2StringRotator extends ByteRotator implements Rotator {
	
	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.ByteRotator#_writeLength(int, java.io.OutputStream)
	 */
	protected void _writeLength(int len, OutputStream out) throws IOException{
		// Right-aligns the decimal digits of len inside twelve ASCII zeros: for 345 the copy
		// starts at index 9 and writes "000000000345". An int has at most ten digits, so it always
		// fits.
		String len_str = new StringBuffer("").append(len).toString();
		String mode =  "000000000000";
		byte [] len_b = len_str.getBytes();
		byte [] mode_b = mode.getBytes();
		int j=0;
		for(int i=mode_b.length-len_b.length;i<12;i++){
			mode_b[i] = len_b[j];
			j++;
		}
		out.write(mode_b);
		len_b = null;
		mode_b = null;
	}
	
	/**
	 * Writes a Result field in the 14-byte header layout: tag 4, the byte 2, the digit count of t
	 * as 12 digits, then the digits. For t = -1 that is 4, 2, "000000000002", "-1".
	 */
	protected void _writeResult(int t, DataOutputStream out) throws IOException{
		out.writeByte(4);
		out.writeByte(2);
		_writeLength((""+t).length(), out);
		out.write((""+t).getBytes());
	}

	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.Rotator#write(nbcb.cn.com.infosec.netsign.base.AbstractMessage, java.io.DataOutputStream)
	 */
	public void write(AbstractMessage msg, DataOutputStream out) throws IOException {

		// generateBytes gets the value 2 and a 12-digit zero placeholder. The body length,
		// data.length minus 13, is then copied as ASCII digits ending at index 12, so a 513-byte
		// frame gets "500" at indexes 10 to 12. The 13 skipped bytes match the flag byte
		// MultiCommunicator reads plus the 12 digits that read consumes.
		byte[] data = generateBytes(2,"000000000000".getBytes(),msg);
		String len = new StringBuffer("").append(data.length-13).toString();
		byte [] len_bs =len.getBytes();
		System.arraycopy(len_bs,0,data,13-len_bs.length,len_bs.length);
		out.write(data);
		ConsoleLogger.saveBinary("/tmp/writed",data);
		out.flush();
		data = null;
	 
		NSMessage nsmsg = (NSMessage)msg;
		if(nsmsg.getPlainTextFile()!=null||nsmsg.getCryptoTextFile()!=null){
			 _writeStream(nsmsg.getNetSignInputStream(),out);
		}
		 
		out.flush();
	}

	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.Rotator#read(java.io.DataInputStream)
	 */
	public AbstractMessage read(DataInputStream in) throws IOException, ClassNotFoundException {
		 
		// read may return fewer bytes than asked, so the loop continues until all 12 length digits
		// are in. End of stream throws EOFException.
		byte[] len_bs = new byte[12];int r = 0;
		for(int pos = 0; pos<12; pos+=r){
		 
			r = in.read(len_bs,pos,12-pos);
			if(r<0) throw new EOFException("read EOF,client close socket.");
		}
		
		int len = 0;
		try{
			// Non-numeric length text becomes an IOException that shows the raw 12 characters. A
			// negative value or one above the inherited MAX_RECEIVE_LENGTH is rejected next.
			len = Integer.parseInt(new String(len_bs,0,12));
		}catch(Exception e){
			throw new IOException("read length failed,len="+(new String(len_bs,0,12)));
		}
		if(len<0||len>MAX_RECEIVE_LENGTH) throw new IOException("Illegal length received :"+len);
		 
		byte[] allData = new byte[len];
		int rlen = len;
		// Each read fills the rest of the buffer at offset len-rlen until exactly len bytes are
		// in.
		while( rlen>0){	
			int l = in.read(allData,len-rlen,rlen);
			if (l < 0) throw new IOException("end of stream");
			rlen -= l;
		}
		NSMessage msg = generateMessage(allData);

		allData = null;
		// File streams come after the body on the same connection, so they can only be read once
		// the whole body has been consumed.
		if(msg.getPlainTextFile()!=null||msg.getCryptoTextFile()!=null){
			msg.setNetSignInputStream(_readStream(in));
		}
		return msg;
	}
	
	/**
	 * The length digits sit at i+2 to i+13, after the tag and the skipped byte. A negative value,
	 * or one larger than the whole body, throws IOException.
	 */
	protected int _readLen(int i,byte[] bytes) throws IOException{
		byte[] blen = new byte[12];
		System.arraycopy(bytes,i+2,blen,0,12);
		int len = Integer.parseInt(new String(blen));
		if(len>bytes.length||len<0)throw new IOException("Illegal length received: "+len);
		return len;
	}
	
	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.ByteRotator#_readValue(int, int, byte[])
	 */
	protected byte[] _readValue(int i, int len, byte[] bytes) {
		// The value starts after the 14 header bytes of the field.
		byte[] value = new byte[len];
		System.arraycopy(bytes,i+14,value,0,len);
		return value;
	}
	
	/* (non-Javadoc)
	 * @see nbcb.cn.com.infosec.netsign.communication.multiple.ByteRotator#generateMessage(byte[])
	 */
	protected NSMessage generateMessage(byte[] bytes) throws IOException,ClassNotFoundException{
		// The recorded size adds back the 13 bytes, flag and length digits, that were read before
		// the body.
		NSMessageOpt msg = new NSMessageOpt();
		msg.setSize(bytes.length+13);
		
		// i moves forward by len+14 for each field: a tag-1 field holding "abc" spans indexes 0 to
		// 16, and the next tag is read at 17.
		for(int i=0;i<bytes.length;){
			 
			byte tag = bytes[i];
			int len = _readLen(i,bytes);
			
			if(len<0||len>bytes.length) throw new IOException("Error message length:"+len);
			
			byte[] value = _readValue(i, len, bytes);
			i = i + len + 14;
			
			// A tag with no case, such as 33 to 36 or anything above 67, is skipped after its
			// value has been consumed.
			switch(tag){
				case 1://					Processor
					String processor = new String(value);
					msg.setProcessor(processor);
					break;
				case 2://					Type
					String type = new String(value);
					msg.setType(type);
					break;
				case 3://					ClientId
					String clientId = new String(value);
					msg.setClientId(clientId);
					break;
				case 4://					Result
					String result = new String(value);
					// An empty value leaves the result unset.
					if(result!=null&&!result.equals(""))msg.setResult(Integer.parseInt(result));
					break;
				case 5://					ErrMsg
					String errMsg = new String(value);
					msg.setErrMsg(errMsg);
					break;
				case 6://					CommunicateMode
					// Single-byte fields read only value[0]; an empty value here or in the other
					// one-byte flag cases throws ArrayIndexOutOfBoundsException.
					int commMode = (int)value[0];
					msg.setCommunicateMode(commMode);
					break;
				case 7://					ZipMode
					msg.setZipMode(value[0]!=0);
					break;
				case 8://					EncKey
					msg.setEncKey(value);
					break;
				case 9://					KeyHash
					msg.setKeyHash(value);
					break;
				case 10://					PlainText
				{
					msg.setPlainText(value);break;}
				case 11://					CryptoText
				{
					msg.setCryptoText(value);break;}
				
				case 12://					TSAText
					msg.setTSAText(value);
					break;
				case 13://					UsedTSA
					msg.setUsedTSA(value[0]!=0);
					break;
				
				case 14://					Cert
					// An empty value leaves the certificate unset. Otherwise it is parsed by the
					// INFOSEC provider's "X.509FX" factory, and any failure is rethrown as an
					// IOException carrying the original exception text.
					if(value.length==0) break;
					ByteArrayInputStream bain = new ByteArrayInputStream(value);
					/* 适用于多种证书的解决方案*/
					try{
						CertificateFactory cf = CertificateFactory.getInstance("X.509FX" , "INFOSEC");
						X509Certificate cert = (X509Certificate)cf.generateCertificate(bain);
						
						msg.setCert(cert);
					}catch(Exception e){
						throw new IOException(e.toString());
					}
					bain.close();
					break;
				
				case 15://					TransCert
					// 49 is ASCII '1'; any other first byte means false.
					if(value[0]== 49){ //transform flag
						msg.setTransCert(true);
						
					} else {           // not transform
						msg.setTransCert(false);	
					}
					break;
				case 16://					EncCertDN
					// DN and subject fields are decoded with newString using the ExtendedConfig
					// encoding, while most other text fields use the platform default charset.
					msg.setEncCertDN(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 17://					SignCertDN
					msg.setSignCertDN(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 18://					DigestAlg
					String digestAlg = new String(value);
					msg.setDigestAlg(digestAlg);
					break;

				case 19://					SymmetricalAlg
					String symmAlg = new String(value);
					msg.setSymmetricalAlg(symmAlg);
					break;

				case 20://					SignSubject
					msg.setSignSubject(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 21://					SignSerNumber
					msg.setSignSerNumber(new String(value));
					break;
				case 22://					SignIssuerSubject
					msg.setSignIssuerSubject(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 23://					SignStartTime
					msg.setSignStartTime(new String(value));
					break;

				case 24://					SignEndTime
					msg.setSignEndTime(new String(value));
					break;
				case 25://					EncSubject
					msg.setEncSubject(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 26://					EncSerNumber
					msg.setEncSerNumber(new String(value));
					break;

				case 27://					EncIssuerSubject
					msg.setEncIssuerSubject(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 28://					EncStartTime
					msg.setEncStartTime(new String(value));
					break;
				case 29://					EncEndTime
					msg.setEncEndTime(new String(value));
					break;
				case 30://					TSAGenerateTime
					msg.setTSAGenerateTime(new String(value));
					break;
				case 31://					HashValue
					msg.setHashValue(value);
					break;
				case 32://					PublicKey 
					if(value.length==0) break;
					/* 适用于多种公钥的解决方案*/
					if(Utils.getPublicKeyType(value)==99){
						try{
							X509EncodedKeySpec kspe = new X509EncodedKeySpec(value);
							KeyFactory kf = KeyFactory.getInstance("RSA", "INFOSEC");
							msg.setPublicKey(kf.generatePublic(kspe));
						}catch(Exception e){
							throw new IOException(e.toString());
						}
					}else{
						msg.setPublicKey(new JCESM2PublicKey(value));
					}	
					break;
				case 37://					PDFPasswd
					msg.setPdfpasswd(value);
					break;
				case 38:
					msg.setPDFSignatureRectangles(parsePDFSignParameters(value));
				break;
				case 39:
					msg.setPDFVerifyResults(parsePDFVerifyResults(value));
				break;
				case 40:
					msg.setPdfImages(parsePDFImages(value));
				break;
				
				case 41: //APIpasswd
					msg.setAPIPasswd(value);
				break;
				case 42:
					// The bank name is always decoded as GBK, whatever encoding is configured.
					msg.setBankName(newString(value,"GBK"));
				break;
				case 43:
					msg.setBankID(new String(value,ExtendedConfig.getEncoding()));
				break;
				//barcode
				case 44:
					// Barcode numbers arrive as decimal text. Text that does not parse throws
					// NumberFormatException, a runtime exception and not an IOException.
					msg.setBcHeight(Double.parseDouble(new String(value)));
				break;
				case 45:
					msg.setBcElementWidth(Double.parseDouble(new String(value)));
				break;
				case 46:
					msg.setBcDoQuietZone(value[0]!=0);
				break;
				case 47:
					msg.setBcQuietZoneWidth(Double.parseDouble(new String(value)));
				break;
				case 48:
					msg.setBcDisplayHumanReadable(value[0]!=0);
				break;
				case 49:
					msg.setBcDisplayHumanReadableStartStop(value[0]!=0);
				break;
				case 50:
					msg.setBcReturnFormat(Integer.parseInt(new String(value)));
				break;
				case 51:
					msg.setBcAddCheckSUM(value[0]!=0);
				break;
				case 52:
					msg.setBcWideFactor(Float.parseFloat(new String(value)));
				break;
				case 53:
					msg.setBcEncodingMode(Integer.parseInt(new String(value)));
				break;
				case 54:
					msg.setBcErrorCorrectingLevel(Integer.parseInt(new String(value)));
				break;
				case 55:
					msg.setBcAspectRatio(Float.parseFloat(new String(value)));
				break;
				case 56:						
					msg.setBcYHeight(Float.parseFloat(new String(value)));
				break;
				case 57:
					msg.setBcBarSize(Integer.parseInt(new String(value)));
				break;
				case 58:
					msg.setBcSymbology(value);
				break;
				//xml_signature
				case 59:
					msg.setXmlSigID(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 60:										
					msg.setXmlReferenceURI(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 61:
					msg.setXmlVerifyResults(parseXMLVerifyResults(value));
					break;
				case 62:
					msg.setResourceName(new String(value,ExtendedConfig.getEncoding()));
				break;
				case 63:
					if(value.length!=0) msg.setSignCertType(newString(value,ExtendedConfig.getEncoding()));
					break;
				case 64://Notice
					msg.setNotice(new String(value));
				break;
				case 65:
					msg.setCSRParameters(CSRParameters.generateCSRParameter(value));
				break;
				case 66:
					msg.setPdfStamps(this.parsePDFStamps(value));
				break;
				case 67:
					msg.setAuthAttrSignTime(new String(value));
				break;
			}
		}
		
		return msg;
	}
	
	/**
	 * Uses the platform's default X.509 factory and returns null on any parse failure.
	 */
	protected X509Certificate getCert(byte[] cert_bs) {
		X509Certificate cert = null;
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert_bs));}
		catch(Exception e){}
		return cert;
	}
	
}
