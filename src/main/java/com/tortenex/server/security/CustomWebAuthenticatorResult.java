package com.tortenex.server.security;

import com.tortenex.util.Robustness;

/**
 * Holds the result from {@link CustomWebAuthenticator#authenticateWeb}.
 */
public final class CustomWebAuthenticatorResult
{
    private final CustomAuthenticatorPrincipal m_principal;
    private final String m_targetUrl;

    /**
     * Constructs a {@link CustomWebAuthenticatorResult} with a principal and an optional target
     * URL.
     * 
     * @param principal the principal of the logged in client; never null
     * @param targetUrl the URL to return to after authentication; may be null
     */
    public CustomWebAuthenticatorResult(CustomAuthenticatorPrincipal principal, String targetUrl)
    {
        // A null principal is rejected here, so the wrapper reads its fields without a null check.
        Robustness.validateArgumentNotNull("principal", principal);
        m_principal = principal;
        // A null target URL is allowed and is stored on the request as it is.
        m_targetUrl = targetUrl;
    }

    CustomAuthenticatorPrincipal getPrincipal()
    {
        return m_principal;
    }

    String getTargetUrl()
    {
        return m_targetUrl;
    }
}
