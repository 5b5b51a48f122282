package com.tortenex.server.jaas.elvis;

import com.tortenex.server.jaas.JAASUserPrincipal;

/**
 * The principal for authenticated Elvis users. Simply marks the name.
 */
public class ElvisUserPrincipal extends JAASUserPrincipal {
	/**
	 * Construct a UserPrincipal from a name.
	 * @param username the user name
	 */
	public ElvisUserPrincipal(String username) {
		super(username);
	}
}
