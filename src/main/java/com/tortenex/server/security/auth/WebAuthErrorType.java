package com.tortenex.server.security.auth;

/**
 * Several types share the code "internal_error", so the login page cannot tell them apart by the
 * code alone.
 */
public enum WebAuthErrorType {
	USER_DENIED("user_denied"),
	PROVIDER_ERROR("internal_error"),
	TEMPORARILY_UNAVAILABLE("provider_temporarily_unavailable"),
	// Indicates an error in the implementation
	PROGRAMMING_ERROR("internal_error"),
	// The implementation fails due to a configuration error.
	CONFIGURATION_ERROR("internal_error"),
	SERVER_ERROR("internal_error"),
	MISSING_STATE_ERROR("missing_state"),
	UNKNOWN("internal_error")
	;

	private final String m_errorCode;

	private WebAuthErrorType(String errorCode) {
		m_errorCode = errorCode;
	}

	String getErrorCode() {
		return m_errorCode;
	}
}
