package com.tortenex.server.security;

/**
 * Thrown by the code in {@link CustomWebAuthenticator} to indicate that the authentication could
 * not be performed for some reason (for example, a timeout or disturbances in communication with
 * the identity provider).
 */
public class CustomWebAuthenticatorException extends CustomAuthenticatorException
{
    private final String m_providerName;
    private final String m_targetUrl;

    /**
     * Constructs a CustomWebAuthenticatorException with specified error message.
     * 
     * @param message the message; never null
     */
    public CustomWebAuthenticatorException(String message)
    {
        // Provider name and target URL stay null, so the wrapper builds its error page URL without
        // them.
        this(message, null, null);
    }

    /**
     * Constructs a CustomWebAuthenticatorException with specified error message, provider name and
     * target URL.
     * 
     * @param message the message; never null but may be an empty string
     * @param providerName the name of the provider; may be null
     * @param targetUrl the URL to return to after the authentication; may be null
     */
    public CustomWebAuthenticatorException(String message, String providerName, String targetUrl)
    {
        // No cause is recorded on this path; use the four-argument constructor to keep one.
        super(message);
        m_providerName = providerName;
        m_targetUrl = targetUrl;
    }

    /**
     * Constructs a CustomWebAuthenticatorException with specified error message.
     * 
     * @param message the message; never null but may be an empty string
     * @param cause the cause of this exception; may be null
     */
    public CustomWebAuthenticatorException(String message, Throwable cause)
    {
        this(message, cause, null, null);
    }

    /**
     * Constructs a CustomWebAuthenticatorException with specified error message, cause, provider
     * name and target URL.
     * 
     * @param message the message; never null but may be an empty string
     * @param cause the cause of this exception; may be null
     * @param providerName the name of the provider; may be null
     * @param targetUrl the URL to return to after the authentication; may be null
     */
    public CustomWebAuthenticatorException(String message, Throwable cause, String providerName, String targetUrl)
    {
        super(message, cause);
        m_providerName = providerName;
        m_targetUrl = targetUrl;
    }

    /**
     * Package-private: read by CustomWebAuthenticatorWrapper when building the error page URL, not
     * by authenticator implementations.
     */
    String getProviderName()
    {
        return m_providerName;
    }

    String getTargetUrl()
    {
        return m_targetUrl;
    }
}
