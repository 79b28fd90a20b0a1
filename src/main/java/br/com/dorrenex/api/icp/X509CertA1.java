package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * The source is either a byte array or a file path. Each call to getKeyStoreStream opens a new
 * stream, so createKeyStore can run more than once.
 */
public class X509CertA1 extends X509Cert {
	private Object keyStoreObject;

	private InputStream getKeyStoreStream() throws L2Exception {
		// The caller's array is wrapped, not copied, so later changes to it are seen by each load.
		if (keyStoreObject instanceof byte[]) {
			byte[] keyStoreData = (byte[]) keyStoreObject;
			return new ByteArrayInputStream(keyStoreData);
		} else if (keyStoreObject instanceof String) {
			String filePath = (String) keyStoreObject;
			File file = new File(filePath);

			if (StrUtils.isNullOrEmpty(filePath)) {
				throw new L2Exception("Caminho do arquivo de certificado A1 não informado.");
			}
			// exists() also returns false when the path cannot be accessed, hence the combined
			// message.
			if (!file.exists()) {
				throw new L2Exception("Arquivo de certificado A1 não existe: '" + filePath + "', ou não tem permissão de leitura.");
			}
			try {
				// The whole file is read into memory, so the file is closed before the keystore is
				// parsed.
				byte[] keyStoreData = readFileContent(file);
				return new ByteArrayInputStream(keyStoreData);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new L2Exception("Arquivo do certificado A1 inexistente ou inacessível: '" + filePath + "'.");
			} catch (IOException e) {
				throw new L2Exception("Falha ao tentar ler o arquivo do certificado A1: '" + filePath + "'.");
			}
		}
		// Reached for any source that is neither a byte array nor a String.
		throw new L2Exception("Arquivo de certificado A1 não suportado: '" + keyStoreObject.getClass().getCanonicalName()+"'");
	}

	/**
	 * Lê o conteúdo total de um arquivo (disco)
	 *
	 * @param file
	 *            Objeto que representa o arquivo no disco.
	 * @return Conteúdo do arquivo (<code>byte[]</code>)
	 * @throws IOException
	 */
	private static byte[] readFileContent(File file) throws IOException {
		InputStream is = new FileInputStream(file);

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;

			// The loop ends when read returns -1 at end of file.
			do {
				byte[] b = new byte[4096];
				if ((read = is.read(b)) > 0) {
					baos.write(b, 0, read);
				}
			} while (read > 0);
			baos.close();
			return baos.toByteArray();
		} finally {
			is.close();
		}

	}

	/**
	 * 
	 * @param keyStorePath
	 *            Arquivo do certificado.
	 * @param certificatePassword
	 *            Senha do certificado A1 ou do arquivo pfx.
	 * @throws L2Exception
	 */
	public X509CertA1(String keyStorePath, String certificatePassword) throws L2Exception {
		// Without the cast, this call would resolve to this same constructor.
		this((Object)keyStorePath, certificatePassword);
	}
	
	/**
	 * 
	 * @param keyStoreObject
	 *            Caminho do arquivo ou array de bytes que representa o certificado A1 ou pfx.
	 * @param certificatePassword
	 *            Senha do certificado A1 ou do arquivo pfx.
	 * @throws L2Exception
	 */
	public X509CertA1(Object keyStoreObject, String certificatePassword) throws L2Exception {
		if (keyStoreObject == null) {
			throw new L2Exception("Caminho ou dados do arquivo de certificado A1 não informado.");
		}
		this.keyStoreObject = keyStoreObject;
		this.certificatePassword = certificatePassword;
		// Opening the stream checks the source now, so a missing file fails at construction. The
		// stream itself is discarded.
		getKeyStoreStream(); // validacao
	}

	@Override
	protected KeyStore createKeyStore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// A null password loads the PKCS#12 data without an integrity check.
		keyStore.load(getKeyStoreStream(), certificatePassword == null ? null : certificatePassword.toCharArray());
		return keyStore;
	}
}
