/*
 * Security context recorded for a user authenticated through custom web authentication, tagged
 * with the CUSTOM_WEB_AUTH method. The private constructor means instances arise only through the
 * nested AuthContext, which carries username, domain, display name and email and converts to this
 * context.
 */
package com.tortenex.server.security;

import com.tortenex.server.security.config.AuthMethod;

/**
 * An {@link InternalSecurityContext} for Custom Web Authentication.
 */
public final class CustomWebAuthSecurityContext extends InternalSecurityContext
{
    private static final long serialVersionUID = -1117976833450354968L;

    private CustomWebAuthSecurityContext(String username, String domainName, SecurityContext publicSecurityContext)
    {
        super(username, domainName, AuthMethod.CUSTOM_WEB_AUTH, publicSecurityContext);
    }

    static class AuthContext extends InternalAuthContext
    {
        AuthContext(String username, String domainName, String displayName, String emailAddress)
        {
            super(username, domainName, displayName, emailAddress);
        }

        @Override
        public InternalSecurityContext toSecurityContext()
        {
            // Only username, domain and the public security context reach the resulting context.
            return new CustomWebAuthSecurityContext(getUsername(), getDomainName(), getPublicSecurityContext());
        }
    }
}
