package com.tortenex.server.preferences;

import com.tortenex.server.ServerInitializationException;

/**
 * Exception class for specifying errors during the Tortenex Server startup.
 * 
 */
public class PreferenceManagerInitException extends ServerInitializationException {

    /**
     * Constructor.
     */
    public PreferenceManagerInitException() {
        // As a ServerInitializationException, this can be caught by any handler for that type. The
        // constructors mirror PreferenceException's and keep the cause for chaining.
        super();
    }

    /**
     * Constructor.
     *
     * @param message String describing the exception
     */
    public PreferenceManagerInitException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message String describing the exception
     * @param cause The inner cause of the exception, e.g. SQLException
     */
    public PreferenceManagerInitException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The inner cause of the exception, e.g. SQLException
     */
    public PreferenceManagerInitException(Throwable cause) {
        super(cause);
    }
}
