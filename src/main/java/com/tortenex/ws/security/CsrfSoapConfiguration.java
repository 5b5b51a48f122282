package com.tortenex.ws.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.Version;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Specifies CSRF protection configuration parameters for SOAP services
 *
 */
public class CsrfSoapConfiguration
{
	/**
	 * Diagnostic messages below are logged at debug level, but the effective client version and
	 * the exempt-service sets are logged at info level.
	 */
	private static Logger s_log = LogManager.getLogger(CsrfSoapConfiguration.class.getName());

	/**
	 * <p>
	 * Configuration property that defines whether CSRF protection for SOAP services is enabled or disabled.
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_FOR_SOAP_ENABLED_DEFAULT
	 */
	public static final String CSRF_PROTECTION_FOR_SOAP_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.enabled";
	private final static boolean CSRF_PROTECTION_FOR_SOAP_ENABLED_DEFAULT = true;

	/**
	 * <p>
	 * Configuration property that defines whether CSRF protection for public SOAP services is enabled or disabled. Default value is false.
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_FOR_PUBLIC_SOAP_ENABLED_DEFAULT
	 */
	public static final String CSRF_PROTECTION_FOR_PUBLIC_SOAP_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.public-api-enabled";
	private final static boolean CSRF_PROTECTION_FOR_PUBLIC_SOAP_ENABLED_DEFAULT = false;

	/**
	 * <p>
	 * Configuration property that defines whether CSRF protection for SOAP services accessed by legacy clients is enabled or disabled.
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_FOR_LEGACY_SOAP_ENABLED_DEFAULT
	 */
	public static final String CSRF_PROTECTION_FOR_LEGACY_SOAP_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.legacy-clients-enabled";
	private final static boolean CSRF_PROTECTION_FOR_LEGACY_SOAP_ENABLED_DEFAULT = false;

	/**
	 * <p>
	 * Configuration property that defines version of the clients' technical version that fully supports cross-site request forgery (CSRF) protection.
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_DEFAULT
	 */
	public static final String CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.supported-client";

	/**
	 * <p>
	 * Default value of the technical version of the clients supporting the Tortenex CSRF protection.
	 * <p>
	 *
	 * @see #CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_CONFIGURATION_PROPERTY
	 */
	public static final String CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_DEFAULT = "21.0";

	/**
	 * <p>
	 * Base configuration property that defines legacy SOAP services that do not require CSRF protection
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#DEFAULT_UNPROTECTED_LEGACY_SERVICES
	 */
	public static final String CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_BASE_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.unprotected-legacy-services";

	/**
	 * <p>
	 * List configuration property that defines the actual legacy SOAP services that do not require CSRF protection
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_BASE_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#DEFAULT_UNPROTECTED_LEGACY_SERVICES
	 */
	public static final String CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_CONFIGURATION_PROPERTY = CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_BASE_CONFIGURATION_PROPERTY
			+ ".name";

	/**
	 * <p>
	 * List of legacy operations for services that do not require CSRF protection: 'LoginService.login', 'UserDirectoryService.getPrincipal' and
	 * 'UserDirectoryService.getGroupsRecursive'
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_BASE_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_CONFIGURATION_PROPERTY
	 */
	public static final String[] DEFAULT_UNPROTECTED_LEGACY_SERVICES = new String[] {"LoginService.login", "UserDirectoryService.getPrincipal",
			"UserDirectoryService.getGroupsRecursive"};

	/**
	 * <p>
	 * Base configuration property that defines SOAP services that do not require CSRF protection
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_SERVICES_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#DEFAULT_UNPROTECTED_SERVICES
	 */
	public static final String CSRF_PROTECTION_UNPROTECTED_SERVICES_BASE_CONFIGURATION_PROPERTY = "security.csrf-protection.soap.unprotected-services";

