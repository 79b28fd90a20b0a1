/*
 * Base for readers that open a keystore file and keep one certificate and its private key.
 * loadKeyStore builds the store, and loadFirstCertificate fills the two fields from it. Both
 * getters return null until loadFirstCertificate has run. The alias given at construction wins;
 * when it is null or blank, the first alias that holds a key entry is taken.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Lê o certificado e a chave privada de um alias (ou do primeiro alias com chave) de uma keystore.
 */
public abstract class CertificateReader implements Serializable {
	private static final long serialVersionUID = 1L;

	protected final String certificatePassword;
	protected final String certificateAlias;
	private X509Certificate certificate;
	private PrivateKey privateKey;

	public CertificateReader(String certificatePassword, String certificateAlias) {
		this.certificatePassword = certificatePassword;
		this.certificateAlias = certificateAlias;
	}

	public abstract void loadCertificate() throws Exception;

	protected KeyStore loadKeyStore(String fileName, String password, String type) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(fileName)) {
			// A null password is passed to load as null instead of being converted, so the store
			// opens without a password.
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	protected void loadFirstCertificate(KeyStore keyStore, String keyPassword) throws Exception {
		String alias = certificateAlias;
		// A blank alias counts as empty as well, because isNullOrEmpty trims before checking.
		if (StrUtils.isNullOrEmpty(alias)) {
			alias = null;
			// The loop stops at the first alias that has a key entry; entries holding only a
			// certificate are skipped.
			for (Enumeration<String> aliases = keyStore.aliases(); alias == null && aliases.hasMoreElements();) {
				String a = aliases.nextElement();
				if (keyStore.isKeyEntry(a))
					alias = a;
			}
		}
		// A named alias that exists but holds only a certificate is rejected here too, not only a
		// missing one. In automatic mode the message shows the requested alias, which is null or
		// blank.
		if (alias == null || !keyStore.isKeyEntry(alias))
			throw new L2Exception("Nenhum certificado com chave privada foi encontrado: '" + certificateAlias + "'.");
		certificate = (X509Certificate) keyStore.getCertificate(alias);
		// The key password is a separate argument from the store password, so the two may differ.
		privateKey = (PrivateKey) keyStore.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray());
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
