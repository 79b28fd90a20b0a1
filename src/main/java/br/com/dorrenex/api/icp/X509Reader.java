/*
 * Parses a signed XML document, decodes its first X509Certificate element as an X.509 certificate,
 * and exposes the subject, validity dates and key usage. checkXMLSignature checks the XML-DSig
 * Signature elements against keys chosen by X509KeySelector and reports true only if none fails.
 * The constructor parses once, and every method reads that same document and certificate.
 */
package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import br.com.dorrenex.api.utils.Base64;

public class X509Reader {

	private byte[] certData;
	private String certTextData;
	private X509Certificate cert;
	private Document document;

	public X509Reader(final String xml) throws ParserConfigurationException, SAXException, IOException, CertificateException {
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// bloquear DOCTYPE (entidades externas)
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// DocumentBuilder.parse(String) treats its argument as a URI to read from, not as XML
		// text.
		this.document = documentBuilder.parse(xml);
		// The match is on the full tag name, and item(0) is null when no element matches, so
		// getTextContent then throws NullPointerException.
		this.certTextData = this.document.getElementsByTagName("X509Certificate").item(0).getTextContent();

		this.certData = Base64.decode(this.certTextData);

		final ByteArrayInputStream bais = new ByteArrayInputStream(this.certData);
		final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		this.cert = (X509Certificate) certificateFactory.generateCertificate(bais);
	}

	public boolean checkXMLSignature() throws Exception {
		final NodeList signatureNodeList = this.document.getDocumentElement().
				getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		// A document without any signature element is an error, not a false result.
		if (signatureNodeList.getLength() == 0) {
			throw new Exception("O elemento de assinatura n\ufffdo foi encontrado");
		}
		// Starts at true and ANDs each result. Once one signature fails, && skips validate for the
		// later ones, which are still unmarshalled.
		boolean isSignatureVerified = true;
		for (int i = 0; i < signatureNodeList.getLength(); i++) {
			final XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
			final DOMValidateContext domValidateContext = new DOMValidateContext(new X509KeySelector(), signatureNodeList.item(i));
			// RSA-SHA1 dos leiautes fiscais, recusado pela política padrão do Java 17
			domValidateContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			// referências "#Id": o documento é lido sem DTD, que declararia os atributos Id
			final NodeList all = this.document.getElementsByTagName("*");
			for (int j = 0; j < all.getLength(); j++) {
				if (((Element) all.item(j)).hasAttribute("Id"))
					domValidateContext.setIdAttributeNS((Element) all.item(j), null, "Id");
			}
			final XMLSignature signature = signatureFactory.unmarshalXMLSignature(domValidateContext);
			isSignatureVerified = isSignatureVerified && signature.validate(domValidateContext);
		}
		return isSignatureVerified;
	}

	public String getName() throws CertificateException, IOException {
		return this.cert.getSubjectDN().getName();
	}

	public Date getNotBefore() throws CertificateException, IOException {
		return this.cert.getNotBefore();
	}

	public Date getNotAfter() throws CertificateException, IOException {
		return this.cert.getNotAfter();
	}

	public String getUsage() throws CertificateException, IOException {
		final StringBuilder builder = new StringBuilder();
		builder.append("Usage: ");
		// getKeyUsage returns null when the certificate has no KeyUsage extension, so usage.length
		// then throws NullPointerException.
		final boolean[] usage = this.cert.getKeyUsage();
		for (int i = 0; i < usage.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			// Each KeyUsage bit prints as 1 or 0 in bit order, e.g. "Usage: 1, 0, 1".
			builder.append((usage[i]) ? "1" : "0");
		}
		builder.append("\nExtended: ");
		// getExtendedKeyUsage likewise returns null without that extension; otherwise its
		// identifiers are joined with ", ".
		final List<String> extendedUsage = this.cert.getExtendedKeyUsage();
		for (int i = 0; i < extendedUsage.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(extendedUsage.get(i));
		}
		return builder.toString();
	}

}
