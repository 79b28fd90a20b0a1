/*
 * Exercises HttpRequest against a local HTTP server whose handle() routes by path. The routes echo
 * bodies, answer slowly or late, redirect, and check Basic and Digest authentication. Every
 * response also echoes the request method, its X-HTTP-Method-Override header and its Content-Type,
 * so tests see what the client really sent. A raw socket server serves a hand-written multipart
 * answer, a fresh HTTPS server tests trust stores and host verification, and a proxy stands in for
 * a servlet request. The HTTP server starts once for the class and stops after all tests.
 */
package br.com.dorrenex.api.utils.http;

import static br.com.dorrenex.api.TestSupport.PASS;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dorrenex.api.TestSupport;
import br.com.dorrenex.api.icp.X509TrustAllTrustManager;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.ssl.SSLUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestTest {
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 0x0d };
	/**
	 * Reads the name=value pairs of an Authorization header, with the value quoted (group 2) or
	 * bare (group 3).
	 */
	static final Pattern DIGEST_FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

	@TempDir
	static File dir;
	static HttpServer http;
	static String url;

	@BeforeAll
	static void server() throws Exception {
		http = TestSupport.http(HttpRequestTest::handle);
		url = TestSupport.url(http, "http");
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	static void handle(HttpExchange e) throws java.io.IOException {
		String path = e.getRequestURI().getPath(), method = e.getRequestMethod();
		byte[] body = e.getRequestBody().readAllBytes();
		// "null" appears when no override header was sent.
		e.getResponseHeaders().set("X-Metodo", method + " " + e.getRequestHeaders().getFirst("X-HTTP-Method-Override"));
		e.getResponseHeaders().set("X-Tipo", String.valueOf(e.getRequestHeaders().getFirst("Content-Type")));
		switch (path) {
		case "/texto":
			// Sent in ISO-8859-1, so the client must decode by the declared charset.
			TestSupport.reply(e, 200, "text/plain; charset=ISO-8859-1", "ação".getBytes(ISO_8859_1));
			break;
		case "/json":
			TestSupport.reply(e, 200, "application/json", "{\"a\": 1}".getBytes());
			break;
		case "/eco":
			TestSupport.reply(e, 201, "application/octet-stream", body);
			break;
		case "/imagem":
			// The null type and the empty HEAD body mean mimeTypeOfUrl can only find the type from
			// a GET body.
			TestSupport.reply(e, 200, null, "HEAD".equals(method) ? new byte[0] : PNG);
			break;
		case "/basic":
			boolean ok = HttpRequest.basicAuthorization("user", "senha").equals(e.getRequestHeaders().getFirst("Authorization"));
			TestSupport.reply(e, ok ? 200 : 401, "text/plain", "basic".getBytes());
			break;
		case "/lento":
			try {
				// Longer than the 200 ms timeout the slow test sets.
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			TestSupport.reply(e, 200, "text/plain", "lento".getBytes());
			break;
		case "/partes":
			// Echoes the request's own Content-Type, boundary included, so the client parses its
			// own multipart body.
			e.getResponseHeaders().set("Content-Type", e.getRequestHeaders().getFirst("Content-Type"));
			// The headers with the final length go out first, so the client must wait 300 ms for
			// the body rather than read an early empty one.
			e.sendResponseHeaders(200, body.length);
			try {
				Thread.sleep(300);
			} catch (InterruptedException ex) {
			}
			e.getResponseBody().write(body);
			e.close();
			break;
		case "/digest":
			TestSupport.reply(e, digestOk(e, method) ? 200 : 401, "text/plain", "digest".getBytes());
			break;
		default:
			// Every other path redirects to /texto with 302.
			e.getResponseHeaders().set("Location", "/texto");
			TestSupport.reply(e, 302, "text/plain", "movido".getBytes());
		}
	}

	/** RFC 2617 digest with qop=auth, user "user" and password "senha". */
	static boolean digestOk(HttpExchange e, String method) {
		String authorization = e.getRequestHeaders().getFirst("Authorization");
		// Without credentials the answer is 401 plus the challenge, which the client's second try
		// must answer.
		if (authorization == null || !authorization.startsWith("Digest ")) {
			e.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"teste\", nonce=\"n0nce\", qop=\"auth\"");
			return false;
		}
		Map<String, String> f = new TreeMap<>();
		// Skips the seven characters of "Digest " before reading the fields.
		for (Matcher m = DIGEST_FIELD.matcher(authorization.substring(7)); m.find();)
			f.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		// RFC 2617 with qop=auth: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response
		// = MD5(HA1:nonce:nc:cnonce:auth:HA2). The realm and nonce must match the challenge.
		String ha1 = StrUtils.md5String("user:teste:senha"), ha2 = StrUtils.md5String(method + ":" + f.get("uri"));
		return StrUtils.md5String(ha1 + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2).equals(f.get("response"));
	}

	@Test
	void verbsHeadersAndAnswers() throws Exception {
		HttpRequest get = new HttpRequest(url + "texto", "GET");
		assertTrue(get.execute());
		assertEquals(200, get.getStatus());
		assertEquals("ação", get.getStringResponse());
		// Header names are matched without regard to case.
		assertEquals("GET null", get.getResponseHeaders().get("x-metodo"));
		assertTrue(get.isStringResponse() && get.isPlainText());
		assertFalse(get.isJsonResponse());
		File saved = new File(dir, "resposta.txt");
		// saveResponse writes the raw bytes, not decoded text.
		get.saveResponse(saved);
		assertArrayEquals("ação".getBytes(ISO_8859_1), Files.readAllBytes(saved.toPath()));

		HttpRequest json = new HttpRequest(url + "json", "GET");
		assertTrue(json.execute() && json.isJsonResponse());

		Map<Object, Object> form = new LinkedHashMap<>();
		form.put("nome", "José Silva");
		form.put("vazio", null);
		byte[] payload = HttpRequest.wwwFormUrlEncoded(form);
		// Values are UTF-8 percent-encoded with a space as %20, a null value becomes empty, and
		// every pair ends with &.
		assertEquals("nome=Jos%C3%A9%20Silva&vazio=&", new String(payload));
		HttpRequest post = new HttpRequest(url + "eco", "POST", Map.of("Content-Type", "application/x-www-form-urlencoded"), payload);
		assertTrue(post.execute());
		assertEquals(201, post.getStatus());
		assertArrayEquals(payload, post.getResponse());
		assertEquals("application/x-www-form-urlencoded", post.getResponseHeaders().get("X-Tipo"));

		// PATCH goes out as POST with an X-HTTP-Method-Override header, as the echoed "POST PATCH"
		// shows.
		HttpRequest patch = new HttpRequest(url + "eco", "PATCH", null, "{}".getBytes());
		assertTrue(patch.execute());
		assertEquals("POST PATCH", patch.getResponseHeaders().get("X-Metodo"));
		assertEquals("{}", patch.getStringResponse());

		HttpRequest head = new HttpRequest(url + "texto", "HEAD");
		assertTrue(head.execute());
		assertEquals("text/plain; charset=ISO-8859-1", head.getResponseHeaders().get("Content-Type"));

		HttpRequest basic = new HttpRequest(url + "basic", "GET", Map.of("Authorization", HttpRequest.basicAuthorization("user", "senha")));
		assertTrue(basic.execute());
		// Without the header the server answers 401 and execute returns false.
		assertFalse(new HttpRequest(url + "basic", "GET").execute());

		HttpRequest digest = new HttpRequest(url + "digest", "GET");
		digest.setDigestAuth("user", "senha");
		assertTrue(digest.execute());
		assertEquals("digest", digest.getStringResponse());
		// Without a port in the URL, the server's request comes on the scheme's default port.
		HttpRequest defaultPort = new HttpRequest("http://127.0.0.1/digest", "GET");
		defaultPort.setDigestAuth("user", "senha");
		// Its result is not checked, since nothing need listen on port 80; the check asks the
		// default Authenticator directly for that host and port.
		defaultPort.execute();
		PasswordAuthentication given = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "teste", "Digest",
				new URL("http://127.0.0.1/digest"), Authenticator.RequestorType.SERVER);
		// Comparing the name, or null, makes a missing answer fail the assertion instead of
		// throwing.
		assertEquals("user", given == null ? null : given.getUserName());

		HttpRequest stay = new HttpRequest(url + "outro", "GET");
		// Redirects are not followed by default, and a 302 makes execute return false.
		assertFalse(stay.execute());
		assertEquals(302, stay.getStatus());
		HttpRequest follow = new HttpRequest(url + "outro", "GET");
		follow.setFollowRedirects(true);
		assertTrue(follow.execute());
		assertEquals("ação", follow.getStringResponse());

		HttpRequest slow = new HttpRequest(url + "lento", "GET");
		slow.setTimeout(200);
		assertFalse(slow.execute());
		// The timeout is kept for getException instead of being thrown.
		assertInstanceOf(java.net.SocketTimeoutException.class, slow.getException());

		HttpRequest refused = new HttpRequest("http://127.0.0.1:" + freePort() + "/", "GET");
		assertFalse(refused.execute());
		assertInstanceOf(ConnectException.class, refused.getException());
	}

	static int freePort() throws Exception {
		// Port 0 picks a free port, closed again so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void multipartUpload() throws Exception {
		File image = new File(dir, "imagem.png");
		Files.write(image.toPath(), PNG);
		byte[] pdf = "%PDF-1.4 conteudo".getBytes();
		// Each value type makes a different part: text, a File, bytes, and a list of file name,
		// type and content. A File supplies its name and detected type; bytes use the field name
		// as file name.
		Map<String, Object> parts = new LinkedHashMap<>();
		parts.put("campo", "valor");
		parts.put("arquivo", image);
		parts.put("bytes", pdf);
		parts.put("lista", Arrays.asList("nota.xml", "application/xml", "<a/>"));
		HttpRequest request = new HttpRequest(url + "eco", "POST");
		request.setMultipart(parts);
		assertTrue(request.execute());
		String type = request.getResponseHeaders().get("X-Tipo");
		assertTrue(type.startsWith("multipart/form-data; boundary=X-L2MAKER"), type);
		// The boundary is read back from the echoed Content-Type.
		String boundary = "--" + type.substring(type.indexOf('=') + 1);
		// Every part has its own Content-Length; only the File part is marked binary, and the body
		// ends with the boundary plus "--".
		String expected = boundary + "\r\nContent-Disposition: form-data; name=\"campo\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
				+ "Content-Length: 5\r\n\r\nvalor\r\n"
				+ boundary + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"imagem.png\"\r\nContent-Type: image/png\r\n"
				+ "Content-Transfer-Encoding: binary\r\nContent-Length: 12\r\n\r\n" + new String(PNG, ISO_8859_1) + "\r\n"
				+ boundary + "\r\nContent-Disposition: form-data; name=\"bytes\"; filename=\"bytes\"\r\nContent-Type: application/pdf\r\n"
				+ "Content-Length: 17\r\n\r\n%PDF-1.4 conteudo\r\n"
				+ boundary + "\r\nContent-Disposition: form-data; name=\"lista\"; filename=\"nota.xml\"\r\nContent-Type: application/xml\r\n"
				+ "Content-Length: 4\r\n\r\n<a/>\r\n" + boundary + "--\r\n";
		// ISO-8859-1 maps each byte to one character, so the binary part compares exactly.
		assertEquals(expected, new String(request.getResponse(), ISO_8859_1));
	}

	@Test
	void multipartAnswer() throws Exception {
		// Three parts between a preamble and an epilogue. The first is sized by Content-Length,
		// the second holds a line that starts like a boundary, and the third has a folded
		// Content-Disposition header.
		String body = "preambulo\r\n--limite\r\nContent-Type: application/octet-stream\r\nContent-Length: 4\r\nContent-ID: <bin1>\r\n\r\n\0\1\r\n\r\n"
				+ "--limite\r\nContent-Disposition: attachment; filename=\"dados.bin\"\r\nContent-Transfer-Encoding: binary\r\n\r\n\u00ff\r\n--x\r\n"
				+ "--limite\r\nContent-Disposition: form-data;\r\n name=\"texto\"\r\nContent-Type: text/plain\r\n\r\nlinha 1\r\nlinha 2\r\n--limite--\r\nepilogo\r\n";
		// body.length() serves as the byte count because every character fits ISO-8859-1 in one
		// byte.
		byte[] answer = ("HTTP/1.1 200 OK\r\nContent-Type: multipart/mixed; boundary=\"limite\"\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body).getBytes(ISO_8859_1);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
					// Reads up to the CR that opens the blank line ending the request headers;
					// last skips CRs, so the stop comes where LF is followed by CR.
					for (int last = 0, c; (c = in.read()) >= 0 && !(last == '\n' && c == '\r');)
						last = c == '\r' ? last : c;
					socket.getOutputStream().write(answer);
					// Closing the output ends the answer; the rest of the request is then drained.
					socket.shutdownOutput();
					in.readAllBytes();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			thread.start();
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.getLocalPort() + "/", "GET");
			assertTrue(request.execute());
			thread.join();
			// Each part is a list of its name, its headers as a map of value lists, and its bytes.
			List<List<Object>> parts = request.getParts();
			assertTrue(request.isMultipartResponse());
			assertEquals(3, parts.size());
			// With no disposition name, the Content-ID names the part.
			assertEquals("<bin1>", parts.get(0).get(0));
			assertEquals(List.of("4"), ((Map<?, ?>) parts.get(0).get(1)).get("Content-Length"));
			// Content-Length 4 takes the CRLF after the two bytes as data: 0, 1, 13, 10.
			assertArrayEquals(new byte[] { 0, 1, 13, 10 }, (byte[]) parts.get(0).get(2));
			assertEquals("dados.bin", parts.get(1).get(0));
			// "--x" is not the boundary, so it stays in the data.
			assertArrayEquals("\u00ff\r\n--x".getBytes(ISO_8859_1), (byte[]) parts.get(1).get(2));
			assertEquals("texto", parts.get(2).get(0));
			assertEquals(List.of("text/plain"), ((Map<?, ?>) parts.get(2).get(1)).get("Content-Type"));
			// The folded header still yields the name, and each text line comes back ended by
			// "\n", the last one too.
			assertEquals("linha 1\nlinha 2\n", new String((byte[]) parts.get(2).get(2)));
		}
	}

	@Test
	void multipartEchoWithUnquotedBoundaryLateBodyAndUtf8Field() throws Exception {
		// The echo carries MultipartUtility's unquoted boundary, and its body comes 300 ms after the headers.
		HttpRequest request = new HttpRequest(url + "partes", "POST");
		request.setMultipart(Map.of("campo", "ação ñ"));
		assertTrue(request.execute());
		assertEquals(1, request.getParts().size());
		assertEquals("campo", request.getParts().get(0).get(0));
		// The accented value must survive the UTF-8 round trip both ways.
		assertEquals("ação ñ", new String((byte[]) request.getParts().get(0).get(2), UTF_8));
	}

	@Test
	void truststoreAndPlatformTrust() throws Exception {
		File p12 = TestSupport.p12(dir, "servidor", "CN=127.0.0.1", null);
		HttpServer https = TestSupport.https(p12, null, e -> TestSupport.reply(e, 200, "text/plain", "seguro".getBytes()));
		String secure = TestSupport.url(https, "https");
		try {
			HttpRequest trusted = new HttpRequest(secure, "GET");
			// A trust store holding the server's self-signed certificate lets the call through.
			trusted.setTruststore(TestSupport.trustStore(p12, "servidor").getPath(), PASS);
			assertTrue(trusted.execute());
			assertEquals("seguro", trusted.getStringResponse());
			HttpRequest all = new HttpRequest(secure, "GET");
			// With both arguments null any certificate is accepted.
			all.setTruststore(null, null);
			assertTrue(all.execute());
			// The certificate names 127.0.0.1 only: with host verification off, localhost is accepted, but the
			// certificate must still be trusted.
			HttpRequest anyHost = new HttpRequest(secure.replace("127.0.0.1", "localhost"), "GET");
			anyHost.setTruststore(TestSupport.trustStore(p12, "servidor").getPath(), PASS);
			// The trusted certificate still fails under another host name until host verification
			// is turned off.
			assertFalse(anyHost.execute());
			anyHost.setDisableSSLHostVerifier(true);
			assertTrue(anyHost.execute());
			// A socket factory passed to execute replaces the one setTruststore prepared, and the
			// failure is reported as an L2Exception.
			assertFalse(anyHost.execute(SSLContext.getDefault().getSocketFactory()));
			assertInstanceOf(br.com.dorrenex.api.utils.L2Exception.class, anyHost.getException());
			HttpRequest untrusted = new HttpRequest(secure, "GET");
			// Host verification off does not mean trust off: with no trust store the handshake
			// fails.
			untrusted.setDisableSSLHostVerifier(true);
			assertFalse(untrusted.execute());
			assertInstanceOf(javax.net.ssl.SSLHandshakeException.class, untrusted.getException());

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustAllTrustManager() }, null);
			// A context built on X509TrustAllTrustManager still does not reach this server through
			// execute.
			assertFalse(new HttpRequest(secure, "GET").execute(context.getSocketFactory()));
			X509TrustAllTrustManager manager = new X509TrustAllTrustManager();
			// The manager takes the server certificate as a client chain without throwing and
			// reports at least one accepted issuer.
			manager.checkClientTrusted(new X509Certificate[] { (X509Certificate) TestSupport.load(p12, "PKCS12").getCertificate("servidor") }, "RSA");
			assertTrue(manager.getAcceptedIssuers().length > 0);

			// After SSLUtils.disableSSL a plain HttpRequest still fails the handshake against this
			// server.
			SSLUtils.disableSSL();
			HttpRequest platform = new HttpRequest(secure, "GET");
			assertFalse(platform.execute());
			assertInstanceOf(javax.net.ssl.SSLHandshakeException.class, platform.getException());
		} finally {
			https.stop(0);
		}
	}

	@Test
	void mimeTypeOfUrl() {
		// The type comes from the server's Content-Type, charset included.
		assertEquals("text/plain; charset=ISO-8859-1", FileUtils.getMimeType(url + "texto"));
		assertEquals("image/png", FileUtils.getMimeType(url + "imagem"));
	}

	@Test
	void servletRequest() throws Exception {
		ByteArrayInputStream body = new ByteArrayInputStream("ação".getBytes(ISO_8859_1));
		ServletInputStream in = new ServletInputStream() {
			public int read() {
				return body.read();
			}

			public boolean isFinished() {
				// Reports finished once the byte stream is exhausted.
				return body.available() == 0;
			}

			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener listener) {
			}
		};
		// Answers only three methods; any other returns null, which throws NullPointerException
		// for a primitive return type.
		Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getParameter":
				return "nome".equals(args[0]) ? "valor" : null;
			case "getCharacterEncoding":
				return "ISO-8859-1";
			case "getInputStream":
				return in;
			default:
				return null;
			}
		});
		// A proxy is recognised, and an unrelated object is not.
		assertTrue(HttpRequest.isHttpServletRequest(request));
		assertFalse(HttpRequest.isHttpServletRequest(new KeyStore.PasswordProtection(null)));
		assertEquals("valor", HttpRequest.getRequestParameter(request, "nome"));
		// An object that is not a servlet request gives null.
		assertNull(HttpRequest.getRequestParameter("texto", "nome"));
		// The body is decoded with the request's declared ISO-8859-1 encoding.
		assertEquals("ação", HttpRequest.getRequestBody(request));
	}
}
