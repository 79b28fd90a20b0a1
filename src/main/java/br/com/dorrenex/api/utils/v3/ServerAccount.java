/*
 * Downloads license XML from the license server and keeps it in a file named after the account.
 * getLicense calls downloadLicense, which builds a JSON payload with system, user, license and
 * client data and sends it through ServerLicense.sendPayload. It then maps the response code to a
 * status and error cause, and saves the XML body on 200. Only a successful download or a 304 leads
 * to refresh, which reloads licenses from the file. setConfigDir and setAuthorization also call
 * refresh when their values change, while setUserIdentity only affects the next payload.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cliente (Account) para download de arquivo XML, com licenças, a partir do servidor de licenças.
 *
 */
public class ServerAccount extends LicAccount {
    private static final String LICENSE_URL = "api/v1/license";
    
    private String configDir;
	private final String sysCode;
	private final String sysDescription;
	private final String fileSufix;
	private String accountCode;
	private String accessToken;
	private String customerIdentity;
	private int userNumber;
	private boolean developerMode;


	/**
	 * If the directory is missing or not writable, the constructor falls back to the system temp
	 * directory, found as the parent of a newly created temp file that stays on disk.
	 */
	public ServerAccount(String configDir, String sysCode, String sysDescription, String accountCode, String accessToken,  String customerIdentity, int userNumber, boolean developerMode) {
		File dirFile = new File(configDir);
		if (!dirFile.exists() || !dirFile.canWrite()) {
			try {
				configDir = File.createTempFile("lic", ".xml").getParentFile().getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.configDir=configDir;
		this.accountCode=accountCode;
		this.accessToken=accessToken;
		// The suffix is derived once from the constructor's account code and token.
		this.fileSufix=StrUtils.md5String(accountCode+"_:_"+accessToken);
		this.sysCode=sysCode;
		this.sysDescription=sysDescription;
		this.customerIdentity=customerIdentity;
		this.userNumber=userNumber;
		this.developerMode = developerMode;
	}

	public String getSysCode() {
		return sysCode;
	}
	
	public String getSysDescription() {
		return sysDescription;
	}
	
	public String getAccountCode() {
		return accountCode;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	public String getCustomerIdentity() {
		return customerIdentity;
	}
	
	public int getUsersNumber() {
		return userNumber;
	}
	
	@Override
	protected File getLicFileXml() {
		// For example, accountCode "A1" and sysCode "S" give
		// configDir/l2s-licencas-A1-<suffix>-S.xml.
		String fileName = configDir+File.separator+"l2s-licencas-"+accountCode+"-"+fileSufix+"-"+sysCode+".xml";
		File xmlLic = new File(fileName);
		return xmlLic;
	}

	@Override
	protected boolean allowDynamicLics() {
		return true;
	}

	/**
	 * Overwrites the account's file with the response body in UTF-8 and returns false on any I/O
	 * error.
	 */
	public boolean saveXml(String sXML) {
		File xml = getLicFileXml();
		
		FileOutputStream out;
		try {
			out = new FileOutputStream(xml);
			out.write(sXML.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean getLicense(String remoteAddress, String user_id, String user_token, String apiVersion, Date now) {
		// The method always returns true. A failed download is only logged, and its cause is left
		// in the error cause and status.
		if (!downloadLicense(remoteAddress, user_id, user_token, apiVersion, now)){
			System.err.printf("Falha ao tentar atualizar a licença: %s / %s.\n", user_id, apiVersion);
		} else {
			refresh();
		}
		return true;
	}

	public boolean downloadLicense(String remoteAddress, String user_id, String user_token, String apiVersion, Date now) {
		String system_code = getSysCode();
		String system_description = getSysDescription();
		String account_code = getAccountCode();
		String access_token = getAccessToken();
		String customer_identity = getCustomerIdentity();
		int numusers = getUsersNumber();
		String hardwareSN = Hardware.getSerialNumber();

		Map<String, Object> payload = new TreeMap<>();
		Map<String, Object> system = new TreeMap<>();
		system.put("code", system_code);
		system.put("description", system_description);
		system.put("token", maskToken(access_token)); // Envia o token mascarado
		// The full token goes only as an MD5 digest, while the masked form above shows part of it.
		system.put("token_hash", getAccessTokenHash(access_token));
		payload.put("system", system);
		Map<String, Object> user = new TreeMap<>();
		user.put("id", user_id);
		user.put("user_token", user_token);
		user.put("account_code", account_code);
		payload.put("user", user);
		Map<String, Object> license = new TreeMap<>();
		license.put("api", apiVersion);
		license.put("date", DateUtils.format(now, "yyyy-MM-dd"));
		// When apiVersion is "*", every API version in use is sent so that a single request can
		// cover them all.
		if ("*".equals(apiVersion) && ServerLicense.getUsedApisVersions().size() > 0) {
			license.put("apisVersions", ServerLicense.getUsedApisVersions());
		}
		payload.put("license", license);
		Map<String, Object> client = new TreeMap<>();
		client.put("uid", remoteAddress);
		client.put("hw_serial", hardwareSN);
		client.put("customer_identity", customer_identity);
		client.put("users", numusers);
		client.put("developer_mode", this.developerMode);
		payload.put("client", client);

		// Envia a requisição
        StringBuilder response = new StringBuilder();
		int responseCode = ServerLicense.sendPayload(LICENSE_URL, payload, response);

		switch (responseCode) {

		// A code of 0 stands for a request that got no HTTP response at all.
		case 0: // Falha de comunicação (erro de rede, firewall, timeout, etc)
			setLastErrorCause("Erro de rede, Internet ou bloqueio de firewall.");
			setStatus("Erro de rede, Internet ou bloqueio de firewall.");
			return false;

		case 200: // Resposta 200 OK

			setLastErrorCause(null);
			setStatus(String.format("Resposta recebida do servidor de licenças em %s.", DateUtils.format(now, "dd/MM/yyyy HH:mm:ss")));
			if (saveXml(response.toString())) {
				return true;
				
			} else {
				// Registra a causa da falha
				setLastErrorCause("Falha na escrita do arquivo de licença (XML).");
				setStatus("Falha na escrita do arquivo de licença (XML).");
			}
			return false;

		// This returns true without changing the status, so getLicense calls refresh on the
		// existing file.
		case 304: // Not Modified. O arquivo XML local continua vigente.
			setLastErrorCause(null);
			return true;

		case 403: // Acesso negado.
			// Registra a causa da falha
			setLastErrorCause("Falha na comunicação com o servidor (Acesso negado).");
			setStatus("Falha na comunicação com o servidor (Acesso negado).");
			return false;

		default: // Demais códigos de resposta.
			// Registra a causa da falha
			setLastErrorCause("Resposta do servidor inesperada: " + responseCode);
			setStatus("Resposta do servidor inesperada: " + responseCode);

			return false;
		}

	}

	private String maskToken(String token) {
		// The token needs at least 35 characters, otherwise substring throws. A 40-character token
		// shows characters 0-3, then "*****", then characters 30-34.
		return token.substring(0, 4) + "*****" + token.substring(30, 35);
	}


	private String getAccessTokenHash(String token) {
		// The digest is lowercased so the value after "md5:" has a fixed case.
		return "md5:" + (StrUtils.md5String(token)).toLowerCase();
	}	
	
	/**
	 * Indica uma pasta diferente daquela especificada no construtor da classe.
	 */
	public void setConfigDir(String newConfigDir) {
		// refresh runs only when the directory actually changes. A null argument throws
		// NullPointerException.
		if (!newConfigDir.equals(this.configDir)) {
			this.configDir=newConfigDir;
			refresh();
		}
	}

	public void setAuthorization(String newAccountCode, String newAccessToken) {
		// A change in either value triggers a single refresh. Null arguments throw
		// NullPointerException.
		if (!newAccountCode.equals(this.accountCode) || !newAccessToken.equals(this.accessToken)) {
			this.accountCode=newAccountCode;
			this.accessToken=newAccessToken;
			refresh();
		}
	}

	/**
	 * No refresh happens here. These values reach the server only in the next downloadLicense
	 * payload.
	 */
	public void setUserIdentity(String customerIdentity, int numUsers, boolean developerMode) {
		this.customerIdentity = customerIdentity;
		this.userNumber = numUsers;
		this.developerMode=developerMode;
	}

}
