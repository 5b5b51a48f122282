/*
 * Parses a refresh policy name case-insensitively into NEVER, FIRST or ALWAYS, throwing
 * IllegalArgumentException for anything else, including null.
 */
package com.tortenex.server.ldap;

public enum LdapContextRefreshPolicy {
	NEVER, FIRST, ALWAYS;

	public static LdapContextRefreshPolicy parse(String refreshPolicy) {
		if ("NEVER".equalsIgnoreCase(refreshPolicy)) {
			return NEVER;
		} else if ("FIRST".equalsIgnoreCase(refreshPolicy)) {
			return FIRST;
		} else if ("ALWAYS".equalsIgnoreCase(refreshPolicy)) {
			return ALWAYS;
		} else {
			throw new IllegalArgumentException("Invalid refresh policy: " + refreshPolicy);
		}
	}
}
