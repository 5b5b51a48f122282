/*
 * Sets the library import/export directory stored under "library.import-export-path". The value
 * "default" (in any case) is stored without touching the file system. Any other path must be an
 * existing directory or be creatable with mkdirs, or the command fails. The path is stored exactly
 * as typed, not made absolute.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * Sets the library import/export path.
 * 
 * 
 */
@Command(name = "config-import-export-directory", group = "library", properties = {
		"m_configFile", "m_bootstrapConfigFile", "m_path"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigImportExportPathCommand")
public class ConfigImportExportDirectoryCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(ConfigImportExportDirectoryCommand.class
			.getName());

	@CommandArgument(labels = { "-p", "--path" }, flag = true, required = false, defaultValue = "default")
	@CommandArgumentHelp(sectionKey = "arg.path", autoDocument = false)
	private String m_path;

	public ConfigImportExportDirectoryCommand() {
		super();
	}

	@Override
	protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {

		// "DEFAULT" also matches here, and in that case the literal string typed is what gets
		// stored.
		if (!"default".equalsIgnoreCase(m_path)) {
			final File path = new File(m_path);
			if (!path.exists()) {
				// mkdirs also creates missing parent directories; its false result is taken as a
				// failure, and the detailed path goes only to the debug log.
				if (!path.mkdirs()) {
					s_log.debug("The specified directory '" + m_path
							+ "' does not exist and cannot not be created.");
					throw new CommandException("The specified directory does not exist and cannot be created.");
				}
			} else if (path.isDirectory()) {
				// OK!
			} else {
				throw new CommandException("The specified directory is not a directory.");
			}
		}

		// Reached only for the default keyword or a confirmed or newly created directory; an
		// existing regular file was rejected above.
		configProps.setProperty("library.import-export-path", m_path);

		System.out.println("The library import/export path configured successfully.");

		return true;
	}

}
