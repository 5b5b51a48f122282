/*
 * Sets which LDAP configurations the LDAP user directory mode uses, and its sleep time. They are
 * stored together as one LdapProviderConfiguration under user-directory.ldap. run splits the
 * comma-separated references, checks each one against the security.ldap.ldap-config entries
 * through referencedLdapConfigExists, validates the sleep time, and then replaces the stored
 * value. Any failed check throws CommandException before anything is written. The
 * group-sync-enabled argument only produces a warning.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

@Command(name = "config-ldap-userdir",
	group = "userdir",
	properties = { "m_configFile", "m_bootstrapConfigFile", "m_ldapConfigs",
		"m_groupSynchronizationEnabled", "m_sleepTime" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigLdapUserDirectoryCommand")
public class ConfigLdapUserDirectoryCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(ConfigLdapUserDirectoryCommand.class.getName());

	// Inclusive upper bound for --sleep-time. run accepts 1 through this value and rejects 0,
	// negative values and anything larger.
	private static final int MAX_SLEEP_TIME = 10080;

	@CommandArgument(labels = { "-l", "--ldap-configs" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ldap-configs")
	private String m_ldapConfigs;

	@CommandArgument(labels = { "-s", "--group-sync-enabled" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.group-sync-enabled")
	private Boolean m_groupSynchronizationEnabled;

	@CommandArgument(labels = { "-t", "--sleep-time" }, flag = true, required = false, defaultValue = "60")
	@CommandArgumentHelp(sectionKey = "arg.sleep-time")
	private Integer m_sleepTime;

	public ConfigLdapUserDirectoryCommand(){}

	// Used when the command is built in code rather than from arguments. It sets the sleep time to
	// 60, the same value the --sleep-time argument declares as its default.
	public ConfigLdapUserDirectoryCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, String ldapConfigs) {
		super(configuration, bootstrapConfigFile);
		m_sleepTime = 60;
		m_ldapConfigs = ldapConfigs;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		if (StringUtil.isEmpty(m_ldapConfigs)) {
			throw new CommandException("No LDAP configuration references are specified");
		}

		LdapProviderConfiguration existingLdapConfig;
		try {
			// This value is read only by the listing block below, and the new configuration
			// written later takes nothing from it.
			existingLdapConfig = configProps.getValue("user-directory.ldap", LdapProviderConfiguration.class);
		}
		catch (ConfigurationException ce) {
			throw new CommandException("Error deserializing the LDAP User Directory mode configuration", ce);
		}

		// Print the existing configuration.
		// This block will be effectively unreachable since we
		// throw a CommandException if the --ldap-configs argument is empty
		if (StringUtil.isEmpty(m_ldapConfigs)) {
			System.out.println("LDAP User Directory mode configuration");
			if (existingLdapConfig == null) {
				System.out.println("No configuration found");
			}
			else {
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (String ldapConfig : existingLdapConfig.getLdapConfigs()) {
					if (first) {
						first = false;
					}
					else {
						sb.append(", ");
					}
					sb.append(ldapConfig);
				}
				System.out.println("LDAP configurations: " + sb.toString());
				System.out.println("LDAP group synchronization sleep time: " + existingLdapConfig.getSleepTime());
			}
			return false;
		}

		ArrayList<String> ldapConfigs = new ArrayList<String>();
		// Entries that StringUtil.isEmpty rejects are dropped and the rest are trimmed, so "a,,b "
		// becomes [a, b]. Duplicates are kept.
		for (String ldapConfig : m_ldapConfigs.split(",")) {
			if (!StringUtil.isEmpty(ldapConfig)) {
				ldapConfigs.add(ldapConfig.trim());
			}
		}

		if (ldapConfigs.size() == 0) {
			throw new CommandException("No valid LDAP configuration references are specified");
		}

		// Every reference is checked before the sleep time, so an unknown reference is reported
		// even when the sleep time is also out of range.
		for (String ldapConfig : ldapConfigs) {
			if (!referencedLdapConfigExists(ldapConfig, configProps)) {
				throw new CommandException("The referenced LDAP configuration does not exist: " + ldapConfig
						+ "\nPlease first create the LDAP configuration using the 'create-ldap-config' command");
			}
		}

		if (m_groupSynchronizationEnabled != null) {
			System.err.println("Warning: the --group-sync-enabled argument is deprecated and will be ignored\n" +
					"Please use the config-ldap-group-sync command to enable or disable group synchronization for each LDAP configuration instead");
		}

		// For example, the default of 60 passes this check, while 0 or 10081 lead to the range
		// error below.
		if (m_sleepTime > 0 && m_sleepTime <= MAX_SLEEP_TIME) {

			// Built fresh from the parsed list and the sleep time, so it replaces the whole stored
			// value instead of merging with the existing one.
			LdapProviderConfiguration ldapConfig = new LdapProviderConfiguration(ldapConfigs, m_sleepTime);
			try {
				configProps.setProperty("user-directory.ldap", ldapConfig);
			}
			catch (ConfigurationException ce) {
				throw new CommandException("Error configuring the LDAP User Directory mode: " + ce.getMessage(), ce);
			}

			System.out.println("Successfully updated the configuration for the LDAP User Directory mode");
			return true;
		}
		else {
			throw new CommandException("The sleep time must be in the range [1, " + MAX_SLEEP_TIME + "]");
		}
	}

	// Scans the list for an exact match with String.equals on each id. It returns false right away
	// when the list is empty. The list is loaded again on every call, so run reads it once per
	// reference.
	private boolean referencedLdapConfigExists(String referenced, WritableConfigurationProperties configProps) {

		s_log.debug("Looking up the referenced LDAP configuration: " + referenced);

		List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
		if (ldapConfigs.size() == 0) {
			s_log.debug("No LDAP configurations could be found");
			return false;
		}

		for (LdapConfig ldapConfig : ldapConfigs) {
			if (referenced.equals(ldapConfig.getId())) {
				s_log.debug("Found the referenced LDAP configuration " + referenced);
				return true;
			}
		}

		s_log.debug("Could not find the referenced LDAP configuration " + referenced);
		return false;
	}
}
