/*
 * Reads the Windows user-directory section from the configuration and prints the configured
 * domains, then the synchronization schedules or, when there are none, the sleep time. Last, it
 * prints whether the Windows provider is the active mode. A deserialization failure becomes a
 * CommandException, while an absent section only prints a warning to standard error. run returns
 * false on both non-throwing paths.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.win.WindowsProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;

import java.util.List;

@Command(name = "list-windows-userdir-config", group = "userdir", properties = { "m_configFile", "m_bootstrapConfigFile" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListWindowsUserDirectoryConfigCommand")
public class ListWindowsUserDirectoryConfigCommand extends AbstractConfiguratorCommand {

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		WindowsProviderConfiguration windowsProviderConfig;
		try {
			windowsProviderConfig = configProps.getValue("user-directory.windows", WindowsProviderConfiguration.class);
		}
		catch (ConfigurationException e) {
			throw new CommandException("Error deserializing the User Directory Windows NT mode configuration", e);
		}

		// When the section is absent, nothing else is printed, including the status line.
		if (windowsProviderConfig == null) {
			System.err.println("Warning: Could not find any User Directory Windows NT mode configuration");
		}
		else {
			// A missing list and an empty list are both reported as no domains configured.
			if (CollectionUtil.isEmpty(windowsProviderConfig.getDomains())) {
				System.out.println("Domains: No domains configured");
			}
			else {
				System.out.println("Domains: " + CollectionUtil.toString(windowsProviderConfig.getDomains(), true, false));
			}

			List<String> schedules = windowsProviderConfig.getSchedules();
			if (CollectionUtil.isEmpty(schedules)) {
				// No schedules, use sleep time instead
				System.out.println("Synchronization sleep time: " + windowsProviderConfig.getSleepTime());
			}
			else {
				System.out.println("Synchronization schedules: " + CollectionUtil.toString(schedules, true, false));
			}

			// Print state
			UserDirectoryMode mode = configProps.getValue("user-directory.provider", UserDirectoryMode.class);
			if (UserDirectoryMode.WINDOWS.equals(mode)) {
				System.out.println("Status: Active");
			}
			else {
				System.out.println("Status: Inactive");
			}
		}

		return false;
	}
}
