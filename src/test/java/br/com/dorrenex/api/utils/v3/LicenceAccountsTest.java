/*
 * Exercises the v3 licence accounts of MakerProxy with no licence server answering, so every path
 * is expected to end in a refusal or an error state. Setup signs one licence document with a key
 * the test generates itself. The activation, login, summary and referrer-agent tests read that
 * document or write it into account folders under the shared temporary directory. The referrer
 * test runs a local HTTP server whose handler answers with RefererServerLicense.getResponse, then
 * points MakerProxy at it so that the summary fetches the served document. The last test repeats
 * the refusals against the v2 Authorization class, loading the same document from a file and from
 * a local server.
 */
package br.com.dorrenex.api.utils.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.icp.X509CertA1;
import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.http.HttpRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence accounts run to their refusal: the maker's servers are not on this network. */
class LicenceAccountsTest {
	/**
	 * Activation requires the token to be a well-formed UUID, and the input checks reject a
	 * shortened form of it.
	 */
	static final String TOKEN = "0a1b2c3d-0000-4000-8000-00000000abcd";

	/**
	 * Because the field is static, one directory serves the whole class, so folders and files made
	 * by one test stay visible to the others.
	 */
	@TempDir
	static File dir;
	static String document;

	@BeforeAll
	static void document() throws Exception {
		X509CertA1 signer = new X509CertA1(TestSupport.p12(dir, "emissor", "CN=Emissor de Teste", null).getPath(), TestSupport.PASS);
		// Puts a second licenca ahead of the one already in DOC, written with a recurso attribute
		// and a data-expiracao element, then signs the autorizacao element with the test key,
		// which the tests below expect no gate to honour.
		document = signer.signXML(LicenceGateTest.DOC.replace("<licencas>",
				"<licencas><licenca recurso=\"NFE:4\"><data-expiracao>2099-12-31</data-expiracao></licenca>"), "autorizacao", null);
	}

	/**
	 * Fixes the system code "SYS", the login and the company arguments, so each test varies only
	 * code, token and folder; the tests expect false when the server is unreachable and an
	 * L2Exception for bad input.
	 */
	static boolean activate(String code, String token, String folder) throws L2Exception {
		return MakerProxy.l2sLicencaAtivar("SYS", "conta@teste", code, token, "Empresa", 1, false, folder);
	}

	static Map<?, ?> account(Map<String, Object> summary, String name) {
		// Gives null when CONTAS_ID has no account by that name, so callers that chain .get fail
		// on a missing account.
		return ((Map<?, ?>) ((Map<?, ?>) summary.get("CONTAS_ID")).get(name));
	}

	@Test
	void activationChecksItsInput() {
		String folder = new File(dir, "entrada").getPath();
		// Each row holds code, token, folder and a fragment that the message must contain; for
		// example, the last row passes TOKEN as both code and token and expects the "não pode ser
		// igual ao código" refusal.
		String[][] cases = { { "CONTA", TOKEN, " ", "Pasta de configuração não informada." },
				{ "CONTA", TOKEN, new File(dir, "falta/pasta").getPath(), "Pasta de configuração não existe" },
				{ " ", TOKEN, folder, "O código da conta deve ser informado." }, { "CONTA", "", folder, "O token de acesso deve ser informado." },
				{ "CONTA", "0a1b2c3d-0000", folder, "O Token de acesso deve ser um UUID" }, { TOKEN, TOKEN, folder, "não pode ser igual ao código" } };
		for (String[] c : cases) {
			L2Exception error = assertThrows(L2Exception.class, () -> activate(c[0], c[1], c[2]));
			assertTrue(error.getMessage().contains(c[3]), error.getMessage());
		}
	}

