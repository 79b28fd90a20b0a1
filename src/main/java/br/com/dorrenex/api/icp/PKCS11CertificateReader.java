package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

public class PKCS11CertificateReader extends CertificateReader {
	private static final long serialVersionUID = 1L;

	private String configFile;
	private String pin;

	public PKCS11CertificateReader(String configFile, String pin, String certificatePassword, String certificateAlias) {
		super(certificatePassword, certificateAlias);
		this.configFile = configFile;
		this.pin = pin;
	}

	@Override
	public void loadCertificate() throws Exception {
		Provider provider;
		// A value containing a newline after trimming is taken as inline configuration text;
		// otherwise it is a file path.
		if (configFile.trim().contains("\n")) {
			provider = X509CertA3.SUN_PKCS11.configure("--" + configFile);
		} else {
			provider = X509CertA3.SUN_PKCS11.configure(configFile);
		}
		// A provider of the same name left by an earlier call would keep this one out.
		Security.removeProvider(provider.getName());
		Security.addProvider(provider);
		KeyStore keyStore;
		try {
			// Opened on the provider configured above, not on the first PKCS11 provider installed.
			keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin.toCharArray());
		} catch (Exception e) {
			throw new Exception("Erro ao carregar a keystore: " + configFile, e);
		}

		// The PIN also serves as the key password.
		loadFirstCertificate(keyStore, pin);
	}

}
