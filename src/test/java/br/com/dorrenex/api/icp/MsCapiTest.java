/*
 * Tests X509CertMsCapi against a PKCS#12 file built here, whose path and password are set as
 * system properties before WindowsMyStubProvider is added. The file holds three self-signed keys,
 * A, B and C, created once for the whole class. The tests check selection by index, by the text
 * after AUTO:, and by alias, then sign with a chosen key and verify the result through X509Reader.
 */
package br.com.dorrenex.api.icp;

import static br.com.dorrenex.api.TestSupport.PASS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mscapi.WindowsMyStubProvider;

/** X509CertMsCapi on the stubs/ stand-in for the Windows personal store. */
class MsCapiTest {
	static final String A = "empresa a 11222333000181", B = "empresa b 44555666000199", C = "011222333000181";

	@TempDir
	static File dir;

	@BeforeAll
	static void store() throws Exception {
		KeyStore windows = KeyStore.getInstance("PKCS12");
		windows.load(null, null);
		// Each alias gets its own keytool-made key, copied with its chain into one store under the
		// same alias; the assertions expect them listed in A, B, C order.
		for (String alias : new String[] { A, B, C }) {
			KeyStore one = TestSupport.load(TestSupport.p12(dir, alias, "CN=" + alias, null), "PKCS12");
			windows.setKeyEntry(alias, one.getKey(alias, PASS.toCharArray()), PASS.toCharArray(), one.getCertificateChain(alias));
		}
		File file = new File(dir, "windows-my.p12");
		try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			windows.store(out, PASS.toCharArray());
		}
		System.setProperty("windows.my.file", file.getPath());
		System.setProperty("windows.my.password", PASS);
		Security.addProvider(new WindowsMyStubProvider());
	}

	@AfterAll
	static void remove() {
		// Removing the provider keeps later test classes from resolving keystores through it.
		Security.removeProvider("WindowsMyStub");
	}

	static String pick(String selection) throws Exception {
		return new X509CertMsCapi(selection, null).loadCertificateInfos().getAlias();
	}

	@Test
	void picksByIndexAutoAndAlias() throws Exception {
		// useBCP only reports whether SunMSCAPI is registered, and this run expects it to be
		// absent.
		assertFalse(new X509CertMsCapi("AUTO:", null).useBCP());
		assertEquals(Arrays.asList(A, B, C), new X509CertMsCapi("", null).getCertificados());
		// The index is one-based here: 2 picks B, the second alias.
		assertEquals(B, pick("INDICE:2"));
		assertEquals(A, pick(""));
		// The digits alone pick B. 11222333000181 is expected to pick C rather than A, although
		// A's alias contains the same digits. C's full alias picks C, and a name fragment picks A.
		assertEquals(B, pick("AUTO:44555666000199"));
		assertEquals(C, pick("AUTO:11222333000181"));
		assertEquals(C, pick("AUTO:" + C));
		assertEquals(A, pick("AUTO:empresa a"));
		assertEquals(B, pick(B));
		// A password is passed, but the certificate is still expected to be A's, chosen by its
		// alias.
		assertEquals("CN=" + A, new X509CertMsCapi(A, "qualquer").loadCertificateInfos().getCertificate().getSubjectX500Principal().getName());
		// For a miss, the error is expected to list every alias, each quoted on its own line.
		for (String missing : new String[] { "INDICE:9", "AUTO:99888777000166" }) {
			L2Exception error = assertThrows(L2Exception.class, () -> pick(missing));
			assertTrue(error.getMessage().contains("Encontrados: \n- '" + A + "';\n- '" + B + "';\n- '" + C + "';"), error.getMessage());
		}
	}

	@Test
	void signWithPickedCertificate() throws Exception {
		// Signs element b, which has Id x, with SHA-256, then expects the signature to verify and
		// B's subject to be read back.
		String signed = new X509CertMsCapi("AUTO:44555666000199", null).signXML("<a><b Id=\"x\">1</b></a>", "b", "2");
		File file = new File(dir, "mscapi.xml");
		Files.writeString(file.toPath(), signed);
		X509Reader reader = new X509Reader(file.getPath());
		assertTrue(reader.checkXMLSignature());
		assertEquals("CN=" + B, reader.getName());
	}
}
