package br.com.dorrenex.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/** Keys made by keytool at test time, and servers on 127.0.0.1. */
public final class TestSupport {
	/**
	 * Store and key password for every file these helpers create; load assumes it as well.
	 */
	public static final String PASS = "senha123";

	public static String run(String... command) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(command));
		// keytool is resolved inside java.home, so the running JDK's tool is used rather than
		// whatever is on PATH.
		if ("keytool".equals(cmd.get(0)))
			cmd.set(0, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a process that fills its pipe cannot block.
		// stderr is merged in, so the exception carries keytool's message.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0)
			throw new IllegalStateException(cmd + "\n" + out);
		return out;
	}

	/** A PKCS#12 file (password PASS) with an RSA key for 127.0.0.1, self-signed or issued by ca; alias "ca" makes a CA. */
	public static File p12(File dir, String alias, String dname, File ca) throws Exception {
		File file = new File(dir, alias + ".p12");
		String[] ext = "ca".equals(alias) ? new String[] { "-ext", "bc:c" }
				: new String[] { "-ext", "san=ip:127.0.0.1", "-ext", "ku=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth,clientAuth" };
		List<String> cmd = new ArrayList<>(Arrays.asList("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", dname, "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASS));
		cmd.addAll(Arrays.asList(ext));
		run(cmd.toArray(new String[0]));
		// Issuing steps: make a CSR, sign it with the CA key, import the CA certificate, then
		// import the signed reply. The CA must be imported first so keytool can chain the reply.
		if (ca != null) {
			File csr = new File(dir, alias + ".csr"), crt = new File(dir, alias + ".crt");
			run("keytool", "-certreq", "-alias", alias, "-keystore", file.getPath(), "-storepass", PASS, "-file", csr.getPath());
			run("keytool", "-gencert", "-alias", "ca", "-keystore", ca.getPath(), "-storepass", PASS, "-infile", csr.getPath(),
					"-outfile", crt.getPath(), "-ext", "san=ip:127.0.0.1", "-rfc");
			run("keytool", "-importcert", "-noprompt", "-alias", "ca", "-file", pem(ca, "ca").getPath(), "-keystore", file.getPath(), "-storepass", PASS);
			run("keytool", "-importcert", "-alias", alias, "-file", crt.getPath(), "-keystore", file.getPath(), "-storepass", PASS);
		}
		return file;
	}

	/** The certificate of alias, exported in PEM beside the store. */
	public static File pem(File store, String alias) throws Exception {
		File file = new File(store.getParentFile(), alias + "-cert.pem");
		// An existing file is reused, so a given store and alias is exported only once per
		// directory; trustStore follows the same rule.
		if (!file.exists())
			run("keytool", "-exportcert", "-rfc", "-alias", alias, "-keystore", store.getPath(), "-storepass", PASS, "-file", file.getPath());
		return file;
	}

	/** A JKS (password PASS) trusting the certificate of alias in store. */
	public static File trustStore(File store, String alias) throws Exception {
		File file = new File(store.getParentFile(), alias + "-trust.jks");
		if (!file.exists())
				run("keytool", "-importcert", "-noprompt", "-alias", alias, "-file", pem(store, alias).getPath(), "-storetype", "JKS",
					"-keystore", file.getPath(), "-storepass", PASS);
		return file;
	}

	public static KeyStore load(File file, String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASS.toCharArray());
		}
		return ks;
	}

	public static HttpServer http(HttpHandler handler) throws Exception {
		// Port 0 lets the system choose a free port; url reads the actual one back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** HTTPS with the key of serverP12; with clientTrust, a client certificate it trusts is required. */
	public static HttpsServer https(File serverP12, KeyStore clientTrust, HttpHandler handler) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(serverP12, "PKCS12"), PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// init with a null store uses the JVM default trust, but those managers are only passed to
		// the context when clientTrust is given.
		tmf.init(clientTrust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), clientTrust == null ? null : tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				// This runs for each connection. Client authentication is demanded only when
				// clientTrust is set, so a handshake without a trusted client certificate then
				// fails.
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setNeedClientAuth(clientTrust != null);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String scheme) {
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws java.io.IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		// A length of 0 would mean chunked, so an empty body is sent as -1, meaning no body at
		// all.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		// close ends the exchange; nothing may be written to it afterwards.
		exchange.close();
	}
}
