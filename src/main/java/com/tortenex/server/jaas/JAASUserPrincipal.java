package com.tortenex.server.jaas;

/**
 * The principal class for user principals.
 */
public class JAASUserPrincipal extends AbstractPrincipal {

	/**
	 * Creates a new user principal with the specified name.
	 * 
	 * @param username
	 *            the name of the user.
	 */
	public JAASUserPrincipal(String username) {

		// Only the name is passed on; this class holds no state of its own.
		super(username);
	}
}
