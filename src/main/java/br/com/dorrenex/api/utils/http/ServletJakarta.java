/*
 * Wraps a jakarta.servlet HttpServletRequest behind ServletIntf, passing each call straight to it.
 * The constructor takes Object so callers need no Jakarta import; check isCompatible first, since
 * a non-matching object fails the cast with ClassCastException.
 */
package br.com.dorrenex.api.utils.http;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class ServletJakarta implements ServletIntf {
	private final HttpServletRequest jakarta;
	/**
	 * Casting here means a wrong type fails at construction, not at first use.
	 */
	public ServletJakarta(Object request) {
		
		jakarta = (HttpServletRequest)request;
	}
	
	public static boolean isCompatible(Object request) {
		
		return request instanceof HttpServletRequest;
	}

	@Override
	public String getParameter(String parameter) {
		return jakarta.getParameter(parameter);
	}

	@Override
	public String getCharacterEncoding() {
		return jakarta.getCharacterEncoding();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return jakarta.getInputStream();
	}

	@Override
	public String getHeader(String headerName) {
		return jakarta.getHeader(headerName);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return jakarta.getHeaderNames();
	}

}
