/*
 * Thin wrapper over java.util.Base64. Encoding uses the basic alphabet with no line breaks, and
 * decoding ignores characters outside the alphabet.
 */
package br.com.dorrenex.api.utils;

public class Base64 {

	public static String encode(final byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Aceita as quebras de linha que os certificados dentro de XML trazem.
	 */
	public static byte[] decode(final String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
