/*
 * Walks a DER-encoded PKCS#7 SignedData blob with DERSegment and copies what it recognises into a
 * PKCS7SignedData. The pieces kept are the outer content-type OID, the encapsulated content, the
 * certificates and the first signer's details. parse dispatches on each SignedData element's tag
 * and hands the signerInfos SET to parseSignerInfo. parseSignerInfo then fills in the issuer,
 * serial number, algorithm OIDs, authenticated attributes and signature.
 */
package nbcb.cn.com.infosec.netsign.der.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import nbcb.cn.com.infosec.netsign.logger.ConsoleLogger;

public class PKCS7SignedDataParser {
	/**
	 * The CertificateFactory is built only when a certificates field is present. An unregistered
	 * provider then makes getInstance throw NoSuchProviderException, and a malformed certificate
	 * makes it throw CertificateException.
	 */
	public static PKCS7SignedData parse(byte[] p7,String provider) throws NoSuchProviderException, CertificateException
	{
		PKCS7SignedData p7sd=new PKCS7SignedData();
		DERSegment dseg=new DERSegment(p7);
		dseg=dseg.getInnerDERSegment();
		DERSegment oidseg=dseg.nextDERSegment();
		// The outer ContentInfo holds the content-type OID and then the [0]-tagged SignedData; the
		// OID's content bytes are stored undecoded.
		p7sd.setSignedDataOID(oidseg.getInnerData());
		dseg=dseg.nextDERSegment();
		dseg=dseg.getInnerDERSegment().getInnerDERSegment();
		// Starts past version and digestAlgorithms; digestAlgorithms is also a SET, so without
		// this skip the 0x31 case would take it for signerInfos.
		dseg=dseg.subDERSegment(2);
		while(dseg.hasMoreDERSegment())
		{
			DERSegment tmpseg=dseg.nextDERSegment();
			int type=0xFF&tmpseg.getType();
			switch(type)
			{
				case 0x30: //ContentInfo
				{
					tmpseg=tmpseg.getInnerDERSegment();
					while(tmpseg.hasMoreDERSegment())
					{
						DERSegment content=tmpseg.nextDERSegment();
						type=0xFF&(content.getType());
						// With a detached signature there is no [0] element, and setContent is
						// never called.
						if(type==0xA0) //tagged[0] constructed
						{
							content=content.getInnerDERSegment(); //get content
							p7sd.setContent(content.getInnerData());
						}//end if
					}//end while
					break;
				}
				case 0x31: //SignerInfos:SET
				{
					tmpseg=tmpseg.getInnerDERSegment();
					// Only the first SignerInfo in the SET is parsed.
					tmpseg=tmpseg.getDERSegment(0);
					parseSignerInfo(p7sd,tmpseg);
					break;
				}
				case 0xA0: //Cert
				{
					tmpseg=tmpseg.getInnerDERSegment();
					CertificateFactory cf=null;
					// With no provider, a fixed default provider name is used with type X.509;
					// passing that same name explicitly selects X.509FX instead.
					if(provider==null)
					{
						cf=CertificateFactory.getInstance("X.509", "INFOSEC");
					}
					else
					{
						String alg=provider.equals("INFOSEC")?"X.509FX":"X.509";
						cf= CertificateFactory.getInstance(alg, provider);
					}
					while(tmpseg.hasMoreDERSegment())
					{
						DERSegment cert=tmpseg.nextDERSegment();
						// The factory needs each certificate's full DER, tag and length included,
						// not just its content.
						byte[] certEncoded=cert.getEncoded();
						p7sd.addCert(cf.generateCertificate(new ByteArrayInputStream(certEncoded)));
					}//end while
					break;
				}
				// Other tags, such as the [1] crls field, are skipped.
				default:
			}//end switch
		}//end while
		return p7sd;
	}//end method
	
	private static void parseSignerInfo(PKCS7SignedData p7sd,DERSegment seg)
	{
		seg=seg.getInnerDERSegment();
		// Skips the leading version element.
		seg=seg.subDERSegment(1);
		// Counts SEQUENCE elements seen so far: 0 is issuerAndSerialNumber, 1 digestAlgorithm, 2
		// digestEncryptionAlgorithm.
		int seqnumber=0;
		while(seg.hasMoreDERSegment())
		{
			DERSegment tmpseg=seg.nextDERSegment();
			int type=0xFF&tmpseg.getType();
			switch(type)
			{
				case 0xA0: //authenticated attributes
				{
					// The whole encoding, [0] tag included, is kept as well as split into
					// OID/value pairs below.
					p7sd.setAuthenticateAttributesData(tmpseg.getEncoded()); //get all authenticated attributes
					tmpseg=tmpseg.getInnerDERSegment();
					while(tmpseg.hasMoreDERSegment())
					{
						DERSegment attribute=tmpseg.nextDERSegment();
						attribute=attribute.getInnerDERSegment();
						DERSegment tmp=attribute.nextDERSegment();
						byte[] oidbs=tmp.getInnerData();
						tmp=attribute.nextDERSegment();
						// The second element is the attribute's SET of values; its content, the
						// encoded value elements without the SET header, is stored.
						byte[] value=tmp.getInnerData();
						p7sd.putAuthenticatedAttribute(oidbs,value);
					}//end while
					break;
				}
				case 0xA1: //Optional Attribute
				{
					break;
				}
				case 0x30: //Issuer/SN or DigestAlg or DigestEncryptionAlg
				{
					switch(seqnumber)
					{
						case 0:
						{
							tmpseg=tmpseg.getInnerDERSegment();
							DERSegment item=tmpseg.nextDERSegment();; //get Issuer
							p7sd.setSignCertIssuerSubjectDer(item.getEncoded());
							item=tmpseg.nextDERSegment();
							// DER INTEGER content is big-endian two's complement, as
							// BigInteger(byte[]) expects; e.g. 00 80 gives 128.
							p7sd.setSignCertSN(new BigInteger(item.getInnerData()));
							break;
						}
						case 1:
						{
							// The first element of the AlgorithmIdentifier is the OID; parameters
							// are ignored.
							tmpseg=tmpseg.getInnerDERSegment().getDERSegment(0); //get the oid
							p7sd.setDigestAlgOid(DERUtil.ASN12OID(tmpseg.getInnerData()));
							break;
						}
						case 2:
						{
							tmpseg=tmpseg.getInnerDERSegment().getDERSegment(0);
							p7sd.setDigestEncryptionAlgOid(DERUtil.ASN12OID(tmpseg.getInnerData()));
							break;
						}
						default:
					}//end switch
					seqnumber++;
					break;
				}//end case
				case 0x04:
				{
					p7sd.setSignature(tmpseg.getInnerData());
					break;
				}
				default:
				{
					// Unexpected elements are only logged, and the loop goes on.
					ConsoleLogger.logBinary("bs",tmpseg.getEncoded());
				}
			}//end switch
		}//end while
	}//end method

}//end defination
