package com.tortenex.server.config;

/**
 * Indicates that no configuration property matches a property key.
 */
public class NoSuchPropertyException extends ConfigurationException {
	private static final long serialVersionUID = 1L;

	public NoSuchPropertyException(String message) {
		super(message);
	}
}
