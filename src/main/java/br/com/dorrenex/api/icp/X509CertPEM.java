/*
 * Holds a PEM certificate and private key, each given either as inline text or as a file path, and
 * builds a KeyStore from them with PEMImporter. The constructor decides for each value with isFile
 * and reads files as ISO-8859-1 text, so both fields end up holding PEM text.
 * getCertificatePassword returns an empty string, and createKeyStore passes that on.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

public class X509CertPEM extends X509Cert {

	private final String cert;
	private final String key;

	public X509CertPEM(final String key, final String cert, final String pass) throws L2Exception {
		// Both values must be non-null and non-empty; an IOException while reading either file is
		// rethrown as L2Exception carrying its message.
		if (StrUtils.isNullOrEmpty(cert) || StrUtils.isNullOrEmpty(key)) {
			throw new L2Exception("Caminho ou dados do arquivo de certificado e chave não informados.");
		}

		try {
			this.cert = isFile(cert) ? readPEMFile(cert) : cert;
			this.key = isFile(key) ? readPEMFile(key) : key;
		} catch (final IOException e) {
			e.printStackTrace();
			throw new L2Exception("Falha ao ler o CER ou KEY (PEM): " + e.getMessage());
		}
	}

	public String getCert() {
		return cert;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Verifica se a definição é um caminho de arquivo (nome do arquivo) ou uma certificado em texto claro (PEM)
	 * @param data
	 */
	private static boolean isFile(final String data) {
		// Any value without a CR or LF counts as a path, so multi-line PEM text is kept as it is.
		return !data.contains("\n") && !data.contains("\r");
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		return PEMImporter.createKeyStore(key, cert, getCertificatePassword());
	}

	private String readPEMFile(final String certFilepath) throws IOException {
		// ISO-8859-1 maps each byte to exactly one char, so the file's bytes reach the string
		// unchanged.
		return new String(readAllBytes(new FileInputStream(certFilepath)), "ISO-8859-1");
	}

	private byte[] readAllBytes(final InputStream in) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		int read = 0;
		// Reads 1024-byte chunks until read returns -1; zero-length reads add nothing because of
		// the > 0 check.
		while (read != -1) {
			read = in.read(buffer);
			if (read > 0) {
				baos.write(buffer, 0, read);
			}
		}
		return baos.toByteArray();
	}

	@Override
	protected String getCertificatePassword() {
		return "";
	}
}