	@Test
	void activationAndLoginFailWithoutTheServer() throws Exception {
		File folder = new File(dir, "ativar");
		// Activation reports failure, yet the lines below expect it to have written the folder's
		// config file all the same.
		assertFalse(activate("CONTA", TOKEN, folder.getPath()));
		File config = new File(folder, "l2maker-api-local.json");
		Map<?, ?> json = (Map<?, ?>) JsonUtils.jsonToObject(Files.readString(config.toPath()));
		// UUID.fromString throws on a malformed uid, and any parsed UUID prints as 36 characters,
		// so the check that counts is that uid parses at all.
		assertEquals(36, UUID.fromString((String) json.get("uid")).toString().length());
		assertEquals("NO", json.get("active"));
		// "SYS" selects the accounts activated under that system code, which includes CONTA from
		// the activation above.
		Map<?, ?> account = account(MakerProxy.l2sLicencaObterResumo("SYS", false), "CONTA");
		assertEquals("Erro de rede, Internet ou bloqueio de firewall.", account.get("SITUACAO"));
		assertEquals(account.get("SITUACAO"), account.get("ERRO"));

		assertFalse(MakerProxy.l2sLicencaAutenticar("conta@teste", "senha", "CONTA", folder.getPath()));
		json = (Map<?, ?>) JsonUtils.jsonToObject(Files.readString(config.toPath()));
		// A failed login must leave no user_token in the config file.
		assertNull(json.get("user_token"));
	}

	@Test
	void summaryAndItsHourlyLimit() throws Exception {
		// With no system code, the summary still lists the LOCAL account, which reports that no
		// licence file was found; it appears both in CONTAS_ID and in the CONTAS list.
		Map<String, Object> summary = MakerProxy.l2sLicencaObterResumo(null, false);
		assertEquals("3.0.0", summary.get("VERSAO"));
		assertEquals("2025-12-18", summary.get("COMPILACAO_DATA"));
		assertEquals("Arquivo de licença não encontrado.", account(summary, "LOCAL").get("SITUACAO"));
		assertTrue(((List<?>) summary.get("CONTAS")).contains(account(summary, "LOCAL")));
		assertEquals(Map.of(), summary.get("LICENCAS"));
		assertEquals("INATIVO", summary.get("SITUACAO"));
		// A system code that matches nothing gives an empty CONTAS_ID map rather than null.
		assertTrue(((Map<?, ?>) MakerProxy.l2sLicencaObterResumo("nenhuma", false).get("CONTAS_ID")).isEmpty());
		// With the second argument true, the first 15 calls return without an ERROR key and the
		// 16th carries one; this holds only while no earlier call in the run has passed true, and
		// no other test here does.
		for (int i = 1; i <= 15; i++)
			assertFalse(MakerProxy.l2sLicencaObterResumo(null, true).containsKey("ERROR"), "chamada " + i);
		assertTrue(MakerProxy.l2sLicencaObterResumo(null, true).containsKey("ERROR"));
		// A call with false is still answered normally after the limit has been reached.
		assertFalse(MakerProxy.l2sLicencaObterResumo(null, false).containsKey("ERROR"));
	}

