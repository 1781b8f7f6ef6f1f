// Stand-in for the NetSign server's XML signature processors (server-spec.md F15/F16), with the JDK's javax.xml.crypto.dsig.
package netsignserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import nbcb.cn.com.infosec.netsign.base.ErrorInfoRes;
import nbcb.cn.com.infosec.netsign.base.NSMessage;
import nbcb.cn.com.infosec.netsign.base.NSMessageOpt;
import nbcb.cn.com.infosec.netsign.base.XMLVerifyResult;

class XmlProcessors implements Processor {
	private static final XMLSignatureFactory F = XMLSignatureFactory.getInstance("DOM");
	private final ServerKeys keys;

	XmlProcessors(ServerKeys keys) {
		this.keys = keys;
	}

	public void process(String name, NSMessage req, NSMessageOpt resp) throws Exception {
		Document doc = parse(keys.payload(req, req.getPlainText()));
		if (name.indexOf("Verify") < 0)
			resp.setCryptoText(sign(name, req, doc));
		else
			resp.setXmlVerifyResults(verify(name, req, doc));
	}

	private byte[] sign(String name, NSMessage req, Document doc) throws Exception {
		ServerKeys.Key k = keys.sign(req.getSignCertDN());
		if (k.isSM2())
			throw new ServerException(ErrorInfoRes.NO_SUCH_ALGORITHM_ERROR, "XML signature with SM2");
		String[] alg = algs(req.getDigestAlg());
		String enc = doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding();
		String c14n = req.getBankID() == null || req.getBankID().length() == 0 ? CanonicalizationMethod.INCLUSIVE : req.getBankID();
		String id = req.getXmlSigID();
		String uris = req.getXmlReferenceURI();
		List refs = new ArrayList();
		List objects = null;
		Node parent = doc.getDocumentElement();
		if (name.indexOf("Enveloping") >= 0) {
			String oid = id == null ? "Object1" : id;
			id = null;
			Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			DOMStructure content = new DOMStructure(out.importNode(doc.getDocumentElement(), true));
			objects = Collections.singletonList(F.newXMLObject(Collections.singletonList(content), oid, null, null));
			refs.add(F.newReference("#" + oid, F.newDigestMethod(alg[0], null)));
			doc = out;
			parent = out;
		} else if (uris != null && uris.length() > 0) {
			String[] u = uris.split(",");
			for (int i = 0; i < u.length; i++)
				refs.add(F.newReference(u[i].startsWith("#") ? u[i] : "#" + u[i], F.newDigestMethod(alg[0], null)));
		} else {
			Transform env = F.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null);
			refs.add(F.newReference("", F.newDigestMethod(alg[0], null), Collections.singletonList(env), null, null));
		}
		KeyInfoFactory kif = F.getKeyInfoFactory();
		List ki = new ArrayList();
		if (name.indexOf("ChinaPort") >= 0 && req.getBankName() != null)
			ki.add(kif.newKeyName(req.getBankName()));
		if (name.indexOf("ChinaPort") < 0 || "1".equals(req.getEncCertDN()))
			ki.add(kif.newX509Data(Collections.singletonList(k.cert)));
		XMLSignature sig = F.newXMLSignature(F.newSignedInfo(F.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
				F.newSignatureMethod(alg[1], null), refs), kif.newKeyInfo(ki), objects, id, null);
		DOMSignContext ctx = new DOMSignContext(k.priv, parent);
		ctx.setDefaultNamespacePrefix("ds");
		if (objects == null)
			ids(doc.getDocumentElement(), ctx);
		sig.sign(ctx);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, enc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private ArrayList verify(String name, NSMessage req, Document doc) throws Exception {
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0)
			throw new ServerException(ErrorInfoRes.NOT_SIGNATURE_FILE_FAILED, "no ds:Signature");
		ArrayList list = new ArrayList();
		for (int i = 0; i < nl.getLength(); i++) {
			XMLVerifyResult r = new XMLVerifyResult();
			final X509Certificate[] c = { req.getCert() };
			DOMValidateContext vc = new DOMValidateContext(new KeySelector() {
				public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext x) throws KeySelectorException {
					for (Iterator it = ki == null || c[0] != null ? Collections.EMPTY_LIST.iterator() : ki.getContent().iterator(); it.hasNext();) {
						Object o = it.next();
						try {
							if (o instanceof X509Data)
								c[0] = (X509Certificate) ((X509Data) o).getContent().get(0);
							else if (o instanceof KeyName && c[0] == null)
								c[0] = keys.cert(((KeyName) o).getName());
						} catch (Exception e) {
						}
					}
					if (c[0] == null)
						throw new KeySelectorException("no key");
					return new KeySelectorResult() {
						public Key getKey() {
							return c[0].getPublicKey();
						}
					};
				}
			}, nl.item(i));
			vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			ids(doc.getDocumentElement(), vc);
			try {
				XMLSignature s = F.unmarshalXMLSignature(vc);
				r.setSigId(s.getId());
				List rl = s.getSignedInfo().getReferences();
				String[] refs = new String[rl.size()];
				for (int j = 0; j < refs.length; j++)
					refs[j] = ((Reference) rl.get(j)).getURI();
				r.setReference(refs);
				if (!s.validate(vc)) {
					r.setReturnCode(ErrorInfoRes.XML_CORE_VARIFY_FAILED);
					for (int j = 0; j < refs.length; j++)
						if (!((Reference) rl.get(j)).validate(vc))
							r.setReturnCode(ErrorInfoRes.XML_REFERENCE_FAILED);
				} else if (name.indexOf("Afterwards") < 0)
					c[0].checkValidity();
			} catch (java.security.cert.CertificateException e) {
				r.setReturnCode(ErrorInfoRes.CERT_VALIDATE_ERROR);
			} catch (Exception e) {
				r.setReturnCode(ErrorInfoRes.XML_CORE_VARIFY_FAILED);
			}
			if (c[0] != null) {
				r.setSubject(c[0].getSubjectDN().getName());
				r.setIssuerSubject(c[0].getIssuerDN().getName());
				r.setSn(c[0].getSerialNumber());
				r.setNotBefore(c[0].getNotBefore().getTime());
				r.setNotAfter(c[0].getNotAfter().getTime());
				if (req.isTransCert())
					r.setB64cert(java.util.Base64.getEncoder().encodeToString(c[0].getEncoded()));
			}
			list.add(r);
		}
		return list;
	}

	private static Document parse(byte[] xml) throws ServerException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new ServerException(ErrorInfoRes.PARSE_XML_FAILED, e.toString());
		}
	}

	private static void ids(Element e, Object ctx) {
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			String n = ((Attr) a.item(i)).getName();
			if (n.equalsIgnoreCase("id") && ctx instanceof DOMSignContext)
				((DOMSignContext) ctx).setIdAttributeNS(e, null, n);
			else if (n.equalsIgnoreCase("id"))
				((DOMValidateContext) ctx).setIdAttributeNS(e, null, n);
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				ids((Element) c, ctx);
	}

	private static String[] algs(String dig) throws ServerException {
		String d = dig == null ? "SHA1" : dig.toUpperCase().replaceAll("-", "");
		if (d.equals("SHA1"))
			return new String[] { "http://www.w3.org/2000/09/xmldsig#sha1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1" };
		if (d.equals("SHA256") || d.equals("SHA512"))
			return new String[] { "http://www.w3.org/2001/04/xmlenc#" + d.toLowerCase(), "http://www.w3.org/2001/04/xmldsig-more#rsa-" + d.toLowerCase() };
		throw new ServerException(ErrorInfoRes.NO_SUCH_ALGORITHM_ERROR, dig);
	}
}
