package com.tortenex.server.security;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.StringUtil;

/**
 * Contains information about an authenticated user.
 */
public abstract class InternalAuthContext
{
	/**
	 * Username and domain name are never null or empty. Display name and email address are either
	 * null or non-empty. Every constructor and setter enforces these rules.
	 */
	private String m_username;
	private String m_domainName;
	private String m_displayName;
	private String m_emailAddress;
	private SecurityContext m_publicSecurityContext;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param username The user ID.
	 * @param domainName The authentication domain.
	 * @param displayName The full name of the user.
	 * @param emailAddress The email address of the user.
	 */
	protected InternalAuthContext(String username, String domainName, String displayName, String emailAddress)
	{
		// StringUtil.isEmpty rejects null as well as "", as the error messages state.
		if (StringUtil.isEmpty(username))
			throw new IllegalArgumentException("The username must not be null or an empty string");
		if (StringUtil.isEmpty(domainName))
			throw new IllegalArgumentException("The domain name must not be null or an empty string");
		// Null means the value is unknown and is allowed; only an empty string is rejected.
		if (displayName != null && StringUtil.isEmpty(displayName))
			throw new IllegalArgumentException("The display name must not be an empty string");
		if (emailAddress != null && StringUtil.isEmpty(emailAddress))
			throw new IllegalArgumentException("The email address must not be an empty string");
		
		m_username = username;
		m_domainName = domainName;
		m_displayName = displayName;
		m_emailAddress = emailAddress;
	}
	
	/**
	 * Gets the username.
	 * 
	 * @return The username.
	 */
	public final String getUsername()
	{
		return m_username;
	}
	
	/**
	 * Sets the username.
	 * 
	 * @param username The new user name.
	 */
	protected final void setUsername(String username)
	{
		// Applies the same rule as the constructor, so subclasses cannot break the invariant after
		// construction.
		if (StringUtil.isEmpty(username))
			throw new IllegalArgumentException("The username must not be null or an empty string");
		
		m_username = username;
	}
	
	/**
	 * Gets the domain name.
	 * 
	 * @return The domain name.
	 */
	public final String getDomainName()
	{
		return m_domainName;
	}
	
	/**
	 * Sets the domain name.
	 * 
	 * @param domainName The new domain name.
	 */
	protected final void setDomainName(String domainName)
	{
		if (StringUtil.isEmpty(domainName))
			throw new IllegalArgumentException("The domain name must not be null or an empty string");
		
		m_domainName = domainName;
	}

	/**
	 * Gets the full name of the authenticated user.
	 * 
	 * @return The full name of the user.
	 */
	public final String getDisplayName()
	{
		return m_displayName;
	}
	
	/**
	 * Sets the display name.
	 * 
	 * @param displayName The new display name.
	 */
	protected final void setDisplayName(String displayName)
	{
		if (displayName != null && StringUtil.isEmpty(displayName))
			throw new IllegalArgumentException("The display name must not be an empty string");
		
		m_displayName = displayName;
	}
	
	/**
	 * Gets the user's email address.
	 * 
	 * @return The email address of the user.
	 */
	public final String getEmailAddress()
	{
		return m_emailAddress;
	}
	
	/**
	 * Sets the user's email address.
	 * 
	 * @param emailAddress The new email address of the user.
	 */
	protected final void setEmailAddress(String emailAddress)
	{
		if (emailAddress != null && StringUtil.isEmpty(emailAddress))
			throw new IllegalArgumentException("The email address must not be an empty string");
		
		m_emailAddress = emailAddress;
	}
	
	/**
	 * The public security context is not validated and stays null until a subclass sets it.
	 */
	public SecurityContext getPublicSecurityContext()
	{
		return m_publicSecurityContext;
	}
	
	protected void setPublicSecurityContext(SecurityContext publicSecurityContext)
	{
		m_publicSecurityContext = publicSecurityContext;
	}
	
	@Override
	public final String toString()
	{
		// This method is final, so every subclass reports the user in the same formatted
		// user-and-domain form.
		return LdapDomainName.formatIgnoringInternalDomain(m_username, m_domainName);
	}

	/**
	 * By default the post-authentication filter runs; subclasses return true to skip it.
	 */
	public boolean skipPostAuthenticationFilter() {
		return false;
	}
	
	/**
	 * Produces the context that outlives the login request, carrying over the username, the domain
	 * and the public security context.
	 */
	public abstract InternalSecurityContext toSecurityContext();
}
