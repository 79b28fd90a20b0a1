/*
 * Common view of an HTTP servlet request, so callers read parameters, headers, encoding and body
 * the same under Jakarta or javax.
 */
package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface ServletIntf {
	public String getParameter(String parameter);
	public String getCharacterEncoding();
	public InputStream getInputStream() throws IOException;
	public String getHeader(String headerName);
	public Enumeration<String> getHeaderNames();
}
