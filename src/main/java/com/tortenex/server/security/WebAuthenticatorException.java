package com.tortenex.server.security;

/**
 * An exception indicating that a web authentication request cannot be processed
 * properly.
 *
 * You should use this exception when the problem is configuration-related; for
 * example, a configuration directory that is not available, or a configuration
 * file that cannot be processed.
 *
 * If the problem is input-related (for example, a bad user name or
 * a failed authentication attempt), use {@link InvalidLoginException} instead.
 */
public class WebAuthenticatorException extends Exception{

    /**
     * This is a checked exception, so callers must handle or declare it. It is meant for
     * configuration problems rather than bad credentials.
     */
    public WebAuthenticatorException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public WebAuthenticatorException(final String message) {
        super(message);
    }
}
