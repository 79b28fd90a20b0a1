package br.com.dorrenex.api.icp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Configures an SSLContext whose trust manager accepts a server if either a chosen JKS truststore
 * or the platform default truststore accepts it.
 */
public class L2TrustManager {
	public static final String ICPBR_TRUSTSTORE="ICPBR";

	/**
	 *
	 * @param trustStore
	 *            Informe o caminho do arquivo JKS com o truststore que deve ser
	 *            usado ou &quot;ICPBR&quot; para utilizar o truststore com os
	 *            certificados emitidos pela cadeia ICP Brasil.
	 * @param password
	 *            Informe a senha do arquivo JKS ou &quot;null&quot; para
	 *            quando o arquivo não requer senha de acesso.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws KeyManagementException
	 */
	public static final void configureContext(SSLContext context,String trustStore,String password) throws NoSuchAlgorithmException,KeyStoreException, IOException, CertificateException, KeyManagementException {
		InputStream is;
		// Initialising with a null KeyStore makes the factory use the platform default truststore.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		// Stays null if the factory offers no X509TrustManager.
		X509TrustManager finalDefaultTm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				finalDefaultTm = (X509TrustManager) tm;
				break;
			}
		}

		// carrega os certificados de um arquivo JKS
		if (ICPBR_TRUSTSTORE.equals(trustStore)) {
			is = X509Cert.class.getResource("icpbr.jks").openStream();
			// The bundled store always uses this fixed password, whatever the caller passed.
			password="TRUSTSTORE_PASSWORD";
		} else {
			is = new URL(((trustStore.indexOf("://")!=-1)?trustStore:"file:///"+trustStore)).openStream();
		}

		// Both sources must be JKS; a trustStore without "://" was opened above as a file URL.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// A null password loads the store without checking its integrity.
		keyStore.load(is, password==null?null:password.toCharArray());
		TrustManagerFactory tmfMy = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmfMy.init(keyStore);

		X509TrustManager finalMyTm = null;
		for (TrustManager tm : tmfMy.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				finalMyTm = (X509TrustManager) tm;
				break;
			}
		}

		// cria trustmanager que verifica o servidor primeiro no truststore carregado e, se falhar, no truststore padrão (default)
		final X509TrustManager finalDefaultTm1 = finalDefaultTm;
		final X509TrustManager finalMyTm1 = finalMyTm;
		// A server chain is checked against the loaded store first, and any CertificateException
		// falls back to the default store. Client chains and accepted issuers use only the default
		// store.
		X509TrustManager customTm = new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return finalDefaultTm1.getAcceptedIssuers();
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					finalMyTm1.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					finalDefaultTm1.checkServerTrusted(chain, authType);
				}
			}
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				finalDefaultTm1.checkClientTrusted(chain, authType);
			}
		};

		// inicializa o contexto de sessão (SSL)
		context.init(null, new TrustManager[] { customTm }, null);
		// This replaces the JVM-wide default context, so later connections that use the default
		// are affected too.
		SSLContext.setDefault(context);
	}
}
