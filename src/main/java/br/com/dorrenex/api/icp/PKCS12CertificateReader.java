/*
 * Reads a certificate from a PKCS12 keystore file: the inherited loadKeyStore opens the file, and
 * loadFirstCertificate takes the certificate from it.
 */
package br.com.dorrenex.api.icp;

public class PKCS12CertificateReader extends CertificateReader {
	private static final long serialVersionUID = -8841958447881485293L;
	private String keyStoreFileName;
	private String keyStorePassword;

	public PKCS12CertificateReader(String keyStoreFileName, String keyStorePassword, String certificatePassword, String certificateAlias) {
		super(certificatePassword, certificateAlias);
		this.keyStoreFileName = keyStoreFileName;
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public void loadCertificate() throws Exception {

		// The keystore password is also the second argument passed to loadFirstCertificate.
		loadFirstCertificate(loadKeyStore(keyStoreFileName, keyStorePassword, "PKCS12"), keyStorePassword);
	}

}
