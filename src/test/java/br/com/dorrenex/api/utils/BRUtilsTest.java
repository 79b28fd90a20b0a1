/*
 * Checks BRUtils' Brazilian helpers. They cover state codes and abbreviations from loose text,
 * CNPJ and CPF check digits (numeric and alphanumeric CNPJ), and decimal-comma number formatting
 * and parsing.
 */
package br.com.dorrenex.api.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BRUtilsTest {

	@Test
	void ufCodeAndSigla() throws Exception {
		// getUfCod accepts an abbreviation, an accented state name or text containing a code; an
		// unknown name throws L2Exception.
		assertEquals(35, BRUtils.getUfCod("SP"));
		assertEquals(35, BRUtils.getUfCod("São Paulo"));
		assertEquals(11, BRUtils.getUfCod("Rondônia"));
		assertEquals(52, BRUtils.getUfCod("cod. 52"));
		// getUfSigla accepts a code, any case, and names with or without accents; an unused code
		// throws.
		assertEquals("SP", BRUtils.getUfSigla("35"));
		assertEquals("PR", BRUtils.getUfSigla("pr"));
		assertEquals("GO", BRUtils.getUfSigla("Goiás"));
		assertEquals("RO", BRUtils.getUfSigla("RONDONIA"));
		assertThrows(L2Exception.class, () -> BRUtils.getUfCod("Atlântida"));
		assertThrows(L2Exception.class, () -> BRUtils.getUfSigla("98"));
	}

	@Test
	void cnpjCheckDigits() {
		// CNPJ rule: for 11.222.333/0001-81, weights 5,4,3,2,9,8,7,6,5,4,3,2 over the first twelve
		// digits sum to 102, 102 mod 11 is 3, and 11 − 3 gives the 8.
		assertTrue(BRUtils.isValidCNPJ("11.222.333/0001-81"));
		// Letters take part in the check, so altering one check digit of the alphanumeric form
		// fails it.
		assertTrue(BRUtils.isValidCNPJ("12.ABC.345/01DE-35"));
		assertFalse(BRUtils.isValidCNPJ("12.ABC.345/01DE-45"));
		assertFalse(BRUtils.isValidCNPJ("11.222.333/0001-82"));
		// Fourteen zeros satisfy the digit arithmetic but are still rejected; thirteen characters
		// are too short.
		assertFalse(BRUtils.isValidCNPJ("00000000000000"));
		assertFalse(BRUtils.isValidCNPJ("1122233300018"));
		assertEquals("12ABC34501DE35", BRUtils.unmaskCnpj("12.abc.345/01de-35"));
	}

	@Test
	void validarCpfCnpj() {
		// The empty string passes with the flag true, while a blank with false throws.
		assertDoesNotThrow(() -> BRUtils.validarCpfCnpj("", true));
		assertDoesNotThrow(() -> BRUtils.validarCpfCnpj("11.222.333/0001-81", false));
		assertDoesNotThrow(() -> BRUtils.validarCpfCnpj("12345678909", false));
		assertDoesNotThrow(() -> BRUtils.validarCpfCnpj("529.982.247-25", true));
		assertThrows(Exception.class, () -> BRUtils.validarCpfCnpj(" ", false));
		assertThrows(L2Exception.class, () -> BRUtils.validarCpfCnpj("11.222.333/0001-82", true));
	}

	@Test
	void numbers() throws Exception {
		assertEquals("1234,50", BRUtils.formatarNumero(1234.5, 2));
		// 0.125 gives 0,12, so the tie is not rounded up.
		assertEquals("0,12", BRUtils.formatarNumero(0.125, 2));
		assertEquals("3", BRUtils.formatarNumero(Integer.valueOf(3), 0));
		// Asking for seven places still gives two.
		assertEquals("2,00", BRUtils.formatarNumero(2, 7));
		// Whole-number text becomes a Long and decimal text a Double; null gives Integer 0, since
		// assertEquals compares boxed values.
		assertEquals(3L, BRUtils.converterNumero("3"));
		assertEquals(3.5, BRUtils.converterNumero("3.5"));
		assertEquals(0, BRUtils.converterNumero(null));
	}
}
