/*
 * Looks up a keystore alias on its own thread and keeps the private key entry it finds. run first
 * probes the entry without protection and stops if it is a trusted certificate. It then fetches
 * the entry with the given protection. Only run sets the results, so the getters return null until
 * it has finished or if the lookup failed.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Thread que obtém a entrada e a chave privada de um alias da keystore
 * através de <code>KeyStore.getEntry(alias, protectionParameter);</code>.
 * 
 *
 */
public class X509CertAuth extends Thread {

	private static final boolean DEBUG = false;
	private KeyStore keyStore;
	private String alias;
	private KeyStore.ProtectionParameter passwordProtection;
	private KeyStore.PrivateKeyEntry pkEntry;
	private PrivateKey privateKey;

	public X509CertAuth(KeyStore keyStore, String alias, KeyStore.ProtectionParameter passwordProtection) {
		this.keyStore = keyStore;
		this.alias = alias;
		this.passwordProtection = passwordProtection;
	}

	@Override
	public void run() {
		try {
			// Errors here are ignored because a protected store may refuse an unprotected lookup;
			// the second lookup still runs.
			KeyStore.Entry entry = keyStore.getEntry(alias, (KeyStore.ProtectionParameter) null);
			if (entry != null) {
				if (entry instanceof KeyStore.TrustedCertificateEntry) {
					System.out.println("Certificado TRUSTED não pode ser usado: " + alias);
					return;// não pode assinar com um certificado de autoridades
				} else if (entry instanceof KeyStore.PrivateKeyEntry) {
					pkEntry = (KeyStore.PrivateKeyEntry) entry;
				}
			}
		} catch (Exception e) {
		}
		try {
			// An entry that is not a key entry makes this cast throw, which is caught below, so
			// privateKey stays null.
			pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, passwordProtection);
			if (pkEntry != null) {
				this.privateKey = pkEntry.getPrivateKey();
			}
		} catch (UnsupportedOperationException e) {
			System.out.println("Certificado não pode ser aberto: " + alias);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
		return pkEntry;
	}
}
