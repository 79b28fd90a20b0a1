/*
 * Base for a license account that loads the parsed license map lazily and caches it. Subclasses
 * supply the file location and whether dynamic license types are allowed. getLicencas is
 * synchronized and loads the file once, until refresh() clears the cache. The other getters report
 * whatever the last load set.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.StrUtils;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class LicAccount {

	public static final String LIC_ALL = "*"; 

	/**
	 * One empty map shared by every account whose license file is missing.
	 */
	protected static final Map<String, Date> EMPTY_LIC_MAP = new TreeMap<>();

	private Map<String, Date> licencas;
	private String status;
	private String lastErrorCause;
	private String cliente_id;
	private Date dh_geracao;
	private Date dt_expiracao;
	private String tags;
	private String serial;
	
	@SuppressWarnings("unused")
	public boolean getLicense(String licenseCode, String speceficCode, String clientCode, String rootUrl, Date date) {
		return true;
	}

	
	protected abstract File getLicFileXml();
	protected abstract boolean allowDynamicLics();
	
	public synchronized Map<String, Date> getLicencas() {
		// A null map means not yet loaded. lastErrorCause is cleared first, so the missing-file
		// branch uses the default message unless getLicFileXml records a cause through
		// setLastErrorCause.
		if (licencas == null) {
			lastErrorCause = null;
			File licFileXml = getLicFileXml();
			if (licFileXml.exists()) {
				AuthorizationXML authXml = new AuthorizationXML(licFileXml.getAbsolutePath(), allowDynamicLics());
				// A failed parse still yields an empty map rather than null, so the file is not
				// reread on later calls.
				licencas = authXml.getLicencas();
				status = authXml.getSituacao();
				cliente_id = authXml.getClienteID();
				serial = authXml.getSerial();
				tags = authXml.getTags();
				dt_expiracao = authXml.getDtExpiracao();
				dh_geracao = authXml.getDhGeracao();
			} else {
				setStatus((lastErrorCause == null) ? "Arquivo de licença não encontrado." : lastErrorCause);
				licencas = EMPTY_LIC_MAP;
			}
		}
		return licencas;
	}
	
	/**
	 * The next getLicencas call reloads from the file; status and the other fields keep their old
	 * values until then.
	 */
	protected void refresh() {
		licencas = null;
	}
	
	public String getStatus() {
		return status;
	}

	public String getClientId() {
		return cliente_id;
	}

	public Date getDhGeracao() {
		return dh_geracao;
	}

	public Date getDtExpiracao() {
		return dt_expiracao;
	}

	public String getTags() {
		return tags;
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * The id is the MD5 of the absolute path plus "T", so it follows the file's location, not its
	 * contents.
	 */
	public String getXmlId() {
		File licFileXml = getLicFileXml();
		return StrUtils.md5String(licFileXml.getAbsolutePath() + "T");
	}

	protected void setStatus(String status) {
		this.status = status;
	}

	protected void setLastErrorCause(String cause) {
		this.lastErrorCause = cause;
	}

	protected String getLastErrorCause() {
		return lastErrorCause;
	}

	
}
