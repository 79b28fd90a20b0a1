/*
 * Reads a certificate and private key from the Windows personal certificate store through a Java
 * KeyStore, choosing the entry from an alias setting. loadCertificateInfos opens a new store via
 * getKeyStore and resolves the alias with getCertificateAlias. It then fetches the key and
 * certificate under that alias and packages them with the store in X509CertParts. The setting
 * takes three forms: an "INDICE:" prefix picks by 1-based position in the alias list, a plain
 * non-empty value is used as given, and an empty, null or "AUTO:" value scores every alias with
 * calcMatch and keeps the best.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.L2Exception;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class X509CertMsCapi extends X509Cert {

	private static final String WINDOWS_MSCAPI2 = "Windows-MY";
	private static final String WINDOWS_MSCAPI = "MY";
	private static final String CERT_AUTO = "AUTO:";
	private static final String CERT_INDICE = "INDICE:";
	/**
	 * Raw selection setting as given to the constructor, prefix included; getCertificateAlias
	 * interprets it again on every call.
	 */
	private String certificateAlias;

	public X509CertMsCapi(final String certificateAlias, final String certificatePassword) {
		super();
		this.certificateAlias = certificateAlias;
		this.certificatePassword = certificatePassword;

		if (DEBUG) {
			doLog("MSCAPI: Certificado ALIAS definido: " + certificateAlias);
		}
	}

	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		final KeyStore ks = getKeyStore();

		final String certificateAlias = getCertificateAlias(ks);
		if (DEBUG) {
			doLog("MSCAPI: Certicado ALIAS: " + certificateAlias);
		}
		// A null alias means nothing matched, so the error lists every alias in the store, each on
		// its own line as "- 'name';", to show what was available.
		if (certificateAlias == null) {
			final List<String> alias = getCertificados(ks);
			final StringBuilder outros = new StringBuilder();
			for (final String a : alias) {
				outros.append("\n- '").append(a).append("';");
			}
			throw new L2Exception("Certificado n\ufffdo encontrado: '" + this.certificateAlias + "'. Encontrados: " + outros.toString());
		}

		// An unset password is passed as null. A null key or certificate is only logged, so the
		// returned X509CertParts may carry nulls.
		final PrivateKey prk = (PrivateKey) ks.getKey(certificateAlias, certificatePassword == null ? null : certificatePassword.toCharArray());
		if (DEBUG) {
			doLog("MSCAPI: Private Key obtida: " + (prk == null ? "*NULL*" : "OK"));

		}
		final X509Certificate cert = (X509Certificate) ks.getCertificate(certificateAlias);
		if (DEBUG) {
			doLog("MSCAPI: Certificado obtido: " + (cert == null ? "*NULL*" : "OK"));

		}
		return new X509CertParts(ks, certificateAlias, cert, prk);
	}

	/**
	 * Turns the configured setting into a real alias of the store, or null when nothing fits.
	 */
	@Override
	public String getCertificateAlias(final KeyStore ks) {
		// For example, "INDICE:2" gives pos 2 and returns the second alias in enumeration order. A
		// remainder that is not an integer makes Integer.valueOf throw NumberFormatException.
		if (certificateAlias != null && certificateAlias.startsWith(CERT_INDICE)) {
			//definir o certificado pela posição (a partir de 1)
			final int pos = Integer.valueOf(certificateAlias.replace(CERT_INDICE, ""));
			final List<String> certs = getCertificados(ks);

			// Zero, negative or too-large positions return null, e.g. "INDICE:3" on a store with
			// two aliases.
			if (pos > 0 && certs.size() >= pos) {
				if (DEBUG) {
					doLog("MSCAPI: Certificado selecionado pela posi\ufffd\ufffdo: " + pos);
				}
				return certs.get(pos - 1);
			} else {
				if (DEBUG) {
					doLog("MSCAPI: Sem certificado na posi\ufffd\ufffdo: " + pos);
				}
				return null;
			}
		} else if (certificateAlias != null && !"".equals(certificateAlias) && !certificateAlias.startsWith(CERT_AUTO)) {
			//já foi definido o alias correto do certificado
			return certificateAlias;
		} else {
			//selecionar automaticamente o certificado mais próximo do CN informado
			final String CN = certificateAlias != null ? certificateAlias.replace(CERT_AUTO, "") : "";
			// With a null setting or a bare "AUTO:", CN is empty and every non-empty alias ends
			// with "", so each scores 6 and the first listed alias is chosen.
			final List<String> alias = getCertificados(ks);
			String melhor = null;
			for (final String a : alias) {
				if (DEBUG) {
					doLog("MSCAPI: Certificado localizado: " + a);
				}

				// The strict comparison in bestMatch keeps the earlier alias on a tie, so
				// enumeration order breaks ties.
				if (bestMatch(a, melhor, CN)) {
					melhor = a;
				}
			}
			if (DEBUG) {
				doLog("MSCAPI: Certificado selecionado automaticamente: " + melhor);
			}
			// An empty store leaves melhor null (score -1), and a score of 0 means no alias
			// relates to CN; both cases return null.
			if (calcMatch(melhor, CN) > 0) {
				//retornar se encontrou um certificado
				return melhor;// melhor é o mais apropriado
			} else {
				//não foi encontrado um certificado adequado
				if (DEBUG) {
					doLog("MSCAPI: Certificado N\ufffdO retornado: " + melhor + "/" + CN);
				}
				return null;
			}
		}

	}

	private boolean bestMatch(final String atual, final String melhor, final String CN) {
		return calcMatch(atual, CN) > calcMatch(melhor, CN);
	}

	/**
	 * Scores one alias against CN, with higher meaning closer: 10 exact, 9 to 7 equal after
	 * stripping leading zeros, 6 ends with the stripped CN, 5 equal ignoring case, 2 alias
	 * contains CN, 1 CN contains alias, 0 unrelated, -1 null. The checks run in that order and the
	 * first hit wins. For example, with CN "0123", the alias "123" gets 8 and "X:123" gets 6. A CN
	 * made only of zeros strips to "", so any alias reaches at least 6.
	 */
	private int calcMatch(final String atual, final String CN) {
		if (atual == null) {
			return -1; //sem um certificado válido
		}

		if (atual.equals(CN)) {
			return 10; //é identico ao CN informado
		}

		//pular os ZEROS à esquerda
		String CNsemZero = CN;
		while (CNsemZero.startsWith("0")) {
			CNsemZero = CNsemZero.substring(1);
		}
		String ATUALsemZero = atual;
		while (ATUALsemZero.startsWith("0")) {
			ATUALsemZero = ATUALsemZero.substring(1);
		}

		if (ATUALsemZero.equals(CN)) {
			return 9; //é identico ao certificado ignorando zeros no inicio do atual
		}

		if (atual.equals(CNsemZero)) {
			return 8; //é identico ao certificado ignorando zeros no inicio do CN
		}

		if (ATUALsemZero.equals(CNsemZero)) {
			return 7; //é identico ao certificado ignorando zeros no inicio do atual e do CN
		}
		if (atual.endsWith(CNsemZero)) {
			return 6;
		}

		if (atual.equalsIgnoreCase(CN)) {
			return 5; //igual com caixa diferente mas efetivamente igual
		}

		if (atual.contains(CN)) {
			return 2;
		}
		if (CN.contains(atual)) {
			return 1;
		}
		return 0; //encontrado um certificado sem o CN pesquisado
	}

	/**
	 * Uses X509CertMsCapi2's store only when useBCP() is true and that call returns a store.
	 * Otherwise the "Windows-MY" type is used. If anything in that block throws, "MY" is tried,
	 * and a failure there propagates to the caller.
	 */
	@Override
	protected KeyStore createKeyStore() throws Exception {
		//testar se deve usar o mscapi2
		KeyStore ks = null;
		try {
			if (useBCP()) {
				try {
					//com BCP, tenta o MSCAPI2
					ks = X509CertMsCapi2.createKeyStore();
					if (DEBUG) {
						doLog("MSCAPI2 provider iniciado: " + (ks != null ? " OK  " : " ** NULL ** "));
					}
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
						doLog("Falha ao carregar o MSCAPI2: " + e.getMessage());
					}
				}
			}

			if (ks == null) {
				ks = KeyStore.getInstance(WINDOWS_MSCAPI2);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ks = KeyStore.getInstance(WINDOWS_MSCAPI);
		}
		// The store is loaded with a null stream and a null password, so its entries come from the
		// provider itself.
		ks.load(null, null);

		return ks;
	}

	/**
	 * Builds and loads a new store on every call, so each lookup sees the store's current
	 * contents.
	 */
	@Override
	protected KeyStore getKeyStore() throws Exception {
		return createKeyStore();
	}

	/**
	 * Any failure to open the store is printed and becomes an empty list instead of an exception.
	 */
	@Override
	public List<String> getCertificados() {
		try {
			return getCertificados(getKeyStore());
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<String>();
		}
	}

	/**
	 * Aliases keep the store's enumeration order, which is the order that INDICE positions refer
	 * to. On error, the aliases collected so far are returned.
	 */
	private List<String> getCertificados(final KeyStore ks) {
		final List<String> alias = new ArrayList<String>();
		try {
			final Enumeration<String> aliasEnum = ks.aliases();
			while (aliasEnum.hasMoreElements()) {
				alias.add(aliasEnum.nextElement());
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return alias;
	}

	/**
	 * No protection parameter is supplied; the key password is passed straight to getKey in
	 * loadCertificateInfos.
	 */
	@Override
	protected KeyStore.ProtectionParameter getPasswordProtection() {
		return null;
	}

	/**
	 * Blocks for about two seconds, running two pause-then-GC rounds after the cache and security
	 * clean-up. An interrupt skips the remaining steps and is ignored.
	 */
	@Override
	protected void forceCleanUp() {
		try {
			clearCache();
			finalizeSecurity();
			Thread.sleep(1000);
			System.gc();
			Thread.sleep(1000);
			System.gc();
		} catch (final InterruptedException e) {
		}
	}

	/**
	 * The argument is ignored; the superclass always receives false.
	 */
	@Override
	public void setStandalone(final boolean standalone) {
		super.setStandalone(false);
	}
}
