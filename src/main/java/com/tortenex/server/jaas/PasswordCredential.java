package com.tortenex.server.jaas;

/**
 * Encapsulation of a password, for usage in a LoginModule's credentials.
 */
public interface PasswordCredential extends Credential {

	/**
	 * May return null, as MockPasswordCredential shows.
	 */
	public char[] getPassword();

}
