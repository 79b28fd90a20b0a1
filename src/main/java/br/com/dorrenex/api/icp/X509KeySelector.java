/*
 * Key selector for XML signature validation. It returns the public key of the first
 * X509Certificate inside an X509Data of the signature's KeyInfo, or the key of a KeyValue when
 * that entry comes first. It fails when neither is present.
 */
package br.com.dorrenex.api.icp;

import java.security.Key;
import java.security.KeyException;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Usa a chave pública do X509Certificate do KeyInfo (ou de um KeyValue, quando não há certificado)
 * para validar a assinatura.
 */
public class X509KeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(final KeyInfo keyInfo, final Purpose purpose, final AlgorithmMethod method, final XMLCryptoContext context)
			throws KeySelectorException {
		// Purpose and algorithm are not checked; whichever key is found first is returned as it
		// is.
		if (keyInfo != null) {
			// Entries are read in document order. An X509Data holding no certificate, for example
			// only a subject name, is passed over.
			for (final Object info : keyInfo.getContent()) {
				if (info instanceof X509Data) {
					for (final Object data : ((X509Data) info).getContent()) {
						if (data instanceof X509Certificate) {
							return result(((X509Certificate) data).getPublicKey());
						}
					}
				} else if (info instanceof KeyValue) {
					try {
						return result(((KeyValue) info).getPublicKey());
					} catch (final KeyException e) {
						throw new KeySelectorException(e);
					}
				}
			}
		}
		throw new KeySelectorException("Chave p\u00fablica n\u00e3o encontrada no KeyInfo da assinatura.");
	}

	private static KeySelectorResult result(final Key key) {
		// KeySelectorResult has a single method, so a lambda returning the key implements it.
		return () -> key;
	}
}
