package com.tortenex.server.util.sql;

/**
 * Exception class used when encrypting and decrypting passwords.
 */
public class StoredCredentialException extends Exception
{
	/**
	 * Creates a new exception object.
	 */
	public StoredCredentialException()
	{
		super();
	}

	/**
	 * Creates a new exception object.
	 *
	 * @param message the error message
	 */
	public StoredCredentialException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new exception object by wrapping another one.
	 *
	 * @param message the error message
	 * @param cause   the throwable object to wrap
	 */
	public StoredCredentialException(String message, Throwable cause)
	{
		// Keeps the underlying crypto, parsing or I/O exception as the cause, so callers see one
		// checked type.
		super(message, cause);
	}

	/**
	 * Creates a new exception object by wrapping another one.
	 *
	 * @param cause the throwable object to wrap
	 */
	public StoredCredentialException(Throwable cause)
	{
		super(cause);
	}
}
