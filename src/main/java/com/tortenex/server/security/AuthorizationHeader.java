/*
 * Splits an Authorization header value into a scheme and an optional parameter, and resolves the
 * scheme through AuthenticationScheme.parse. Instances come from parseHeader, which returns null
 * for a null or zero-length value.
 */
package com.tortenex.server.security;

/*
 * Represents an Authorization header
 */
public final class AuthorizationHeader {

	private AuthenticationScheme m_scheme;
	private String m_schemeText;
	private String m_parameter;

	/*
	 * Example: Bearer dXNlcmM6cGFzc3dvcmQ=
	 */
	private AuthorizationHeader(String authHeader) {
		String trimmedAuthHeader = authHeader.trim();
		
		// The value is split at the first space after trimming. For example, "Bearer  abc " gives
		// scheme text "Bearer" and parameter "abc". With no space the parameter is null, and an
		// unknown scheme makes parse throw IllegalArgumentException out of the constructor.
		int parameterStart = trimmedAuthHeader.indexOf(" ");
		if (parameterStart < 0) {
			m_schemeText = trimmedAuthHeader;
			m_scheme = AuthenticationScheme.parse(m_schemeText);
			m_parameter = null;
		} else {
			m_schemeText = trimmedAuthHeader.substring(0, parameterStart);
			m_scheme = AuthenticationScheme.parse(m_schemeText);
			m_parameter = trimmedAuthHeader.substring(parameterStart).trim();
		}
	}
	
	public AuthenticationScheme getScheme() {
		return m_scheme;
	}

	/*
	 * Returns the scheme string value unchanged from the Authorization header.
	 */
	public String getSchemeText() {
		return m_schemeText;
	}
	
	public String getParameter() {
		return m_parameter;
	}

	public boolean schemeEquals(AuthenticationScheme scheme) {
		return m_scheme.equals(scheme);
	}
	
	@Override
	public String toString() {
		return m_scheme + " " + m_parameter;
	}
	
	public static AuthorizationHeader parseHeader(String header) {
		if ( header != null && header.length() > 0 ) {
			return new AuthorizationHeader(header);
		} else {
			return null;
		}
	}
}
