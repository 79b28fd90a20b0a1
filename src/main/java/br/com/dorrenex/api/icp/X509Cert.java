/*
 * Shared engine for the certificate sources. A subclass only supplies createKeyStore; this class
 * caches that store, picks the first alias with a private key, and caches the certificate, chain
 * and key as X509CertParts. signXML and callService both start from loadCertificateInfos. The
 * first signs one element with XML-DSig; the second posts a SOAP 1.2 envelope over TLS, presenting
 * the same key as the client certificate. With standalone false, both calls drop the caches in
 * their finally blocks, so the next call reopens the store; by default everything is kept.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base dos certificados (A1, A3, repositório do Windows, PEM e sem certificado): carrega o
 * certificado e a chave, assina XML e chama serviços SOAP com autenticação TLS do cliente. O
 * truststore ICP-Brasil (icpbr.jks) fica neste pacote.
 */
public abstract class X509Cert {
	/**
	 * This is a compile-time switch; while it is false, doLog prints nothing.
	 */
	protected static final boolean DEBUG = false;
	private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

	protected String certificatePassword;
	private KeyStore keyStore;
	private X509CertParts certParts;
	/**
	 * When true, the store and key are kept between calls. When false, signXML and callService
	 * clear both after every call, whether it succeeded or failed.
	 */
	private boolean standalone;

	protected X509Cert() {
		// X509CertMsCapi troca este valor por false
		setStandalone(true);
	}

	protected void doLog(String message) {
		if (DEBUG) {
			System.out.println(message);
		}
	}

	protected String getCertificatePassword() {
		return certificatePassword;
	}

	protected abstract KeyStore createKeyStore() throws Exception;

