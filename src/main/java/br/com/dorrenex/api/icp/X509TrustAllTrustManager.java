/*
 * Implements X509TrustManager by handing server checks and the accepted issuer list to the JVM's
 * default trust manager, which it looks up again on each call. checkClientTrusted returns without
 * examining the chain.
 */
package br.com.dorrenex.api.icp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509TrustAllTrustManager implements X509TrustManager  {

	/**
	 * Initialising the factory with a null KeyStore uses the default trust store, and the first
	 * X509TrustManager it offers is returned. Factory errors are wrapped in CertificateException.
	 */
	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (final TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (final GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("X509TrustManager padr\u00e3o n\u00e3o encontrado");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A failed lookup yields an empty issuer array instead of an exception.
		try {
			return defaultTrustManager().getAcceptedIssuers();
		} catch (final CertificateException e) {
			return new X509Certificate[0];
		}
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
		return;
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		// Throws the default manager's CertificateException when the server chain does not
		// validate against the default trust store.
		defaultTrustManager().checkServerTrusted(chain, authType);
	}
}
