/*
 * Unchecked base exception for configuration failures; NoSuchPropertyException and
 * PropertyConversionException narrow it to missing properties and failed conversions.
 */
package com.tortenex.server.config;

/**
 * Indicates that reading, parsing or storing configuration properties failed.
 */
public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException() {
	}

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
