/*
 * Exercises X509CertA3 and PKCS11CertificateReader against two SoftHSM2 tokens built once in
 * token(). The setup wipes the token directory, rewrites the SoftHSM2 configuration, then
 * initialises both tokens and stores a fresh key and certificate on each through SunPKCS11. It
 * keeps each token's inline provider configuration in CONFIG and OTHER. The tests load, sign and
 * call a TLS service with the key on CONFIG's token, and check that OTHER reaches the other token.
 * Tests that try a wrong PIN first log out the shared importer session.
 */
package br.com.dorrenex.api.icp;

import static br.com.dorrenex.api.TestSupport.PASS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.utils.L2Exception;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A3 on two SoftHSM2 tokens made here, under target/softhsm (SOFTHSM2_CONF is set by the pom). */
class TokenA3Test {
	static final String PIN = "1234";
	/**
	 * SunPKCS11 configuration text (name, library, slot) for each token, as built by init().
	 */
	static String CONFIG, OTHER;

	@TempDir
	static File dir;
	/**
	 * Holds the same text as CONFIG, so tests can pass either a path or inline text.
	 */
	static File config;
	static X509Certificate tokenCert, otherCert;
	/**
	 * Provider of the last store() call, which is the one for CONFIG's token.
	 */
	static AuthProvider importer;

	@BeforeAll
	static void token() throws Exception {
		// SOFTHSM2_CONF must be set in the environment; the token directory is made beside that
		// file.
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		TestSupport.run("rm", "-rf", tokens.getPath());
		tokens.mkdirs();
		// Points SoftHSM2 at that directory with file-backed object storage, so every run starts
		// from no tokens.
		Files.writeString(conf.toPath(), "directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
		// Both tokens exist before the library is loaded here, as it lists its slots once.
		OTHER = init("b3");
		CONFIG = init("a3");
		// Each token gets its own key, so OTHER's certificate never equals tokenCert and the
		// reader tests can tell the tokens apart.
		otherCert = store(OTHER, "outro", "CN=TOKEN B3, C=BR");
		tokenCert = store(CONFIG, "token", "CN=TOKEN A3:11222333000181, C=BR");
		config = new File(dir, "pkcs11.cfg");
		Files.writeString(config.toPath(), CONFIG);
	}

	/** The configuration names the slot id: SoftHSM2 lists its slots in id order, not in the order they were made. */
	static String init(String label) throws Exception {
		// --free takes the next unused slot, whose number is read from the tool's output.
		String out = TestSupport.run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", PIN, "--so-pin", "5678");
		Matcher slot = Pattern.compile("slot (\\d+)").matcher(out);
		assertTrue(slot.find(), out);
		return "name = " + label + "\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = " + slot.group(1) + "\n";
	}

	/** A new key and certificate under alias "a3" on the token; importer stays on it, logged out. */
	static X509Certificate store(String configuration, String alias, String dname) throws Exception {
		KeyStore p12 = TestSupport.load(TestSupport.p12(dir, alias, dname, null), "PKCS12");
		// The leading "--" makes SunPKCS11 read the argument as configuration text rather than a
		// file name.
		importer = (AuthProvider) X509CertA3.SUN_PKCS11.configure("--" + configuration);
		KeyStore token = KeyStore.getInstance("PKCS11", importer);
		// Loading with the PIN logs in, which the token needs before it accepts a private key.
		token.load(null, PIN.toCharArray());
		// The key is stored without a password of its own, since the token login guards it, and
		// always under alias "a3".
		token.setKeyEntry("a3", p12.getKey(alias, PASS.toCharArray()), null, p12.getCertificateChain(alias));
		importer.logout();
		// The PKCS#12 certificate is what the tests compare with what they read back from the
		// token.
		return (X509Certificate) p12.getCertificate(alias);
	}

	@Test
	void loadFromConfigFileAndInlineText() throws Exception {
		// A path and the inline text must reach the same token, alias, certificate and RSA key.
		for (String configuration : new String[] { config.getPath(), CONFIG }) {
			X509CertA3 a3 = new X509CertA3(configuration, PIN);
			X509CertParts parts = a3.loadCertificateInfos();
			assertEquals("a3", parts.getAlias());
			assertEquals(tokenCert, parts.getCertificate());
			assertEquals("RSA", parts.getPrivateKey().getAlgorithm());
			assertEquals(Arrays.asList("a3"), a3.getCertificados());
		}
	}

	@Test
	void wrongPinFails() throws Exception {
		// Without this logout, a session left open by store() could let the wrong PIN go
		// unnoticed.
		importer.logout();
		// The preemptive timeout runs the attempt on another thread and fails after 60 seconds
		// instead of hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> assertThrows(L2Exception.class, () -> new X509CertA3(config.getPath(), "0000").loadCertificateInfos()));
	}

	@Test
	void signWithTokenKey() throws Exception {
		String signed = new X509CertA3(CONFIG, PIN).signXML("<nota><inf Id=\"N1\"><v>1</v></inf></nota>", "inf", null);
		File file = new File(dir, "a3.xml");
		Files.writeString(file.toPath(), signed);
		X509Reader reader = new X509Reader(file.getPath());
		assertTrue(reader.checkXMLSignature());
		assertTrue(reader.getName().startsWith("CN=TOKEN A3"));
	}

	@Test
	void callServiceWithTokenKey() throws Exception {
		// The server trusts only tokenCert as a client, so the call works only if the token key
		// signs the handshake.
		File server = TestSupport.p12(dir, "servidor", "CN=127.0.0.1", null);
		KeyStore clientTrust = KeyStore.getInstance("JKS");
		clientTrust.load(null, null);
		clientTrust.setCertificateEntry("token", tokenCert);
		HttpServer https = TestSupport.https(server, clientTrust, e -> TestSupport.reply(e, 200, "application/soap+xml",
				"<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><r xmlns=\"urn:r\">ok</r></e:Body></e:Envelope>".getBytes()));
		// The finally block clears these JVM-wide trust-store properties for the other tests.
		System.setProperty("javax.net.ssl.trustStore", TestSupport.trustStore(server, "servidor").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		try {
			assertEquals("ok", new X509CertA3(config.getPath(), PIN).callService(TestSupport.url(https, "https"), "m", "", "urn:a", "urn:r", "r"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			https.stop(0);
		}
	}

	@Test
	void pkcs11ReaderReadsTheTokenItConfigures() throws Exception {
		PKCS11CertificateReader reader = new PKCS11CertificateReader(CONFIG, PIN, null, null);
		reader.loadCertificate();
		assertEquals(tokenCert, reader.getCertificate());
		assertNotNull(reader.getPrivateKey());
		// Reading OTHER right after CONFIG checks that each configuration reaches its own slot.
		PKCS11CertificateReader other = new PKCS11CertificateReader(OTHER, PIN, null, null);
		other.loadCertificate();
		assertEquals(otherCert, other.getCertificate());
	}

	@Test
	void pkcs11ReaderSignsAfterAWrongPin() throws Exception {
		importer.logout();
		assertThrows(Exception.class, () -> new PKCS11CertificateReader(CONFIG, "0000", null, null).loadCertificate());
		PKCS11CertificateReader reader = new PKCS11CertificateReader(CONFIG, PIN, null, null);
		reader.loadCertificate();
		// The token key signs, and the PKCS#12 certificate verifies, so only the key that was
		// stored passes.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(reader.getPrivateKey());
		signer.update("nota".getBytes());
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(tokenCert);
		verifier.update("nota".getBytes());
		assertTrue(verifier.verify(signer.sign()));
	}
}
