/*
 * Updates User Directory settings from optional arguments, each handled on its own in a fixed
 * order: provider mode (globally or for one named site), collapse-domains, safe-synchronization,
 * domain name style and the unsafe-style flag. Before setting the mode to LDAP or Windows, run
 * checks that the matching provider section already holds at least one LDAP config or domain; it
 * throws before anything is written if not. After the writes it builds an LDAP config factory from
 * the updated properties and runs the domain name style validator. Problems in that last step are
 * only printed, so they neither undo the writes nor change the returned flag, which is true when
 * any property was written.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.DomainNameStyleValidator;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.userdir.win.WindowsProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

@Command(
		name = "config-userdir",
		group = "userdir",
		properties = { "m_configFile", "m_bootstrapConfigFile", "m_mode",
				"m_collapseDomains", "m_safeSynchronization",
				"m_domainNameStyle", "m_unsafeDomainNameStyleAllowed",
				"m_siteName" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigUserDirectoryCommand")
public class ConfigUserDirectoryCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = { "-m", "--mode" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.mode", autoDocument = false)
	private String m_mode;

	@CommandArgument(labels = { "-C", "--collapse-domains" }, flag = true, hasExplicitValue = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.collapse-domains", autoDocument = false)
	private Boolean m_collapseDomains;

	@CommandArgument(labels = { "-S", "--safe-synchronization" }, flag = true, hasExplicitValue = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.safe-synchronization", autoDocument = false)
	private Boolean m_safeSynchronization;

	@CommandArgument(labels = { "-s", "--domain-name-style" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.domain-name-style", autoDocument = false)
	private String m_domainNameStyle;

	@CommandArgument(labels = { "-u", "--unsafe-domain-name-style-allowed" }, flag = true, hasExplicitValue = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.unsafe-domain-name-style-allowed", autoDocument = false)
	private Boolean m_unsafeDomainNameStyleAllowed;

	@CommandArgument(labels = { "-n", "--site-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.site-name")
	private String m_siteName;

	public ConfigUserDirectoryCommand() {
	}

	public ConfigUserDirectoryCommand(
			WritableConfigurationProperties configuration,
			String bootstrapConfigFile) {
		super(configuration, bootstrapConfigFile);
	}

	// Lets a caller preset the mode instead of parsing --mode. Every other argument field stays
	// null, so run changes only the provider mode and then runs the validation step.
	public ConfigUserDirectoryCommand(
			WritableConfigurationProperties configuration,
			String bootstrapConfigFile, String mode) {
		super(configuration, bootstrapConfigFile);
		m_mode = mode;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		boolean updated = false;
		ConfigurationProperties siteConfigProps = null;
		// Decides below whether the mode is written in a site scope or globally.
		final boolean configSite = !StringUtil.isEmpty(m_siteName);

		// A null or empty mode skips parsing, validation and writing of the provider.
		if (!StringUtil.isEmpty(m_mode)) {
			UserDirectoryMode mode = null;

			try {
				mode = UserDirectoryMode.parse(m_mode);
			} catch (IllegalArgumentException e) {
				throw new CommandException("Invalid User Directory mode argument: "
						+ m_mode, e);
			}

			// Only LDAP and Windows are checked against their provider sections; any other parsed
			// mode is written without such a check.
			if (mode == UserDirectoryMode.LDAP) {
				validateLdapUserDirectoryConfiguration(configProps);
			} else if (mode == UserDirectoryMode.WINDOWS) {
				validateWindowsUserDirectoryConfiguration(configProps);
			}

			try {
				if (configSite) {
					// The site's own properties are read only to learn whether that site already
					// has a provider entry.
					siteConfigProps = getSiteConfiguration(m_siteName);

					// setSite scopes the next writes to that site and is reset to null afterwards,
					// so the later settings in this method go to the global scope.
					configProps.setSite(m_siteName);
					// addProperty is used when the site lacks the key and setProperty when it
					// already has one.
					if (siteConfigProps.getString("user-directory.provider") == null) {
						configProps.addProperty("user-directory.provider",
								mode);
					} else {
						configProps.setProperty("user-directory.provider",
								mode);
					}

					configProps.setSite(null);

				} else {
					configProps.setProperty("user-directory.provider", mode);
				}
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error configuring the User Directory mode: "
						+ e.getMessage(), e);
			}
		}

		if (m_collapseDomains != null) {
			try {
				configProps.setProperty("user-directory.collapse-domains",
						m_collapseDomains);
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error setting the collapse domains flag: "
						+ e.getMessage(), e);
			}
		}

		if (m_safeSynchronization != null) {
			try {
				configProps.setProperty("user-directory.safe-synchronization",
						m_safeSynchronization);
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error setting the safe synchronization flag: "
						+ e.getMessage(), e);
			}
		}

		if (!StringUtil.isEmpty(m_domainNameStyle)) {
			try {
				// The old style defaults to DNS when unset. Setting DNS for the first time
				// therefore prints no warning, while any other style does.
				final DomainNameStyle oldDomainNameStyle = configProps.getValue(
						"user-directory.domain-name-style",
						DomainNameStyle.class, DomainNameStyle.DNS);
				final DomainNameStyle newDomainNameStyle = DomainNameStyle.parse(m_domainNameStyle);
				// The style is written and updated becomes true even when the new value equals the
				// old one.
				configProps.setProperty("user-directory.domain-name-style",
						newDomainNameStyle);
				updated = true;

				// The warning is only advisory; nothing here changes existing users or groups.
				if (oldDomainNameStyle != newDomainNameStyle) {
					System.out.println("Warning: Domain name style switched to "
								+ newDomainNameStyle
								+ " - if the User Directory already contains any users or groups, their domains might need to be updated using the 'switch-domain-name-style' command");
					System.out.println("Warning: When updating the domain names in the database through running the 'switch-domain-name-style' command, make sure to shut down all servers before importing the new server configuration and running the 'switch-domain-name-style' command"
										+ "to prevent database inconsistencies");
				}
			} catch (ConfigurationException e) {
				throw new CommandException("Error setting the domain name style: "
						+ e.getMessage(), e);
			}
		}

		if (m_unsafeDomainNameStyleAllowed != null) {
			try {
				configProps.setProperty(
						"user-directory.unsafe-domain-name-style-allowed",
						m_unsafeDomainNameStyleAllowed);
				updated = true;
			} catch (ConfigurationException e) {
				throw new CommandException("Error setting the unsafe domain name style allowed flag: "
						+ e.getMessage(), e);
			}
		}

		// The factory reads configProps after all writes above, so validation sees the new values.
		// If building it fails, the message goes to standard error and validation is skipped.
		LdapConfigFactory ldapConfigFactory = null;
		try {
			ldapConfigFactory = new LdapConfigFactory(configProps,
					1000L,
					4);
		} catch (ServerInitializationException e) {
			System.err.println("One or more LDAP configurations used for authentication or the User Directory are not valid, preventing the validation of the updated User Directory configuration: "
					+ e.getMessage());
		}

		if (ldapConfigFactory != null) {
			try {
				DomainNameStyleValidator validator = new DomainNameStyleValidator(
						configProps, ldapConfigFactory);
				// The validator reports its findings directly to standard error.
				validator.setStandardError(System.err);
				validator.validate();
			} catch (ServerInitializationException e) {
				System.err.println("Error validating the updated User Directory configuration: "
						+ e.getMessage());
			}
		}

		if (updated) {
			System.out.println("Successfully updated the User Directory configuration");
		}

		return updated;
	}

	// Deserializes the current user-directory.ldap section. Either a deserialization error or an
	// empty LDAP config list aborts the mode change.
	private void validateLdapUserDirectoryConfiguration(
			WritableConfigurationProperties configProps) {
		LdapProviderConfiguration config;
		try {
			config = configProps.getValue("user-directory.ldap",
					LdapProviderConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("Cannot set the User Directory mode to LDAP, because the current LDAP User Directory mode configuration is not valid",
					e);
		}
		if (CollectionUtil.isEmpty(config.getLdapConfigs())) {
			throw new CommandException("Cannot set the User Directory mode to LDAP, because the current LDAP User Directory mode is not configured");
		}
	}

	// Deserializes the current user-directory.windows section. Either a deserialization error or
	// an empty domain list aborts the mode change.
	private void validateWindowsUserDirectoryConfiguration(
			WritableConfigurationProperties configProps) {
		WindowsProviderConfiguration config;
		try {
			config = configProps.getValue("user-directory.windows",
					WindowsProviderConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("Cannot set the User Directory mode to Windows, because the current Windows User Directory mode configuration is not valid",
					e);
		}
		if (CollectionUtil.isEmpty(config.getDomains())) {
			throw new CommandException("Cannot set the User Directory mode to Windows, because the current Windows User Directory mode is not configured");
		}
	}
}
