package com.tortenex.server.security.config;

/**
 * An enum type representing possible values of the <code>security.auth-method</code> configuration property.
 */
public enum ConfiguredAuthMethod {
	/**
	 * toString is overridden and differs from name(), so stored values must be read with parse
	 * rather than valueOf.
	 */
	BASIC_AUTH, CLIENT_CERT_AUTH, @Deprecated NTLM_V1_AUTH, NTLM_AUTH, KERBEROS_AUTH, EXTERNAL_AUTH, WEB_AUTH;

	/**
	 * Retrieves the long display name of this authentication method suitable for user interfaces.
	 *
	 * @return this authentication method's long display name
	 */
	public String getDisplayName() {
		switch(this) {
			case BASIC_AUTH:
				return "BASIC";
			case CLIENT_CERT_AUTH:
				return "CLIENT_CERT (X.509 Client Certificates over TLS)";
			case NTLM_V1_AUTH:
				return "NTLM v1";
			case NTLM_AUTH:
				return "NTLM";
			case KERBEROS_AUTH:
				return "Kerberos";
			case EXTERNAL_AUTH:
				return "External";
			case WEB_AUTH:
				return "Web (e.g. OpenID Connect)";
			default:
				// Unreachable for the current constants. A new constant has to be added to both
				// switches and to parse.
				throw new RuntimeException("Internal error: unexpected enum value: " + this);
		}
	}

	/**
	 * Produces the text encoding of this enum type.
	 *
	 * @return this authentication method encoded as a string
	 */
	@Override
	public String toString() {
		// This is the stored encoding written by the XML converter; changing a string would stop
		// existing configuration values from parsing.
		switch(this) {
			case BASIC_AUTH:
				return "BASIC";
			case CLIENT_CERT_AUTH:
				return "CLIENT_CERT";
			case NTLM_V1_AUTH:
				return "NTLM_V1";
			case NTLM_AUTH:
				return "NTLM";
			case KERBEROS_AUTH:
				return "KERBEROS";
			case EXTERNAL_AUTH:
				return "EXTERNAL";
			case WEB_AUTH:
				return "WEB";
			default:
				throw new RuntimeException("Internal error: unexpected enum value: " + this);
		}
	}

	/**
	 * Parses the encoded form of a ConfiguredAuthMethod, as provided by its "toString" method, ignoring case.
	 * Besides the strings returned by the toString-method, the following synonyms are accepted:<br/>
	 * <code>CLIENT-CERT</code> and <code>SSL</code> are synonymous with <code>CLIENT_CERT</code><br/>
	 * <code>NTLM-V1</code> is synonymous with <code>NTLM_V1</code><br/>
	 * <code>DELEGATE</code> is synonymous with <code>EXTERNAL</code><br/>
	 *
	 * @param authMethod the string encoding as produced by the toString-method
	 * @return the ConfiguredAuthMethod that <code>authMethod</code> parses into. Never null
	 * @throws IllegalArgumentException if <code>authMethod</code> does not parse into an auth method
	 */
    public static ConfiguredAuthMethod parse(final String authMethod) throws IllegalArgumentException {
		// A null argument matches no branch, so it ends in IllegalArgumentException rather than a
		// NullPointerException.
		if (BASIC_AUTH.toString().equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.BASIC_AUTH;
		}
		// Case is ignored, so "ssl" and "Client-Cert" are accepted as well.
		if (CLIENT_CERT_AUTH.toString().equalsIgnoreCase(authMethod) || "CLIENT-CERT".equalsIgnoreCase(authMethod)
				|| "SSL".equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.CLIENT_CERT_AUTH;
		}

		if (NTLM_V1_AUTH.toString().equalsIgnoreCase(authMethod) || "NTLM-V1".equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.NTLM_V1_AUTH;
		}

		if (NTLM_AUTH.toString().equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.NTLM_AUTH;
		}

		if (KERBEROS_AUTH.toString().equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.KERBEROS_AUTH;
		}

		if (EXTERNAL_AUTH.toString().equalsIgnoreCase(authMethod) || "DELEGATE".equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.EXTERNAL_AUTH;
		}

		if (WEB_AUTH.toString().equalsIgnoreCase(authMethod)) {
			return ConfiguredAuthMethod.WEB_AUTH;
		}

		throw new IllegalArgumentException("Invalid auth-method value: " + authMethod);
	}
}
