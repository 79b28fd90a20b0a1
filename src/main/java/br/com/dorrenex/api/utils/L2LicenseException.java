/*
 * An L2Exception subtype with two constructors that build a Portuguese message from an item name.
 * One reports a missing license, and the other reports demo-mode use and appends the given
 * restrictions on a new line.
 */
package br.com.dorrenex.api.utils;

/**
 * For recursos protegidos por licença de uso
 */
public class L2LicenseException extends L2Exception {

	private static final long serialVersionUID = 1L;

	public L2LicenseException(final String itemName) {
		
		super("A licença de uso do item '" + itemName + "' não foi localizada. Entre em contato com a Exemplo Sistemas para obter uma licença: https://www.exemplo-sistemas.example/");
		
	}
	
	public L2LicenseException(final String itemName, final String restricoes) {
		
		super("A licença de uso do item '" + itemName + "' não foi encontrada. Este recurso está funcionando em modo de demonstração e tem as seguintes restrições:\n" + restricoes);
		
	}

}
