/*
 * Checks the v3 signature validator and the licence gates against a licence document signed with a
 * key the test generates. Validate.validate is expected to accept signatures from that key,
 * whether the key travels as its certificate or as an RSA key value, and to reject altered
 * content, an altered signature value and an unsigned document. The v3 and v1 Authorization gates,
 * AuthorizationXML and LocalAccount are then expected to grant nothing, both with no document and
 * with the test-signed one.
 */
package br.com.dorrenex.api.utils.v3;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.io.File;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceGateTest {
	/**
	 * Unsigned template; the accounts test inserts a licenca by replacing the literal
	 * "<licencas>", so renaming that tag breaks it.
	 */
	static final String DOC = "<certificado versao=\"2\"><autorizacao Id=\"aut\"><dh-geracao>2025-01-01</dh-geracao>"
			+ "<dt-expiracao>2099-12-31</dt-expiracao><situacao>Ativo</situacao><tipo>permanente</tipo>"
			+ "<licencas><licenca><recurso>NFE:4</recurso></licenca></licencas></autorizacao></certificado>";

	@TempDir
	static File dir;
	static X509CertA1 signer;

	@BeforeAll
	static void key() throws Exception {
		signer = new X509CertA1(TestSupport.p12(dir, "emissor", "CN=Emissor de Teste", null).getPath(), TestSupport.PASS);
	}

	/** The test's licence document, signed by the test's key (not the maker's). */
	static String signedDocument() throws Exception {
		return signer.signXML(DOC, "autorizacao", "2");
	}

	/** The same signature with the key given as an RSA KeyValue instead of the certificate. */
	static String withKeyValue(String signed) throws Exception {
		RSAPublicKey key = (RSAPublicKey) signer.loadCertificateInfos().getCertificate().getPublicKey();
		// toByteArray is two's complement, so a modulus whose top bit is set starts with a zero
		// sign byte, which copyOfRange drops.
		byte[] modulus = key.getModulus().toByteArray();
		String value = "<KeyValue><RSAKeyValue><Modulus>" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(modulus, 1, modulus.length))
				+ "</Modulus><Exponent>" + Base64.getEncoder().encodeToString(BigInteger.valueOf(65537).toByteArray()) + "</Exponent></RSAKeyValue></KeyValue>";
		// The dot in the pattern does not cross line breaks, so the swap works only when the whole
		// X509Data element lies on one line of the signed text.
		return signed.replaceAll("<X509Data>.*</X509Data>", value);
	}

	@Test
	void validateChecksSignedInfoAndReferences() throws Exception {
		String signed = signedDocument();
		assertTrue(Validate.validate(signed));
		// Signing the root element instead of autorizacao must validate too.
		assertTrue(Validate.validate(signer.signXML(DOC, "certificado", null)));
		assertTrue(Validate.validate(withKeyValue(signed)));
		// Changing a date inside the signed element must break its reference digest.
		assertFalse(Validate.validate(signed.replace("2099-12-31", "2199-12-31")));
		int at = signed.indexOf("<SignatureValue>") + "<SignatureValue>".length();
		// Changes the first character of the signature value: an "A" becomes "B", and anything
		// else becomes "A".
		assertFalse(Validate.validate(signed.substring(0, at) + (signed.charAt(at) == 'A' ? 'B' : 'A') + signed.substring(at + 1)));
		assertFalse(Validate.validate(DOC));
	}

	@Test
	void gateRefusesWithoutLicence() throws Exception {
		assertThrows(L2LicenseException.class, () -> Authorization.checkAuth("NFE:4", new Date()));
		assertThrows(L2LicenseException.class, () -> Authorization.checkAuth("NFE", "4", new Date(), "limite de 10 notas"));
		assertFalse(Authorization.hasAuth("NFE", "4", "2025-01-01"));
		assertThrows(L2LicenseException.class, () -> br.com.dorrenex.api.utils.v1.Authorization.checkAuth("NFE:4", "2025-01-01"));
		assertFalse(br.com.dorrenex.api.utils.v1.Authorization.hasAuth("NFE", "4", "2025-01-01"));
		L2LicenseException demo = assertThrows(L2LicenseException.class,
				() -> br.com.dorrenex.api.utils.v1.Authorization.checkAuth("NFE:4", new Date(), "limite de 10 notas"));
		// v1 appends the restriction argument after a fixed demo text and a newline.
		assertTrue(demo.getMessage().endsWith("demonstração e tem as seguintes restrições:\nlimite de 10 notas"));
		assertNull(ServerLicense.getExpirationDate("NFE:*", new Date()));
	}

	@Test
	void documentSignedByAnotherKeyGrantsNothing() throws Exception {
		String signed = signedDocument();
		AuthorizationXML xml = new AuthorizationXML(signed.getBytes(), true);
		// Validate.validate accepts this same signed document, so the empty licences and null
		// situacao come from a check beyond whether the signature holds together.
		assertTrue(xml.getLicencas().isEmpty());
		assertNull(xml.getSituacao());
		assertTrue(new AuthorizationXML(withKeyValue(signed).getBytes(), true).getLicencas().isEmpty());
		File file = new File(dir, "l2s-licencas.xml");
		java.nio.file.Files.writeString(file.toPath(), signed);
		// Reading the document from a file path, and through LocalAccount, must grant nothing as
		// well.
		assertTrue(new AuthorizationXML(file.getPath(), false).getLicencas().isEmpty());
		assertTrue(new LocalAccount(file.getPath()).getLicencas().isEmpty());
	}
}
