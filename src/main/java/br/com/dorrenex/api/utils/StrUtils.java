/*
 * Stateless text helpers: blank checks, accent and non-digit removal, literal replacement, MD5 in
 * hex, and reading a stream as UTF-8.
 */
package br.com.dorrenex.api.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public class StrUtils {

	/**
	 * Texto em branco (somente espaços) também é considerado vazio.
	 */
	public static boolean isNullOrEmpty(final String text) {
		return text == null || text.trim().isEmpty();
	}

	public static String removerAcentos(final String text) {
		if (text == null)
			return null;
		// NFD splits 'ç' into 'c' plus a combining cedilla, which the pattern then removes,
		// leaving 'c'. Letters without a decomposition, such as 'ø', are kept.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static String somenteNumeros(final String text) {
		// Keeps only ASCII digits: "12.345-6" gives "123456".
		return text == null ? null : text.replaceAll("[^0-9]", "");
	}

	/**
	 * Troca todas as ocorrências literais de <code>from</code> por <code>to</code>; com algum
	 * argumento nulo, o texto volta como está.
	 */
	public static String replaceAllNN(final String text, final String from, final String to) {
		if (text == null || from == null || to == null)
			return text;
		// String.replace is literal, so from may contain regex characters. An empty from inserts
		// to around every character: "ab" with "-" gives "-a-b-".
		return text.replace(from, to);
	}

	/**
	 * MD5 dos bytes UTF-8 do texto, em hexadecimal minúsculo.
	 */
	public static String md5String(final String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			for (final byte b : digest) {
				// Masking with 0xff keeps the value positive, and %02x pads it, so the 16 digest
				// bytes always give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lê todo o fluxo como texto UTF-8 e o fecha.
	 */
	public static String getString(final InputStream in) throws IOException {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
