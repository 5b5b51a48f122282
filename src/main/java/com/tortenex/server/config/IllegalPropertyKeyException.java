package com.tortenex.server.config;

/**
 * Indicates that a configuration property key or property group key is illegal.
 */
public class IllegalPropertyKeyException extends ConfigurationException {
    /**
     * As a ConfigurationException, this is also caught by handlers written for configuration
     * failures in general.
     */
    public IllegalPropertyKeyException() {
    }

    public IllegalPropertyKeyException(String message) {
        super(message);
    }

    public IllegalPropertyKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalPropertyKeyException(Throwable cause) {
        super(cause);
    }
}
