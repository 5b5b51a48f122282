package com.tortenex.server.util.win;

/**
 * A connector to the user accounts of Windows NT domains.
 */
public interface WinConnector {

	/**
	 * Returns the names of the users of a domain.
	 * 
	 * @param domain the name of the domain
	 * @param searchExp a prefix that the names start with, or null for all users
	 * @return the user names, never null
	 */
	String[] getUserPrincipals(String domain, String searchExp);
}
