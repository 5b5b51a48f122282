package com.tortenex.server.config.services;

/**
 * Thrown when a service configuration cannot be read, stored or assigned.
 */
public class ServiceConfigurationException extends Exception
{
	/**
	 * Creates a new exception object.
	 *
	 * @param message the error message
	 */
	public ServiceConfigurationException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new exception object by wrapping another one.
	 *
	 * @param message the error message
	 * @param cause   the throwable object to wrap
	 */
	public ServiceConfigurationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
