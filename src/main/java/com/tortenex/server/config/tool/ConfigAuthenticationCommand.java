/*
 * Updates authentication settings: the auth method (with its JAAS application configuration for
 * BASIC), the default domain, and user/domain-name parsing. Each setting is written only when its
 * option is given. With --site-name every write goes through setSiteProperty, which targets that
 * site instead of the global section. After the writes, the LDAP configurations used for
 * authentication and the domain-name style are validated, and every validation failure is printed
 * as a warning rather than failing the command. The result is true only if at least one of the
 * three settings was written.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.config.XmlConverter;
import com.tortenex.server.ldap.DomainNameStyleValidator;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.ldap.LdapValidationException;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.util.StringUtil;

import org.jdom.Element;

/**
 * Configures the authentication method.
 */
@Command(name = "config-auth", group = "Authentication",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_authMethod", "m_databaseAuthSource",
		"m_ldapAuthSource", "m_windowsAuthSource", "m_customJaasAppConfig", "m_defaultDomain",
		"m_parseUserAndDomainName", "m_siteName"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigAuthenticationCommand")
public class ConfigAuthenticationCommand extends AbstractConfiguratorCommand {

	// Parsed by ConfiguredAuthMethod.parse. An unrecognised value becomes a CommandException that
	// lists the six accepted methods.
	@CommandArgument(labels = {"-a", "--auth-method"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.auth-method")
	private String m_authMethod;

	// The three boolean source flags and -j are mutually exclusive. For BASIC,
	// verifyConfigurationFlags requires exactly one of them.
	@CommandArgument(labels = {"-d", "--jaas-database"}, flag = true, hasExplicitValue = false, required = false,
		defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.database")
	private boolean m_databaseAuthSource;

	@CommandArgument(labels = {"-l", "--jaas-ldap"}, flag = true, hasExplicitValue = false, required = false,
		defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.ldap")
	private boolean m_ldapAuthSource;

	@CommandArgument(labels = {"-w", "--jaas-windows"}, flag = true, hasExplicitValue = false, required = false,
		defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.jaas.windows")
	private boolean m_windowsAuthSource;

	@CommandArgument(labels = {"-j", "--jaas-custom"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.jaas.custom")
	private String m_customJaasAppConfig;

	@CommandArgument(labels = {"-D", "--default-domain"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.default-domain")
	private String m_defaultDomain;

	// Boxed so that null means leave unchanged, which is distinct from an explicit false.
	@CommandArgument(labels = {"-p", "--parse-user-and-domain-name"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.parse-user-and-domain-name")
	private Boolean m_parseUserAndDomainName;

	@CommandArgument(labels = {"-s", "--site-name"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.site-name")
	private String m_siteName;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		boolean updated = false;

		// Decided once, so all three settings go to the same scope within one run.
		final boolean configSite = !StringUtil.isEmpty(m_siteName);
		if (!StringUtil.isEmpty(m_authMethod)) {
			ConfiguredAuthMethod authMethod;
			try {
				authMethod = ConfiguredAuthMethod.parse(m_authMethod);
			} catch (IllegalArgumentException e) {
				throw new CommandException("Error: invalid authentication method: '" + m_authMethod + "'\n"
					+ "Supported authentication methods values are: " + ConfiguredAuthMethod.BASIC_AUTH + ", "
					+ ConfiguredAuthMethod.CLIENT_CERT_AUTH + ", " + ConfiguredAuthMethod.NTLM_AUTH + ", "
					+ ConfiguredAuthMethod.KERBEROS_AUTH + ", " + ConfiguredAuthMethod.WEB_AUTH + " and "
					+ ConfiguredAuthMethod.EXTERNAL_AUTH, e);
			}

			String jaasAppConfig = null;
			// For BASIC, the chosen flag picks a fixed JAAS application name or the custom one.
			// For example, -d gives TortenexDBLogin and -j MyApp gives MyApp.
			if (authMethod == ConfiguredAuthMethod.BASIC_AUTH) {
				verifyConfigurationFlags();
				if (m_databaseAuthSource) {
					jaasAppConfig = "TortenexDBLogin";
				} else if (m_ldapAuthSource) {
					jaasAppConfig = "TortenexLDAP";
				} else if (m_windowsAuthSource) {
					jaasAppConfig = "TortenexWindows";
				} else if (!StringUtil.isEmpty(m_customJaasAppConfig)) {
					jaasAppConfig = m_customJaasAppConfig;
				} else {
					throw new CommandException("Error: when using the BASIC authentication method, "
						+ "the authentication source must also be specified. When not using the Tortenex "
						+ "Database (TortenexDBLogin), LDAP (TortenexLDAP) or Windows NT (TortenexWindows) "
						+ "authentication sources, a custom JAAS application configuration must be specified.");
				}

				try {
					if (configSite) {
						// configure the jaas application config at site level
						setSiteProperty(configProps, "security.basic.jaas-config", jaasAppConfig);
					} else {
						configProps.setProperty("security.basic.jaas-config", jaasAppConfig);
					}
				} catch (ConfigurationException e) {
					throw new CommandException(
						"Error configuring the JAAS application configuration: " + e.getMessage(), e);
				}
			} else {
				// For any other method, passing a JAAS source is an error rather than being
				// ignored. The exception is thrown before the auth method is written.
				if (m_databaseAuthSource || m_ldapAuthSource || m_windowsAuthSource
					|| !StringUtil.isEmpty(m_customJaasAppConfig)) {
					throw new CommandException("The JAAS application configuration can only be set when using the "
						+ ConfiguredAuthMethod.BASIC_AUTH + " authentication method");
				}
			}

			try {
				if (configSite) {
					// configure the  authentication method at site level
					setSiteProperty(configProps, "security.auth-method", authMethod,
						new ConfiguredAuthMethodXmlConverter());
				} else {
					configProps.setProperty("security.auth-method", authMethod, new ConfiguredAuthMethodXmlConverter());
				}
				// updated is set only after the auth method write succeeds; the JAAS write before
				// it does not set it on its own.
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error configuring the authentication method: " + e.getMessage(), e);
			}
		}

		if (!StringUtil.isEmpty(m_defaultDomain)) {
			try {
				if (configSite) {
					// configure the default domain at site level
					setSiteProperty(configProps, "security.default-domain", m_defaultDomain);
				} else {
					configProps.setProperty("security.default-domain", m_defaultDomain);
				}
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error setting the default domain: " + e.getMessage(), e);
			}
		}

		// Runs for both true and false. The error message says enabling or disabling to match the
		// value.
		if (m_parseUserAndDomainName != null) {
			try {
				if (configSite) {
					// configure parsing of user and domain names at site level
					setSiteProperty(configProps, "security.parse-user-and-domain-name", m_parseUserAndDomainName);
				} else {
					configProps.setProperty("security.parse-user-and-domain-name", m_parseUserAndDomainName);
				}
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error " + (m_parseUserAndDomainName.booleanValue() ? "enabling" : "disabling")
					+ " the parsing of user and domain names: " + e.getMessage(), e);
			}
		}

		// A failure to build the factory is printed and skips both validations below. It neither
		// changes the result nor undoes the writes.
		LdapConfigFactory ldapConfigFactory = null;
		try {
			ldapConfigFactory = new LdapConfigFactory(configProps, 1000L, 4);
		} catch (ServerInitializationException e) {
			// report the problem and continue
			System.err
				.println("One or more LDAP configurations used for authentication or the User Directory are not valid, "
					+ "preventing the validation of the updated authentication configuration: "
					+ e.getMessage());
		}

		if (ldapConfigFactory != null) {
			// Each authentication LDAP configuration is checked separately, so one with bad
			// context names produces a warning and the loop moves on to the next.
			for (LdapConfig ldapConfig : ldapConfigFactory.getAuthenticationLdapConfigs()) {
				try {
					LdapConfigFactory.validateContextNames(ldapConfig);
				} catch (LdapValidationException e) {
					// report the problem and continue
					System.err.println("Warning: the LDAP configuration " + ldapConfig.getId()
						+ " is used for authentication and contains one or more invalid context names");
				}
			}

			// The validator reads configProps after the writes above, so it checks the updated
			// settings. Its own findings go to standard error through setStandardError.
			try {
				DomainNameStyleValidator validator =
					new DomainNameStyleValidator(configProps, ldapConfigFactory);
				validator.setStandardError(System.err);
				validator.validate();
			} catch (ServerInitializationException e) {
				// report the problem and continue
				System.err.println("Error validating the updated authentication configuration: "
					+ e.getMessage());
			}
		}

		if (updated) {
			System.out.println("Successfully updated the authentication configuration");
		}
		// Validation failures never affect this value; false means none of the three options was
		// supplied.
		return updated;
	}

	// Reads the site's current configuration first to choose between adding and replacing. A key
	// with no value there is added (e.g. a site's first default domain); otherwise its value is
	// replaced. configProps is switched to the site for the write, and setSite(null) is called
	// after it.
	private Element setSiteProperty(WritableConfigurationProperties configProps, String key, Object value)
			throws ConfigurationException {
		final ConfigurationProperties siteConfigProps = getSiteConfiguration(m_siteName);
		configProps.setSite(m_siteName);
		Element setProperty;
		// value.getClass() is the lookup type, so the existing entry is read as the same class as
		// the new value.
		if (siteConfigProps.getValue(key, value.getClass()) == null) {
			setProperty = configProps.addProperty(key, value);
		} else {
			setProperty = configProps.setProperty(key, value);
		}
		configProps.setSite(null);
		return setProperty;
	}

	// Works like the other overload, but the converter both reads the existing site value and
	// serialises the new one. V extends T lets a subtype of the converter's type be written.
	private <T, V extends T> Element setSiteProperty(WritableConfigurationProperties configProps, String key,
			V value, XmlConverter<T> converter) throws ConfigurationException {
		final ConfigurationProperties siteConfigProps = getSiteConfiguration(m_siteName);
		configProps.setSite(m_siteName);
		Element setProperty;
		if (siteConfigProps.getValue(key, converter) == null) {
			setProperty = configProps.addProperty(key, value, converter);
		} else {
			setProperty = configProps.setProperty(key, value, converter);
		}
		configProps.setSite(null);
		return setProperty;
	}

	// Counts the JAAS source options given. For example, -d alone gives 1 and passes, while -d
	// with -l gives 2 and no flag gives 0, and both of those throw.
	private void verifyConfigurationFlags() {
		int argCount = 0;
		if (m_databaseAuthSource) {
			argCount++;
		}
		if (m_ldapAuthSource) {
			argCount++;
		}
		if (m_windowsAuthSource) {
			argCount++;
		}
		if (!StringUtil.isEmpty(m_customJaasAppConfig)) {
			argCount++;
		}

		if (argCount != 1) {
			throw new CommandException("Exactly one of the --jaas-database, --jaas-ldap, --jaas-windows "
				+ "and --jaas-custom flags must be specified");
		}
	}
}
