/*
 * Builds an in-memory PKCS12 keystore from PEM text. It takes the first usable RSA private key
 * block from the key text and every CERTIFICATE block from the cert text, in order, and stores
 * them under the alias "pem". PKCS#1 keys are wrapped into PKCS#8 by hand, using the fixed
 * rsaEncryption identifier and the DER length encoder, so a single PKCS8EncodedKeySpec path
 * handles both formats. A missing key or an empty chain ends in L2Exception.
 */
package br.com.dorrenex.api.icp;

import br.com.dorrenex.api.utils.Base64;
import br.com.dorrenex.api.utils.L2Exception;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monta uma keystore com a chave privada e a cadeia de certificados em PEM.
 */
public class PEMImporter {
	/**
	 * Group 1 is the label and group 2 the Base64 body; the backreference forces END to repeat the
	 * BEGIN label. The body may not contain '-', which lies outside the Base64 alphabet.
	 */
	private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]+)-----END \\1-----");
	// AlgorithmIdentifier rsaEncryption (1.2.840.113549.1.1.1) com parâmetro NULL
	private static final byte[] RSA_ALGORITHM = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	/**
	 * @param key  chave privada PKCS#8 ("PRIVATE KEY") ou PKCS#1 ("RSA PRIVATE KEY")
	 * @param cert certificado, seguido da cadeia quando houver
	 */
	static KeyStore createKeyStore(String key, String cert, String password) throws Exception {
		PrivateKey privateKey = null;
		Matcher matcher = PEM_BLOCK.matcher(key);
		// Blocks with other labels, such as "ENCRYPTED PRIVATE KEY", are passed over, and the loop
		// ends at the first key it can build.
		while (privateKey == null && matcher.find()) {
			byte[] der = Base64.decode(matcher.group(2));
			if ("PRIVATE KEY".equals(matcher.group(1))) {
				privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			} else if ("RSA PRIVATE KEY".equals(matcher.group(1))) {
				privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)));
			}
		}

		List<Certificate> chain = new ArrayList<>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		matcher = PEM_BLOCK.matcher(cert);
		while (matcher.find()) {
			// Order is kept: the first CERTIFICATE block becomes the entry's own certificate and
			// any later blocks form the rest of its chain. Non-certificate blocks are ignored.
			if ("CERTIFICATE".equals(matcher.group(1)))
				chain.add(cf.generateCertificate(new ByteArrayInputStream(Base64.decode(matcher.group(2)))));
		}
		if (privateKey == null || chain.isEmpty())
			throw new L2Exception("Chave privada ou certificado PEM n\u00e3o encontrado.");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty store, which must be done before setKeyEntry
		// can be called.
		keyStore.load(null, null);
		// A null password is stored as an empty one.
		keyStore.setKeyEntry("pem", privateKey, password == null ? new char[0] : password.toCharArray(), chain.toArray(new Certificate[0]));
		return keyStore;
	}

	/**
	 * PrivateKeyInfo ::= SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING (RSAPrivateKey) }
	 */
	private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
		// The body is version 0, the algorithm identifier, and the PKCS#1 bytes as an OCTET
		// STRING. The outer SEQUENCE header is written last because it needs the body size.
		// Example, a 1190-byte key: the OCTET header is 04 82 04 A6 (4 bytes), the body is
		// 3+15+4+1190 = 1212 bytes, and the outer header is 30 82 04 BC.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(new byte[] { 0x02, 0x01, 0x00 });
		body.writeBytes(RSA_ALGORITHM);
		body.writeBytes(derHeader(0x04, pkcs1.length));
		body.writeBytes(pkcs1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(derHeader(0x30, body.size()));
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	/**
	 * DER definite length uses the short form below 128. Otherwise it writes 0x81, 0x82 or 0x83
	 * followed by one, two or three big-endian length bytes; 300, for example, gives tag, 0x82,
	 * 0x01, 0x2C. Three bytes cover lengths below 16,777,216.
	 */
	private static byte[] derHeader(int tag, int length) {
		if (length < 0x80)
			return new byte[] { (byte) tag, (byte) length };
		if (length < 0x100)
			return new byte[] { (byte) tag, (byte) 0x81, (byte) length };
		if (length < 0x10000)
			return new byte[] { (byte) tag, (byte) 0x82, (byte) (length >> 8), (byte) length };
		return new byte[] { (byte) tag, (byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length };
	}
}
