/*
 * Deletes one or more named JAAS application configurations from the "security.jaas" configuration
 * value and writes the changed value back. Names come from --name as a comma-separated list, and
 * each must exist. Removals happen on the in-memory JAASConfiguration, so nothing is written
 * unless all of them succeed.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;

import javax.security.auth.login.AppConfigurationEntry;

@Command(name = "remove-jaas-config", group = "JAAS", properties = {
		"m_configFile", "m_bootstrapConfigFile",
		"m_name"
})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JaasRemoveConfigCommand")
public class JaasRemoveConfigCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = { "-n", "--name" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	protected String m_name;

	public JaasRemoveConfigCommand() {
	}

	// Lets other code remove configurations without command-line parsing; the name may also be a
	// comma-separated list.
	public JaasRemoveConfigCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile,
			String name) {
		super(configuration, bootstrapConfigFile);
		m_name = name;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		// Verify that we got the name of the configuration to remove
		if (StringUtil.isEmpty(m_name)) {
			throw new CommandException("The name of the JAAS application configuration to remove must be specified");
		}

		JAASConfiguration jaasConfiguration;
		try {
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}

		// Find the JAAS application configurations requested
		ArrayList<String> names = new ArrayList<>();
		// Empty pieces are skipped and the rest trimmed, so "a,, b" removes a and b.
		for (String name : m_name.split(",")) {
			if (!StringUtil.isEmpty(name)) {
				names.add(name.trim());
			}
		}

		// Remove entries
		int updateCount = 0;
		for (String name : names) {
			AppConfigurationEntry[] entries = jaasConfiguration.getAppConfigurationEntry(name);
			// A name listed twice fails on its second pass, since the first pass already removed
			// it; e.g. "a,a" stops here with nothing saved.
			if (CollectionUtil.isEmpty(entries)) {
				throw new CommandException("The specified JAAS application configuration does not exist: " + name);
			}
			jaasConfiguration.removeAppConfigurationEntry(name);
			updateCount++;
		}

		// Write changes to authentication configuration
		try {
			configProps.setProperty("security.jaas", jaasConfiguration);
		} catch (ConfigurationException e) {
			throw new CommandException("Error updating the JAAS configuration", e);
		}

		// Plural only above one, e.g. "Successfully removed 1 JAAS application configuration".
		System.out.println("Successfully removed " + updateCount + " JAAS application configuration"
				+ (updateCount > 1 ? "s" : ""));
		return true;

	}
}
