package br.com.dorrenex.api.icp;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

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
		SunPKCS11 provider;
		// A value containing a newline after trimming is taken as inline configuration text;
		// otherwise it is a file path.
		if (configFile.trim().contains("\n")) {
			ByteArrayInputStream config = new ByteArrayInputStream(configFile.getBytes());
			provider = new SunPKCS11(config);
		} else {
			provider = new SunPKCS11(configFile);
		}
		Security.addProvider(provider);
		KeyStore keyStore;
		try {
			// The type is resolved across all installed providers.
			keyStore = KeyStore.getInstance("PKCS11");
			keyStore.load(null, pin.toCharArray());
		} catch (Exception e) {
			throw new Exception("Erro ao carregar a keystore: " + configFile, e);
		}

		// The PIN also serves as the key password.
		loadFirstCertificate(keyStore, pin);
	}

}
