/*
 * Parses the XML with DOCTYPE refused and takes the first ds:Signature element. It marks every Id
 * attribute as an XML ID so "#id" references resolve, then validates that signature with the key
 * X509KeySelector finds inside it. It returns false when there is no signature; only the first
 * signature is checked.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.icp.X509KeySelector;

import java.io.StringReader;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Confere a assinatura XML de um documento com a chave que o próprio documento traz (X509Certificate
 * ou KeyValue RSA). Quem chama já conferiu que essa chave é a do fabricante.
 */
class Validate {

	static boolean validate(final String xml) throws Exception {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		final Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		final NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (signatures.getLength() == 0)
			return false;
		final DOMValidateContext context = new DOMValidateContext(new X509KeySelector(), signatures.item(0));
		// assinaturas RSA-SHA1, recusadas pela política padrão do Java 17
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		// Every element is scanned because the reference may point anywhere in the document;
		// without this registration, DOM does not treat Id as an ID.
		final NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).hasAttribute("Id"))
				context.setIdAttributeNS((Element) all.item(i), null, "Id");
		}
		final XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		// validate checks both the SignedInfo signature and each reference digest, and reports a
		// mismatch by returning false instead of throwing.
		return signature.validate(context);
	}
}
