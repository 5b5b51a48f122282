/*
 * Sets the server's authentication method and, for BASIC only, the JAAS application configuration
 * used as its source; the command prints a deprecation notice first. run parses the method name
 * and compares it with the configured domain name style, printing warnings only, so a mismatch
 * never stops the command. It then checks the JAAS source options. BASIC needs exactly one of
 * database, LDAP, Windows or a custom name, and that choice is mapped to a configuration name.
 * Every other method must get none of them. The JAAS property is written before the method
 * property, so a failure on the second write can leave the first already stored.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.util.StringUtil;

/**
 * Implements the "set-auth-mode" command.
 */
@Command(
         name = "set-auth-mode",
         group = "Authentication",
         properties = { "m_configFile",
                       "m_bootstrapConfigFile",
                       "m_authMethod",
                       "m_databaseAuthSource",
                       "m_ldapAuthSource",
                       "m_windowsAuthSource",
                       "m_customJaasAppConfig" },
         hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetAuthenticationModeCommand")
public class SetAuthenticationModeCommand extends AbstractConfiguratorCommand
{
	@CommandArgument(labels = { "-a", "--auth-method" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.auth-method")
	private String m_authMethod;

	// A Boolean wrapper that run unboxes directly, so it depends on the "false" default being
	// applied when the flag is absent.
	@CommandArgument(labels = { "-d", "--jaas-database" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.database")
	private Boolean m_databaseAuthSource;

	@CommandArgument(labels = { "-l", "--jaas-ldap" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.ldap")
	private Boolean m_ldapAuthSource;

	@CommandArgument(labels = { "-w", "--jaas-windows" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.windows")
	private Boolean m_windowsAuthSource;

	// Free-form JAAS application configuration name; a null or empty value counts as not given in
	// every check below.
	@CommandArgument(labels = { "-j", "--jaas-custom" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.jaas.custom")
	private String m_customJaasAppConfig;

	// Protected

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		System.err.println("Warning: the set-auth-mode command is deprecated. " +
				"Use the config-auth command instead.");

		ConfiguredAuthMethod authMethod;

		try
		{
			// An unparseable name becomes a CommandException that lists the five supported method
			// values.
			authMethod = ConfiguredAuthMethod.parse(m_authMethod);
		}
		catch (IllegalArgumentException e)
		{
			throw new CommandException("Error: invalid authentication method: '" + m_authMethod + "'\n" + "Supported authentication methods values are: "
					+ ConfiguredAuthMethod.BASIC_AUTH + ", " + ConfiguredAuthMethod.CLIENT_CERT_AUTH + ", " + ConfiguredAuthMethod.NTLM_AUTH
					+ ", " + ConfiguredAuthMethod.KERBEROS_AUTH + " and " + ConfiguredAuthMethod.EXTERNAL_AUTH, e);
		}

		// A configuration without this property is treated as using the DNS style.
		DomainNameStyle domainNameStyle = configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);

		// Check if the domain name style is consistent with the authentication method
		if (domainNameStyle == DomainNameStyle.DNS)
		{
			// Under the DNS style, NTLM always warns, and BASIC warns only when the Windows source
			// was chosen.
			if ((authMethod == ConfiguredAuthMethod.NTLM_AUTH)
					|| (authMethod == ConfiguredAuthMethod.BASIC_AUTH && this.m_windowsAuthSource))
			{
				System.err.println("Warning: The domain name style must be set to the NetBIOS domain name"
						+ " format (can be set with config-userdir command and" + " the --domain-name-style=\"netbios\" flag).");
			}
		}
		else
		{
			// Under any non-DNS style, Kerberos gets a "must" warning and client certificates only
			// a recommendation; other methods print nothing.
			if (authMethod == ConfiguredAuthMethod.KERBEROS_AUTH)
			{
				System.err.println("Warning: The domain name style must be set to the DNS domain name format"
						+ " (can be set with config-userdir command and" + " the --domain-name-style=\"dns\" flag).");
			}
			else if (authMethod == ConfiguredAuthMethod.CLIENT_CERT_AUTH)
			{
				System.err.println("Warning: The recommended domain name style is the DNS domain name"
						+ " format (can be set with config-userdir command and"
						+ " the --domain-name-style=\"dns\" flag).");
			}
		}

		String jaasAppConfig = null;

		if (authMethod == ConfiguredAuthMethod.BASIC_AUTH)
		{
			// Counts the JAAS source options given; for example, -d with -l gives 2 and no option
			// gives 0, and both are rejected below.
			int argCount = 0;
			if (this.m_databaseAuthSource)
			{
				argCount++;
			}
			if (this.m_ldapAuthSource)
			{
				argCount++;
			}
			if (this.m_windowsAuthSource)
			{
				argCount++;
			}
			if (!StringUtil.isEmpty(this.m_customJaasAppConfig))
			{
				argCount++;
			}

			if (argCount != 1)
			{
				throw new CommandException("Exactly one of the --jaas-database"
						+ ", --jaas-ldap, --jaas-windows and --jaas-custom flags must be specified");
			}

			// The chosen source maps to a fixed JAAS configuration name; a custom name is stored
			// exactly as given.
			if (this.m_databaseAuthSource)
			{
				jaasAppConfig = "TortenexDBLogin";
			}
			else if (this.m_ldapAuthSource)
			{
				jaasAppConfig = "TortenexLDAP";
			}
			else if (this.m_windowsAuthSource)
			{
				jaasAppConfig = "TortenexWindows";
			}
			else if (!StringUtil.isEmpty(m_customJaasAppConfig))
			{
				jaasAppConfig = m_customJaasAppConfig;
			}
			else
			{
				throw new CommandException("Error: when using the BASIC authentication method, the authentication"
						+ " source must also be specified. When not using the Tortenex Database (TortenexDBLogin), LDAP (TortenexLDAP)"
						+ " or Windows NT (TortenexWindows) authentication sources, a custom JAAS application configuration must be specified.");
			}

			try
			{
				// The JAAS name is stored under "security.basic.jaas-config" before the method
				// itself is written.
				configProps.setProperty("security.basic.jaas-config", jaasAppConfig);
			}
			catch (ConfigurationException e)
			{
				throw new CommandException("Error configuring the JAAS application configuration: " + e.getMessage(), e);
			}
		}
		else
		{
			// For non-BASIC methods, any JAAS option is an error, raised before anything is
			// written.
			if (this.m_databaseAuthSource || this.m_ldapAuthSource
					|| this.m_windowsAuthSource || !StringUtil.isEmpty(this.m_customJaasAppConfig))
			{
				throw new CommandException("The JAAS application configuration can only be set when"
						+ " using the " + ConfiguredAuthMethod.BASIC_AUTH + " authentication method");
			}
		}

		try
		{
			// The parsed enum is stored through ConfiguredAuthMethodXmlConverter rather than as
			// the raw argument text.
			configProps.setProperty("security.auth-method", authMethod, new ConfiguredAuthMethodXmlConverter());
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error configuring the authentication method: " + e.getMessage(), e);
		}

		System.out.println("Successfully set the authentication method to: " + authMethod);
		return true;
	}
}
