package com.tortenex.server.security;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.StringUtil;

import java.io.Serializable;
import java.security.Principal;

/**
 * Immutable data class representing a principal (a user) in a custom authentication system.
 * 
 */
public final class CustomAuthenticatorPrincipal implements Principal, Serializable
{
    private final String m_username;
    private final String m_domainName;
    private final String m_displayName;
    private final String m_emailAddress;

    /**
     * Constructor.
     * 
     * @param userName the username of the user; never null or an empty string
     * @param domainName the user domain of the user; never null or an empty string
     * @param displayName the display name of the user; may be null, but if not, then never an empty
     *            string
     * @param emailAddress the email address of the user; may be null, but if not, then never an
     *            empty string
     */
    public CustomAuthenticatorPrincipal(String userName, String domainName, String displayName, String emailAddress)
    {
        if (StringUtil.isEmpty(userName))
        {
            throw new IllegalArgumentException("The username must not be null or an empty string");
        }

        if (StringUtil.isEmpty(domainName))
        {
            throw new IllegalArgumentException("The domain name must not be null or an empty string");
        }

        // Null is allowed for the optional fields, but a non-null value must pass the empty check,
        // which runs on the untrimmed value.
        if (displayName != null && StringUtil.isEmpty(displayName))
        {
            throw new IllegalArgumentException("The display name must not be an empty string");
        }

        if (emailAddress != null && StringUtil.isEmpty(emailAddress))
        {
            throw new IllegalArgumentException("The email address must not be an empty string");
        }

        // Values are stored trimmed, so " jdoe " is kept as "jdoe"; getters return the trimmed
        // forms, not the arguments as passed.
        m_username = userName.trim();
        m_domainName = domainName.trim();
        m_displayName = displayName != null ? displayName.trim() : null;
        m_emailAddress = emailAddress != null ? emailAddress.trim() : null;
    }

    /**
     * Gets the username and domain name on a single string suitable for a user name.
     * 
     * @return the username and domain name on a single string
     */
    @Override
    public String getName()
    {
        // Built from the trimmed username and domain name; use getUsername and getDomainName to
        // get them separately.
        return LdapDomainName.formatIgnoringInternalDomain(m_username, m_domainName);
    }

    /**
     * Gets the username of this instance.
     * 
     * @return the username; never null, never an empty string
     */
    public String getUsername()
    {
        return m_username;
    }

    /**
     * Gets the domain name of this instance.
     * 
     * @return the domain name; never null, never an empty string
     */
    public String getDomainName()
    {
        return m_domainName;
    }

    /**
     * Gets the display name of this instance.
     * 
     * @return the display name; may be null, but if not, then never an empty string
     */
    public String getDisplayName()
    {
        return m_displayName;
    }

    /**
     * Gets the email address of this instance.
     * 
     * @return the email address; may be null, but if not, then never an empty string
     */
    public String getEmailAddress()
    {
        return m_emailAddress;
    }

    @Override
    public String toString()
    {
        // Absent display name or email print as 'null' through string concatenation.
        return getClass().getSimpleName() + "[username='" + m_username + "', domainName='" + m_domainName + "', displayName='" + m_displayName + "', email='"
                + m_emailAddress + "']";
    }
}
