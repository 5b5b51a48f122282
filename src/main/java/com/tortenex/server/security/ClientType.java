package com.tortenex.server.security;

import java.util.Locale;

/**
 * toString gives the display name. UNKOWN is the only value not counted as a Tortenex client.
 */
public enum ClientType {

	/**
	 * Web Player
	 */
	WEBPLAYER("TIBCO Tortenex Web Player", true),
	
	/**
	 * Automation Services
	 */
	AUTOMATIONSERVICES("TIBCO Tortenex Automation Services", true),

	/**
	 * Standalone Professional client.
	 */
	PROFESSIONAL("TIBCO Tortenex Professional", true),

	/**
	 * Web Player upgrade tool
	 */
	WEBPLAYERUPGRADETOOL("TIBCO Tortenex Web Player Upgrade Tool", true), 
	
	/**
	 * Native TIBCO Tortenex package builder
	 */
	PACKAGEBUILDER("TIBCO Tortenex Package Builder", true),

	/**
	 * Client job sender
	 */
	CLIENTJOBSENDER("TIBCO Tortenex Client Job Sender", true),

	/**
	 * Any client not recognized as a Tortenex client.
	 */
	UNKOWN("Unknown", false);

	private final String m_displayName;
	private final boolean m_isTortenexClient;
	
	ClientType(String displayName, boolean isTortenexClient) {
		m_displayName = displayName;
		m_isTortenexClient = isTortenexClient;
	}

	@Override
	public String toString() {
		return m_displayName;
	}
	
	public boolean isTortenexClient() {
		return m_isTortenexClient;
	}
	
	/**
	 * Matches the constant name after upper-casing with an English locale, so the result does not
	 * depend on the default locale. Unknown text throws rather than giving UNKOWN.
	 */
	protected static ClientType parse(String string) {
		return valueOf(string.toUpperCase(Locale.ENGLISH));
	}
}