	/**
	 * A keystore é criada uma vez e mantida até clearCache().
	 */
	protected KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			try {
				keyStore = createKeyStore();
			} catch (L2Exception e) {
				// L2Exception from a subclass passes through unchanged so its message survives.
				// Any other failure is wrapped with a hint about the password or the file, plus
				// the original message.
				throw e;
			} catch (Exception e) {
				throw new L2Exception("Falha ao abrir o certificado (senha incorreta ou arquivo inv\u00e1lido): " + e.getMessage());
			}
		}
		return keyStore;
	}

	protected KeyStore.ProtectionParameter getPasswordProtection() {
		String password = getCertificatePassword();
		// A null password becomes a PasswordProtection holding a null array, not an empty one.
		return new KeyStore.PasswordProtection(password == null ? null : password.toCharArray());
	}

	public List<String> getCertificados() throws Exception {
		// Lists every alias, including entries without a private key. Calling this opens the store
		// and fills the store cache.
		return Collections.list(getKeyStore().aliases());
	}

	/**
	 * O primeiro alias que tem chave privada, ou null.
	 */
	public String getCertificateAlias(KeyStore ks) throws Exception {
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias)) {
				return alias;
			}
		}
		return null;
	}

	public X509CertParts loadCertificateInfos() throws Exception {
		// Once set, the parts are reused until finalizeSecurity. The store cache is cleared
		// separately, so clearCache alone leaves the key in place.
		if (certParts != null) {
			return certParts;
		}
		KeyStore ks = getKeyStore();
		String alias = getCertificateAlias(ks);
		if (alias == null) {
			throw new L2Exception("Nenhum certificado com chave privada foi encontrado.");
		}
		// start and then join mean the key is read only after auth has finished. A null key
		// afterwards becomes an error that names the alias.
		X509CertAuth auth = new X509CertAuth(ks, alias, getPasswordProtection());
		auth.start();
		auth.join();
		if (auth.getPrivateKey() == null) {
			throw new L2Exception("N\u00e3o foi poss\u00edvel obter a chave privada do certificado: '" + alias + "'.");
		}
		doLog("Certificado carregado: " + alias);
		// The alias and chain are kept together with the key because callService hands all three
		// to the TLS key manager.
		certParts = new X509CertParts(ks, alias, (X509Certificate) ks.getCertificate(alias), auth.getPrivateKey());
		return certParts;
	}

	/**
	 * Assinatura XML-DSig envelopada do primeiro elemento <code>tag</code>, colocada logo após ele
	 * (ou dentro da raiz, quando a raiz é assinada).
	 *
	 * @param ver "2" usa RSA-SHA256; qualquer outro valor, RSA-SHA1 (leiautes fiscais)
	 */
	public String signXML(String xml, String tag, String ver) throws Exception {
		try {
			X509CertParts parts = loadCertificateInfos();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// A DOCTYPE declaration makes parse fail, so any input carrying a DTD is rejected
			// before signing.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// getElementsByTagName matches the qualified name as written, prefix included, in
			// document order; only the first match is signed.
			Element element = (Element) doc.getElementsByTagName(tag).item(0);
			if (element == null) {
				throw new L2Exception("Elemento '" + tag + "' n\u00e3o encontrado no XML.");
			}
			String uri = "";
			// Registering Id as an ID attribute lets the "#value" reference resolve. Without an Id
			// the URI stays empty, and the whole document becomes the signed data.
			if (element.hasAttribute("Id")) {
				element.setIdAttribute("Id", true);
				uri = "#" + element.getAttribute("Id");
			}
			boolean sha256 = "2".equals(ver);
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			// The enveloped transform removes the Signature element from what is digested, and
			// inclusive C14N then normalizes the rest. Changing either alters the digest that
			// receivers compute.
			List<Transform> transforms = Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
			Reference ref = fac.newReference(uri, fac.newDigestMethod(sha256 ? DigestMethod.SHA256 : DigestMethod.SHA1, null), transforms, null, null);
			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(sha256 ? SignatureMethod.RSA_SHA256 : SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(parts.getCertificate()))));

			DOMSignContext dsc;
			// Placement works as follows: when the root is signed, the signature becomes its last
			// child. When the signed element is the last child, the signature is appended to its
			// parent. Otherwise it is inserted before the next sibling, so signing b in
			// <a><b/><c/></a> gives <a><b/><Signature/><c/></a>.
			if (element == doc.getDocumentElement()) {
				dsc = new DOMSignContext(parts.getPrivateKey(), element);
			} else if (element.getNextSibling() == null) {
				dsc = new DOMSignContext(parts.getPrivateKey(), element.getParentNode());
			} else {
				dsc = new DOMSignContext(parts.getPrivateKey(), element.getParentNode(), element.getNextSibling());
			}
			fac.newXMLSignature(si, ki).sign(dsc);
			return toXml(doc);
		} finally {
			// This runs even when signing throws, so a non-standalone instance never keeps the key
			// past a call.
			if (!standalone) {
				forceCleanUp();
			}
		}
	}

	private static String toXml(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// No XML declaration is written, so the text can be embedded inside another document or a
		// SOAP body.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Subclasses may return header XML. The empty default makes getSoapEnvelop leave out the
	 * Header element altogether.
	 */
	public String getSoapHeader() {
		return "";
	}

	public String callService(String url, String method, String data, String action, String soapNS, String returnTagName) throws Exception {
		try {
			final X509CertParts parts = loadCertificateInfos();
			Certificate[] chain = parts.getCertificateChain();
			// A missing chain falls back to the single certificate. copyOf converts Certificate[]
			// to X509Certificate[] and throws ArrayStoreException if an entry is not X.509.
			final X509Certificate[] x509Chain = chain == null ? new X509Certificate[] { parts.getCertificate() }
					: Arrays.copyOf(chain, chain.length, X509Certificate[].class);
			// apresenta ao servidor a chave e a cadeia deste certificado
			X509KeyManager keyManager = new X509KeyManager() {
				public String[] getClientAliases(String keyType, Principal[] issuers) {
					// The same alias is returned for every key type and issuer list, so the
					// issuers the server accepts do not filter the choice.
					return new String[] { parts.getAlias() };
				}

				public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
					return parts.getAlias();
				}

				// Client-only manager: no server aliases are offered.
				public String[] getServerAliases(String keyType, Principal[] issuers) {
					return null;
				}

				public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
					return null;
				}

				// The alias argument is ignored because only one key is ever offered.
				public X509Certificate[] getCertificateChain(String alias) {
					return x509Chain;
				}

				public PrivateKey getPrivateKey(String alias) {
					return parts.getPrivateKey();
				}
			};
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers make init use the JVM default trust store to judge the server,
			// and a null SecureRandom uses the default source.
			context.init(new KeyManager[] { keyManager }, null, null);
			return postSOAP(url, getSoapEnvelop(getSoapHeader(), method, data), action, context.getSocketFactory(), soapNS, returnTagName);
		} finally {
			if (!standalone) {
				forceCleanUp();
			}
		}
	}

	protected String getSoapEnvelop(String header, String method, String data) {
		// The envelope is built by string concatenation. method and data are inserted as given, so
		// data must already be well-formed XML, with any escaping done by the caller.
		StringBuilder envelope = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		envelope.append("<soap12:Envelope xmlns:soap12=\"").append(SOAP12_NS).append("\">");
		if (!StrUtils.isNullOrEmpty(header)) {
			envelope.append("<soap12:Header>").append(header).append("</soap12:Header>");
		}
		envelope.append("<soap12:Body><").append(method).append(">").append(data).append("</").append(method).append("></soap12:Body>");
		return envelope.append("</soap12:Envelope>").toString();
	}

	/**
	 * @return o conteúdo do primeiro elemento <code>returnTagName</code> (no namespace
	 *         <code>soapNS</code>) da resposta, ou a resposta inteira quando returnTagName é vazio
	 */
	protected String postSOAP(String url, String envelope, String action, SSLSocketFactory factory, String soapNS, String returnTagName) throws Exception {
		Map<String, String> headers = new TreeMap<>();
		// SOAP 1.2 carries the action as a Content-Type parameter instead of a separate SOAPAction
		// header.
		headers.put("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + action + "\"");
		HttpRequest request = new HttpRequest(url, "POST", headers, envelope.getBytes("UTF-8"));
		// On failure, status 0 reports the request's exception; any other status reports the
		// response body.
		if (!request.execute(factory)) {
			throw new L2Exception("Falha na chamada do servi\u00e7o (HTTP " + request.getStatus() + "): "
					+ (request.getStatus() == 0 ? request.getException() : request.getStringResponse()));
		}
		String response = request.getStringResponse();
		if (StrUtils.isNullOrEmpty(returnTagName)) {
			return response;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		Node node = doc.getElementsByTagNameNS(soapNS, returnTagName).item(0);
		if (node == null) {
			throw new L2Exception("Elemento '" + returnTagName + "' n\u00e3o encontrado na resposta: " + response);
		}
		// Only the first match is used. Its child nodes are serialized one by one, so the result
		// is the element's inner XML without the wrapper tag.
		StringBuilder content = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			content.append(toXml(children.item(i)));
		}
		return content.toString();
	}

	/**
	 * Indica se o provedor do próprio JDK para o repositório do Windows (SunMSCAPI) está instalado.
	 */
	protected boolean useBCP() {
		return Security.getProvider("SunMSCAPI") != null;
	}

	protected void clearCache() {
		// Drops only the store; certParts stays cached until finalizeSecurity.
		keyStore = null;
	}

	/**
	 * Solta a chave e as partes mantidas, para que o provedor libere as referências nativas.
	 */
	protected void finalizeSecurity() {
		certParts = null;
	}

	protected void forceCleanUp() {
		// Both caches are emptied, so the next loadCertificateInfos reopens the store and reads
		// the key again.
		clearCache();
		finalizeSecurity();
	}

	public void setStandalone(boolean standalone) {
		this.standalone = standalone;
	}
}