	/**
	 * <p>
	 * List configuration property that defines the actual SOAP services that do not require CSRF protection
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_SERVICES_BASE_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#DEFAULT_UNPROTECTED_SERVICES
	 */
	public static final String CSRF_PROTECTION_UNPROTECTED_SERVICES_CONFIGURATION_PROPERTY = CSRF_PROTECTION_UNPROTECTED_SERVICES_BASE_CONFIGURATION_PROPERTY
			+ ".name";

	/**
	 * <p>
	 * List of operations for all services that do not require CSRF protection: 'LoginService.login'
	 * </p>
	 *
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_SERVICES_BASE_CONFIGURATION_PROPERTY
	 * @see CsrfSoapConfiguration#CSRF_PROTECTION_UNPROTECTED_SERVICES_CONFIGURATION_PROPERTY
	 */
	public static final String[] DEFAULT_UNPROTECTED_SERVICES = new String[] {"LoginService.login"};

	/**
	 * Global switch. It gates every other protection flag in this class.
	 */
	private final boolean m_csrfProtectionEnabled;
	private final boolean m_csrfProtectionForSoapEnabled;
	private final boolean m_csrfProtectionForPublicSoapEnabled;
	private final Version m_supportedClientVersion;
	/**
	 * Holds the exemptions for legacy clients only. It is empty whenever legacy clients are
	 * protected.
	 */
	private final Set<ServiceName> m_unprotectedLegacyServices;
	/**
	 * Holds the exemptions for all clients. It is filled regardless of the enable flags.
	 */
	private final Set<ServiceName> m_unprotectedServices;

