/*
 * Checked exception carrying a WebAuthErrorType alongside its message and optional cause.
 * Constructors without an explicit type default it to SERVER_ERROR, and getErrorType returns
 * whichever type was set.
 */
package com.tortenex.server.security.auth.oidc;

import com.tortenex.server.security.auth.WebAuthErrorType;

/**
 * An OpenID Connect error with an associated error type.
 */
class OidcException extends Exception {
	private final WebAuthErrorType m_errorType;

	OidcException(final String message) {
		this(message, WebAuthErrorType.SERVER_ERROR);
	}

	OidcException(final String message, final WebAuthErrorType errorType) {
		super(message);
		m_errorType = errorType;
	}

	OidcException(final String message, final Throwable cause) {
		this(message, cause, WebAuthErrorType.SERVER_ERROR);
	}

	OidcException(final String message, final Throwable cause, final WebAuthErrorType errorType) {
		super(message, cause);
		m_errorType = errorType;
	}

	WebAuthErrorType getErrorType() {
		return m_errorType;
	}

}
