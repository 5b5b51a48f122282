/*
 * Reads the JAAS configuration and the options of its TortenexDBLogin entry, and warns that
 * --parse-user-and-domain-name is deprecated and ignored. Writing back, which rebuilds the entry
 * and stores security.jaas, is guarded by the updated flag. The method returns that flag.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.dblogin.DBLoginModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;

@Command(name = "config-basic-database-auth", group = "Authentication",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_parseUserAndDomainName"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigBasicDatabaseAuth")
public class ConfigBasicDatabaseAuth extends AbstractConfiguratorCommand {

	private static final Logger s_log = LogManager.getLogger(ConfigBasicDatabaseAuth.class.getName());

	@CommandArgument(labels = {"-p", "--parse-user-and-domain-name"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.parse-user-and-domain-name")
	private Boolean m_parseUserAndDomainName;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		boolean updated = false;

		final JAASConfiguration jaasConfiguration;
		try {
			// An unreadable JAAS section is reported as a corrupt configuration file and stops the
			// command before anything else runs.
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration.", e);
		}
		Map<String, String> options = null;
		// Options are copied from the first TortenexDBLogin entry, so existing settings survive
		// when the entry is rebuilt. With no entry, they start empty.
		AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry("TortenexDBLogin");
		if (appConfigEntries == null || appConfigEntries.length == 0) {
			options = new HashMap<>();
		} else {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) appConfigEntries[0].getOptions();
			options = new HashMap<>(map);
		}

		// Any explicit value, true or false, triggers only the warning; the value itself is not
		// stored anywhere.
		if (m_parseUserAndDomainName != null) {
			final String msg = "The --parse-user-and-domain-name argument is deprecated and will be ignored"
				+ "\nPlease use the config-auth command to set the global configuration "
				+ "property instead.";
			System.err.println("Warning: " + msg);
			s_log.warn(msg);
		}

		if (updated) {
			// The entry is rebuilt as a single REQUIRED DBLoginModule, replacing any other entries
			// under TortenexDBLogin.
			final ArrayList<AppConfigurationEntry> entries = new ArrayList<>();
			entries.add(new AppConfigurationEntry(DBLoginModule.class.getName(),
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options));

			// Replaces the entries under that name in the in-memory JAAS configuration. The
			// setProperty call then writes the whole JAAS configuration back into configProps.
			jaasConfiguration.setAppConfigurationEntry("TortenexDBLogin", entries);
			try {
				configProps.setProperty("security.jaas", jaasConfiguration);
			} catch (ConfigurationException e) {
				throw new CommandException("Error updating the JAAS configuration: " + e.getMessage(), e);
			}

			System.out.println("Successfully updated the configuration for the Tortenex Database authentication "
				+ "source");
		}
		return updated;
	}
}
