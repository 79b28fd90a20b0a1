/*
 * Returns the array given at construction on every request, as the same reference, not a copy.
 */
package br.com.dorrenex.api.icp.token;

public class PrefilledPasswordCallback implements PasswordInputCallback {

	private char[] password;
	
	public PrefilledPasswordCallback(char[] password) {
		this.password = password;
	}
	
	@Override
	public char[] getPassword() {
		return password;
	}

}
