/*
 * Decides whether a feature id is licensed for a given build date. The date comes as "yyyy-MM-dd"
 * text or as a Date, and the expiration date for the id comes from ServerLicense. Every check ends
 * in hasAuth(String, Date), so the comparison rule lives in one place. The checkAuth variants turn
 * a refusal into an L2LicenseException; the hasAuth variants return false instead.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class Authorization {
	private static final boolean DEBUG = false;
	private static Map<String, Date> licencasAtivas = new TreeMap<String, Date>();

	public static final void checkAuth(String id, String dataKeygen) throws L2LicenseException {
		checkAuth(id, DateUtils.toDate(dataKeygen, "yyyy-MM-dd"));
	}

	
	public static final void checkAuth(String id, Date dataKeygen) throws L2LicenseException {
		if (!hasAuth(id, dataKeygen)) {
			throw new L2LicenseException(id);
		}
	}

	/**
	 * A null idExtra checks the bare id. Otherwise the id is qualified as "id:idExtra", so "rel"
	 * with "pdf" is looked up as "rel:pdf".
	 */
	public static final void checkAuth(String id, String idExtra, Date dataKeygen, String msg) throws L2LicenseException {
		if (idExtra == null) {
			checkAuth(id, dataKeygen, msg);
		} else {
			checkAuth(id + ":" + idExtra, dataKeygen, msg);
		}
	}

	
	public static final void checkAuth(String id, String dataKeygen, String msg) throws L2LicenseException {
		if (!hasAuth(id, DateUtils.toDate(dataKeygen, "yyyy-MM-dd"))) {
			throw new L2LicenseException(id, msg);
		}
	}

	
	public static final void checkAuth(String id, Date dataKeygen, String msg) throws L2LicenseException {
		if (!hasAuth(id, dataKeygen)) {
			throw new L2LicenseException(id, msg);
		}
	}

	
	/**
	 * Grants access if either the exact "id:idExtra" entry or the wildcard "id:*" entry passes.
	 * The wildcard lookup runs only when the exact one fails.
	 */
	public static final boolean hasAuth(String id, String idExtra, String dataKeygen) {
		return hasAuth(id + ":" + idExtra, DateUtils.toDate(dataKeygen, "yyyy-MM-dd")) || hasAuth(id + ":" + "*", DateUtils.toDate(dataKeygen, "yyyy-MM-dd"));
	}

	
	/**
	 * Only this variant prints a console line when access is refused.
	 */
	public static final boolean hasAuth(String id, String dataKeygen) {
		if (hasAuth(id, DateUtils.toDate(dataKeygen, "yyyy-MM-dd"))) {
			return true;
		} else {
			log("L2S: Licença inválida para '" + id + "' compilada em " + dataKeygen);
			return false;
		}
	}

	
	/**
	 * The expiration must be strictly after the build date, so an expiration equal to the build
	 * date fails. A null expiration from the lookup also fails.
	 */
	public static final boolean hasAuth(String id, Date dataKeygen) {
		Date dt = getExpirationDate(id, dataKeygen);
		if (dt != null && dt.after(dataKeygen)) {
			return true;
		} else {
			return false;
		}
	}

	private static void log(String string) {
		System.out.println(string);
	}

	private static Date getExpirationDate(String id, Date keygenDate) {
		return ServerLicense.getExpirationDate(id, keygenDate);
	}

}
