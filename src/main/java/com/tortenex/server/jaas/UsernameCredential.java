package com.tortenex.server.jaas;

/**
 * Encapsulation of a username, for usage in a LoginModule's credentials.
 */
public interface UsernameCredential extends Credential {

	/**
	 * May return null or empty. MockLoginModule rejects both.
	 */
	public String getName();

}
