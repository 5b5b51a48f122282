package com.tortenex.server.site;

/**
 * Thrown when a site cannot be looked up, created, updated or deleted.
 */
public class SiteException extends Exception
{
	/**
	 * Creates a new exception object.
	 *
	 * @param message the error message
	 */
	public SiteException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new exception object by wrapping another one.
	 *
	 * @param message the error message
	 * @param cause   the throwable object to wrap
	 */
	public SiteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
