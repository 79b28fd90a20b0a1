package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.L2Exception;
import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MakerProxy {
	/**
	 * The four "-xxxx" groups plus the final eight hex digits form the 12-digit last block of
	 * 8-4-4-4-12.
	 */
	private static final Pattern UUID_VALIDATOR = Pattern.compile("([a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){4}[a-fA-F0-9]{8})");

	private static String _hourHint = "";
	private static int _hourHintCount = 0;

	/**
	 * The flag argument is ignored.
	 */
	public static boolean l2sLicencaAtivar(Object flag, String referer, String email, String codNamespace, String uuidNamespace, String description, int inter, boolean publico, String filePath) throws L2Exception {
		return l2sLicencaAtivar(referer, email, codNamespace, uuidNamespace, description, inter, publico, filePath);
	}
	
	/**
	 * 
	 * @param referer         : endereço url repassado ao servidor de licenças
	 * @param email           : nome de usuário da conta
	 * @param codNamespace    : código da conta
	 * @param uuidNamespace   : token de acesso no formato UUID/GUID, diferente do código da conta
	 * @param description     : um nome para associar a conta
	 * @param inter, publico  : informações repassadas ao servidor de licenças
	 * @param filePath        : pasta de configuração, criada se não existir
	 * @return                  Retorna o resultado da ativação da conta
	 * @throws L2Exception    : quando algum parâmetro é inválido ou a pasta não existe
	 */
	public static boolean l2sLicencaAtivar(String referer, String email, String codNamespace, String uuidNamespace, String description, int inter, boolean publico, String filePath) throws L2Exception {
		if (StrUtils.isNullOrEmpty(filePath))
			throw new L2Exception("Pasta de configuração não informada.");

		File f = new File(filePath);
		if (!f.exists()) {
			// mkdir() creates only the last level. If a parent is missing, it fails and the
			// exists() check below throws.
			if (!f.mkdir())
				System.err.println("Falha ao tentar criar o diretório de configurações: " + f.getAbsolutePath());
		}
		
		if (!f.exists())
			throw new L2Exception("Pasta de configuração não existe: " + f.getAbsolutePath());

		// Trimmed before the empty check, so whitespace-only input is rejected. The token
		// comparison below also uses the trimmed code.
		if (codNamespace != null)
			codNamespace = codNamespace.trim();
		if (StrUtils.isNullOrEmpty(codNamespace))
			throw new L2Exception("O código da conta deve ser informado.");
		if (StrUtils.isNullOrEmpty(uuidNamespace))
			throw new L2Exception("O token de acesso deve ser informado.");
		// find() accepts a UUID anywhere in the string, so surrounding text still passes. The
		// token is not trimmed.
		if (!UUID_VALIDATOR.matcher(uuidNamespace).find())
			throw new L2Exception("O Token de acesso deve ser um UUID/GUID no formato '00000008-0004-0004-0004-000000000012' (contendo A-F e 0-9).");
		if (codNamespace.equals(uuidNamespace))
			throw new L2Exception("O Token de acesso não pode ser igual ao código da conta.");

		return ServerLicense.initAccount(referer, email, codNamespace, uuidNamespace, description, inter, publico, filePath);
	}


	public static boolean l2sLicencaAutenticar(String email, String senha, String userCode, String secretKey) {
		return ServerLicense.loginUserAccount(email, senha, userCode, secretKey);
	}

	public static Map<String, Object> l2sLicencaObterResumo(String filePath, boolean forceWriteMode) throws L2Exception {
		// Only forced calls are counted, because && skips the counter when forceWriteMode is
		// false.
		if (forceWriteMode && _hourHintCountReached()) {
			System.out.println("L2MAKER - LICENÇA CLUBE: Você não pode executar essa função mais de 15 vezes por hora forçando atualização.");
			Map<String, Object> retorno = new TreeMap<>();
			retorno.put("ERROR", "Você não pode executar essa função mais de 15 vezes por hora forçando atualização. Trocar o último parâmetro para FALSO.");
			return retorno;
		}
		return ServerLicense.getAll(filePath, forceWriteMode);
	}

	/**
	 * Counts per clock hour ("yyyyMMddHH"). The first call in a new hour resets the count to 1.
	 * Calls 1 to 15 return false and the 16th onward return true, so 15 forced refreshes per hour
	 * are allowed.
	 */
	private static boolean _hourHintCountReached() {
		String nowHint = new SimpleDateFormat("yyyyMMddHH").format(new Date());
		if (nowHint.equals(_hourHint)) {
			_hourHintCount++;
			return (_hourHintCount > 15);
		} else {
			_hourHint = nowHint;
			_hourHintCount = 1;
		}
		return false;
	}

	public static Date getExpirationDate(String licenseKey, Date defaultDate) {
		return ServerLicense.getExpirationDate(licenseKey, defaultDate);
	}

	public static void setReferrer(String referrer) {
		ServerLicense.setReferrer(referrer);
	}

	public static void setReferer(String referrer) {
		ServerLicense.setReferer(referrer);
	}
}
