/*
 * Answers whether a licensed resource may run for a given build date, and every lookup goes to
 * MakerProxy.getExpirationDate. The check methods throw L2LicenseException where the has methods
 * return false. String dates use the yyyy-MM-dd pattern, and a feature is addressed as
 * resource:feature, with resource:* standing for every feature of that resource.
 */
package br.com.dorrenex.api.utils.v1;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.L2LicenseException;
import br.com.dorrenex.api.utils.v3.MakerProxy;

import java.util.Date;

/**
 * Classe para verificar validade de funcionalidades.
 */
public class Authorization {

	public static final void checkAuth(String resource, String compiledDate) throws L2LicenseException {
		checkAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
	}

	public static final void checkAuth(String resource, Date compiledDate) throws L2LicenseException {
		if (!hasAuth(resource, compiledDate))
			throw new L2LicenseException(resource);
	}

	/**
	 * Unlike the other checks, the exception text carries the build date, formatted dd/MM/yyyy.
	 */
	public static final void checkAuthB(String resource, Date compiledDate) throws L2LicenseException {
		if (!hasAuthI(resource, compiledDate))
			throw new L2LicenseException(resource + " (" + DateUtils.format(compiledDate, "dd/MM/yyyy") + ")");
	}

	public static final void checkAuth(String resource, String feature, String compiledDate, String customMessage) throws L2LicenseException {
		// The wildcard grant is tried first. Only if it fails is the specific feature checked, and
		// only that failure carries customMessage.
		if (hasAuthI(resource + ":*", DateUtils.toDate(compiledDate, "yyyy-MM-dd"), true))
			return;
		checkAuth(resource + ":" + feature, DateUtils.toDate(compiledDate, "yyyy-MM-dd"), customMessage);
	}

	public static final void checkAuth(String resource, String compiledDate, String customMessage) throws L2LicenseException {
		if (!hasAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd")))
			throw new L2LicenseException(resource, customMessage);
	}

	public static final void checkAuth(String resource, Date compiledDate, String customMessage) throws L2LicenseException {
		if (!hasAuth(resource, compiledDate))
			throw new L2LicenseException(resource, customMessage);
	}

	public static final boolean hasAuth(String resource, String feature, String compiledDate) {
		return hasAuth(resource + ":" + feature, DateUtils.toDate(compiledDate, "yyyy-MM-dd"))
				|| hasAuth(resource + ":*", DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
	}

	public static final boolean hasAuth(String resource, String compiledDate) {
		boolean hasAuth = hasAuth(resource, DateUtils.toDate(compiledDate, "yyyy-MM-dd"));
		return hasAuth;
	}

	public static final boolean hasAuth(String resource, Date compiledDate) {
		return hasAuthI(resource, compiledDate);
	}

	private static final boolean hasAuthI(String resource, Date compiledDate) {
		return hasAuthI(resource, compiledDate, false);
	}

	/**
	 * Authorized only when an expiration date exists and lies strictly after the build date. An
	 * expiration equal to the build date therefore fails, as does a null one.
	 */
	private static final boolean hasAuthI(String resource, Date compiledDate, boolean topLevel) {
		boolean hasAuth = false;
		Date exDate = MakerProxy.getExpirationDate(resource, compiledDate);
		if (exDate == null) {
			return hasAuth;
		} else if (exDate.after(compiledDate)) {
			hasAuth = true;
		}
		return hasAuth;
	}

}
