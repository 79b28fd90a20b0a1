/*
 * Tests the software certificate classes: X509CertA1 from PKCS#12, X509CertPEM and X509CertPLAIN.
 * It also covers XML signing read back through X509Reader, SOAP calls and L2TrustManager. keys()
 * makes a CA, a client and a CA-issued server certificate, then starts an HTTPS server that
 * demands the client certificate and a plain HTTP server, both with one SOAP handler. That handler
 * records each request's Content-Type and body in seen, so tests clear seen before the calls they
 * inspect. Tests that change the JVM trust-store properties or the default SSLContext restore them
 * before ending.
 */
package br.com.dorrenex.api.icp;

import static br.com.dorrenex.api.TestSupport.PASS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.http.HttpRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CertTest {
	/**
	 * infNFe carries an Id, so its signature references "#NFe123"; the trailing outro element
	 * shows the signature lands right after infNFe, not at the root's end.
	 */
	static final String XML = "<nota><infNFe Id=\"NFe123\" versao=\"4.00\"><valor>10,00</valor></infNFe><outro/></nota>";
	/**
	 * SOAP 1.2 reply whose status element holds "100"; the callService tests pick parts of it by
	 * element name.
	 */
	static final String ANSWER = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
			+ "<r:retorno xmlns:r=\"urn:teste\"><r:status>100</r:status></r:retorno></env:Body></env:Envelope>";

	@TempDir
	static File dir;
	static File ca, client, server;
	static X509Certificate clientCert;
	static PrivateKey clientKey;
	/**
	 * Synchronized because server threads add to it while the test thread reads it.
	 */
	static final List<String> seen = Collections.synchronizedList(new java.util.ArrayList<>());
	static HttpServer https, http;

	@BeforeAll
	static void keys() throws Exception {
		ca = TestSupport.p12(dir, "ca", "CN=CA de Teste", null);
		client = TestSupport.p12(dir, "cliente", "CN=EMPRESA TESTE:11222333000181, O=Teste, C=BR", null);
		// Made with ca as its last argument; trustManagerFromJksAndBundledStore shows that a store
		// holding only ca trusts it.
		server = TestSupport.p12(dir, "servidor", "CN=127.0.0.1", ca);
		KeyStore ks = TestSupport.load(client, "PKCS12");
		clientCert = (X509Certificate) ks.getCertificate("cliente");
		clientKey = (PrivateKey) ks.getKey("cliente", PASS.toCharArray());
		// The HTTPS server trusts only the client certificate, so a call without it fails at the
		// handshake.
		KeyStore clientTrust = TestSupport.load(TestSupport.trustStore(client, "cliente"), "JKS");
		com.sun.net.httpserver.HttpHandler soap = exchange -> {
			seen.add(exchange.getRequestHeaders().getFirst("Content-Type"));
			seen.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Any path containing "falha" gets status 500 with a plain body, for the error-report
			// test.
			boolean fail = exchange.getRequestURI().getPath().contains("falha");
			TestSupport.reply(exchange, fail ? 500 : 200, "application/soap+xml", (fail ? "erro interno" : ANSWER).getBytes());
		};
		https = TestSupport.https(server, clientTrust, soap);
		http = TestSupport.http(soap);
	}

	@AfterAll
	static void stop() {
		https.stop(0);
		http.stop(0);
	}

	@Test
	void a1FromPathAndBytes() throws Exception {
		X509CertA1 fromPath = new X509CertA1(client.getPath(), PASS);
		X509CertParts parts = fromPath.loadCertificateInfos();
		assertEquals("cliente", parts.getAlias());
		assertEquals(clientCert, parts.getCertificate());
		assertEquals(clientKey, parts.getPrivateKey());
		assertEquals(Arrays.asList("cliente"), fromPath.getCertificados());
		X509CertParts fromBytes = new X509CertA1(Files.readAllBytes(client.toPath()), PASS).loadCertificateInfos();
		assertEquals(clientCert, fromBytes.getCertificate());
		assertEquals(clientKey, fromBytes.getPrivateKey());

		// A wrong password fails on loading, while a missing file, a blank path or an argument
		// that is neither text nor bytes fails in the constructor.
		assertThrows(L2Exception.class, () -> new X509CertA1(client.getPath(), "errada").loadCertificateInfos());
		assertThrows(L2Exception.class, () -> new X509CertA1(new File(dir, "ausente.p12").getPath(), PASS));
		assertThrows(L2Exception.class, () -> new X509CertA1(" ", PASS));
		assertThrows(L2Exception.class, () -> new X509CertA1((Object) 42, PASS));
		// a store that holds only a trusted certificate has no key to sign with
		L2Exception noKey = assertThrows(L2Exception.class,
				() -> new X509CertA1(TestSupport.trustStore(client, "cliente").getPath(), PASS).loadCertificateInfos());
		assertTrue(noKey.getMessage().startsWith("Nenhum certificado"), noKey.getMessage());
	}

	static String pem(String type, byte[] der) {
		// The MIME encoder breaks the Base64 text into lines, as PEM files have.
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	@Test
	void pemFromFilesAndInline() throws Exception {
		File key = new File(dir, "chave.pem");
		Files.writeString(key.toPath(), pem("PRIVATE KEY", clientKey.getEncoded()));
		File cert = TestSupport.pem(client, "cliente");
		X509CertParts fromFiles = new X509CertPEM(key.getPath(), cert.getPath(), null).loadCertificateInfos();
		assertEquals(clientCert, fromFiles.getCertificate());
		assertEquals(clientKey, fromFiles.getPrivateKey());

		// PKCS#1: the RSAPrivateKey inside the PKCS#8 structure, after its 26-byte header
		byte[] pkcs8 = clientKey.getEncoded();
		String rsaKey = pem("RSA PRIVATE KEY", Arrays.copyOfRange(pkcs8, 26, pkcs8.length));
		// Inline PEM text gives the same certificate and key as the files.
		X509CertParts inline = new X509CertPEM(rsaKey, Files.readString(cert.toPath()), "x").loadCertificateInfos();
		assertEquals(clientCert, inline.getCertificate());
		assertEquals(clientKey, inline.getPrivateKey());
		// An empty certificate fails in the constructor; text that is not PEM gets past it and
		// fails on loading.
		assertThrows(L2Exception.class, () -> new X509CertPEM(rsaKey, "", null));
		assertThrows(Exception.class, () -> new X509CertPEM(rsaKey, "linha 1\nlinha 2", null).loadCertificateInfos());
	}

	@Test
	void signXmlAndReadItBack() throws Exception {
		X509CertA1 a1 = new X509CertA1(client.getPath(), PASS);
		// A null version signs with RSA-SHA1 and "2" with RSA-SHA256; each must verify, and
		// changing 10,00 to 99,00 afterwards must make it fail.
		for (String ver : new String[] { null, "2" }) {
			String signed = a1.signXML(XML, "infNFe", ver);
			assertTrue(signed.contains("</infNFe><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"), signed);
			assertTrue(signed.contains("URI=\"#NFe123\""));
			assertTrue(signed.contains(ver == null ? "xmldsig#rsa-sha1" : "xmldsig-more#rsa-sha256"));
			assertTrue(read(signed).checkXMLSignature());
			assertFalse(read(signed.replace("10,00", "99,00")).checkXMLSignature());
		}
		// An element without an Id gets an empty reference URI, and when it is the root the
		// signature becomes its last child.
		String root = a1.signXML("<evento><id>1</id></evento>", "evento", "2");
		assertTrue(root.contains("URI=\"\"") && root.endsWith("</Signature></evento>"), root);
		X509Reader reader = read(root);
		assertTrue(reader.checkXMLSignature());
		assertTrue(reader.getName().contains("CN=EMPRESA TESTE:11222333000181"));
		assertTrue(reader.getNotBefore().before(new Date()) && reader.getNotAfter().after(new Date()));
		// Nine key-usage bits in X.509 order, then the extended key usage OIDs for TLS server and
		// client authentication, as on TestSupport's certificates.
		assertEquals("Usage: 1, 0, 1, 0, 0, 0, 0, 0, 0\nExtended: 1.3.6.1.5.5.7.3.1, 1.3.6.1.5.5.7.3.2", reader.getUsage());
		// A document with an X509Certificate element but no Signature must throw, not return
		// false.
		assertThrows(Exception.class, () -> read(XML.replace("<outro/>", "<X509Certificate>" + Base64.getEncoder()
				.encodeToString(clientCert.getEncoded()) + "</X509Certificate>")).checkXMLSignature());
		assertThrows(L2Exception.class, () -> a1.signXML(XML, "ausente", "2"));
	}

	/** X509Reader takes the document's location, so the XML goes to a file first. */
	static X509Reader read(String xml) throws Exception {
		// createTempFile gives each call its own name, so original and tampered texts never
		// overwrite each other.
		File file = File.createTempFile("assinado", ".xml", dir);
		Files.writeString(file.toPath(), xml);
		return new X509Reader(file.getPath());
	}

	@Test
	void callServiceWithClientCertificate() throws Exception {
		System.setProperty("javax.net.ssl.trustStore", TestSupport.trustStore(ca, "ca").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		try {
			// Leaves only this test's headers and bodies in seen, so index 0 and 1 are the first
			// call's.
			seen.clear();
			X509CertA1 a1 = new X509CertA1(client.getPath(), PASS);
			String url = TestSupport.url(https, "https");
			// The last argument names the result element: "status" yields its text, "100".
			assertEquals("100", a1.callService(url, "consulta", "<cnpj>1</cnpj>", "urn:acao", "urn:teste", "status"));
			// The SOAP action travels as a parameter of the SOAP 1.2 Content-Type.
			assertEquals("application/soap+xml; charset=utf-8; action=\"urn:acao\"", seen.get(0));
			assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap12:Body><consulta><cnpj>1</cnpj></consulta></soap12:Body></soap12:Envelope>", seen.get(1));
			// An element with children yields its inner XML, and an empty name yields the whole
			// answer.
			assertTrue(a1.callService(url, "consulta", "", "urn:acao", "urn:teste", "retorno").startsWith("<r:status"));
			assertEquals(ANSWER, a1.callService(url, "consulta", "", "urn:acao", "urn:teste", ""));
			// A 500 answer becomes an L2Exception carrying both the status and the body.
			L2Exception error = assertThrows(L2Exception.class, () -> a1.callService(url + "falha", "consulta", "", "urn:acao", "urn:teste", "status"));
			assertTrue(error.getMessage().contains("500") && error.getMessage().contains("erro interno"));
			// Looking for the result under a namespace the answer doesn't use fails.
			assertThrows(L2Exception.class, () -> a1.callService(url, "consulta", "", "urn:acao", "urn:outro", "status"));
			// without the client certificate the server refuses the handshake
			assertThrows(L2Exception.class, () -> new X509CertPLAIN("u", "p").callService(url, "consulta", "", "urn:acao", "urn:teste", "status"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void plainCallService() throws Exception {
		seen.clear();
		X509CertPLAIN plain = new X509CertPLAIN("u", "p");
		assertEquals("100", plain.callService(TestSupport.url(http, "http"), "consulta", "<a/>", "urn:acao", "urn:teste", "status"));
		// Index 1 is the body; the plain envelope has no Header element.
		assertFalse(seen.get(1).contains("Header"));
		// X509CertPLAIN has no key, so signXML returns the XML unchanged.
		assertEquals(XML, plain.signXML(XML, "infNFe", "2"));
	}

	@Test
	void trustManagerFromJksAndBundledStore() throws Exception {
		// configureContext also replaces the default SSLContext, as the assertion below shows, so
		// the old one is restored in finally.
		SSLContext previous = SSLContext.getDefault();
		File other = TestSupport.p12(dir, "outro", "CN=127.0.0.1", null);
		// Only "trusted" presents a certificate issued by ca; neither server asks for a client
		// certificate.
		HttpServer trusted = TestSupport.https(server, null, e -> TestSupport.reply(e, 200, "text/plain", "ok".getBytes()));
		HttpServer untrusted = TestSupport.https(other, null, e -> TestSupport.reply(e, 200, "text/plain", "ok".getBytes()));
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			L2TrustManager.configureContext(context, TestSupport.trustStore(ca, "ca").getPath(), PASS);
			// execute(factory) returns false rather than throwing when the server isn't trusted.
			assertTrue(new HttpRequest(TestSupport.url(trusted, "https"), "GET").execute(context.getSocketFactory()));
			assertFalse(new HttpRequest(TestSupport.url(untrusted, "https"), "GET").execute(context.getSocketFactory()));
			assertEquals(context, SSLContext.getDefault());

			SSLContext icpbr = SSLContext.getInstance("TLS");
			// The bundled store, opened without a password, does not hold the test CA.
			L2TrustManager.configureContext(icpbr, L2TrustManager.ICPBR_TRUSTSTORE, null);
			assertFalse(new HttpRequest(TestSupport.url(trusted, "https"), "GET").execute(icpbr.getSocketFactory()));
		} finally {
			SSLContext.setDefault(previous);
			trusted.stop(0);
			untrusted.stop(0);
		}
	}

	@Test
	void pkcs12Reader() throws Exception {
		// With a null alias the reader takes the store's only entry; naming an absent alias fails.
		PKCS12CertificateReader reader = new PKCS12CertificateReader(client.getPath(), PASS, null, null);
		reader.loadCertificate();
		assertEquals(clientCert, reader.getCertificate());
		// Keys are compared by their encoded bytes.
		assertArrayEquals(clientKey.getEncoded(), reader.getPrivateKey().getEncoded());
		assertThrows(L2Exception.class, () -> new PKCS12CertificateReader(client.getPath(), PASS, null, "ausente").loadCertificate());
	}
}
