package com.tortenex.server.diagnostics;

/**
 * Thrown when diagnostics cannot be configured, collected or written.
 */
public class DiagnosticsException extends RuntimeException {

    /**
     * Creates a new exception object.
     *
     * @param message the error message
     */
    public DiagnosticsException(String message) {
        super(message);
    }

    /**
     * Creates a new exception object by wrapping another one.
     *
     * @param message the error message
     * @param cause   the throwable object to wrap
     */
    public DiagnosticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
