package com.tortenex.server.security;

import java.util.List;
import java.util.Map;

/**
 * Service provider interface for Custom Web Authentication.
 * 
 */
public interface CustomWebAuthenticator
{
    /**
     * Allows the implementing class to perform initialization work.
     * <p>
     * By default, this method does nothing.
     * </p>
     * 
     * @param initContext a context object holding data for the {@link CustomWebAuthenticator}
     * @throws CustomAuthenticatorException if initialization fails
     */
    public default void init(CustomWebAuthenticatorInitContext initContext) throws CustomAuthenticatorException
    {
    }

    /**
     * Called by Tortenex Server in order to identity all web Identity providers this
     * {@link CustomWebAuthenticator} provides.
     * 
     * @return the web Identity providers (never null, never empty)
     */
    public List<WebAuthProviderDescription> getProviders();

    /**
     * Called by Tortenex Server each time a new web authentication from the client is initiated.
     * <p>
     * The {@link CustomWebAuthenticator} <b>must</b> return an endpoint URL that can handle the web
     * authentication. The URL can be used as it is or modified to fit the external identity
     * provider's requirements. The original URL is passed in the call.
     * </p>
     * <p>
     * To allow the Custom Web Authentication provider to store some identification across calls
     * within the same session, a session context map is provided. The map instance is the same as
     * the one provided in later calls to {@link #authenticateWeb(WebAuthenticationContext)}, but no
     * data is stored automatically: if something should be remembered, the implementation has to
     * provide that. A typical usage is to temporarily store parameters required by
     * {@link #authenticateWeb(WebAuthenticationContext)}, or to support one-time nonce values. If
     * data in the session context becomes obsolete, it should be removed.
     * </p>
     * <p>
     * As an alternative, implementers can use cryptographic techniques to ensure that a request or
     * response from an identity provider is valid and not possibly forged. For an identity
     * provider, this normally means digitally signing responses, and for the Tortenex Server
     * connector, this means signing requests (or otherwise encrypting values).
     * </p>
     * 
     * @param sessionContext a session context to store data in
     * @param providerName the name of the provider
     * @param returnUrl the URL that will be the continuation endpoint
     * @return an URL that will actually start the security login process
     * @throws CustomAuthenticatorException if an URL cannot be obtained
     */
    public String getAuthenticationEndpoint(Map<String, Object> sessionContext, String providerName, String returnUrl)
            throws CustomAuthenticatorException;

    /**
     * Called by Tortenex Server when a response is received from the identity provider.
     * 
     * The code is expected either: (1) return a {@link CustomWebAuthenticatorResult} with the
     * user's identity, if the caller is accepted. (2) Throw a
     * {@link CustomWebAuthenticatorException} if the authentication failed for some reason. (3) Throw
     * another {@link RuntimeException} if an implementation error occurs.
     * 
     * @param authenticationContext never null
     * @return the identity of the authenticated user; never null
     * @throws CustomWebAuthenticatorException if the authentication failed for some reason
     */
    public CustomWebAuthenticatorResult authenticateWeb(WebAuthenticationContext authenticationContext) throws CustomWebAuthenticatorException;
}
