/*
 * An account that reads its license from an XML file. The default file is "l2s-licencas.xml",
 * located in the directory that holds the code source of the v1 Authorization class. Dynamic
 * license types are never allowed.
 */
package br.com.dorrenex.api.utils.v3;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalAccount extends LicAccount {
	
	private static final String LICENSE_FILE_NAME = "l2s-licencas.xml";
	private final String xmlPath;

	public LocalAccount() {
		this(getLicenseFile());
	}

	public LocalAccount(String licXmlFile) {
		this.xmlPath = licXmlFile;
	}

	@Override
	protected File getLicFileXml() {
		return new File(xmlPath);
	}

	@Override
	protected boolean allowDynamicLics() {
		return false;
	}

	/**
	 * A missing file is only reported on the console; the path is still returned, and LicAccount
	 * checks again for the file when it loads.
	 */
	private final static String getLicenseFile() {
		String fpath = getExecutionPath() + File.separator + LICENSE_FILE_NAME;
		if (!new File(fpath).exists()) {
			System.out.println("L2S: Liçenca não encontrada em: " + fpath);
		}
		return fpath;
	}

	private static String getExecutionPath() {
		String executionPath = br.com.dorrenex.api.utils.v1.Authorization.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// Cuts the path at its last "/". For a jar this drops the jar's file name; for a class
		// directory whose path ends in "/", it drops only that trailing slash. The path is
		// URL-decoded only when it contains "%", so "%20" becomes a space.
		executionPath = executionPath.substring(0, executionPath.lastIndexOf("/"));
		if (executionPath.contains("%")) {
			try {
				executionPath = URLDecoder.decode(executionPath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return executionPath;
	}

}
