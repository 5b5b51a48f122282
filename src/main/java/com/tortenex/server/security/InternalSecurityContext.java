package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipal;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StringUtil;

import java.io.Serializable;
import java.security.Principal;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.logging.log4j.Logger;

/**
 * Contains information about an authenticated user.
 */
public class InternalSecurityContext implements HttpSessionBindingListener, Serializable
{
	private static final long serialVersionUID = 129992826423234L;
	
	private static Logger s_log = LogManager.getLogger(InternalSecurityContext.class.getName());
	
	/**
	 * The creation time is in epoch milliseconds and is fixed when the object is constructed.
	 */
	private final long m_creationTime;
	
	private final String m_username;
	private final String m_domainName;
	private final AuthMethod m_authMethod;
	
	/**
	 * The field is volatile so that a principal loaded lazily by one thread is visible to others.
	 * Concurrent first calls may each query the directory, and the last one to finish stores its
	 * result.
	 */
	private volatile TortenexPrincipal m_principal;
	
	private final SecurityContext m_publicSecurityContext;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param username The user ID.
	 * @param domainName The authentication domain.
	 * @param authMethod The type of authentication used by this user.
	 * @param publicSecurityContext The public security context
	 */
	public InternalSecurityContext(String username, String domainName, AuthMethod authMethod, SecurityContext publicSecurityContext)
	{
		if (StringUtil.isEmpty(username))
			throw new IllegalArgumentException("The username must not be null or an empty string");
		if (StringUtil.isEmpty(domainName))
			throw new IllegalArgumentException("The domain name must not be null or an empty string");
		if (authMethod == null)
			throw new IllegalArgumentException("The authentication method must not be null");
		
		m_creationTime = System.currentTimeMillis();
		
		m_username = username;
		m_domainName = domainName;
		m_authMethod = authMethod;
		
		m_publicSecurityContext = publicSecurityContext;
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
	 * Gets the domain name.
	 * 
	 * @return The domain name.
	 */
	public final String getDomainName()
	{
		return m_domainName;
	}
	
	/**
	 * Lazily gets the Tortenex user principal.
	 * 
	 * @return The principal object.
	 */
	public final TortenexPrincipal getPrincipal()
	{
		// The lookup needs a current ApplicationContext that holds a "userDirectory" bean. If the
		// lookup fails, the field stays null and the next call tries again.
		if (m_principal == null)
		{
			ApplicationContext appContext = ApplicationContext.getCurrent();
			UserDirectoryImpl userDirectory = (UserDirectoryImpl) appContext.getSpringBean("userDirectory");
			
			try
			{
				m_principal = userDirectory.getUserPrincipal(getUsername(), getDomainName());
			}
			catch (DirectoryException ex)
			{
				throw new RuntimeException("Unable to retrieve the user principal from the user directory", ex);
			}
		}
		
		return m_principal;
	}
	
	/**
	 * Logs out the user and records the logout in the action log.
	 */
	private void logout()
	{
		// The principal is resolved before logging out so the action log can still name the user.
		// If this lookup throws, neither logout step runs.
		Principal principal = getPrincipal();
		try
		{
			doLogout();
			if (m_publicSecurityContext != null)
				m_publicSecurityContext.logout();
		}
		finally
		{
			// This runs in a finally block, so the action log records the logout even when a
			// logout step throws.
			if (principal != null)
				s_log.debug("Logged out user '" + principal + "'");
			ActionLog.logLogout(principal);
		}
	}
	
	/**
	 * This hook is meant to be overridden, for example to end a JAAS login. By default it does
	 * nothing.
	 */
	protected void doLogout(){
	}

	final AuthMethod getAuthMethod()
	{
		return m_authMethod;
	}
	
	/**
	 * Handler for HTTP session unbinding.
	 * 
	 * @param event The event information.
	 */
	public final void valueUnbound(HttpSessionBindingEvent event)
	{
		// The servlet container calls this when the context is removed from the session or the
		// session is invalidated or expires. That ends the user's login.
		logout();
	}
	
	/**
	 * Handler for HTTP session binding.
	 * 
	 * @param event The event information.
	 */
	public final void valueBound(HttpSessionBindingEvent event)
	{
	}
	
	@Override
	public String toString()
	{
		return LdapDomainName.formatIgnoringInternalDomain(m_username, m_domainName);
	}
	
	public long getCreationTime()
	{
		return m_creationTime;
	}
}
