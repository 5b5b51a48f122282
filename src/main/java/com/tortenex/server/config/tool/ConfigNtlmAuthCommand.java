/*
 * Writes the NTLM authentication settings, either globally or as overrides for one server, into
 * the writable configuration from command-line arguments. run rejects a call that carries no
 * arguments, checks the log level and the extra m_jespaProperties, and warns when the user
 * directory still uses the DNS domain name style. It then sends control to configureGlobal when
 * --server is absent and to configureServer otherwise. Both paths read the current configuration
 * to decide which values may be omitted and when to prompt for the password. configureServer also
 * uses it to choose between adding and replacing each value.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Configure NTLM authentication method.
 */
@Command(name = "config-ntlm-auth", group = "Authentication",
	properties = { "m_configFile", "m_bootstrapConfigFile", "m_server", "m_domainName", "m_domainController", "m_accountName", "m_password",// 
		"m_dnsServers", "m_adSite", "m_dnsCacheTTL", "m_localhostNetbiosName", "m_connectionIdHeaderName", "m_logLevel", "m_jespaProperties", "m_domainTrustCacheValues" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigNtlmAuthCommand", sectionKeys = { "examples" })
public class ConfigNtlmAuthCommand extends AbstractConfiguratorCommand
{

	/**
	 * Create a new command instance.
	 */
	public ConfigNtlmAuthCommand()
	{
		super();
	}

	/**
	 * Create a new command instance with the specified arguments.
	 */
	public ConfigNtlmAuthCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, String domainName, String domainController, String accountName, String password,
			String dnsServers, String adSite, int dnsCacheTTL, String localhostNetbiosName, String connectionIdHeaderName, String domainTrustCacheValues)
	{
		// Used for programmatic setup. m_server, m_logLevel and m_jespaProperties keep their
		// defaults here, so run takes the global path. The int dnsCacheTTL is boxed, so it is
		// never null and dns-cache-ttl is always written.
		super(configuration, bootstrapConfigFile);

		m_domainName = domainName;
		m_domainController = domainController;
		m_accountName = accountName;
		m_password = password;
		m_dnsServers = dnsServers;
		m_adSite = adSite;
		m_dnsCacheTTL = dnsCacheTTL;
		m_localhostNetbiosName = localhostNetbiosName;
		m_connectionIdHeaderName = connectionIdHeaderName;
		m_domainTrustCacheValues = domainTrustCacheValues;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		// Every argument is tested for absence, so a bare invocation shows usage instead of
		// writing nothing. m_jespaProperties starts as an empty map, which makes an emptiness test
		// enough when -P is not given.
		if (StringUtil.isEmpty(m_domainName) && StringUtil.isEmpty(m_domainController) && StringUtil.isEmpty(m_accountName) && StringUtil.isEmpty(m_password) && StringUtil.isEmpty(m_dnsServers)
				&& StringUtil.isEmpty(m_adSite) && m_dnsCacheTTL == null && StringUtil.isEmpty(m_localhostNetbiosName) && StringUtil.isEmpty(m_connectionIdHeaderName)
				&& StringUtil.isEmpty(m_domainTrustCacheValues) && m_logLevel == null && CollectionUtil.isEmpty(m_jespaProperties))
		{
			throw new CommandUsageException();
		}

		// Verify arguments
		if ((m_logLevel != null) && (m_logLevel < 0))
			throw new CommandException("The value supplied with --log-level must be a non-negative integer.");
		// Rejects extra properties whose keys are already covered by dedicated arguments, before
		// any value is written.
		if (!CollectionUtil.isEmpty(m_jespaProperties))
			validateProperties(m_jespaProperties);

		// The style is read with DNS as the default, so an unset style also triggers the warning.
		// The warning does not stop the command.
		DomainNameStyle domainNameStyle = configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);
		if (domainNameStyle == DomainNameStyle.DNS)
			System.err.println(
					"Warning: The domain name style must be set to the NetBIOS domain name format (can be set with config-userdir command and the --domain-name-style=\"netbios\" flag).");

		// An empty or missing --server means the global configuration is edited. Any other value
		// selects per-server overrides.
		if (StringUtil.isEmpty(m_server))
		{
			return configureGlobal(configProps);
		}
		else
		{
			return configureServer(configProps);
		}
	}

	// Validates the domain, account and password arguments against the global configuration and
	// writes each supplied value with setProperty. Returns true on success; a
	// ConfigurationException becomes a CommandException.
	private boolean configureGlobal(WritableConfigurationProperties configProps) throws CommandException
	{
		try
		{
			/* Retrieve the current global configuration */
			ConfigurationProperties globalConfigProps = getServerConfiguration(null);

			// Validate and update the mutually exclusive arguments --domain-name and --domain-controller, and --account-name.
			if (!StringUtil.isEmpty(m_domainName) && !StringUtil.isEmpty(m_domainController))
			{
				throw new CommandException("The --domain-name and --domain-controller arguments are mutually exclusive");
			}
			// A stored dns-domain lets both arguments be omitted, so a later run can change only,
			// for example, --password.
			if ((StringUtil.isEmpty(m_domainName)) && (StringUtil.isEmpty(m_domainController)) && StringUtil.isEmpty(globalConfigProps.getString("security.ntlm.dns-domain")))
			{
				throw new CommandException("One of the --domain-name and --domain-controller arguments must be specified");
			}
			if (!StringUtil.isEmpty(m_domainName))
			{
				// The domain name and the domain controller share the dns-domain key.
				// resolve-dns-domain records which kind of value it holds: true for a domain name,
				// false for a controller.
				configProps.setProperty("security.ntlm.dns-domain", m_domainName);
				configProps.setProperty("security.ntlm.resolve-dns-domain", true);
			}
			if (!StringUtil.isEmpty(m_domainController))
			{
				configProps.setProperty("security.ntlm.dns-domain", m_domainController);
				configProps.setProperty("security.ntlm.resolve-dns-domain", false);
			}
			if (StringUtil.isEmpty(m_accountName))
			{
				if (StringUtil.isEmpty(globalConfigProps.getString("security.ntlm.service-account-name")))
				{
					throw new CommandException("The service account name must be specified using the --account-name argument");
				}
			}
			else
			{
				configProps.setProperty("security.ntlm.service-account-name", m_accountName);
			}

			// The user is prompted only when neither the argument nor a stored password exists. If
			// a password is already stored and none is given, the stored one stays untouched.
			if ((StringUtil.isEmpty(m_password)) && StringUtil.isEmpty(globalConfigProps.getString("security.ntlm.service-account-password")))
			{
				// Prompt for password.
				m_password = PromptUtil.promptForPassword("NTLM service account password: ", true, "--password");
				if (StringUtil.isEmpty(m_password))
				{
					throw new CommandException("The service account password must be specified using the --password argument");
				}
			}
			if (!StringUtil.isEmpty(m_password))
			{
				// The password is written through a CredentialTransformXmlAdapter instead of as a
				// plain string value.
				CredentialTransformXmlAdapter ctfXmlAdapter = new CredentialTransformXmlAdapter();
				configProps.setProperty("security.ntlm.service-account-password", m_password, ctfXmlAdapter);
			}

			// Update other optional arguments
			if (!StringUtil.isEmpty(m_dnsServers))
				configProps.setProperty("security.ntlm.dns-servers", m_dnsServers);

			if (!StringUtil.isEmpty(m_adSite))
				configProps.setProperty("security.ntlm.ad-site", m_adSite);

			// The TTL is an Integer, so null means not supplied. 0 is a real value and is written.
			if (m_dnsCacheTTL != null)
				configProps.setProperty("security.ntlm.dns-cache-ttl", m_dnsCacheTTL);

			// The value is accepted but never stored. The warning goes both to the console and to
			// the log.
			if (!StringUtil.isEmpty(m_localhostNetbiosName))
			{
				String msg = "The --localhost-netbios-name parameter is deprecated (due to Microsoft patch KB3002657) and will be ignored.";
				System.err.println("Warning: " + msg);
				s_log.warn(msg);
			}

			if (!StringUtil.isEmpty(m_connectionIdHeaderName))
				configProps.setProperty("security.ntlm.connection-id-header-name", m_connectionIdHeaderName);

			if (!StringUtil.isEmpty(m_domainTrustCacheValues))
				configProps.setProperty("security.ntlm.domain-trust-cache-values", m_domainTrustCacheValues);

			if (m_logLevel != null)
				configProps.setProperty("security.ntlm.log-level", m_logLevel);

			if (!CollectionUtil.isEmpty(m_jespaProperties))
			{
				// setProperty with an empty string returns the element for the key, and the
				// key/value entries are then appended under it.
				Element jespaPropertiesElement = configProps.setProperty("security.ntlm.jespa-properties", "");
				serializeProperties(jespaPropertiesElement, m_jespaProperties);
			}
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error storing the NTLM authentication service configuration: " + e.getMessage(), e);
		}

		System.out.println("Successfully updated the NTLM authentication method configuration");
		return true;
	}

	// Same validation as the global path, but each write targets m_server. A key that already has
	// a value in the server's view of the configuration is replaced with setProperty; otherwise it
	// is added with addProperty.
	private boolean configureServer(WritableConfigurationProperties configProps) throws CommandException
	{
		try
		{
			/* Retrieve the current configuration of the specified server */
			ConfigurationProperties serverConfigProps = getServerConfiguration(m_server);

			// Set the server for which config data is to be updated.
			configProps.setLocalSever(m_server);

			// Validate and update the mutually exclusive arguments --domain-name and --domain-controller, and --account-name.
			if (!StringUtil.isEmpty(m_domainName) && !StringUtil.isEmpty(m_domainController))
			{
				throw new CommandException("The --domain-name and --domain-controller arguments are mutually exclusive");
			}
			if ((StringUtil.isEmpty(m_domainName)) && (StringUtil.isEmpty(m_domainController)) && StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.dns-domain")))
			{
				throw new CommandException("One of the --domain-name and --domain-controller arguments must be specified");
			}
			if (!StringUtil.isEmpty(m_domainName))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.dns-domain")))
				{
					// The dns-domain and resolve-dns-domain keys follow the same branch, so the
					// pair is either added together or replaced together.
					configProps.addProperty("security.ntlm.dns-domain", m_domainName);
					configProps.addProperty("security.ntlm.resolve-dns-domain", true);
				}
				else
				{
					configProps.setProperty("security.ntlm.dns-domain", m_domainName);
					configProps.setProperty("security.ntlm.resolve-dns-domain", true);
				}
			}
			if (!StringUtil.isEmpty(m_domainController))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.dns-domain")))
				{
					configProps.addProperty("security.ntlm.dns-domain", m_domainController);
					configProps.addProperty("security.ntlm.resolve-dns-domain", false);
				}
				else
				{
					configProps.setProperty("security.ntlm.dns-domain", m_domainController);
					configProps.setProperty("security.ntlm.resolve-dns-domain", false);
				}
			}
			if (StringUtil.isEmpty(m_accountName))
			{
				// If not specified, a global value must already be defined.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.service-account-name")))
				{
					throw new CommandException("The service account name must be specified either globally or for a specific server");
				}
			}
			else
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.service-account-name")))
				{
					configProps.addProperty("security.ntlm.service-account-name", m_accountName);
				}
				else
				{
					configProps.setProperty("security.ntlm.service-account-name", m_accountName);
				}
			}

			// The prompt rule matches the global path. Here an empty result reports that the
			// password may be set globally or per server.
			if ((StringUtil.isEmpty(m_password)) && StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.service-account-password")))
			{
				// Prompt for password.
				m_password = PromptUtil.promptForPassword("NTLM service account password: ", true, "--password");
				if (StringUtil.isEmpty(m_password))
				{
					throw new CommandException("The service account password must be specified either globally or for a specific server");
				}
			}
			if (!StringUtil.isEmpty(m_password))
			{
				CredentialTransformXmlAdapter ctfXmlAdapter = new CredentialTransformXmlAdapter();

				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.service-account-password")))
				{
					configProps.addProperty("security.ntlm.service-account-password", m_password, ctfXmlAdapter);
				}
				else
				{
					configProps.setProperty("security.ntlm.service-account-password", m_password, ctfXmlAdapter);
				}
			}

			// Update other optional arguments
			if (!StringUtil.isEmpty(m_dnsServers))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.dns-servers")))
				{
					configProps.addProperty("security.ntlm.dns-servers", m_dnsServers);
				}
				else
				{
					configProps.setProperty("security.ntlm.dns-servers", m_dnsServers);
				}
			}

			if (!StringUtil.isEmpty(m_adSite))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.ad-site")))
				{
					configProps.addProperty("security.ntlm.ad-site", m_adSite);
				}
				else
				{
					configProps.setProperty("security.ntlm.ad-site", m_adSite);
				}
			}

			if (m_dnsCacheTTL != null)
			{
				// Update if overridden. Otherwise, add.
				if (serverConfigProps.getInteger("security.ntlm.dns-cache-ttl") == null)
				{
					configProps.addProperty("security.ntlm.dns-cache-ttl", m_dnsCacheTTL);
				}
				else
				{
					configProps.setProperty("security.ntlm.dns-cache-ttl", m_dnsCacheTTL);
				}
			}

			if (!StringUtil.isEmpty(m_localhostNetbiosName))
			{
				String msg = "The --localhost-netbios-name parameter is deprecated and will be ignored.";
				System.err.println("Warning: " + msg);
				s_log.warn(msg);
			}

			if (!StringUtil.isEmpty(m_connectionIdHeaderName))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.connection-id-header-name")))
				{
					configProps.addProperty("security.ntlm.connection-id-header-name", m_connectionIdHeaderName);
				}
				else
				{
					configProps.setProperty("security.ntlm.connection-id-header-name", m_connectionIdHeaderName);
				}
			}

			if (!StringUtil.isEmpty(m_domainTrustCacheValues))
			{
				// Update if overridden. Otherwise, add.
				if (StringUtil.isEmpty(serverConfigProps.getString("security.ntlm.domain-trust-cache-values")))
				{
					configProps.addProperty("security.ntlm.domain-trust-cache-values", m_domainTrustCacheValues);
				}
				else
				{
					configProps.setProperty("security.ntlm.domain-trust-cache-values", m_domainTrustCacheValues);
				}
			}

			if (m_logLevel != null)
			{
				// Update if overridden. Otherwise, add.
				if (serverConfigProps.getInteger("security.ntlm.log-level") == null)
				{
					configProps.addProperty("security.ntlm.log-level", m_logLevel);
				}
				else
				{
					configProps.setProperty("security.ntlm.log-level", m_logLevel);
				}
			}

			if (!CollectionUtil.isEmpty(m_jespaProperties))
			{
				Element jespaPropertiesElement;
				// Update if it already exists. Otherwise, add.
				if (serverConfigProps.getElement("security.ntlm.jespa-properties") == null)
				{
					jespaPropertiesElement = configProps.addProperty("security.ntlm.jespa-properties", "");
				}
				else
				{
					jespaPropertiesElement = configProps.setProperty("security.ntlm.jespa-properties", "");
				}
				serializeProperties(jespaPropertiesElement, m_jespaProperties);
			}
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error storing the NTLM authentication service configuration: " + e.getMessage(), e);
		}

		System.out.println("Successfully updated the configuration for the NTLM authentication method");
		return true;
	}

	// Collects every key of JESPA_ARG_MAP that the user also passed through -P, prints one error
	// per key with its argument, then throws. For example, -P service.password=x prints that
	// 'service.password' is set by using --password. Keys are matched exactly as HashMap lookups
	// match them.
	private void validateProperties(Map<String, String> properties) throws CommandException
	{
		Map<String, String> invalidMap = new HashMap<String, String>();
		for (String key : JESPA_ARG_MAP.keySet())
		{
			if (properties.keySet().contains(key))
			{
				invalidMap.put(key, JESPA_ARG_MAP.get(key));
			}
		}
		if (!CollectionUtil.isEmpty(invalidMap))
		{
			for (Map.Entry<String, String> e : invalidMap.entrySet())
			{
				System.err.println("Error: the '" + e.getKey() + "' Jespa parameter is set by using the argument " + e.getValue() + ".");
			}
			throw new CommandException("Encountered custom Jespa properties that should be configured by command arguments.");
		}
	}

	// Appends one entry element per map entry, holding a key child and a value child. For {a=1} it
	// produces entry/key "a" and entry/value "1". The order follows the map's iteration order.
	private void serializeProperties(Element propertiesElement, Map<String, String> properties)
	{
		properties.entrySet().forEach((e) -> {
			Element entryElement = new Element("entry");
			propertiesElement.addContent(entryElement);
			entryElement.addContent(new Element("key").setText(e.getKey()));
			entryElement.addContent(new Element("value").setText(e.getValue()));
		});
	}

	// An empty value selects the global configuration in run.
	@CommandArgument(labels = { "-S", "--server" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.server")
	private String m_server;

	// Cannot be combined with --domain-controller. Both arguments write dns-domain.
	@CommandArgument(labels = { "-d", "--domain-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.domain-name", autoDocument = false)
	private String m_domainName;

	@CommandArgument(labels = { "-D", "--domain-controller" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.domain-controller", autoDocument = false)
	private String m_domainController;

	@CommandArgument(labels = { "-a", "--account-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.account-name", autoDocument = false)
	private String m_accountName;

	// configureGlobal and configureServer may overwrite this field with a prompted value.
	@CommandArgument(labels = { "-p", "--password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.password", autoDocument = false)
	private String m_password;

	@CommandArgument(labels = { "-n", "--dns-servers" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.dns-servers")
	private String m_dnsServers;

	@CommandArgument(labels = { "-s", "--ad-site" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ad-site")
	private String m_adSite;

	@CommandArgument(labels = { "-t", "--dns-cache-ttl" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.dns-cache-ttl")
	private Integer m_dnsCacheTTL;

	// The argument is hidden from help. When it is given, the command only prints and logs a
	// warning.
	@CommandArgument(labels = { "-l", "--localhost-netbios-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "", hidden = true)
	private String m_localhostNetbiosName;

	@CommandArgument(labels = { "-i", "--connection-id-header-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.connection-id-header-name")
	private String m_connectionIdHeaderName;

	@CommandArgument(labels = { "-C", "--domain-trust-cache-values" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.domain-trust-cache-values")
	private String m_domainTrustCacheValues;

	// Checked in run to be zero or greater before anything is written.
	@CommandArgument(labels = { "-L", "--log-level" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.log-level")
	private Integer m_logLevel;

	// Filled from -P. It is initialised empty so that the emptiness checks never see null when the
	// flag is absent.
	@CommandArgument(labels = { "-P" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.jespa-properties")
	private HashMap<String, String> m_jespaProperties = new HashMap<String, String>();

	// Maps each reserved property key to the argument that must be used for it. validateProperties
	// uses this map to reject duplicates and to name the right argument in the error.
	private static final HashMap<String, String> JESPA_ARG_MAP = new HashMap<String, String>()
	{
		{
			put("bindstr", "--domain-name");
			put("authority.dns.names.resolve", "--domain-name or --dns-server");
			put("service.acctname", "--account-name");
			put("service.password", "--password");
			put("dns.site", "--ad-site");
			put("dns.servers", "--dns-servers");
			put("dns.cache.ttl", "--dns-cache-ttl");
			put("log.level", "--log-level");
			put("domain.trust.cache.values", "--domain-trust-cache-values");
		}
	};

	private static Logger s_log = LogManager.getLogger(ConfigNtlmAuthCommand.class);
}
