/*
 * Abstracts how a password is obtained, returning it as characters.
 */
package br.com.dorrenex.api.icp.token;

public interface PasswordInputCallback {

	public char[] getPassword();	
}
