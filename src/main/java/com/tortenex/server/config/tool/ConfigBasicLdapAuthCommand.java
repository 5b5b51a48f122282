/*
 * Sets which LDAP configurations back the "TortenexLDAP" JAAS login entries, and whether wildcard
 * domains are enabled for them. It reads the JAAS configuration from "security.jaas" and takes the
 * list of configuration ids from the -l argument, checking each against security.ldap.ldap-config,
 * or else from the entries already stored. The wildcard flag comes from -w, else from the first
 * stored entry, else defaults to true. Only when -l or -w was given are the entries rebuilt and
 * written back.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.ldap.LDAPLoginModule;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;

/**
 * Rewrites the "TortenexLDAP" JAAS entries, one LDAPLoginModule entry per referenced LDAP
 * configuration. A reference must already exist under security.ldap.ldap-config.
 */
@Command(
		name = "config-basic-ldap-auth",
		group = "Authentication",
		properties = {"m_configFile", "m_bootstrapConfigFile", "m_ldapConfigs", "m_enableWildcardDomain"}
		)
@CommandHelp(
		resourceBundle = "com.tortenex.server.config.tool.ConfigBasicLdapAuthCommand"
		)
public class ConfigBasicLdapAuthCommand extends AbstractConfiguratorCommand {
	private static Logger s_log = LogManager.getLogger(ConfigBasicLdapAuthCommand.class.getName());
	// Option keys inside each entry's options map; run reads them back from stored entries, so the
	// names written and read must stay the same.
	private static final String LDAP_CONFIG_OPTION = "ldapConfig";
	private static final String WILDCARD_DOMAIN_CONFIG_OPTION = "wildcardDomain";
	
	@CommandArgument(
			labels = {"-l", "--ldap-configs"},
			flag = true,
			required =  false
			)
	@CommandArgumentHelp(
			sectionKey = "arg.ldap-configs"
			)
	private String m_ldapConfigs;
	
	@CommandArgument(
			labels = {"-w", "--enable-wildcard-domain"},
			flag = true,
			required =  false
			)
	@CommandArgumentHelp(
			sectionKey = "arg.enable-wildcard-domain"
			)
	private Boolean m_enableWildcardDomain;
	
	public ConfigBasicLdapAuthCommand() {
		
	}
	
