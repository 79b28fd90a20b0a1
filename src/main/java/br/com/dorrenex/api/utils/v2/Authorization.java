/*
 * Decides whether a resource is licensed for a build date by reading an XML license document whose
 * embedded X.509 certificate must carry the same public key as PUBLICKEY. The validated document
 * is cached in licDoc and loaded lazily from a custom path, from beside the running code, or from
 * a temp-dir cache that loadFromServer fills. Each resource's licenca element gives an expiration
 * date or the marker SAAS, and SAAS makes SaaSLicense consult weekly per-contract documents that
 * are downloaded and cached on disk. Every failed check clears licDoc, so the next check re-reads
 * and re-validates the file.
 */
package br.com.dorrenex.api.utils.v2;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Classe para verificar validade de funcionalidades.
 * 
 */
public class Authorization {

	public static boolean DEBUG = false;
	private static final String PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+9dLHNyDZ86VD+QVLHRBZ+vVp10vi2GJXEXqC7/c2nSs4kGKoPIa1vKLinkj9DoexafR4UDZ1UcPAZGq9mO/tyYGnKorcjXnRrLwdTmqKL5DqLjnbBoNGXGPscyPHdwaJVgXUFYZBbcfocsPXz8kW7O1YNExdexN7vvGLowsClwIDAQAB";
	private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";

	/**
	 * Text of the last validated license document. Null means hasValidLicenseFile or
	 * loadFromServer must load it again.
	 */
	private static String licDoc = null;
	/**
	 * Path set by setLicenseFile. When non-null it replaces the default lookup in getLicenseFile
	 * entirely.
	 */
	private static String customLicFile;

	public static final void checkAuth(String resource, String compiledDate) throws L2LicenseException {
		checkAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
	}

	public static final void checkAuth(String resource, Date compiledDate) throws L2LicenseException {
		if (!hasAuth(resource, compiledDate))
			throw new L2LicenseException(resource);
	}

	/**
	 * Here the specific feature is tried first and resource:* second, and only the wildcard
	 * failure raises customMessage.
	 */
	public static final void checkAuth(String resource, String feature, String compiledDate, String customMessage) throws L2LicenseException {
		if (hasAuth(resource + ":" + feature, DateUtils.toDate(compiledDate, "yyyy-MM-dd")))
			return;
		checkAuth(resource + ":*", DateUtils.toDate(compiledDate, "yyyy-MM-dd"), customMessage);
	}

