/*
 * Bundles the alias, certificate and private key chosen from a store, together with either the
 * store itself or a ready certificate chain. On the first getCertificateChain call, the chain is
 * fetched lazily from the store under the alias and cached in certChain.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class X509CertParts {
	private String alias;
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private KeyStore keyStore;
	private Certificate [] certChain;

	public X509CertParts(final KeyStore keyStore, final String alias, final X509Certificate certificate, final PrivateKey privateKey) {
		super();
		this.keyStore = keyStore;
		this.alias = alias;
		this.certificate = certificate;
		this.privateKey = privateKey;
		certChain=null;
	}
	
	public X509CertParts(final Certificate [] chain, final String alias, final X509Certificate certificate, final PrivateKey privateKey) {
		super();
		this.keyStore=null;
		this.certChain=chain;
		this.alias = alias;
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public String getAlias() {
		return this.alias;
	}

	public Certificate[] getCertificateChain() throws KeyStoreException {
		// With the store constructor, the chain is read once and reused; a null result from the
		// store is requested again on the next call. With the chain constructor and a null chain,
		// keyStore is null and this throws NullPointerException.
		if(certChain == null){
			certChain = this.keyStore.getCertificateChain(getAlias());
		}
		return certChain;
	}
}
