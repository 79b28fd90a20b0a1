/*
 * Opens the current user's Windows personal store through SunMSCAPI; it has no file or password,
 * hence the two nulls passed to load.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

/**
 * Repositório pessoal do Windows aberto pelo provedor do próprio JDK (SunMSCAPI).
 */
public class X509CertMsCapi2 {

	static KeyStore createKeyStore() throws Exception {
		final KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		ks.load(null, null);
		return ks;
	}
}
