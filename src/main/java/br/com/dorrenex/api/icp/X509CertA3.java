/*
 * Opens a keystore on a PKCS#11 token through the SunPKCS11 provider. createKeyStore removes every
 * installed provider whose name contains PKCS11. It then configures a new provider from the saved
 * SUN_PKCS11 instance, installs it and loads the token with the stored password.
 * getPasswordProtection supplies that password to callback-based key access and prints the token's
 * text messages.
 */
package br.com.dorrenex.api.icp;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class X509CertA3 extends X509Cert {
	// provedor ainda não configurado, guardado antes que removePKCS11Providers o retire
	static final Provider SUN_PKCS11 = Security.getProvider("SunPKCS11");
	/**
	 * Either a path to a configuration file or the configuration text itself; a newline in the
	 * trimmed value selects the second reading.
	 */
	private String configFile;
	private Provider provider;

	/**
	 * 
	 * @param configFile
	 *            Caminho do arquivo de configuração PKCS#11 ou o próprio
	 *            conteúdo da configuração (com quebras de linha).
	 * @param token_password
	 *            Senha do token A3.
	 */
	public X509CertA3(String configFile, String token_password) {
		this.configFile = configFile;
		this.certificatePassword = token_password;
	}

	/**
	 * Matches by substring, so any provider with PKCS11 anywhere in its name is dropped, including
	 * the unconfigured one held in SUN_PKCS11.
	 */
	private void removePKCS11Providers() {
		Provider[] providers = Security.getProviders();
		for (Provider provider : providers) {
			String providerName = provider.getName();
			if (providerName.contains("PKCS11")) {
				Security.removeProvider(providerName);
			}
		}
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		removePKCS11Providers();
		if (configFile.trim().contains("\n")) {
			// The leading "--" tells configure that the argument is inline configuration text
			// rather than a file name.
			provider = SUN_PKCS11.configure("--" + configFile);
		} else {
			provider = SUN_PKCS11.configure(configFile);
		}
		Security.addProvider(provider);
		// With every other PKCS11 provider removed above, this lookup resolves to the provider
		// just added.
		KeyStore keyStore = KeyStore.getInstance("PKCS11");
		keyStore.load(null, certificatePassword.toCharArray());
		return keyStore;
	}

	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		return new KeyStore.CallbackHandlerProtection(new CallbackHandler() {
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback cb : callbacks) {
					if (cb instanceof PasswordCallback) {
						PasswordCallback pw = (PasswordCallback) cb;
						// The password is read through getCertificatePassword each time a callback
						// arrives, so the value current at key access is used.
						pw.setPassword(getCertificatePassword().toCharArray());
					} else if (cb instanceof TextInputCallback) {
					} else if (cb instanceof TextOutputCallback) {
						TextOutputCallback toc = (TextOutputCallback) cb;
						if (toc.getMessageType() == TextOutputCallback.ERROR) {
							System.out.println("A3 ERROR: " + toc.getMessage());
						} else if (toc.getMessageType() == TextOutputCallback.WARNING) {
							System.out.println("A3 WARNING: " + toc.getMessage());
						} else {
							System.out.println("A3 MESSAGE: " + toc.getMessage());
						}
					} else if (cb instanceof ConfirmationCallback) {
					} else if (cb instanceof CallbackHandler) {
					}
				}
			}
		});
	}

}
