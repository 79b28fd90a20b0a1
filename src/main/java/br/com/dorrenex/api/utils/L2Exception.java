/*
 * A checked exception built from either a message or a wrapped cause.
 */
package br.com.dorrenex.api.utils;

public class L2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public L2Exception(String message) {
		super(message);
	}

	public L2Exception(Exception parent) {
		super(parent);
	}

}
