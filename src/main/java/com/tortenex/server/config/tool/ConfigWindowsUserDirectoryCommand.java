/*
 * Replaces the Windows User Directory provider section with a domain list and an optional
 * synchronization policy. With no domains and neither a sleep time nor schedules, run just prints
 * the stored domains and sleep time; giving only a sleep time or schedules is an error. Otherwise
 * domains are split on commas and trimmed, the sleep time and schedules are validated as mutually
 * exclusive, and one of three WindowsProviderConfiguration constructors builds the section. That
 * section is written to user-directory.windows in a single setProperty call.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.userdir.win.WindowsProviderConfiguration;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;

@Command(
		name = "config-windows-userdir",
		group = "userdir",
		properties = { "m_configFile", "m_bootstrapConfigFile", "m_domains",
				"m_sleepTime", "m_synchronizationSchedules" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigWindowsUserDirectoryCommand")
public class ConfigWindowsUserDirectoryCommand extends AbstractConfiguratorCommand {

	// Upper bound for --sleep-time; a value outside 1..10080 is rejected before the section is
	// built.
	private static final int MAX_SLEEP_TIME = 10080;

	@CommandArgument(labels = { "-d", "--domains" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.domains")
	private String m_domains;

	@CommandArgument(labels = { "-t", "--sleep-time" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.sleep-time")
	private Integer m_sleepTime;

	@CommandArgument(labels = { "--schedules" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.schedules", autoDocument = false)
	private String m_synchronizationSchedules;

	public ConfigWindowsUserDirectoryCommand() {
	}

	public ConfigWindowsUserDirectoryCommand(
			WritableConfigurationProperties configuration,
			String bootstrapConfigFile) {
		super(configuration, bootstrapConfigFile);
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		if (StringUtil.isEmpty(m_domains)) {
			// Schedules are tested for null here but for emptiness later, so an empty --schedules
			// value without domains still counts as given and triggers the error.
			if (m_sleepTime == null && m_synchronizationSchedules == null) {
				final WindowsProviderConfiguration config;
				try {
					config = configProps.getValue("user-directory.windows",
							WindowsProviderConfiguration.class);
				} catch (ConfigurationException e) {
					throw new CommandException("Error deserializing the Windows User Directory mode configuration",
							e);
				}
				System.out.println("Windows User Directory mode configuration");
				final StringBuilder sb = new StringBuilder();
				// The first flag keeps a leading separator out of the list, so the domains A and B
				// print as "A, B".
				boolean first = true;

				for (String domain : config.getDomains()) {
					if (first) {
						first = false;
					} else {
						sb.append(", ");
					}
					sb.append(domain);
				}
				System.out.println("Domains: " + sb.toString());
				System.out.println("Sleep time: " + config.getSleepTime());
			} else {
				throw new CommandException("No domain names are specified");
			}
			return false;
		}

		// A DNS style, which is also the default when unset, only warns; the command still
		// continues.
		final DomainNameStyle domainNameStyle = configProps.getValue("user-directory.domain-name-style",
				DomainNameStyle.class, DomainNameStyle.DNS);
		if (domainNameStyle == DomainNameStyle.DNS) {
			System.err.println("Warning: The domain name style must be set to the NetBIOS format (can be set with config-userdir command and the --domain-name-style=\"netbios\" flag).");
		}

		final ArrayList<String> domains = new ArrayList<String>();
		// isEmpty is tested on the untrimmed piece, so "CORP,,SALES" skips the empty middle piece
		// and stores CORP and SALES. A dot only produces a warning.
		for (String domain : m_domains.split(",")) {
			if (!StringUtil.isEmpty(domain)) {
				if (domain.contains(".")) {
					System.err.println("Warning: the domain name " + domain.trim()
							+ " does not appear to be in the required NetBIOS domain name format.");
				}
				domains.add(domain.trim());
			}
		}

		// Reached when every piece is empty, for example with the value ",".
		if (domains.size() == 0) {
			throw new CommandException("No valid domains are specified");
		}

		final WindowsProviderConfiguration windowsConfig;
		if (m_sleepTime != null) {
			// The range check comes first, so a sleep time of 0 given together with schedules
			// reports the range error.
			if (m_sleepTime <= 0 || m_sleepTime > MAX_SLEEP_TIME) {
				throw new CommandException("The sleep time must be in the range [1, "
						+ MAX_SLEEP_TIME + "]");
			}
			if (!StringUtil.isEmpty(m_synchronizationSchedules)) {
				throw new CommandException("The sleep time and schedules arguments are mutually exclusive");
			}
			windowsConfig = new WindowsProviderConfiguration(domains,
					m_sleepTime.intValue());
		} else if (!StringUtil.isEmpty(m_synchronizationSchedules)) {
			// Uses the same comma splitting as the domains, and an input such as "," leaves no
			// schedule and fails.
			final ArrayList<String> schedules = new ArrayList<String>();
			for (String schedule : m_synchronizationSchedules.split(",")) {
				if (!StringUtil.isEmpty(schedule)) {
					schedules.add(schedule.trim());
				}
			}
			if (schedules.isEmpty()) {
				throw new CommandException("No valid synchronization schedules specified");
			}
			windowsConfig = new WindowsProviderConfiguration(domains, schedules);

		} else {
			// With neither a sleep time nor schedules, only the domains are passed to the
			// constructor.
			windowsConfig = new WindowsProviderConfiguration(domains);
		}

		// Written only after all argument checks pass, so a rejected argument leaves the stored
		// section unchanged.
		try {
			configProps.setProperty("user-directory.windows", windowsConfig);
		} catch (ConfigurationException e) {
			throw new CommandException("Error configuring the Windows User Directory mode: "
					+ e.getMessage(), e);
		}

		System.out.println("Successfully updated the configuration for the Windows User Directory mode");

		return true;
	}
}
