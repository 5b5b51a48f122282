package com.tortenex.server.config;

/**
 * Indicates that a configuration property value could not be converted to or from its type.
 */
public class PropertyConversionException extends ConfigurationException {
	private static final long serialVersionUID = 1L;

	public PropertyConversionException(String message) {
		super(message);
	}

	public PropertyConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
