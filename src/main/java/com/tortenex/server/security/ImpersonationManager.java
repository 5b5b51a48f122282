package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.config.AllowedHostsConfiguration;
import com.tortenex.server.security.config.ImpersonationConfiguration;
import com.tortenex.server.userdir.UserPrincipalImpl;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Manages user impersonation.
 */
public class ImpersonationManager
{
	/**
	 * The log used by this class.
	 */
	private static final Logger s_log = LogManager.getLogger(ImpersonationManager.class.getName());
	
	/**
	 * After the configuration-properties constructor, m_config is null when no impersonation
	 * settings exist. Access checks treat that as disabled.
	 */
	private final RoleManager m_roleManager;
	private final ImpersonationConfiguration m_config;
	private final AllowedHosts m_allowedHosts;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param configProps The provider of the security configuration.
	 * @param roleManager A role manager.
	 * 
	 * @throws ServerInitializationException If the impersonation configuration
	 *         cannot be read.
	 */
	public ImpersonationManager(ConfigurationProperties configProps, RoleManager roleManager) throws ServerInitializationException
	{
		try
		{
			m_roleManager = roleManager;

			m_config = configProps.getValue("security.impersonation", ImpersonationConfiguration.class);
			// Without a configuration, an empty default host configuration is used, so
			// m_allowedHosts is never null.
			AllowedHostsConfiguration hostsConfig = m_config != null ? m_config.getAllowedHostsConfig() : new AllowedHostsConfiguration();
			m_allowedHosts = new AllowedHosts(hostsConfig);
		
			// The warning is given only when impersonation is enabled and the host list accepts
			// every address.
			if (m_config != null && m_config.isEnabled() && m_allowedHosts.isOpen())
				s_log.warn("Potential security risk: the server is configured to allow impersonation from any host!");
		}
		catch (ConfigurationException e)
		{
			throw new ServerInitializationException("Error deserializing impersonation configuration", e);
		}
	}

	/**
	 * This constructor dereferences config, so config must not be null. Unlike the other
	 * constructor, it does not warn about an open host list.
	 */
	public ImpersonationManager(ImpersonationConfiguration config, RoleManager roleManager) throws ServerInitializationException {
		m_roleManager = roleManager;
		m_config = config;
		m_allowedHosts = new AllowedHosts(m_config.getAllowedHostsConfig());
	}

	void destroy()
	{
		s_log.debug("Destroying ImpersonationManager");
		// Releases the resources held by the allowed-hosts list. This is intended to be called
		// once, at shutdown.
		m_allowedHosts.destroy();
	}

	/**
	 * Gets the value of a flag indicating whether user impersonation is allowed.
	 * Impersonation requires the feature to be enabled, the request to come
	 * from an allowed host, a TLS connection if so configured, and the
	 * impersonating user to be an impersonator according to the role manager.
	 * 
	 * @param impersonator The impersonating user.
	 * @param request The HTTP servlet request.
	 * @return A flag that is <b>true</b> if user impersonation is allowed.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isImpersonationAllowed(UserPrincipalImpl impersonator, HttpServletRequest request)
	{
		// The checks run in order, and the first one that fails logs its reason and denies. The
		// role manager is asked only after every configuration and connection check has passed.
		if (m_config == null || !m_config.isEnabled())
		{
			s_log.warn("Impersonation not allowed, the feature is not enabled");
			return false;
		}
		
		String remoteAddr = request.getRemoteAddr();
		if (!m_allowedHosts.isHostAddressAllowed(remoteAddr))
		{
			s_log.warn("Impersonation not allowed from IP address " + remoteAddr);
			return false;
		}
		
		if (m_config.getRequireTLS() && !request.isSecure())
		{
			s_log.warn("Impersonation not allowed, requires a TLS connection");
			return false;
		}
		
		if (!m_roleManager.isImpersonator(impersonator))
		{
			s_log.warn("User " + impersonator + " is not permitted to impersonate other users");
			return false;
		}
		
		return true;
	}
	
	public boolean useCustomPostAuthenticationFilter()
	{
		return m_config != null && m_config.usePostAuthenticationFilter();
	}
}
