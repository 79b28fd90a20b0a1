/*
 * Wraps a javax.servlet HttpServletRequest behind ServletIntf, forwarding each method unchanged.
 * ServletFactory picks this wrapper whenever the Jakarta request class cannot be loaded.
 */
package br.com.dorrenex.api.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class ServletJavax implements ServletIntf {
	private final HttpServletRequest javax;

	public ServletJavax(Object request) {
		javax = (HttpServletRequest)request;
	}
	
	/**
	 * Call before constructing: the constructor casts without checking, so any other object throws
	 * ClassCastException there.
	 */
	public static boolean isCompatible(Object request) {
		
		return request instanceof HttpServletRequest;
	}

	@Override
	public String getParameter(String parameter) {
		return javax.getParameter(parameter);
	}

	@Override
	public String getCharacterEncoding() {
		return javax.getCharacterEncoding();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return javax.getInputStream();
	}

	@Override
	public String getHeader(String headerName) {
		return javax.getHeader(headerName);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return javax.getHeaderNames();
	}

}
