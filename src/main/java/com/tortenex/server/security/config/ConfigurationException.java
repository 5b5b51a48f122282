package com.tortenex.server.security.config;

/**
 * Indicates that the security filter configuration file is invalid or cannot be read.
 */
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
