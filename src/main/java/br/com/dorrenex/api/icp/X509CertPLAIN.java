/*
 * Represents a login and password instead of a certificate. It keeps both values, supplies an
 * empty PKCS12 store, and turns certificate loading and XML signing into no-ops. callService
 * builds a SOAP envelope from method and data and posts it with postSOAP, passing null where the
 * certificate variants would supply extra values.
 */
package br.com.dorrenex.api.icp;

import java.security.KeyStore;

public class X509CertPLAIN extends X509Cert {
	
	private final String login;
	private final String password;

	public X509CertPLAIN(final String login, final String password) throws Exception {
		this.login = login;
		this.password = password;
	}
	
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}


	@Override
	protected KeyStore createKeyStore() throws Exception {
		// An in-memory PKCS12 store with no entries, loaded with an empty password, gives keystore
		// users a valid but empty store.
		final KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, "".toCharArray());
		return ks;
	}

	protected String getCertificateAlias() {
		return null;
	}

	@Override
	public String getSoapHeader() {
		return null;
	}

	@Override
	public String callService(final String url, final String method, final String data,
			final String action, final String soapNS, final String returnTagName)
			throws Exception {
		
		return postSOAP(
				url, 
				getSoapEnvelop(null, method, data), 
				action, 
				null, 
				soapNS, 
				returnTagName);
	}

	/**
	 * Always null, so callers of loadCertificateInfos must cope with a missing result here.
	 */
	@Override
	public X509CertParts loadCertificateInfos() throws Exception {
		//não é aplicável (usa SSL CLIENTE PLAIN)
		return null;
	}

	/**
	 * The XML is returned unchanged, unsigned.
	 */
	@Override
	public String signXML(final String xml, final String tag, final String ver)
			throws Exception {
		//não é aplicável (usa SSL CLIENTE PLAIN)
		return xml;
	}

}
