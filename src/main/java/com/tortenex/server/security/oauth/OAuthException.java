package com.tortenex.server.security.oauth;

/** An exception class representing errors during the evaluation of OAuth client requests. */
@SuppressWarnings("serial")
class OAuthException extends Exception {

    /**
     * Raised before a redirect URI is accepted. The endpoint answers such errors with HTTP 400.
     */
    OAuthException(String message) {
        super(message);
    }

    OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
