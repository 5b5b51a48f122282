package com.tortenex.server.security;

/**
 * Thrown by the code in {@link CustomAuthenticator} to indicate that the authentication could not
 * be performed. For example, it can indicate that the CustomAuthenticator could not connect to the
 * identity provider.
 */
public class CustomAuthenticatorException extends Exception
{
    /**
     * Constructs a CustomAuthenticatorException with specified error message.
     * 
     * @param message the message; never null
     */
    public CustomAuthenticatorException(String message)
    {
        super(message);
    }

    /**
     * Constructs a CustomAuthenticatorException with specified error message.
     * 
     * @param message the message; never null
     * @param cause the cause of this exception; may be null
     */
    public CustomAuthenticatorException(String message, Throwable cause)
    {
        // The cause is handed to Exception unchanged; a null cause leaves getCause() returning
        // null.
        super(message, cause);
    }
}
