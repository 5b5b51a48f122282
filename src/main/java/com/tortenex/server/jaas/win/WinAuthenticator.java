package com.tortenex.server.jaas.win;

/**
 * Authenticates users against a Windows domain for the <code>WinLoginModule</code>.
 */
public interface WinAuthenticator {

	/**
	 * Authenticates a user in a domain.
	 * 
	 * @param domain the name of the domain
	 * @param username the name of the user
	 * @param password the password of the user
	 * @return 1 on success, -1 if the SE_TCB_NAME privilege is missing, -2 if the SE_CHANGE_NOTIFY_NAME
	 *         privilege is missing, -3 if authentication failed, other values on internal errors
	 */
	int authenticate(String domain, String username, String password);
}