	@Test
	void referrerAgentServesDocumentsThatGrantNothing() throws Exception {
		File folder = new File(dir, "agente");
		// The result is ignored: activation fails here, but it still registers the folder's
		// ServerLicense instance, which the next line reads.
		activate("AGENTE", TOKEN, folder.getPath());
		LicAccount served = ServerLicense.getInstances().get(folder.getPath()).getAccounts().get("SYS");
		// Overwriting the SYS account's licence file gives the agent a signed document to serve.
		Files.writeString(served.getLicFileXml().toPath(), document);
		AtomicInteger asked = new AtomicInteger();
		HttpServer agent = TestSupport.http(e -> {
			Map<String, String> query = new TreeMap<>();
			// Every request must carry a query in which each pair contains "="; the values are
			// used as sent, with no URL decoding.
			for (String pair : e.getRequestURI().getQuery().split("&"))
				query.put(pair.split("=")[0], pair.split("=")[1]);
			// The && counts only requests for the agent path, and because an incremented counter
			// is always above zero, the comparison never changes the status.
			boolean path = "/l2s/agente/".equals(e.getRequestURI().getPath()) && asked.incrementAndGet() > 0;
			TestSupport.reply(e, path ? 200 : 404, "application/json",
					RefererServerLicense.getResponse(query.get("xmlid"), query.get("salt"), query.get("hash")).getBytes());
		});
		try {
			// An id, salt and hash that match nothing served give "Invalid payload.".
			assertEquals("Invalid payload.", RefererServerLicense.getResponse("20260101000000001", "sal", "hash"));
			String base = TestSupport.url(agent, "http");
			// Drops base's last character; the referrer below is built as base plus index.html, so
			// that character is taken to be the closing slash.
			HttpRequest request = new HttpRequest(RefererServerLicense.getXmlLicUrl(base.substring(0, base.length() - 1)), "GET");
			assertTrue(request.execute());
			Map<?, ?> item = (Map<?, ?>) ((List<?>) ((Map<?, ?>) JsonUtils.jsonToObject(request.getStringResponse())).get("itens")).get(0);
			assertEquals(served.getXmlId(), item.get("xmlid"));
			// The test expects the decoded data to be the document followed by exactly one
			// platform line separator.
			assertEquals(document + System.lineSeparator(), new String(Base64.decode((String) item.get("data")), "UTF-8"));

			// Nothing in this class resets the referrer afterwards.
			MakerProxy.setReferrer(base + "index.html");
			Map<String, Object> summary = MakerProxy.l2sLicencaObterResumo(null, false);
			// Two requests: one from the direct request above and one from the summary through the
			// referrer.
			assertEquals(2, asked.get());
			// The agent's document is reached, but because it is signed by the test key, the
			// SERVIDOR account gets no licences and the gate still refuses.
			assertEquals("Licença não retornada.", account(summary, "SERVIDOR").get("SITUACAO"));
			assertEquals(Map.of(), account(summary, "SERVIDOR").get("LICENCAS"));
			assertEquals("INATIVO", summary.get("SITUACAO"));
			assertThrows(L2LicenseException.class, () -> Authorization.checkAuth("NFE:4", new Date()));
		} finally {
			agent.stop(0);
		}
	}

	@Test
	void olderLicenceFileRefuses() throws Exception {
		// Before any licence file is set, v2 refuses both ways: hasAuth gives false and checkAuth
		// throws.
		assertFalse(br.com.dorrenex.api.utils.v2.Authorization.hasAuth("NFE:4", "2025-01-01"));
		assertThrows(L2LicenseException.class, () -> br.com.dorrenex.api.utils.v2.Authorization.checkAuth("NFE:4", "2025-01-01"));
		File file = new File(dir, "l2s-licencas.xml");
		Files.writeString(file.toPath(), document);
		br.com.dorrenex.api.utils.v2.Authorization.setLicenseFile(file.getPath());
		// Even with the signed document loaded from a file, v2 grants nothing.
		assertFalse(br.com.dorrenex.api.utils.v2.Authorization.hasAuth("NFE", "4", "2025-01-01"));

		AtomicInteger asked = new AtomicInteger();
		// Uses the same && counting as the agent handler, here counting only requests for
		// /l2s-auth.jsp.
		HttpServer server = TestSupport.http(e -> TestSupport.reply(e, "/l2s-auth.jsp".equals(e.getRequestURI().getPath())
				&& asked.incrementAndGet() > 0 ? 200 : 404, "text/xml", document.getBytes()));
		try {
			br.com.dorrenex.api.utils.v2.Authorization.loadFromServer(TestSupport.url(server, "http"));
			assertEquals(1, asked.get());
			File cache = new File(System.getProperty("java.io.tmpdir"), "l2s-licence-tmp.xml");
			// Passes when the cache file in the temp directory is absent or its contents differ
			// from the served document.
			assertFalse(cache.exists() && Files.readString(cache.toPath()).equals(document));
			// Even with a date of zero milliseconds, the loaded document grants nothing.
			assertFalse(br.com.dorrenex.api.utils.v2.Authorization.hasAuth("NFE:4", new Date(0)));
		} finally {
			server.stop(0);
		}
	}
}
