/*
 * Wraps one HTTP exchange over HttpURLConnection. The constructor captures url, verb, headers and
 * optional body, and setters configure truststore, host-name check, digest credentials, multipart
 * fields, timeout and redirects. execute() applies all of that, writes the body, then stores
 * status, headers, charset, content type and either the raw body bytes or the multipart parts. The
 * getters only read that stored state, so they mean something only after execute(). Failures are
 * caught and kept in exception rather than thrown. Static helpers build form-urlencoded and Basic
 * values and read bodies from servlet-style requests through ServletFactory.
 */
package br.com.dorrenex.api.utils.http;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.FileUtils;
import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * execute() resets only statusCode, so on a reused instance responseHeaders keeps entries from
 * earlier calls, with newer values overwriting same-named ones.
 */
public class HttpRequest {

	private static final boolean DEBUG = false;
    /**
     * Trust manager whose checks accept every chain; setTruststore(null, ...) stores it in
     * trustManagers, and execute() then builds its TLS context from it.
     */
    private static final TrustManager[] TRUST_ALL = new TrustManager[] { new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType) { }
        public void checkServerTrusted(X509Certificate[] certs, String authType) { }
    } };


    public void setDisableSSLHostVerifier(boolean disable) { disableSSLhostVerifier = disable; }

    /**
     * Substring test on the raw header value, found through the case-insensitive map;
     * "application/json; charset=utf-8" matches "/json", while "image/png" matches nothing.
     */
    public boolean isStringResponse() {
        if(responseHeaders == null || responseHeaders.get("content-type") == null)
            return false;
        String ct = responseHeaders.get("content-type");
        if(ct.contains("/json") || ct.contains("html") || ct.contains("text"))
            return true;
        return false;
    }

    /**
     * Decodes the whole body and inspects only its first character, so a body starting with
     * whitespace before '{' gives false.
     */
    public boolean isJsonResponse() {
        if(responseHeaders == null || responseHeaders.get("content-type") == null)
            return false;
        if(!isStringResponse())
            return false;

        String jsonResp = getStringResponse();
        return jsonResp != null && jsonResp.length() > 0 && ('{' == jsonResp.charAt(0) || '[' == jsonResp.charAt(0));
    }

    public int getStatus() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }

    /**
     * Ignored when multipart values are set, because execute() checks isMultipart() first.
     */
    public void setPayload(byte[] pay) { payload = pay; }
    public HttpRequest(String url, String verb) {
        this(url, verb, (Map<String, String>) null);
    }

    public HttpRequest(String url, String verb, Map<String, String> reqHeaders) {
        this(url, verb, reqHeaders, (byte[]) null);
    }
    public HttpRequest(String url, String verb, Map<String, String> reqHeaders, byte[] payload) {
        this.url = url;
        this.verb = verb;
        this.reqHeaders = reqHeaders;
        this.payload = payload;
    }

    /**
     * Each key and value is URL-encoded as UTF-8, with '+' turned into %20, and a null value
     * becomes empty; {a:"x y", b:null} gives "a=x%20y&b=&". A non-empty map always leaves a
     * trailing '&', and an empty map gives an empty array.
     */
    public static byte[] wwwFormUrlEncoded(Map<Object,Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<Object, Object> e : params.entrySet()) {
			String val = (e.getValue() == null ? "" : URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8").replaceAll("\\+", "%20"));
			sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8").replaceAll("\\+", "%20"))
				.append("=")
				.append(val)
				.append("&");
		}
		return sb.toString().getBytes("UTF-8");
	}

    /**
     * Digest mode turns on whenever the user name passes StrUtils.isNullOrEmpty as non-empty; the
     * credentials are applied only inside execute().
     */
    public void setDigestAuth(String user, String pass) {
        userName = user;
        password = pass;
        useDigestAuth = !StrUtils.isNullOrEmpty(userName);
    }

    public boolean execute() {
        return execute(null);
    }
    
    public boolean execute(SSLSocketFactory sslSockFactory) {
    	// Reset so that a run failing before a response leaves isSuccess() false.
    	statusCode = 0;
    	try {
    		URL url = new URL(this.url);
    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // checkDigestAuth hands back the same connection; its real effect is
            // Authenticator.setDefault, which is JVM-wide and lasts beyond this request.
            if(useDigestAuth)
                conn = checkDigestAuth(conn, url, userName, password);

    		if(conn instanceof HttpsURLConnection) {
	    		HttpsURLConnection httpsConn = (HttpsURLConnection)conn;

    			if(sslSockFactory != null)
    				httpsConn.setSSLSocketFactory(sslSockFactory);

        		if(disableSSLhostVerifier) {
        			// A caller-supplied factory and a disabled host check are rejected together,
        			// since this branch would replace that factory. The L2Exception is caught
        			// below and kept in exception.
        			if(sslSockFactory != null)
        				throw new L2Exception("A verificação de host não pode ser desativada neste ponto quando um certificado cliente é fornecido.");
        			
        			httpsConn.setHostnameVerifier(new HostnameVerifier() {
			            public boolean verify(String hostname, SSLSession session) {
			            	return true;
			            }
        			});

	    			// Only the host name goes unchecked: the server certificate is still checked against
	    			// the truststore set, or the JVM default one.
	    			SSLContext sc = SSLContext.getInstance("TLS");
	    			// A null trustManagers makes SSLContext.init fall back to the JVM default
	    			// trust managers.
	    			sc.init(null, trustManagers, null);
	    			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
    			} else if(trustManagers != null) {
	    			SSLContext sc = SSLContext.getInstance("TLS");
	    			sc.init(null, trustManagers, null);
	    			httpsConn.setSSLSocketFactory(sc.getSocketFactory());
    			}
    		}
    		
            conn.setRequestProperty("User-Agent", USER_AGENT);
    		conn.setAllowUserInteraction(false);
    		conn.setUseCaches(false);
    		conn.setDefaultUseCaches(false);
    		
    		// HttpURLConnection.setRequestMethod refuses PATCH, so that verb goes through
    		// _http_setVerb.
    		if("PATCH".equals(verb))
                _http_setVerb(conn, verb);
            else
                conn.setRequestMethod(verb);
            
    		conn.setDoInput(true);
    		conn.setInstanceFollowRedirects(followRedirects);
    		// The connect timeout is fixed at 60 s; the read timeout comes from setTimeout, in
    		// milliseconds.
    		conn.setConnectTimeout(60000);
    		conn.setReadTimeout(reqTimeout);
    		// Set before the caller's headers, so an entry in reqHeaders replaces it, as it can
    		// the User-Agent.
    		conn.setRequestProperty("Connection", "close");
    		
    		if(reqHeaders != null) {
    			for(Map.Entry<String, String> h : reqHeaders.entrySet()) {
    				if(h.getValue() != null)
    					conn.setRequestProperty(h.getKey(), h.getValue());
    			}
    		}

    		// Multipart values win over payload; the two are never both sent.
    		if(isMultipart()) {
    			conn.setDoOutput(true);
    			writeMultipart(conn);
    		} else {
    			byte[] pay = getPayload();
    			if(pay != null) {
    				conn.setDoOutput(true);
    				conn.setRequestProperty("Content-Length", String.valueOf(pay.length));
    				
    				// For PATCH, getOutputStream is probed first; if the connection refuses, the
    				// request is downgraded to POST with an override header before the real write.
    				if("PATCH".equals(verb)) {
    					try {
    						conn.getOutputStream();
    					} catch(Exception ex) {
    						try {
    							conn.setRequestMethod("POST");
    							conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
    						} catch(ProtocolException ex_) {
    							ex_.printStackTrace();
    						}
    					}
    				}

    				// getOutputStream returns the same stream on each call, so write, flush and
    				// close all act on one body.
    				conn.getOutputStream().write(pay);
    				
    				conn.getOutputStream().flush();
    				conn.getOutputStream().close();
    			}
    		}
    		
    		// Reading the response code is what sends the request and waits for the reply.
    		statusCode = conn.getResponseCode();
    		statusMessage = conn.getResponseMessage();
    		
    		// The map holds one value per name, so for repeated headers such as Set-Cookie the
    		// last value wins.
    		for(Map.Entry<String, List<String>> hdr : conn.getHeaderFields().entrySet()) {
    			for(String hval : hdr.getValue()) {
    				if(hdr.getKey() != null) // em alguns webservers ele coloca na primeira uma coisa nula
    					responseHeaders.put(hdr.getKey(), hval);
    			}
    		}

            responseCharset = getCharset(conn, "UTF-8");
            responseContentType = getContentType(conn);

    		// A 2xx body comes from the input stream, anything else from the error stream, which
    		// may be null and then leaves response null.
    		if(statusCode >= 200 && statusCode <= 299) {
    			// A multipart reply goes to MultipartReader; response then stays unset and the
    			// data is only in parts.
    			if(MultipartReader.isMultpartResponse(conn.getContentType())) {
    				MultipartReader mr = new MultipartReader();
    				mr.getChunked(conn.getInputStream(), conn.getContentType(), responseCharset);
    				parts = mr.getParts();
    			} else {
					readResponse(conn.getInputStream());
		            if(conn.getInputStream() != null) conn.getInputStream().close();
    			}
    		} else {
    			readResponse(conn.getErrorStream());
	            if(conn.getErrorStream() != null) conn.getErrorStream().close();
    		}

            
            if(DEBUG) {
    			dumpRequest(conn, getPayload(), reqHeaders);
                dumpResponse(conn);
    		}

    	} catch(Exception ex) {
    		// Any exception, IO, reflective or L2Exception, lands here. If it comes after
    		// getResponseCode, statusCode keeps the received value and isSuccess() can still be
    		// true.
    		exception = ex;
    		ex.printStackTrace();
    	}

    	return isSuccess();
    }


    /**
     * Drops parameters: "text/html; charset=UTF-8" becomes "text/html". A missing header stays
     * null.
     */
    private String getContentType(HttpURLConnection con) {
        String ct = con.getHeaderField("Content-Type");

        if(!StrUtils.isNullOrEmpty(ct) && ct.contains(";")) {
            ct = ct.substring(0, ct.indexOf(";")).trim();
        }

        return ct;
    }

    /**
     * Case-insensitive substring test on the stripped type: "application/xml" and "text/csv" give
     * true, "image/png" false.
     */
    public boolean isPlainText() {
        if(responseContentType != null) {
            String ct = responseContentType.toLowerCase();
            return ct.contains("text") || ct.contains("json") || ct.contains("javascript") || ct.indexOf("xml") > -1;
        }
        return false;
    }

	/**
	 * Takes everything after "charset=" to the end of the header, so "text/html;
	 * charset=ISO-8859-1" yields "ISO-8859-1". A quoted name or trailing parameters fail
	 * isSupported or throw an illegal-name exception, and both fall back to the default.
	 */
	private static String getCharset(HttpURLConnection con, String defaultCharset) {
		try {
			String ct = con.getHeaderField("Content-Type");
			if(StrUtils.isNullOrEmpty(ct) || !ct.contains("charset=")) {
				return defaultCharset;
			}
	
			String charset = ct.substring(ct.indexOf("charset=") + 8).trim();
			if(!Charset.isSupported(charset)) {
				return defaultCharset;
			}
			
			return charset;
		} catch(Exception e) {
			return defaultCharset;
		}
	}

    public Exception getException() { return exception; }

	/**
	 * The value's type picks the part kind. File and byte[] get a guessed mime type, and an
	 * InputStream uses the key as file name and no type. A List is one [filename, contentType,
	 * data] descriptor or a list of them for several files under one key, and anything else
	 * becomes a text field. Null keys or values and empty lists are skipped, and finish() must
	 * come last to close the body.
	 */
	private void writeMultipart(HttpURLConnection conn) throws IOException {
		MultipartUtility mu = new MultipartUtility(conn, "UTF-8");
		mu.setDebug(DEBUG);
		for(Map.Entry<String, Object> e : multipartValues.entrySet()) {
			if(e == null || e.getKey() == null || e.getValue() == null)
				continue;

			if(e.getValue() instanceof File) {
				File f = (File)e.getValue();
				mu.addFilePart(e.getKey(), f, FileUtils.getMimeType(f));
			} else if(e.getValue() instanceof InputStream) {
			    mu.addFilePart(e.getKey(), e.getKey(), (InputStream)e.getValue(), null);
			}else if(e.getValue() instanceof byte[]) {
				mu.addFilePart(e.getKey(), (byte[])e.getValue(), FileUtils.getMimeType(e.getValue()));
			} else if(e.getValue() instanceof List) {
				List val = (List)e.getValue();
				if(val.size() > 0) {
					if(val.get(0) instanceof List) {
						for(List lst : (List<List>)val) {
                            addFilePart(mu, e, lst);
                        }

					} else {
						addFilePart(mu, e, val);
					}
				}
			} else 		
				mu.addFormField(e.getKey(), String.valueOf(e.getValue()));
		}


		mu.finish();
	}
	
	/**
	 * Expects at least three elements, the first two Strings, or a ClassCastException or
	 * IndexOutOfBoundsException escapes. Data of any type not listed writes nothing, and String
	 * data is sent as UTF-8 bytes.
	 */
	private void addFilePart(MultipartUtility mu, Map.Entry<String, Object> e, List val) throws IOException {
		String filename = (String)val.get(0);
		String contentType = (String)val.get(1);
		Object objPart = val.get(2);
		if(objPart instanceof byte[])
			mu.addFilePart(e.getKey(), filename, (byte[])objPart, contentType);
		else if(objPart instanceof InputStream)
			mu.addFilePart(e.getKey(), filename, (InputStream)objPart, contentType);
		else if(objPart instanceof File)
			mu.addFilePart(e.getKey(), filename, (File)objPart, contentType);
		else if(objPart instanceof String)
			mu.addFilePart(e.getKey(), filename, ((String)objPart).getBytes("UTF-8"), contentType);
	}


	private boolean isMultipart() {
		return multipartValues != null;
	}

	public boolean isSuccess() {
		return (statusCode >= 200 && statusCode <= 299);
	}

	private byte[] getPayload() {
		return payload;
	}
	
	/**
	 * Buffers the whole stream in memory in 4096-byte reads until read returns 0 or -1. A null
	 * stream records a null response.
	 */
	private void readResponse(InputStream s) throws IOException {
		
		if(s == null) {
			response = null;
			doLog("*** RESPONSE - FIM ***\n\n");
			return;
		}
		
	    ByteArrayOutputStream result = new ByteArrayOutputStream();
	    int byteCount = 0;
	    do {
	    	byte[] buffer = new byte[4096];
	    	byteCount = s.read(buffer);
	        if(byteCount > 0) {
	        	result.write(buffer, 0, byteCount);
	        }
	    } while(byteCount > 0);

	    response = result.toByteArray();
	    result.close();
	}
	
	/**
	 * Uses the charset chosen by getCharset; if that name is still rejected, the platform default
	 * charset decodes the bytes.
	 */
	public String getStringResponse() {
		try {
			return response == null ? null : new String(response, responseCharset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(response);
		}
	}
	
	public byte[] getResponse() {
		return response;
	}
	
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
	
	/**
	 * Writes the raw bytes unchanged, truncating any existing file.
	 */
	public void saveResponse(File dest) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(dest)) {
			fos.write(response);
		}
	}

	private void doLog(String message) {
		if(DEBUG) {
			System.out.println(message);
		}
	}
	/**
	 * Prints URL, status and every response header value, one line per value.
	 */
	private static void dumpResponse(HttpURLConnection req) throws IOException {
		System.out.println("*** RESPONSE - INICIO ***");
		System.out.println("URL: " + req.getURL().toExternalForm());
		System.out.println("STATUS CODE: " + req.getResponseCode());
		System.out.println("RESPONSE HEADERS:");
		Map<String, List<String>> headers = req.getHeaderFields();
		for(Map.Entry<String, List<String>> h : headers.entrySet())
			for(String v : h.getValue()) {
				System.out.println('\'' + h.getKey() + '\'' + ": " + '\'' + v + '\'' + ";");
			}
	}

	/**
	 * Faz um dump completo do verbo/headers/payload da requisição para o Stdout
	 */
	private static void dumpRequest(HttpURLConnection req, byte[] payload, Map<String, String> chkExists) throws IOException {
		System.out.println("\n\nTARGET URL: " + req.getURL().toExternalForm());
		System.out.println("REQUEST VERB: " + req.getRequestMethod());
		System.out.println("REQUEST HEADERS:");
		Map<String, List<String>> headers = req.getRequestProperties();
		for(Map.Entry<String, List<String>> h : headers.entrySet()) {
			for(String v : h.getValue()) {
				System.out.println('\'' + h.getKey() + '\'' + ": " + '\'' + v + '\'' + ";");
			}
		}

		// After the properties the connection reports, lists caller headers it does not return,
		// prefixed with "+".
		if(chkExists != null) {
			for(Map.Entry<String, String> h : chkExists.entrySet()) {
				if(req.getRequestProperty(h.getKey()) != null)
					continue;
				System.out.println("+ " + '\'' + h.getKey() + '\'' + ": " + '\'' + h.getValue() + '\'' + ";");
			}
			
			
		} else 
			System.out.println("** REQ HEADERS NULL **");
		
		if(payload == null)
			System.out.println("PAYLOAD: ** NULL **");
		else {
			// Prints the body three ways: Base64, an MD5 hex digest, and text decoded with the
			// platform default charset.
			String md5b = md5Bytes(payload);
			
			System.out.println("*** PAYLOAD - INICIO ***");
			System.out.println("- EM BASE 64: " + Base64.encode(payload));
			System.out.println("- MD5 DO PAYLOAD: " + md5b);
			System.out.println("- EM TEXTO PURO:");
			System.out.println(new String(payload));
			System.out.println("--- FIM ---");
			System.out.println("** PAYLOAD - FIM **\n");
		}
		
	}

	/**
	 * Adding 0x100 forces three hex digits and substring(1,3) keeps the last two, so byte 0x0a
	 * gives "10a" and then "0a"; the result is always 32 characters.
	 */
	private static String md5Bytes(byte[] buf) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(buf);
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				result.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1,3));
		
			return result.toString();
		} catch(NoSuchAlgorithmException ex) {
			return null;
		}
	}

    /**
     * Joins user and password with ':', encodes the UTF-8 bytes in Base64 and prefixes "Basic ",
     * for direct use as an Authorization header value.
     */
    public static String basicAuthorization(String user, String password) {
        try {
            user = user+":"+password;
            String b64 = Base64.encode(user.getBytes("UTF-8"));
            return "Basic " + b64;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }
	
	public void setTruststore(String url, String password) throws Exception {
		if(url != null) {
            if(url.indexOf("://") == -1)
                url = "file:///" + url;

			URL truststoreUrl = new URL(url);
			
			InputStream trustStore = truststoreUrl.openStream();
			
		    KeyStore keyStore = KeyStore.getInstance("JKS");
		    // Loaded as JKS; a null password loads the entries without checking the store's
		    // integrity.
		    keyStore.load(trustStore, password == null ? null : password.toCharArray());
		    
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());    
		    tmf.init(keyStore);

            trustManagers = tmf.getTrustManagers();
        } else
            trustManagers = TRUST_ALL;
	}
	
	/**
	 * Any non-null map, even an empty one, switches execute() to a multipart body.
	 */
	public void setMultipart(Map multipartValues) {
		this.multipartValues = multipartValues;
	}
	
	// ----------------------- HACK PRA FUNFAR PATCH NO JDK -------------------------
    
	private void _http_setVerb(HttpURLConnection conn, String verb) throws NoSuchFieldException, IllegalAccessException, ProtocolException {
		// Tries the normal call first; on refusal it writes HttpURLConnection's "method" field by
		// reflection. If module access blocks that, it falls back to POST plus
		// X-HTTP-Method-Override. NoSuchFieldException propagates into execute()'s catch.
		try {
			conn.setRequestMethod(verb);
		} catch(ProtocolException ex) {
			Field field = HttpURLConnection.class.getDeclaredField("method");
			try {
				field.setAccessible(true);
				field.set(conn, verb);
			} catch(RuntimeException ex_) { // java.net fechado por módulos (Java 9+)
				conn.setRequestMethod("POST");
				conn.setRequestProperty("X-HTTP-Method-Override", verb);
			}
		}
	}

	/**
	 * Case-insensitive keys let lookups like "content-type" match a server's "Content-Type".
	 */
	private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	private byte[] response;
	private final String url;
	private final String verb;
	private final Map<String,String> reqHeaders;
	private byte[] payload;
	private int statusCode;
	private String statusMessage;
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36";
	private boolean disableSSLhostVerifier;
	private TrustManager[] trustManagers;
	private Map<String, Object> multipartValues;
	private Exception exception;
	private String responseCharset;
	private String responseContentType;
    private String userName;
    private String password;

    private boolean useDigestAuth;
	/**
	 * Milliseconds; 300000 is five minutes.
	 */
	private int reqTimeout = 300000;
	/**
	 * Off by default, so a 3xx is read from the error stream and isSuccess() returns false.
	 */
	private boolean followRedirects = false;
	private List<List<Object>> parts;


    /**
     * Gives the stored credentials only to challenges from the request URL's host and port,
     * otherwise deferring to the base Authenticator.
     */
    private static class MyAuthenticator extends Authenticator {

        private final URL requestUrl;
        private final String userName;
        private final String password;

        public MyAuthenticator(URL requestUrl, String userName, String password) {
            super();

            this.requestUrl = requestUrl;
            this.userName = userName;
            this.password = password;

        }

        protected PasswordAuthentication getPasswordAuthentication() {

            final boolean isHostnameOK = this.getRequestingHost().equals(this.requestUrl.getHost());
            final boolean isPortOK = this.getRequestingPort() == (this.requestUrl.getPort() == -1 ? this.requestUrl.getDefaultPort() : this.requestUrl.getPort());

            final PasswordAuthentication myAuth;

            // password.toCharArray() requires a non-null password once host and port match.
            if (isHostnameOK && isPortOK)
                myAuth = new PasswordAuthentication(userName, password.toCharArray());
            else
                myAuth = super.getPasswordAuthentication();

            return myAuth;

        }

    }

    /**
     * Installs the authenticator process-wide and returns con untouched; a null user changes
     * nothing.
     */
    private static HttpURLConnection checkDigestAuth(final HttpURLConnection con, final URL url, final String userName, final String password) throws IOException {
        if (userName != null) {

            MyAuthenticator auth = new MyAuthenticator(url, userName, password);
            Authenticator.setDefault(auth);

        }

        return con;

    }

	/**
	 * Read timeout in milliseconds; per URLConnection, 0 means wait indefinitely.
	 */
	public void setTimeout(int to) {
		reqTimeout = to;
	}
	
	public void setFollowRedirects(boolean follow) {
		followRedirects = follow;
	}
	
	public boolean getFollowRedirects() {
		return followRedirects;
	}
	
	@Deprecated
	public boolean isMultpartResponse() {
		return isMultipartResponse();
	}

	/**
	 * parts is set only after a 2xx multipart reply, so this is false before execute() and for
	 * plain bodies.
	 */
	public boolean isMultipartResponse() {
		return parts != null;
	}
	
	public List<List<Object>> getParts() {
		return parts;
	}

	
	// ----------------- HACK PARA UNIFICAR COMUNICAÇAO SERVLET P/ NAO-SERVLET -----------------

	public final static String getRequestParameter(Object request, String name) {
		// Objects ServletFactory does not accept yield null rather than an error.
		if(ServletFactory.isCompatible(request))
			return ServletFactory.get(request).getParameter(name);
		else
			return null;
	}

	public final static boolean isHttpServletRequest(Object request) {
		return ServletFactory.isCompatible(request);
	}

	public final static String getRequestBody(Object request) throws IOException {
		// Unlike getRequestParameter, there is no compatibility check before ServletFactory.get
		// here.
		ServletIntf servlet = ServletFactory.get(request);
		String charEnc = null;
		try {
			charEnc = servlet.getCharacterEncoding();

		} catch(Exception e) {
			e.printStackTrace();
		}

		// A missing encoding, or one whose getter threw, falls back to UTF-8.
		if(StrUtils.isNullOrEmpty(charEnc))
			charEnc = "UTF-8";

		return getReadInputStream(servlet.getInputStream(), charEnc);
	}

	/**
	 * Reads all characters in 128-char chunks until read returns 0 or -1, and always closes the
	 * reader. A null stream gives "".
	 */
	public final static String getReadInputStream(InputStream is, String charEncoder) throws IOException {
		StringBuilder out = new StringBuilder();
		BufferedReader in = null;
		try {
			if(is != null) {
				in = new BufferedReader(new InputStreamReader(is, charEncoder));
				char[] buf = new char[128];
				int read;
				do {
					read = in.read(buf);
					if(read > 0) {
						out.append(buf, 0, read);
					}
				} while(read > 0);
			} else
				out.append("");

		} catch(IOException e) {
			throw e;
		} finally {
			if(in != null)
				try {
					in.close();
				} catch(IOException e) {
					throw e;
				}
		}
		return out.toString();
	}


}
