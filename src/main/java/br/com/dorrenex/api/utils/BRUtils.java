/*
 * Brazilian-data helpers that convert between two-letter UF keys, full state names and numeric
 * codes, unmask and check CNPJ numbers, and parse and format numbers. Two static maps are filled
 * once in the static block and back the UF lookups: UFs maps each key to its code, and UFsALIAS
 * maps state names, with and without accents, to those keys. getUfCod and getUfSigla first resolve
 * a name through UFsALIAS, then consult UFs, and fall back to a numeric reading of the input.
 * validarCpfCnpj goes through unmaskCnpj and isValidCNPJ, which calls calcularDVCnpj twice, once
 * for each check digit.
 */
package br.com.dorrenex.api.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class BRUtils {
	/**
	 * Null, an empty List or Map, or anything whose String.valueOf is blank after trim counts as
	 * empty. Other collections get no special case, so an empty Set becomes "[]" and is not empty.
	 */
	private static boolean isNullOrEmpty(final Object obj) {
		if (obj == null)
			return true;
		else if (obj instanceof List)
			return ((List) obj).isEmpty();
		else if (obj instanceof Map)
			return (((Map) obj).isEmpty());
		else
			return String.valueOf(obj).trim().equals("");
	}

	// Definindo o mapa para relacionar UF com c\u00f3digos
	private static final Map<String, Integer> UFs = new TreeMap<>();
	/**
	 * Full state names, including unaccented spellings and "S. Paulo", mapped to two-letter keys.
	 * Each value is a key of UFs, which getUfSigla relies on when it returns an alias value
	 * directly.
	 */
	private static final Map<String, String> UFsALIAS = new TreeMap<>();

	// Preenchendo o mapa
	static {
		UFs.put("RO", 11);
		UFs.put("AC", 12);
		UFs.put("AM", 13);
		UFs.put("RR", 14);
		UFs.put("PA", 15);
		UFs.put("AP", 16);
		UFs.put("TO", 17);
		UFs.put("MA", 21);
		UFs.put("PI", 22);
		UFs.put("CE", 23);
		UFs.put("RN", 24);
		UFs.put("PB", 25);
		UFs.put("PE", 26);
		UFs.put("AL", 27);
		UFs.put("SE", 28);
		UFs.put("BA", 29);
		UFs.put("MG", 31);
		UFs.put("ES", 32);
		UFs.put("RJ", 33);
		UFs.put("SP", 35);
		UFs.put("PR", 41);
		UFs.put("SC", 42);
		UFs.put("RS", 43);
		UFs.put("MS", 50);
		UFs.put("MT", 51);
		UFs.put("GO", 52);
		UFs.put("DF", 53);
		UFs.put("XX", 99);
		
		
		UFsALIAS.put("Rond\u00f4nia","RO");
		UFsALIAS.put("Acre","AC");
		UFsALIAS.put("Amazonas","AM");
		UFsALIAS.put("Roraima","RR");
		UFsALIAS.put("Par\u00e1","PA");
		UFsALIAS.put("Para","PA");
		UFsALIAS.put("Amap\u00e1","AP");
		UFsALIAS.put("Tocantins","TO");
		UFsALIAS.put("Maranh\u00e3o","MA");
		UFsALIAS.put("Piau\u00ed","PI");
		UFsALIAS.put("Cear\u00e1","CE");
		UFsALIAS.put("Rio Grande do Norte","RN");
		UFsALIAS.put("Para\u00edba","PB");
		UFsALIAS.put("Pernambuco","PE");
		UFsALIAS.put("Alagoas","AL");
		UFsALIAS.put("Sergipe","SE");
		UFsALIAS.put("Bahia","BA");
		UFsALIAS.put("Minas Gerais","MG");
		UFsALIAS.put("Esp\u00edrito Santo","ES");
		UFsALIAS.put("Espirito Santo","ES");
		UFsALIAS.put("Rio de Janeiro","RJ");
		UFsALIAS.put("S\u00e3o Paulo","SP");
		UFsALIAS.put("Sao Paulo","SP");
		UFsALIAS.put("S. Paulo","SP");
		UFsALIAS.put("Paran\u00e1","PR");
		UFsALIAS.put("Santa Catarina","SC");
		UFsALIAS.put("Rio Grande do Sul","RS");
		UFsALIAS.put("Mato Grosso do Sul","MS");
		UFsALIAS.put("Mato Grosso","MT");
		UFsALIAS.put("Goi\u00e1s","GO");
		UFsALIAS.put("Distrito Federal","DF");
		
		
	}

	/**
	 * A null argument throws here, while getUfSigla returns null for it. The lookups are exact and
	 * case-sensitive, so "sp" matches no key and goes to the numeric branch.
	 */
	public static int getUfCod(String uf) throws L2Exception {
		if (uf == null) {
			throw new L2Exception("N\ufffdo foi poss\ufffdvel determinar o c\ufffddigo da UF: **NULO**");
		}
		
		if(UFsALIAS.containsKey(uf)){
			uf = UFsALIAS.get(uf);
		}
		
		// This second alias lookup uses the input as returned by StrUtils.removerAcentos, so it
		// can also hit the unaccented keys such as "Sao Paulo".
		if(UFsALIAS.containsKey(StrUtils.removerAcentos(uf))){
			uf = UFsALIAS.get(StrUtils.removerAcentos(uf));
		}
		
		if (UFs.containsKey(uf)) {
			return UFs.get(uf);
		} else {
			// Input not found as a key is passed through StrUtils.somenteNumeros and parsed. The
			// parsed number is returned even when it is not one of the codes in UFs. An exception
			// from either call becomes an L2Exception.
			try {
				uf = StrUtils.somenteNumeros(uf);
				return Integer.valueOf(uf);
			} catch (Exception e) {
				throw new L2Exception("N\ufffdo foi poss\ufffdvel determinar o c\ufffddigo da UF: " + uf);
			}
		}
	}

	/**
	 * Resolves input in three steps: first the input as returned by StrUtils.removerAcentos and
	 * upper-cased, checked as a key; then that string compared with every alias name treated the
	 * same way; then a numeric code matched by value in UFs. Upper-casing makes "sp" give "SP". A
	 * successful result is always a key of UFs.
	 */
	public static String getUfSigla(String uf) throws L2Exception {
		 
	    if (uf == null) {
	        return null;
	    }

	    // Verificar se o valor passado j\u00e1 \u00e9 a sigla (sem acento, em mai\u00fasculas)
	    String ufUpper = StrUtils.removerAcentos(uf).toUpperCase();

	    if (UFs.containsKey(ufUpper)) {
	        return ufUpper;
	    } else {
	        // pesquisar pelo nome da UF extensa
	        for (Map.Entry<String, String> entry : UFsALIAS.entrySet()) {
	            // TreeMap iterates in key order and the first equal name wins. The comparison is
	            // on the whole string, so "Mato Grosso" never matches "Mato Grosso do Sul".
	            if (StrUtils.removerAcentos(entry.getKey()).toUpperCase().equals(ufUpper)) {
	                return entry.getValue(); // Retorna a sigla correspondente
	            }
	        }

	        // A NumberFormatException, for example from more digits than an int holds, is
	        // swallowed so that the call ends in the L2Exception below.
	        try {
	            String numeric = StrUtils.somenteNumeros(uf);
	            if (numeric.length() > 0) {

	                Integer valor = Integer.parseInt(numeric);

	                // containsValue is checked first so the reverse scan runs only for a known
	                // code. 99 resolves to "XX" like any other entry.
	                if (UFs.containsValue(valor)) {
	                    // Encontra a sigla da UF correspondente
	                    for (Map.Entry<String, Integer> entry : UFs.entrySet()) {
	                        if (entry.getValue().equals(valor)) {
	                            return entry.getKey();
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {

	        }

	        throw new L2Exception("N\u00e3o foi poss\u00edvel determinar o c\u00f3digo da UF: " + uf);
	    }
	}

	/**
	 * Upper-cases the input and keeps only A-Z and 0-9, so "12.abc.345/0001-x" becomes
	 * "12ABC3450001X". Null or blank input gives null.
	 */
	public static String unmaskCnpj(String cnpj) {
		if (isNullOrEmpty(cnpj))
			return null;

		cnpj = cnpj.toUpperCase().replaceAll("[^A-Z0-9]", "");

		return cnpj;
	}

	/**
	 * Strips everything except letters and digits but does not upper-case, so lower-case letters
	 * reach calcularDVCnpj as they are. Null input throws NullPointerException from replaceAll.
	 */
	public static boolean isValidCNPJ(String cnpj) {
		cnpj = cnpj.replaceAll("[^a-zA-Z0-9]", "");
		// Valida o tamanho
		if (cnpj.length() != 14)
			return false;

		// Rejects 14 copies of one character. The check-digit step alone would accept
		// "00000000000000": sum 0, remainder 0, digit '0' twice.
		if (cnpj.matches("([a-zA-Z0-9])\\1{13}"))
			return false;
		try {
			char dig13, dig14;
			dig13 = calcularDVCnpj(cnpj.substring(0, 12));
			// The second digit is computed from the first 12 characters plus the computed first
			// digit, not the given one, so 13 characters go in and the 13-weight table is used.
			dig14 = calcularDVCnpj(cnpj.substring(0, 12) + dig13);

			if ((cnpj.charAt(12) == dig13) && (cnpj.charAt(13) == dig14))
				return true;
			else
				return false;
		} catch (Exception e) {
			// Any exception in the digit calculation counts as invalid instead of propagating.
			return false;
		}
	}

	/**
	 * A 13-character input gets the longer weight table with a leading 6. A non-digit counts as
	 * its char code minus 48, as the Receita Federal rule for the alphanumeric CNPJ says, so 'A'
	 * is 17. With a remainder of 3, the digit is 11 - 3 = '8'.
	 * Remainders 0 and 1 give 11 and 10, both returned as '0'.
	 */
	private static char calcularDVCnpj(String cnpj) {
		int[] peso = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		if (cnpj.length() > 12)
			peso = new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

		int soma = 0, dig;
		for (int i = 0; i < cnpj.length(); i++) {
			char cnpjChar = cnpj.charAt(i);
			int valor = (Character.isDigit(cnpjChar)) ? Character.getNumericValue(cnpjChar)
					: ((int) cnpjChar) - 48;
			// peso has exactly 12 or 13 entries, so input longer than 13 characters would index
			// past the array. Both calls in isValidCNPJ pass 12 or 13 characters.
			soma += valor * peso[i];
		}

		dig = 11 - (soma % 11);
		return dig > 9 ? '0' : Character.forDigit(dig, 10);
	}
	
	/**
	 * Empty input is accepted only when pessoaFisica is true. Only inputs with more than 11
	 * letters and digits, mask characters left out, are checked, as CNPJ.
	 */
	public static void validarCpfCnpj(String numero, boolean pessoaFisica) throws Exception {
		// Uses isNullOrEmpty, so a whitespace-only number also counts as missing.
		if(isNullOrEmpty(numero)){
			if(!pessoaFisica)
				throw new Exception("O n\u00famero do CPF ou CNPJ \u00e9 obrigat\u00f3rio.");
		}else if(unmaskCnpj(numero).length() > 11){
			// The original, still-masked string is passed, because isValidCNPJ strips its own
			// separators. This branch throws L2Exception, while the missing-number branch throws a
			// plain Exception.
			if(!BRUtils.isValidCNPJ(numero)){
				throw new L2Exception("O CNPJ \u00e9 inv\u00e1lido.");
			}
		}
	}
	
	/**
	 * Parses with US symbols, so '.' is the decimal point: "1234.5" gives a Double 1234.5 and "10"
	 * gives a Long 10. Parsing stops at the first character it cannot use, so "12abc" gives 12,
	 * and ParseException comes only when no number starts the text. Null returns Integer 0.
	 */
	public static final Number converterNumero(String pText) throws ParseException {
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
        if (pText == null) {
            return 0;
        }
        format.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        format.applyPattern("#.##");
        return format.parse(pText);
    }

    /**
     * A null pValor throws NullPointerException.
     */
    public static final String formatarNumero(Number pValor, int pCasasDecimais) {
        return formatarNumero(pValor.doubleValue(), pCasasDecimais);
    }

    /**
     * Uses ',' as the decimal separator. None of the patterns groups digits, so the '.' grouping
     * symbol never appears: 1234.5 with 2 places gives "1234,50". Place counts other than 0-4 and
     * 10 fall to "0.00". Rounding is HALF_EVEN, so 0.125 with 2 places gives "0,12".
     */
    public static final String formatarNumero(double pValor, int pCasasDecimais) {
        String tPattern;
        DecimalFormat tFormatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols tSymbols = new DecimalFormatSymbols();
        tSymbols.setDecimalSeparator(',');
        tSymbols.setGroupingSeparator('.');
        tFormatter.setDecimalFormatSymbols(tSymbols);
        switch (pCasasDecimais) {
            case 1: {
                tPattern = "###0.0";
                break;
            }
            case 2: {
                tPattern = "###0.00";
                break;
            }
            case 3: {
                tPattern = "###0.000";
                break;
            }
            case 4: {
                tPattern = "###0.0000";
                break;
            }
            case 10: {
                tPattern = "###0.0000000000";
                break;
            }
            case 0: {
                tPattern = "###0";
                break;
            }
            default: {
                tPattern = "0.00";
            }
        }
        tFormatter.applyPattern(tPattern);
        return tFormatter.format(pValor);
    }

}
