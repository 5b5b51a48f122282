/*
 * Lists the authentication schemes an Authorization header may name and converts between each
 * constant and its header spelling. parse matches text case-insensitively against toString, so the
 * two methods must stay consistent.
 */
package com.tortenex.server.security;

public enum AuthenticationScheme {
	BASIC, NTLM, NEGOTIATE, SPNEGO, SF_WEB, BEARER;
	
	@Override
	public String toString() {
		// Each case gives the header spelling, which differs from the constant name for NEGOTIATE,
		// SF_WEB and BEARER; for example SF_WEB becomes "SF-Web".
		switch (this) {
		case  BASIC:
			return "BASIC";
		case  NTLM:
			return "NTLM";
		case NEGOTIATE:
			return "Negotiate";
		case SPNEGO:
			return "SPNEGO";
		case SF_WEB:
			return "SF-Web";
		case BEARER:
			return "Bearer";
		}
		
		throw new RuntimeException("Internal error: unexpected enum value: " + this);
	}
	
	public static AuthenticationScheme parse(String authScheme) throws IllegalArgumentException {
		if (BASIC.toString().equalsIgnoreCase(authScheme)) {
			return BASIC;
		} else if (NEGOTIATE.toString().equalsIgnoreCase(authScheme)) {
			return NEGOTIATE;
		} else if (NTLM.toString().equalsIgnoreCase(authScheme)) {
			return NTLM;
		} else if (SPNEGO.toString().equalsIgnoreCase(authScheme)) {
			return SPNEGO;
		} else if (SF_WEB.toString().equalsIgnoreCase(authScheme)) {
			return SF_WEB;
		} else if (BEARER.toString().equalsIgnoreCase(authScheme)) {
			return BEARER;
		} else {
			throw new IllegalArgumentException("Invalid authentication scheme value: " + authScheme);
		}
	}
}
