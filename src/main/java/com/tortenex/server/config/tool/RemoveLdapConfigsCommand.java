/*
 * Removes one or more LDAP configurations by id and cleans up what refers to them. It drops the
 * matching entries from security.ldap, removes the TortenexLDAP JAAS login entries whose
 * ldapConfig option names a removed id, and removes the ids from the LDAP user directory provider.
 * An unknown id aborts before anything is written; warnings are printed, not thrown, when
 * authentication or the user directory is left pointing at no LDAP configuration.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.ldap.LDAPLoginModule;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;

@Command(name = "remove-ldap-config", group = "ldap", properties = {
		"m_configFile", "m_bootstrapConfigFile", "m_ldapConfigs" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.RemoveLdapConfigsCommand")
public class RemoveLdapConfigsCommand extends AbstractConfiguratorCommand {
	private static final Logger s_log = LogManager.getLogger(RemoveLdapConfigsCommand.class.getName());

	// Positional argument holding the comma-separated ids.
	@CommandArgument(labels = { "LDAP configuration ids" }, flag = false, required = true)
	@CommandArgumentHelp(sectionKey = "arg.ldap-configs")
	protected String m_ldapConfigs;

	public RemoveLdapConfigsCommand() {
	}

	/**
	 * @param configuration The configuration to modify.
	 * @param bootstrapConfigFile Location of the bootstrap configuration.
	 * @param ldapConfigId Comma-separated ids of the LDAP configurations to remove.
	 */
	public RemoveLdapConfigsCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, String ldapConfigId) {
		super(configuration, bootstrapConfigFile);
		m_ldapConfigs = ldapConfigId;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{

		ArrayList<String> ldapConfigIds = new ArrayList<String>();

		// Splitting "ldap1,,  ldap2" skips the empty piece and trims the rest, giving [ldap1,
		// ldap2].
		if (!StringUtil.isEmpty(m_ldapConfigs)) {
			for (String ldapConfig : m_ldapConfigs.split(",")) {
				if (!StringUtil.isEmpty(ldapConfig)) {
					ldapConfigIds.add(ldapConfig.trim());
				}
			}
		}

		// Also reached when the argument holds only commas, such as ",,".
		if (ldapConfigIds.size() == 0) {
			throw new CommandException("No valid ldapConfigs are specified");
		}

		// removing specified LDAP config entries
		List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
		// All removals happen on the in-memory list first; removeLdapConfig throws for an unknown
		// id before any property is changed.
		for (String ldapConfigId : ldapConfigIds) {
			removeLdapConfig(ldapConfigId, ldapConfigs);
		}

		try {
			// The whole security.ldap property is removed and each remaining LdapConfig is added
			// back in list order, which rewrites the ldap-config entries without the removed ones.
			configProps.removeProperty("security.ldap");
		}
		catch (ConfigurationException e) {
			throw new CommandException("Error updating the LDAP configurations: cannot remove the old LDAP configuration entries", e);
		}
		
		for (LdapConfig ldapConfig : ldapConfigs) {
			try {
				configProps.addProperty("security.ldap.ldap-config", ldapConfig);
			}
			catch (ConfigurationException e) {
				throw new CommandException("Error updating the LDAP configurations: cannot add the new LDAP configuration entries", e);
			}
		}
	
		// updating JAAS entry properly if any

		JAASConfiguration jaasConfig;
		
		try {
			// A failure here is reported as a corrupt file, but by this point the LDAP entries
			// have already been rewritten.
			jaasConfig = configProps.getValue("security.jaas", JAASConfiguration.class);
		}
		catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}

		// iterating AppConfigurationEntries to find if there are any that should be removed 
		AppConfigurationEntry[] appConfigEntries = jaasConfig.getAppConfigurationEntry("TortenexLDAP");
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and its
		// iterator cannot remove.
		ArrayList<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>(Arrays.asList(appConfigEntries));
		
		// When TortenexLDAP has no entries, the JAAS configuration is left as it is.
		if (!CollectionUtil.isEmpty(entries)) {

			Iterator<AppConfigurationEntry> iter = entries.iterator();
			while (iter.hasNext()) {
				AppConfigurationEntry entry = iter.next();
				Map<String, String> optionsMap = (Map<String, String>) entry.getOptions();
				// The ldapConfig option ties a JAAS entry to an LDAP configuration id; entries
				// without it are kept.
				String ldapConfig = optionsMap.get("ldapConfig");
				
				if (!StringUtil.isEmpty(ldapConfig)) {
					for (String ldapConfigId: ldapConfigIds) {
						if (ldapConfig.equals(ldapConfigId)) {
							iter.remove();
						}
					}
				}
			}
			
			// updating control flag for the modified set of ldap configs 
			AppConfigurationEntry.LoginModuleControlFlag controlFlag;
			// The flag depends on how many entries are left: of three entries with one removed,
			// two remain and both become SUFFICIENT; with one left it becomes REQUIRED. When none
			// remain the flag is unused.
			if (entries.size() == 1) {
				controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
			}
			else {
				controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
			}
			
			ArrayList<AppConfigurationEntry> entriesToSave = new ArrayList<AppConfigurationEntry>();
			
			for (AppConfigurationEntry entry : entries) {
				// Each kept entry is rebuilt with the LDAPLoginModule class and the new flag,
				// keeping its options.
				entriesToSave.add(new AppConfigurationEntry(LDAPLoginModule.class.getName(), controlFlag, entry.getOptions()));
			}
			
			// When no entry remains, there is a warning if basic authentication still points at
			// TortenexLDAP. A REQUIRED placeholder with an empty ldapConfig is then saved, so
			// TortenexLDAP is never stored with no entries.
			if (entries.size() == 0) {
				// The auth method is read through its XML converter; the warning fires only for
				// basic authentication whose JAAS configuration is TortenexLDAP.
				ConfiguredAuthMethod authMethod = configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
				String basicJaasConfig = configProps.getString("security.basic.jaas-config");
								
				if (authMethod == ConfiguredAuthMethod.BASIC_AUTH && "TortenexLDAP".equals(basicJaasConfig)) {
					String msg = "Removing the last LDAP configuration used for authentication: make sure to either create a new LDAP configuration or switch authentication method";
					System.err.println(msg);
					s_log.warn(msg);
				}
				
				// we have to set up an empty LDAP AppConfigurationEntry
				LinkedHashMap<String, String> defaultOptions = new LinkedHashMap<String, String>();
				defaultOptions.put("ldapConfig", "");
				defaultOptions.put("wildcardDomain", "true");
				entriesToSave.add(new AppConfigurationEntry(LDAPLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, defaultOptions));
			}
			
			// Replaces the whole TortenexLDAP entry list with the rebuilt one before saving the
			// JAAS configuration.
			jaasConfig.setAppConfigurationEntry("TortenexLDAP", entriesToSave);
			
			try {
				configProps.setProperty("security.jaas", jaasConfig);
			}
			catch (ConfigurationException e) {
				throw new CommandException("Error updating the JAAS configuration: " + e.getMessage(), e);
			}						
		}
		
		// updating LDAP user directory provider entry properly

		LdapProviderConfiguration providerConfig;
		
		try {
			providerConfig = configProps.getValue("user-directory.ldap", LdapProviderConfiguration.class);
		}
		catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the user directory configuration", e);
		}
		
		// The list from the provider is edited in place and set back straight after.
		List<String> referencedUserDirectoryConfigs = providerConfig.getLdapConfigs();
		
		if (!CollectionUtil.isEmpty(referencedUserDirectoryConfigs)) {
			for (String ldapConfigId : ldapConfigIds) {
				// List.remove(Object) drops the first equal id, so each removed configuration is
				// taken out of the provider's list; ids it does not list are ignored.
				referencedUserDirectoryConfigs.remove(ldapConfigId);
			}
		}
		
		providerConfig.setLdapConfigs(referencedUserDirectoryConfigs);
	
		// check if the LDAP user directory mode is switched on, but points to no LDAP configs
		if (referencedUserDirectoryConfigs.size() == 0) {
			UserDirectoryMode userDirectoryMode = configProps.getValue("user-directory.provider", UserDirectoryMode.class);
			if (userDirectoryMode == UserDirectoryMode.LDAP) {
				String msg = "Removing the last LDAP configuration used by the User Directory: make sure to either create a new LDAP configuration or switch User Directory mode";
				System.err.println(msg);
				s_log.warn(msg);
			}
		}
		
		try {
			configProps.setProperty("user-directory.ldap", providerConfig);
		}
		catch (ConfigurationException e) {
			throw new CommandException("Error updating the LDAP user directory configuration: " + e.getMessage(), e);
		}

		// Adds the plural s when more than one id was given, e.g. two ids print configurations.
		System.out.println("Successfully removed the specified LDAP configuration" + (ldapConfigIds.size() > 1 ? "s" : ""));
		return true;
	}

	// Removes the first LdapConfig whose id equals the given id and returns. CommandException is
	// thrown here without a throws clause, so it is unchecked and propagates out of run.
	private void removeLdapConfig(String ldapConfigId, List<LdapConfig> ldapConfigs) {
		
		Iterator<LdapConfig> iterator = ldapConfigs.iterator();
		while (iterator.hasNext()) {
			if (ldapConfigId.equals(iterator.next().getId())) {
				iterator.remove(); // using iterator.remove() instead of ldapConfigs.remove(ldapConfig) 
				return;
			}
		}

		throw new CommandException("Cannot remove LDAP configuration " + ldapConfigId + ", because it does not exist");
	}
}
