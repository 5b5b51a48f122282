/*
 * Sets the library root path in the "library.external-storage.file-system-config" node, creating
 * the node when none is stored. A path other than empty or DEFAULT (in any case) must name a
 * directory, and a missing one is created together with its parents. The value is stored exactly
 * as given, including DEFAULT.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.library.LibraryFileStorageConfig;
import com.tortenex.server.util.StringUtil;

import java.io.File;

@Command(
		name = "config-library-external-file-storage", 
		group = "library", 
		properties = { "m_configFile", "m_bootstrapConfigFile", "m_path" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigExternalLibraryFileStorageCommand")
public class ConfigExternalLibraryFileStorageCommand extends AbstractConfiguratorCommand {

	private static final String CONFIG_NODE = "library.external-storage.file-system-config";

	@CommandArgument(
			labels = { "-p", "--path" }, 
			flag = true, 
			required = true)
	@CommandArgumentHelp(sectionKey = "arg.path")
	private String m_path;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		boolean updated = false;

		// get existing config
		LibraryFileStorageConfig fileStorageConfig = null;
		try {
			fileStorageConfig = configProps.getValue(CONFIG_NODE, LibraryFileStorageConfig.class);

		} catch (ConfigurationException exc) {
			throw new CommandException(exc);
		}

		if (fileStorageConfig == null) {
			// new config
			fileStorageConfig = new LibraryFileStorageConfig();
		}

		// check the path value unless it is DEFAULT; create the directory if it does not exist
		if (!StringUtil.isEmpty(m_path) && !"DEFAULT".equalsIgnoreCase(m_path)) {
			final File pathFile = new File(m_path);
			if (!pathFile.exists()) {
				// mkdirs creates any missing parent directories too; a false result means the
				// directory could not be created.
				if (!pathFile.mkdirs()) {
					throw new CommandException("The specified path " + m_path + " does not exist, and cannot be created");
				}
			} else if (!pathFile.isDirectory()) {
				throw new CommandException("The specified path " + m_path + " is not a directory");
			}
		}

		// Stored verbatim, without converting it to an absolute or canonical path.
		fileStorageConfig.setLibraryRootPath(m_path);
		
		try {
			configProps.setProperty(CONFIG_NODE, fileStorageConfig);
			// updated is set only after the write succeeds; a failed write throws instead.
			updated = true;
		} catch (ConfigurationException e) {
			throw new CommandException("Error: could not serialize the configuration");
		}

		if (updated) {
			System.out.println("Successfully updated the library configuration");
		} else {
			System.out.println("No updated needed to be done for the library configuration");
		}
		return updated;
	}
}
