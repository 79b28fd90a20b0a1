/*
 * STAND-IN: not the Windows certificate store. It stands in for the "Windows-MY" personal store
 * (the JDK's SunMSCAPI on Windows) so that X509CertMsCapi can run on machines without Windows.
 * It holds the entries of the PKCS#12 file named by the system property "windows.my.file"
 * (opened with "windows.my.password"), and, as Windows does, gives keys out with any or no
 * password. Compiled for the tests only; install it with Security.addProvider.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class WindowsMyStubProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public WindowsMyStubProvider() {
		super("WindowsMyStub", "1.0", "Stand-in for the Windows-MY certificate store");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	public static class Store extends KeyStoreSpi {
		private KeyStore pkcs12;
		private char[] password;

		@Override
		public void engineLoad(InputStream stream, char[] ignored) throws java.io.IOException {
			password = System.getProperty("windows.my.password", "").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("windows.my.file"))) {
				pkcs12 = KeyStore.getInstance("PKCS12");
				pkcs12.load(in, password);
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignored) throws java.security.UnrecoverableKeyException {
			try {
				return pkcs12.getKey(alias, password);
			} catch (java.security.UnrecoverableKeyException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> pkcs12.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> pkcs12.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> pkcs12.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(() -> pkcs12.aliases());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> pkcs12.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(() -> pkcs12.size());
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> pkcs12.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> pkcs12.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> pkcs12.getCertificateAlias(cert));
		}

		// The store is read-only here, as the project only reads it.
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// SunMSCAPI's Windows-MY store accepts key entries and writes them into the Windows
			// store; this stub throws instead, as it does for every other write.
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			// SunMSCAPI's engineStore writes nothing because its changes reach the Windows store
			// at once, while this stub throws.
			throw new UnsupportedOperationException();
		}

		private interface Call<T> {
			T run() throws Exception;
		}

		private static <T> T call(Call<T> call) {
			try {
				return call.run();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
