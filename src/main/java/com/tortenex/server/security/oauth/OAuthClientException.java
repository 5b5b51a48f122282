/*
 * Carries an OAuth error code and an optional human-readable description alongside the log
 * message; AuthorizationEndpoint turns them into the error and error_description query parameters
 * of its redirect.
 */
package com.tortenex.server.security.oauth;

import com.tortenex.util.Robustness;

import java.util.Locale;

class OAuthClientException extends OAuthException {

    private final Error m_error;
    private final String m_errorDescription;

    OAuthClientException(String message, Error error) {
        this(message, null, error, null);
    }

    OAuthClientException(String message, Throwable cause, Error error) {
        this(message, cause, error, null);
    }

    OAuthClientException(String message, Error error, String errorDescription) {
        this(message, null, error, errorDescription);
    }

    /**
     * Every constructor funnels here; error must be non-null because the endpoint calls
     * getError().toString() unconditionally.
     */
    OAuthClientException(String message, Throwable cause, Error error, String errorDescription) {
        super(message, cause);
        Robustness.validateArgumentNotNull("error", error);
        m_error = error;
        m_errorDescription = errorDescription;
    }

    Error getError() {
        return m_error;
    }

    String getErrorDescription() {
        return m_errorDescription;
    }

    static enum Error {
        SERVER_ERROR,
        INVALID_REQUEST,
        UNSUPPORTED_RESPONSE_TYPE,
        ACCESS_DENIED,
        UNSUPPORTED_GRANT_TYPE,
        INVALID_GRANT,
        INVALID_CLIENT;

        /**
         * Lower-cases the constant name, so UNSUPPORTED_RESPONSE_TYPE becomes
         * unsupported_response_type, the string sent as the error parameter.
         */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

}
