/*
 * Copies JAAS application configurations from a text file into the server's "security.jaas"
 * configuration value. run checks the file, parses it with JAASConfigurationParser into a map from
 * application name to login entries, and loads the stored JAASConfiguration. It then passes either
 * every parsed name or only the comma-separated names from --name to
 * importJAASApplicationConfiguration, which refuses to replace an existing application unless
 * --force is set. All changes are made on the in-memory object and written back with one
 * setProperty call after the loop, so any failure before that leaves the stored value untouched.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.config.parser.JAASConfigurationParser;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

@Command(name = "import-jaas-config", group = "JAAS", properties = {
		"m_configFile", "m_bootstrapConfigFile",
		"m_force",
		"m_jaasConfigFile", "m_name",
})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JaasImportConfigCommand")
public class JaasImportConfigCommand extends AbstractConfiguratorCommand {

	// Compared with Boolean.TRUE.equals, so a null value, as left by the programmatic constructor,
	// means no overwrite.
	@CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	protected Boolean m_force;

	@CommandArgument(labels = { "-j", "--jaas-config-file" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.jaas-config-file")
	private String m_jaasConfigFile;

	// Comma-separated application names; when empty, every application in the file is imported.
	@CommandArgument(labels = { "-n", "--name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.name")
	protected String m_name;

	public JaasImportConfigCommand() {
	}

	// Lets other code run the import without command-line parsing; m_force is not set here, so
	// existing applications are rejected unless it is assigned separately.
	public JaasImportConfigCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile,
			String jaasConfigFile, String name) {
		super(configuration, bootstrapConfigFile);
		m_jaasConfigFile = jaasConfigFile;
		m_name = name;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		// Validate JAAS application configuration config file
		if (StringUtil.isEmpty(m_jaasConfigFile)) {
			throw new CommandException("The --jaas-config-file parameter is missing");
		}
		File jaasConfigFile = new File(m_jaasConfigFile);
		// isFile is false both for a missing path and for a directory.
		if (!jaasConfigFile.isFile()) {
			throw new CommandException("The specified JAAS application configuration file does not exist: "
					+ jaasConfigFile.getAbsolutePath());
		}

		// Parse entries from file
		Map<String, List<AppConfigurationEntry>> appConfigs;
		// The file is decoded as UTF-8, and the reader is closed by try-with-resources even when
		// parsing fails.
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(jaasConfigFile), "UTF-8")) {
			JAASConfigurationParser parser = new JAASConfigurationParser(reader);
			appConfigs = parser.parse();
		} catch (IOException e) {
			throw new CommandException("Error reading data from JAAS application configuration file");
		}
		if (appConfigs.isEmpty()) {
			throw new CommandException("The given file does not contain any JAAS application configurations");
		}

		// Get JAAS configurations
		JAASConfiguration jaasConfiguration;
		try {
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}
		// Counts imports, not distinct names: with --force, "-n a,a" imports a twice and reports
		// 2; without it, the second a fails as already existing.
		int updateCount = 0;

		// Import all JAAS application configurations found in the file
		if (StringUtil.isEmpty(m_name)) {
			for (Map.Entry<String, List<AppConfigurationEntry>> entry : appConfigs.entrySet()) {
				ArrayList<AppConfigurationEntry> entries = new ArrayList<>(entry.getValue());
				importJAASApplicationConfiguration(entry.getKey(), entries, jaasConfiguration);
				updateCount++;
			}
		} else {
			// Import only the JAAS application configurations requested
			ArrayList<String> names = new ArrayList<>();
			// Empty pieces are skipped and the rest trimmed, so "a,, b" yields a and b.
			for (String name : m_name.split(",")) {
				if (!StringUtil.isEmpty(name)) {
					names.add(name.trim());
				}
			}
			for (String name : names) {
				List<AppConfigurationEntry> entries = appConfigs.get(name);
				if (CollectionUtil.isEmpty(entries)) {
					throw new CommandException("Error importing JAAS application configuration '" + name + "': "
							+ "it cannot be found within the specified JAAS application configuration file");
				}

				importJAASApplicationConfiguration(name, new ArrayList<>(entries), jaasConfiguration);
				updateCount++;
			}
		}

		// Write changes to authentication configuration
		try {
			// The whole JAASConfiguration is written back, including entries this import did not
			// touch.
			configProps.setProperty("security.jaas", jaasConfiguration);
		} catch (ConfigurationException e) {
			throw new CommandException("Error updating the JAAS configuration", e);
		}
		// An "s" is added for any count above one, e.g. "1 JAAS application configuration" but "3
		// JAAS application configurations".
		System.out.println("Successfully imported " + updateCount + " JAAS application configuration"
				+ (updateCount > 1 ? "s" : ""));
		return true;
	}

	private void importJAASApplicationConfiguration(String name, ArrayList<AppConfigurationEntry> entries,
			JAASConfiguration jaasConfiguration) {
		if (CollectionUtil.isEmpty(entries)) {
			throw new CommandException(
					"The specified JAAS application configuration does not exist in the specified file: " + name);
		}

		AppConfigurationEntry[] oldEntries = jaasConfiguration.getAppConfigurationEntry(name);
		if (!CollectionUtil.isEmpty(oldEntries)) {
			// Existing entries are replaced only with --force; otherwise the whole command stops
			// here and nothing is saved.
			if (!Boolean.TRUE.equals(m_force)) {
				throw new CommandException("Cannot import JAAS application configuration '" + name
						+ "' because it already exists. Use the --force flag to force an update.");
			} else {
				System.out.println("Updating the " + name + " JAAS application configuration");
			}
		} else {
			System.out.println("Importing the " + name + " JAAS application configuration");
		}

		jaasConfiguration.setAppConfigurationEntry(name, entries);
	}

}
