/*
 * Authentication context that adds a fixed authentication method to the username, domain, display
 * name and email held by the superclass. It turns these into an InternalSecurityContext.
 */
package com.tortenex.server.security;

import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.util.Robustness;

public class SimpleInternalAuthContext extends InternalAuthContext {

    private final AuthMethod m_authMethod;


    public SimpleInternalAuthContext(String username, String domainName, AuthMethod authMethod) {
        // Display name and email are left null.
        this(username, domainName, null, null, authMethod);
    }


    public SimpleInternalAuthContext(String username, String domainName, String displayName, String emailAddress,
            AuthMethod authMethod) {

        super(username, domainName, displayName, emailAddress);

        // A null authMethod is rejected, and this check runs after the superclass constructor.
        Robustness.validateArgumentNotNull("authMethod", authMethod);
        m_authMethod = authMethod;
    }


    @Override
    public InternalSecurityContext toSecurityContext() {

        // Each call builds a new context from the current superclass values and the stored method.
        return new InternalSecurityContext(getUsername(),
                getDomainName(),
                m_authMethod,
                getPublicSecurityContext());
    }

}
