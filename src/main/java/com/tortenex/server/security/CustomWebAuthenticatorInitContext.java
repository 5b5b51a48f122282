package com.tortenex.server.security;

import com.tortenex.util.Robustness;

import java.util.Map;

/**
 * A context object passed to the init method in {@link CustomWebAuthenticator}s. It holds data
 * configured by the server administrator in the server configuration.
 */
public class CustomWebAuthenticatorInitContext
{
    private final Map<String, String> m_parameters;
    private final String m_returnEndpoint;

    /**
     * Package-private, so only server code creates this; both arguments are validated before they
     * are stored.
     */
    CustomWebAuthenticatorInitContext(Map<String, String> parameters, String returnEndpoint)
    {
        Robustness.validateArgumentNotNullOrEmpty("parameters", parameters);
        Robustness.validateArgumentNotNullOrEmptyString("returnEndpoint", returnEndpoint);

        // The map is kept by reference, not copied, so changes made through getParameters are seen
        // by every holder of it.
        m_parameters = parameters;
        m_returnEndpoint = returnEndpoint;
    }

    /**
     * Returns the endpoint that will be used by the authentication process as a return point back
     * to Tortenex Server.
     * <p>
     * Note that the same endpoint is used for all providers, so that code needs to be able to
     * handle requests when they come back to Tortenex Server from a provider.
     * </p>
     * 
     * @return the full URL to Tortenex Server.
     */
    public String getReturnEndpoint()
    {
        return m_returnEndpoint;
    }

    /**
     * Returns the parameters configured by the server administrator for this
     * {@link CustomWebAuthenticator} in the server configuration.
     * <p>
     * Encrypted parameter values have already been decrypted.
     * </p>
     * 
     * @return a map with parameter names as keys (case sensitive) and parameter values as values.
     *         The map will never be null and never empty.
     */
    public Map<String, String> getParameters()
    {
        return m_parameters;
    }
}
