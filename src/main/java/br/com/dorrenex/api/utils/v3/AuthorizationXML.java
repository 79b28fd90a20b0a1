/*
 * Reads a license XML document from bytes or from a file path, accepts it only if its signature
 * check passes, and then fills a map from resource name to expiration date along with the account
 * details. The constructors do all the work: load() calls hasValidLicenseFile(), which caches the
 * accepted text in licDoc, and loadAllLics then picks a layout from the root "versao" attribute.
 * Parse and load failures are printed rather than thrown. They leave the map empty or partly
 * filled, so callers learn the outcome through getSituacao and the other getters.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuthorizationXML {
	// Módulo da chave RSA aceito quando o arquivo não traz X509Certificate
	private static final String PK_MODULUS = "vvXSxzcg2fOlQ/kFSx0QWfr1addL4thiVxF6gu/3Np0rOJBiqDyGtbyi4p5I/Q6HsWn0eFA2dVHDwGRqvZjv7cmBpyqK3I150ay8HU5qii+Q6i452waDRlxj7HMjx3cGiVYF1BWGQW3H6HLD18/JFuztWDRMXXsTe77xi6MLApc=";
	private static final boolean DEBUG = false;
	private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";
	/**
	 * Lets a version 2 document whose type is neither "trial" nor "permanente" grant resources.
	 */
	private final boolean allowDynamicLic;
	private byte[] licData = null;
	/**
	 * Set only after validateAuthFile accepts the text; while it is non-null, hasValidLicenseFile
	 * skips re-validation.
	 */
	private String licDoc = null;
	private String licFile;
	/**
	 * getLicencas returns this same map instance to callers.
	 */
	Map<String, Date> licencas = new TreeMap<>();
	private String situacao;
	private String cliente_id;
	private Date dhGeracao;
	private Date dtExpiracao;
	private String tags;
	private String serial;

	/**
	 * When bytes are given they are used; licFile stays null on this path.
	 */
	public AuthorizationXML (byte[] licenseData, boolean allowDynamicLic) {
		this.licData = licenseData;
		this.allowDynamicLic = allowDynamicLic;
		load();
	}
	
	public AuthorizationXML (String licenseFile, boolean allowDynamicLic) {
		this.licFile = licenseFile;
		this.allowDynamicLic = allowDynamicLic;
		load();
	}

	public Map<String, Date> getLicencas() {
		return licencas;
	}
	
	private void load() {
		if (hasValidLicenseFile()) {
			loadAllLics(licDoc);
		}
	}
	
	/**
	 * External general entities, external parameter entities and external DTD loading are switched
	 * off before parsing. xml.getBytes() uses the platform default charset. A root "versao" other
	 * than "2", including a missing attribute, goes to the version 1 loader.
	 */
	private final void loadAllLics(final String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
			Element root = doc.getDocumentElement();
			if ("2".equals(root.getAttribute("versao"))) {
				loadAllLicsV2(root);
			} else {
				loadAllLicsV1(root);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local list shadows the field of the same name. licenca elements are collected at any
	 * depth under the root, not only from one parent.
	 */
	private final void loadAllLicsV2(Element root) {
		try {
			List<Node> licencas = new ArrayList<>();
			getAllElementsByTagName(root, "licenca", licencas);
			
			Node autorizacao = getChildNodeByTagName(root, "autorizacao");

			dhGeracao = DateUtils.getDate(getChildValueByTagName(autorizacao, "dh-geracao"));
			dtExpiracao = DateUtils.getDate(getChildValueByTagName(autorizacao, "dt-expiracao"));
			situacao = getChildValueByTagName(autorizacao, "situacao");
			
			// The instancia block is optional; without it, cliente_id, tags and serial stay null.
			Node instancia = getChildNodeByTagName(autorizacao, "instancia");
			if (instancia != null) {
				cliente_id = getChildValueByTagName(instancia, "cliente_id");
				tags = getChildValueByTagName(instancia, "tags");
				serial = getChildValueByTagName(instancia, "serial");
			}

			String tipo = getChildValueByTagName(autorizacao, "tipo");
			// The type decides whether any resources load. "trial" needs a dtExpiracao that is
			// still in the future. "permanente" skips the date check and keeps situacao as written
			// in the file. Any other type needs both a future date and allowDynamicLic. Each early
			// return leaves the map empty, with situacao set to the reason.
			if ("trial".equals(tipo)) {
				if (dtExpiracao.before(new Date())) {
					situacao = "Expirada";
					return;
				}
			} else if ("permanente".equals(tipo)) {
				// Nada a ser verificado
			} else {
				if (dtExpiracao.before(new Date())) {
					situacao = "Expirada";
					return;
				}
				
				if (!allowDynamicLic) {
					situacao = "Tipo inv\ufffdlido.";
					return;
				}
			}
			
			for (int i = 0; i < licencas.size(); i++) {
				Node licenca = licencas.get(i);
				String recurso = getChildValueByTagName(licenca, "recurso");
				String dtExpLic = getChildValueByTagName(licenca, "data-expiracao");
				// A licenca with its own data-expiracao keeps that date; one without it inherits
				// the account's dtExpiracao. If a recurso repeats, the later element overwrites
				// the earlier one.
				if (!StrUtils.isNullOrEmpty(dtExpLic)) {
					// expiração separada
					Date expLic = DateUtils.getDate(dtExpLic);
					this.licencas.put(recurso, expLic);
				} else {
					// expiração da conta
					this.licencas.put(recurso, dtExpiracao);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In version 1, each licenca carries its own date, and a repeated recurso keeps the latest
	 * date. The put is skipped only when the stored date is strictly after the new one, so
	 * expirations A and then a later B end with B, and B and then A also keep B.
	 */
	private final void loadAllLicsV1(Element root) {
		try {
			List<Node> licencas = new ArrayList<>();
			getAllElementsByTagName(root, "licenca", licencas);
			for (int i = 0; i < licencas.size(); i++) {
				Node licenca = licencas.get(i);
				String recurso = getChildValueByTagName(licenca, "recurso");
				Date expir = DateUtils.getDate(getChildValueByTagName(licenca, "data-expiracao"));
				if (!this.licencas.containsKey(recurso) || !this.licencas.get(recurso).after(expir)) {
					this.licencas.put(recurso, expir);
				}
			}
			// The client id comes from the root's "doc" child. situacao depends only on whether at
			// least one entry was loaded.
			cliente_id = getChildValueByTagName(root, "doc");
			situacao = this.licencas.size() > 0 ? "Ativo" : "Inv\ufffdlido";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches a direct child by exact node name, or by any prefixed name ending in ":tagName", so
	 * "ns:recurso" also matches. It returns the first match's text, or null when no child matches.
	 */
	private final static String getChildValueByTagName(Node node, String tagName) {
		String tagNameAdj = ":" + tagName;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (tagName.equals(child.getNodeName()) || child.getNodeName().endsWith(tagNameAdj)) {
				return child.getTextContent();
			}
		}
		return null;
	}
	
	private final static Node getChildNodeByTagName(Node node, String tagName) {
		String tagNameAdj = ":" + tagName;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (tagName.equals(child.getNodeName()) || child.getNodeName().endsWith(tagNameAdj)) {
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Walks depth-first in document order and also descends into matching nodes, so a licenca
	 * nested inside another licenca is added as well.
	 */
	private final static void getAllElementsByTagName(final Node node, final String tagName, final List<Node> elements) {
		String tagNameAdj = ":" + tagName;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (tagName.equals(child.getNodeName()) || child.getNodeName().endsWith(tagNameAdj)) {
				elements.add(child);
			}
			getAllElementsByTagName(child, tagName, elements);
		}
	}
	
	@SuppressWarnings("unused")
	private final String readResourceValue(final InputSource source, final String resourceID, final String inst) {
		try {

			XPath xPath = XPathFactory.newInstance().newXPath();

			String expression = "/certificado/autorizacao/licencas/licenca";

			return xPath.compile(expression).evaluate(source);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Byte input is turned into text with the platform default charset. A file that is missing or
	 * unreadable is reported on the console and rejects the license.
	 */
	private boolean hasValidLicenseFile() {
		if (licDoc != null) {
			return true;
		}
		
		String certificado = "";
		if (licData != null) {
			certificado = new String(licData);
		} else {
			String nome_arquivo = getLicenseFile();
			if (!new File(nome_arquivo).exists()) {
				System.out.println("L2S: Licen\ufffda inexistente: " + nome_arquivo);
				return false;
			}
			certificado = loadFromFile(nome_arquivo);
			if (certificado == null) {
				System.out.println("L2S: Falha ao ler o conte\ufffddo do arquivo: " + nome_arquivo);
				return false;
			}
		}
		
		if (certificado != null && validateAuthFile(PUBLICKEY, certificado)) {
			licDoc = certificado;
			return true;
		}
		
		return false;
	}

	private String getLicenseFile() {
		return licFile;
	}

	/**
	 * Text shorter than 10 characters is rejected before parsing. There are two acceptance routes.
	 * If the document has an X509Certificate element, the public key of the first certificate must
	 * equal PUBLICKEY. If it has none, the text of the first Modulus element must equal
	 * PK_MODULUS. Both routes then hand the whole text to Validate.validate, and any exception
	 * from it counts as a rejection.
	 */
	private final boolean validateAuthFile(final String publicKeyStr, final String docSerial) {
		if (docSerial == null || docSerial.length() < 10) {
			return false;
		}

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = null;

			builder = domFactory.newDocumentBuilder();

			Document doc = builder.parse(new ByteArrayInputStream(docSerial.getBytes()));

			NodeList nodes = doc.getElementsByTagName("X509Certificate");
			Node x509C3rts = nodes.item(0);
			if (x509C3rts == null) {

				String pka = doc.getElementsByTagName("Modulus").item(0).getTextContent();
				if (PK_MODULUS.equals(pka)) {
					try {
						return Validate.validate(docSerial);
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				} else {
					return false;
				}
			}

			byte[] decoded = Base64.decode(x509C3rts.getTextContent());

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decoded));

			PublicKey publicKey = cert.getPublicKey();
			// getPublicKey returns null when the embedded key text cannot be decoded, and
			// equals(null) is false, so the document is rejected. A missing RSA algorithm is
			// rethrown as a RuntimeException instead.
			if (publicKey.equals(getPublicKey(publicKeyStr))) {

				try {
					return Validate.validate(docSerial);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

			}

			// Reached only when the certificate key differs from the expected key.
			System.out.println("L2S: Falha na verifica\ufffd\ufffdo da assinatura do arquivo.");

		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Decodes Base64 text in X.509 SubjectPublicKeyInfo form into an RSA public key.
	 */
	private PublicKey getPublicKey(final String publicKeyStr) {

		try {
			byte[] pubKey = Base64.decode(publicKeyStr);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));

			return publicKey;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * readLine strips each line ending, and the system line separator is appended in its place.
	 * The returned text can therefore differ from the file in line endings and always ends with a
	 * separator. Characters are read with the platform default charset.
	 */
	private static String loadFromFile(String fileName) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			String ls = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}

			reader.close();

			return stringBuilder.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}


	public String getSituacao() {
		return situacao;
	}

	public String getClienteID() {
		return cliente_id;
	}
	
	public Date getDhGeracao() {
		return dhGeracao;
	}

	public Date getDtExpiracao() {
		return dtExpiracao;
	}

	public String getSerial() {
		return serial;
	}

	public String getTags() {
		return tags;
	}
	
}