	/**
	 * Constructs CsrfSoapConfiguration objects
	 *
	 * @param configProps
	 *            Server configuration
	 */
	public CsrfSoapConfiguration(ConfigurationProperties configProps)
	{
		// Get the Cross-Site Request Forgery protection properties
		m_csrfProtectionEnabled = configProps.getBoolean("security.csrf-protection.enabled", true);
		s_log.debug("CSRF protection is " + (m_csrfProtectionEnabled ? "enabled" : "disabled"));

		// The SOAP flag can only be true when global protection is on. Turning off the global
		// property turns off SOAP protection even if the SOAP property is true.
		m_csrfProtectionForSoapEnabled = m_csrfProtectionEnabled
				&& configProps.getBoolean(CsrfSoapConfiguration.CSRF_PROTECTION_FOR_SOAP_CONFIGURATION_PROPERTY, true);
		s_log.debug("CSRF protection for SOAP services is " + (m_csrfProtectionForSoapEnabled ? "enabled" : "disabled"));

		// Chained to the SOAP flag, so public SOAP protection requires both the global and SOAP
		// flags. It defaults to false.
		m_csrfProtectionForPublicSoapEnabled = m_csrfProtectionForSoapEnabled
				&& configProps.getBoolean(CsrfSoapConfiguration.CSRF_PROTECTION_FOR_PUBLIC_SOAP_CONFIGURATION_PROPERTY, false);
		s_log.debug("CSRF protection for public SOAP services is " + (m_csrfProtectionForPublicSoapEnabled ? "enabled" : "disabled"));

		// If the property is unset, the supported version is "21.0".
		String supportedClientVersion = configProps.getString(CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_CONFIGURATION_PROPERTY,
				CSRF_PROTECTION_SUPPORTED_CLIENT_VERSION_DEFAULT);
		s_log.info("CSRF protection is fully supported by all clients with technical version " + supportedClientVersion + " and later");

		// Parse the client version at construction time
		m_supportedClientVersion = new Version(supportedClientVersion);

		// Determine whether legacy clients are protected as well
		boolean csrfProtectionForSoapEnabledForLegacyClients = m_csrfProtectionForSoapEnabled
				&& configProps.getBoolean(CSRF_PROTECTION_FOR_LEGACY_SOAP_CONFIGURATION_PROPERTY,
						Boolean.valueOf(CSRF_PROTECTION_FOR_LEGACY_SOAP_ENABLED_DEFAULT));
		s_log.debug("CSRF protection for SOAP services accessed by legacy clients is "
				+ (csrfProtectionForSoapEnabledForLegacyClients ? "enabled" : "disabled"));

		// Legacy exemptions are only collected when legacy clients are not protected. When they
		// are protected, no operation is exempt for them.
		if (!csrfProtectionForSoapEnabledForLegacyClients)
		{
			m_unprotectedLegacyServices = new HashSet<ServiceName>();

			// Initialize m_unprotectedLegacyServices
			List<String> unprotectedLegacyServices = configProps.getStringValues(CSRF_PROTECTION_UNPROTECTED_LEGACY_SERVICES_CONFIGURATION_PROPERTY);
			// A configured list replaces the defaults rather than adding to them. Configuring only
			// "Foo.bar" removes the default exemption for "LoginService.login" for legacy clients.
			if (CollectionUtil.isEmpty(unprotectedLegacyServices))
			{
				for (String serviceName : DEFAULT_UNPROTECTED_LEGACY_SERVICES)
				{
					m_unprotectedLegacyServices.add(new ServiceName(serviceName));
				}
			}
			else
			{
				for (String serviceName : unprotectedLegacyServices)
				{
					// Entries without a dot are skipped here because the ServiceName constructor
					// throws IllegalArgumentException for them. Skipping means one bad entry
					// cannot abort building the configuration.
					if (StringUtil.isEmpty(serviceName) || serviceName.indexOf(".") < 0)
					{
						s_log.warn("Ignoring invalid unprotected legacy SOAP service: '" + serviceName + "'");
						continue;
					}
					m_unprotectedLegacyServices.add(new ServiceName(serviceName));
				}
			}
			s_log.info("CSRF protection excludes the following services for legacy clients: " + CollectionUtil.toString(m_unprotectedLegacyServices));
		}
		else
		{
			// This set is immutable, unlike the HashSet in the other branch.
			m_unprotectedLegacyServices = Collections.emptySet();
		}

		// Initialize the m_unprotectedServices
		List<String> unprotectedServices = configProps.getStringValues(CSRF_PROTECTION_UNPROTECTED_SERVICES_CONFIGURATION_PROPERTY);

		m_unprotectedServices = new HashSet<ServiceName>();
		// The same replace-not-merge rule applies here. A configured list without
		// "LoginService.login" stops exempting login.
		if (CollectionUtil.isEmpty(unprotectedServices))
		{
			for (String serviceName : DEFAULT_UNPROTECTED_SERVICES)
			{
				m_unprotectedServices.add(new ServiceName(serviceName));
			}
		}
		else
		{
			for (String serviceName : unprotectedServices)
			{
				// This uses the same validity rule as ServiceName, so construction below cannot
				// throw for a dot-free entry.
				if (StringUtil.isEmpty(serviceName) || serviceName.indexOf(".") < 0)
				{
					s_log.warn("Ignoring invalid unprotected SOAP service: '" + serviceName + "'");
					continue;
				}
				m_unprotectedServices.add(new ServiceName(serviceName));
			}

		}
		s_log.info("CSRF protection is not enabled for the following services: " + CollectionUtil.toString(m_unprotectedServices));
	}

	public boolean isCsrfProtectionEnabled()
	{
		return m_csrfProtectionEnabled;
	}

	public boolean isCsrfProtectionForSoapEnabled()
	{
		return m_csrfProtectionForSoapEnabled;
	}

	public boolean isCsrfProtectionForPublicSoapEnabled()
	{
		return m_csrfProtectionForPublicSoapEnabled;
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<ServiceName> getUnprotectedLegacyServices()
	{
		return m_unprotectedLegacyServices;
	}

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Set<ServiceName> getUnprotectedServices()
	{
		return m_unprotectedServices;
	}

	public Version getSupportedClientVersion()
	{
		return m_supportedClientVersion;
	}
}