	// Leaves the wildcard flag null, so run keeps the stored wildcard value instead of overriding
	// it.
	public ConfigBasicLdapAuthCommand(
			WritableConfigurationProperties configProps,
			String bootstrapConfigFile,
			String ldapConfigs) {
		
		super(configProps, bootstrapConfigFile);
		if (StringUtil.isEmpty(ldapConfigs)) {
			throw new IllegalArgumentException("Invalid ldap configuration references: " + ldapConfigs);
		}
		m_ldapConfigs = ldapConfigs;
		m_enableWildcardDomain = null;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		
		// Stays false unless -l or -w was supplied; when false, run writes nothing.
		boolean updated = false;

		JAASConfiguration jaasConfiguration = null;
		try {
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}
		
		ArrayList<String> ldapConfigs = new ArrayList<String>();

		if (!StringUtil.isEmpty(m_ldapConfigs)) {
			// Splits on commas, drops tokens that StringUtil.isEmpty rejects and trims the rest,
			// so "primary, backup" becomes ["primary", "backup"].
			for (String ldapConfig : m_ldapConfigs.split(",")) {
				if (!StringUtil.isEmpty(ldapConfig)) {
					ldapConfigs.add(ldapConfig.trim());
				}
			}
			
			// Input such as "," yields no tokens (String.split drops trailing empty strings), so
			// this is rejected instead of writing an empty entry list.
			if (ldapConfigs.size() == 0) {
				throw new CommandException("No valid LDAP configuration references are specified.");
			}
			
			// Validate the ldap config references
			for (String ldapConfig : ldapConfigs) {
				// Every reference is checked before anything is changed, so one unknown id aborts
				// the command and leaves the configuration untouched.
				if (!referencedLdapConfigExists(ldapConfig, configProps)) {
					throw new CommandException("The referenced LDAP configuration does not exist: "
							+ ldapConfig + "\n"
							+ "Please first create the LDAP configuration using the 'create-ldap-config' command");
				}
			}
			
			updated = true;
			
		} else {
			// Attempt to find already configured ldap configuration
			AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry("TortenexLDAP");
			
			// Reuses the ids already stored, so a -w-only run keeps the same set of LDAP
			// configurations.
			if ((appConfigEntries != null) && (appConfigEntries.length > 0)) {
				for (AppConfigurationEntry appConfigEntry : appConfigEntries) {
					Map<String, String> options = (Map<String, String>) appConfigEntry.getOptions();
					String ldapConfig = options.get(LDAP_CONFIG_OPTION);
					ldapConfigs.add(ldapConfig);
				}
			}
		}
		
		
		// Used only when there is no -w argument and no stored entry; a stored entry without the
		// option parses as false.
		boolean enableWildcardDomain = true;
		if (m_enableWildcardDomain != null) {
			enableWildcardDomain = m_enableWildcardDomain;
			updated = true;
		} else {
			// Attempt to get already configured value
			AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry("TortenexLDAP");
			if ((appConfigEntries != null) && (appConfigEntries.length > 0)) {
				// Only the first entry is read, because every entry is written with the same
				// wildcard value.
				Map<String, String> options = (Map<String, String>) appConfigEntries[0].getOptions();
				enableWildcardDomain = Boolean.parseBoolean(options.get(WILDCARD_DOMAIN_CONFIG_OPTION));
			}
		}
		
		if (updated) {
			
			// JAAS configuration
			
			AppConfigurationEntry.LoginModuleControlFlag controlFlag = null;
			// A single configuration is REQUIRED, so its login must succeed; with several, each is
			// SUFFICIENT and the first one that succeeds is enough under JAAS rules. For example,
			// "primary,backup" gives two SUFFICIENT entries.
			if (ldapConfigs.size() == 1) {
				controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
			} else {
				controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
			}
			
			ArrayList<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>();
			for (String ldapConfig : ldapConfigs) {
				HashMap<String,String> options = new HashMap<String,String>();
				options.put(LDAP_CONFIG_OPTION, ldapConfig);
				// The boolean is stored as a string such as "true" and read back with
				// Boolean.parseBoolean.
				options.put(WILDCARD_DOMAIN_CONFIG_OPTION, "" + enableWildcardDomain);
				
				AppConfigurationEntry entry =
					new AppConfigurationEntry(LDAPLoginModule.class.getName(), controlFlag, options);
				entries.add(entry);
			}
			
			// Replaces every stored "TortenexLDAP" entry with the rebuilt list, in the order the
			// ids were given.
			jaasConfiguration.setAppConfigurationEntry("TortenexLDAP", entries);
			try {
				configProps.setProperty("security.jaas", jaasConfiguration);
			} catch (ConfigurationException e) {
				throw new CommandException("Error updating the JAAS configuration: " + e.getMessage(), e);
			}
		}
		
		System.out.println("Successfully updated the configuration for the LDAP authentication source");
		return updated;
	}
	
	// Returns true when an id in security.ldap.ldap-config exactly equals the reference; the
	// comparison is case-sensitive, and an empty list gives false.
	private boolean referencedLdapConfigExists(String ldapConfigId,
			WritableConfigurationProperties configProps)
	{
		s_log.debug("Looking up the referenced LDAP configuration: " + ldapConfigId);
		
		List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
		if (ldapConfigs.size() == 0) {
			s_log.debug("No LDAP configurations could be found");
			return false;
		}
		
		for (LdapConfig ldapConfig : ldapConfigs) {
			if (ldapConfigId.equals(ldapConfig.getId())) {
				s_log.debug("Found the referenced LDAP configuration " + ldapConfigId);
				return true;
			}
		}
		s_log.debug("Could not find the referenced LDAP configuration " + ldapConfigId);
		
		return false;
	}
}