	public static final void checkAuth(String resource, String compiledDate, String customMessage) throws L2LicenseException {
		if (!hasAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd")))
			throw new L2LicenseException(resource, customMessage);
	}

	public static final void checkAuth(String resource, Date compiledDate, String customMessage) throws L2LicenseException {
		if (!hasAuth(resource, compiledDate))
			throw new L2LicenseException(resource, customMessage);
	}

	public static final boolean hasAuth(String resource, String feature, String compiledDate) {
		return hasAuth(resource + ":" + feature, DateUtils.toDate(compiledDate, "yyyy-MM-dd"))
				|| hasAuth(resource + ":*", DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
	}

	/**
	 * Only this overload logs the failing resource together with the raw date string.
	 */
	public static final boolean hasAuth(String resource, String compiledDate) {
		boolean hasAuth = hasAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
		if (!hasAuth)
			log("LIC: Licença inválida para '" + resource + "' compilada em " + compiledDate);
		return hasAuth;
	}

	/**
	 * The comparison is strict, so a license that expires on the build date itself is rejected.
	 * Both the missing and the expired case drop the cached document, so a replaced file is picked
	 * up on the next call.
	 */
	public static final boolean hasAuth(String resource, Date compiledDate) {
		Date exDate = getExpirationDate(resource);
		if (exDate == null) {
			log("LIC: Licença inválida.");
			limparLicCache();
			return false;
		} else if (exDate.after(compiledDate)) {
			return true;
		}
		log("LIC: Licença expirada");
		limparLicCache();
		return false;
	}

	private static void limparLicCache() {
		licDoc = null;
	}

	private static Date getExpirationDate(String resource) {
		if (hasValidLicenseFile()) {
			String dataExpiracao = readResourceValue(resource, "data-expiracao");

			// A SAAS marker defers to the contract document. A missing licenca element yields the
			// empty string, which falls through to null.
			if ("SAAS".equals(dataExpiracao)) {
				return DateUtils.toDate(SaaSLicense.getSaaSValue(resource, "data-expiracao"), "yyyy-MM-dd");
			} else if (!"".equals(dataExpiracao))
				return DateUtils.toDate(dataExpiracao, "yyyy-MM-dd");
		}
		return null;
	}

	private static final String readResourceValue(String resource, String campo) {
		return readResourceValue(new InputSource(new StringReader(licDoc)), resource, campo);
	}

	private static final String readResourceValue(InputSource source, String resource, String campo) {
		try {
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			// Selects the named child of the licenca element whose recurso attribute equals the
			// resource. String evaluation gives that element's text, or the empty string when
			// nothing matches, and any error gives null.
			XPathExpression expr = xpath.compile("/certificado/autorizacao/licencas/licenca[@recurso='" + resource + "']/" + campo);
			return expr.evaluate(source);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true at once while licDoc is cached. Otherwise it loads the file from getLicenseFile
	 * and caches it only after validateAuthFile accepts it, so a rejected file is read again on
	 * every call.
	 */
	private static boolean hasValidLicenseFile() {
		if (licDoc != null)
			return true;

		String licenseFile = getLicenseFile();
		if (new File(licenseFile).exists()) {

			String conteudo = loadFromFile(licenseFile);
			if (conteudo == null) {
				log("LIC: Falha ao ler o conteúdo do arquivo: " + licenseFile);
			}

			if (conteudo != null) {
				if (validateAuthFile(PUBLICKEY, conteudo)) {
					licDoc = conteudo;
					return true;
				}
			}
		} else {
			log("LIC: Licença inexistente: " + licenseFile);
		}
		return false;
	}

	public static void setLicenseFile(String licenseFile) {
		customLicFile = licenseFile;
	}

	private static String getLicenseFile() {
		String licenseFile;
		if (customLicFile == null) {
			// The default lookup is l2s-licencas.xml beside the code location, falling back to the
			// temp-dir cache written by loadFromServer.
			licenseFile = getExecutionPath() + File.separator + LICENSE_FILE_NAME;
			if (!new File(licenseFile).exists()) {
				licenseFile = getLicCacheFilePath();
			}
			log("LIC: Licença em: " + licenseFile);
		} else {
			log("LIC: Liçenca personalizada em: " + customLicFile);
			licenseFile = customLicFile;
		}
		return licenseFile;
	}

	private static void log(String msg) {
		System.out.println(msg);
	}

	/**
	 * Performs the same load and validation as hasValidLicenseFile but never touches licDoc.
	 * Returns the empty string when the file is missing or rejected.
	 */
	public static String getAppletLicense() {
		String licenseFile = getLicenseFile();
		if (new File(licenseFile).exists()) {
			String conteudo = loadFromFile(licenseFile);
			if (conteudo != null) {
				if (validateAuthFile(PUBLICKEY, conteudo)) {
					return conteudo;
				}
			}
		}
		return "";
	}

	private static String getExecutionPath() {
		String caminho = Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Drops the last path segment, so /opt/app/lib/app.jar becomes /opt/app/lib and
		// /opt/app/classes/ becomes /opt/app/classes. Percent escapes such as %20 are decoded only
		// when a % is present.
		caminho = caminho.substring(0, caminho.lastIndexOf("/"));
		if (caminho.contains("%")) {
			try {
				caminho = URLDecoder.decode(caminho, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return caminho;
	}

	private static final boolean validateAuthFile(String pubkey, String conteudo) {
		// Content shorter than ten characters is rejected before any parsing.
		if (conteudo == null || conteudo.length() < 10)
			return false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// No external entities in the license document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);

			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(conteudo.getBytes()));
			// Only the first X509Certificate element is used. Its Base64 text is decoded into a
			// certificate whose public key must equal the RSA key built from the embedded string.
			Node node = document.getElementsByTagName("X509Certificate").item(0);
			String assentedCert = node.getTextContent();

			byte[] assented = Base64.decode(assentedCert);

			CertificateFactory certificateF = CertificateFactory.getInstance("X.509");

			X509Certificate cert = (X509Certificate) certificateF.generateCertificate(new ByteArrayInputStream(assented));

			if (cert.getPublicKey().equals(getPublicKey(pubkey)))
				return true;
			log("Falha na verificação da assinatura do arquivo.");
			return false;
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

	private static PublicKey getPublicKey(String pubkey) {
		try {
			byte[] decoded = Base64.decode(pubkey);
			KeyFactory kf = KeyFactory.getInstance("RSA");
			return kf.generatePublic(new X509EncodedKeySpec(decoded));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String loadFromFile(String file) {
		try {
			// Lines are re-joined with the platform separator, so every line ends with it,
			// including the last. The file is read with the platform default charset.
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = null;
			StringBuilder sb = new StringBuilder();
			String separador = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append(separador);
			}
			br.close();
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void loadFromServer(String serverUrl) {
		log("LIC: Obtendo licença de uso do servidor: " + serverUrl);
		String fileName = getLicCacheFilePath();
		try {
			String certificado = null;
			try {
				// A slash is added only when missing, so both base and base/ lead to
				// base/l2s-auth.jsp.
				certificado = readUrl(serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "l2s-auth.jsp");
			} catch (Exception e) {
				log("LIC: Falha ao obter licença do servidor.");
				e.printStackTrace();
			}

			if (certificado == null) {
				File licFile = new File(fileName);
				if (licFile.exists()) {
					certificado = StrUtils.getString(new FileInputStream(licFile));
					// Nulling fileName marks the content as coming from the cache, so it is not
					// written back to the same file below.
					fileName = null;
				}
			}

			if (certificado != null) {
				if (validateAuthFile(PUBLICKEY, certificado)) {
					// A document that fails validation leaves licDoc and the cache file unchanged.
					// Errors while writing the cache are ignored.
					licDoc = certificado;
					if (fileName != null) {
						try {
							FileOutputStream licFileOut = new FileOutputStream(fileName);
							licFileOut.write(certificado.getBytes());
							licFileOut.close();
							log("LIC: Licença armazenada no cache.");
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String getLicCacheFilePath() {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// The separator is added only when java.io.tmpdir does not already end in a slash or
		// backslash.
		String fileName = tmpDir + (tmpDir.endsWith("\\") || tmpDir.endsWith("/") ? "": File.separator) + "l2s-licence-tmp.xml";
		return fileName;
	}

	private static String readUrl(String urlString) throws MalformedURLException, IOException {
		BufferedInputStream reader = null;
		StringBuffer buffer = new StringBuffer();
		try {
			// Bytes are read in 1024-byte chunks, and each chunk is decoded with the platform
			// default charset. The stream is closed in finally even when reading fails.
			reader = new BufferedInputStream(new URL(urlString).openStream());
			byte[] chars = new byte[1024];
			int length;
			while ((length = reader.read(chars, 0, chars.length)) != -1) {
				buffer.append(new String(chars, 0, length));
			}
		} finally {
			if (reader != null)
				reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Handles per-contract SaaS license documents. Validated content is held in saasDoc under the
	 * key contrato/tokenAcesso and is backed by one file per week on disk, which downloadLicense
	 * refreshes.
	 */
	private static class SaaSLicense {
		private static Date saasProximaConsulta = null;
		private static Map<String, ByteArrayInputStream> saasDoc = new TreeMap<String, ByteArrayInputStream>();

		/**
		 * Mirrors hasValidLicenseFile for the current week's SaaS file. The document enters
		 * saasDoc only after validateAuthFile accepts it.
		 */
		private static boolean hasValidSaaSLicenseFile(String contrato, String tokenAcesso) {
			String cacheKey = contrato + "/" + tokenAcesso;
			if (saasDoc.get(cacheKey) != null)
				return true;

			String licenseFile = getSaaSLicenseFile(contrato, tokenAcesso);
			if (new File(licenseFile).exists()) {

				String conteudo = loadFromFile(licenseFile);
				if (conteudo == null) {
					log("LIC: Falha ao ler o conteúdo do arquivo SaaS: " + licenseFile);
				}

				if (conteudo != null) {
					if (validateAuthFile(PUBLICKEY, conteudo)) {
						saasDoc.put(cacheKey, new ByteArrayInputStream(conteudo.getBytes()));
						return true;
					}
				}
			} else {
				log("LIC: Licença SaaS inexistente: " + licenseFile);
			}
			return false;
		}

		private static String getSaaSLicenseFile(String contrato, String tokenAcesso) {
			return getSaaSLicenseFile(contrato, tokenAcesso, new Date());
		}

		private static String getSaaSLicenseFile(String contrato, String tokenAcesso, Date data) {
			// The yyyy-w pattern gives the year and the unpadded week number, so the file name
			// changes every week. The directory under the execution path is created on demand, and
			// the name ends with an MD5 of that directory, a salt and the week string.
			String weekYear = DateUtils.format(data, "yyyy-w");
			String caminho = getExecutionPath() + File.separator + "l2s-licenses-saas";
			File destPath = new File(caminho);
			if (!destPath.exists()) {
				destPath.mkdirs();
			}
			return caminho + File.separator + weekYear + "-" + StrUtils.md5String(caminho + "!SALT!" + weekYear) + ".xml";
		}

		private static String getSaaSValue(String resource, String campo) {
			String value = "";
			// Contract and token come from the same licenca element of the main document, so
			// licDoc must already be validated.
			String contrato = readResourceValue(resource, "contrato");
			String tokenAcesso = readResourceValue(resource, "token-acesso");
			String cacheKey = contrato + "/" + tokenAcesso;

			if (saasDoc == null && (!new File(getSaaSLicenseFile(contrato, tokenAcesso)).exists() || !hasValidSaaSLicenseFile(contrato, tokenAcesso))) {
				downloadLicense(contrato, tokenAcesso, false);
			}
			if (saasDoc.get(cacheKey) != null || hasValidSaaSLicenseFile(contrato, tokenAcesso)) {
				ByteArrayInputStream bais = saasDoc.get(cacheKey);
				if (bais != null) {
					bais.mark(0);
					bais.reset();
					InputSource uri = new InputSource(bais);
					// A SaaS document whose saas/validade date is before now makes the lookup
					// return null.
					if (DateUtils.toDate(readResourceValue(uri, resource, "saas/validade"), "yyyy-MM-dd").before(new Date())) {
						return null;
					}
					value = readResourceValue(uri, resource, "saas/" + campo);
				}
				// After a cached or loaded document is used, a background refresh for the
				// following week is requested.
				downloadLicense(contrato, tokenAcesso, true);
				return value;
			} else
				return null;
		}

		private static void downloadLicense(final String contrato, final String tokenAcesso, boolean threaded) {
			if (!threaded) {
				// The synchronous path fetches the document for the current week.
				downloadLicense(contrato, tokenAcesso, new Date());
			} else {
				// A refresh thread starts only when no next-query time is set or that time has
				// passed. It asks for the week of the date seven days ahead.
				if (saasProximaConsulta == null || saasProximaConsulta.before(new Date())) {
					Thread thread = new Thread() {

						public void run() {
							Calendar cal = Calendar.getInstance();
							cal.setTime(new Date());
							cal.add(Calendar.DATE, 7);
							Date data = cal.getTime();
							downloadLicense(contrato, tokenAcesso, data);
						}
					};
					thread.start();
				}
			}
		}

		private static void downloadLicense(String contrato, String tokenAcesso, Date data) {
			String semana = DateUtils.format(data, "yyyy-w");
			try {
				// The week string is sent as the semana parameter. Only a response accepted by
				// validateAuthFile is written, to the current week's file path, and any failure is
				// only printed.
				String xml = readUrl("https://licensing.example/adm/SaaSLic.rule?sys=LJV&contrato=" + contrato + "&tokenAcesso="
						+ tokenAcesso + "&semana=" + semana);
				if (validateAuthFile(PUBLICKEY, xml)) {
					File arquivoLic = new File(getSaaSLicenseFile(contrato, tokenAcesso));
					FileOutputStream licFileOut = new FileOutputStream(arquivoLic);
					licFileOut.write(xml.getBytes());
					licFileOut.close();
					log("LIC: Licen\ufffda SaaS armazenada no cache.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
