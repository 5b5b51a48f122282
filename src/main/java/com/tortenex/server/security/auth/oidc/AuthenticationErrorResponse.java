package com.tortenex.server.security.auth.oidc;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.auth.WebAuthErrorType;

import org.apache.logging.log4j.Logger;

/**
 * Enum that represents an Authentication Error Response returned from OpenId Providers in an authentication response.
 */
enum AuthenticationErrorResponse {
    /**
     * Each OpenID Connect error value maps to the WebAuthErrorType whose code goes to the login
     * page. Many of them end up as "internal_error".
     */
    INVALID_REQUEST("invalid_request", WebAuthErrorType.PROGRAMMING_ERROR),
    UNAUTHORIZED_CLIENT("unauthorized_client", WebAuthErrorType.CONFIGURATION_ERROR),
    ACCESS_DENIED("access_denied", WebAuthErrorType.USER_DENIED),
    UNSUPPORTED_RESPONSE_TYPE("unsupported_response_type", WebAuthErrorType.CONFIGURATION_ERROR),
    INVALID_SCOPE("invalid_scope", WebAuthErrorType.CONFIGURATION_ERROR),
    SERVER_ERROR("server_error", WebAuthErrorType.PROVIDER_ERROR),
    TEMPORARILY_UNAVAILABLE("temporarily_unavailable", WebAuthErrorType.TEMPORARILY_UNAVAILABLE),
    INTERACTION_REQUIRED("interaction_required", WebAuthErrorType.CONFIGURATION_ERROR),
    LOGIN_REQUIRED("login_required", WebAuthErrorType.CONFIGURATION_ERROR),
    ACCOUNT_SELECTION_REQUIRED("account_selection_required", WebAuthErrorType.CONFIGURATION_ERROR),
    CONSENT_REQUIRED("consent_required", WebAuthErrorType.CONFIGURATION_ERROR),
    INVALID_REQUEST_URI("invalid_request_uri", WebAuthErrorType.PROGRAMMING_ERROR),
    INVALID_REQUEST_OBJECT("invalid_request_object", WebAuthErrorType.PROGRAMMING_ERROR),
    REQUEST_NOT_SUPPORTED("request_not_supported", WebAuthErrorType.PROGRAMMING_ERROR),
    REQUEST_URI_NOT_SUPPORTED("request_uri_not_supported", WebAuthErrorType.PROGRAMMING_ERROR),
    REGISTRATION_NOT_SUPPORTED("registration_not_supported", WebAuthErrorType.PROGRAMMING_ERROR),
    /**
     * UNEXPECTED has a null error value, so parse never matches it by equality. It is reached only
     * as the fallback.
     */
    UNEXPECTED(null, WebAuthErrorType.UNKNOWN);

    private static final Logger s_log = LogManager.getLogger(AuthenticationErrorResponse.class);

    private final String m_error;
    private final WebAuthErrorType m_errorType;

    /**
     * Constructor
     * @param error The error value
     * @param errorType The matching error type
     */
    private AuthenticationErrorResponse(String error, WebAuthErrorType errorType) {
        this.m_error = error;
        this.m_errorType = errorType;
    }

    /**
     * Parses the given error value, returning a corresponding {@code AuthenticationErrorResponse}
     * @param error The error value
     * @return The matching {@code AuthenticationErrorResponse}
     */
    static AuthenticationErrorResponse parse(String error) {
        for (AuthenticationErrorResponse e : AuthenticationErrorResponse.values()) {
            // The error must not be null. Matching is exact and case-sensitive, so "ACCESS_DENIED"
            // yields UNEXPECTED.
            if (error.equals(e.m_error)) {
                return e;
            }
        }

        s_log.debug("Unexpected error: {}", error); //$NON-NLS-1$
        return UNEXPECTED;
    }

    /**
     * @return The enum value as defined in the OpenId Connect spec
     */
    String getError() {
        return m_error;
    }

    WebAuthErrorType getErrorType() {
        return m_errorType;
    }
}
