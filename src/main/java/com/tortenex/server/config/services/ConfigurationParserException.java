package com.tortenex.server.config.services;

/**
 * Thrown when a service configuration document cannot be read or has an unexpected form.
 */
public class ConfigurationParserException extends RuntimeException
{
	/**
	 * Creates a new exception object.
	 *
	 * @param message the error message
	 */
	public ConfigurationParserException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new exception object by wrapping another one.
	 *
	 * @param message the error message
	 * @param cause   the throwable object to wrap
	 */
	public ConfigurationParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
