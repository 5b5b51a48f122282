package com.tortenex.server.security;

import java.util.Locale;

/**
 * Defines the deployment type of the Tortenex Server.
 *
 */
public enum Release {

	/**
	 * The Cloud deployment type.
	 */
	CLOUD,
	
	/**
	 * The Standard deployment type.
	 */
	STANDARD;
	
	/**
	 * Parses the specified string (case insensitive) to a Release value.
	 */
	public static Release parse(String s) {
		// Upper-casing in ENGLISH keeps the result independent of the default locale. An unknown
		// name throws IllegalArgumentException, and a null string throws NullPointerException.
		return Release.valueOf(s.toUpperCase(Locale.ENGLISH));
	}
	
}
