/*
 * Writes a server configuration stored in the database to a file, either the one named by a hash
 * or the current one. run first checks the target path: anything that exists but is not a regular
 * file is refused, and an existing regular file is refused unless the force flag is set. It then
 * takes the pooling data source from the superclass and reads the configuration through
 * DatabaseConfigurationProvider. It passes the configuration to a FileConfigurationProvider bound
 * to the absolute export path. Configuration errors surface as CommandException, and a success
 * line goes to standard output.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.File;

import org.apache.logging.log4j.Logger;

/**
 * Represents the "export-config" command in the configuration tool.
 */
@Command(name = "export-config", group = "serverconf",
         properties = { "m_force",
                        "m_bootstrapConfigFile",
                        "m_toolPassword",
                         "m_hash",
                         "m_exportFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ExportCommand")
public class ExportCommand extends AbstractDatabaseCommand {
	@SuppressWarnings("unused")
	private static Logger s_log = LogManager.getLogger(ExportCommand.class.getName());

	@CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;

	@CommandArgument(labels = "export file", required = false, defaultValue = "configuration.xml")
	@CommandArgumentHelp(sectionKey = "arg.export")
	private String m_exportFile;

	// Defaults to the empty string, which run treats as a request to export the current
	// configuration rather than a specific hash.
	@CommandArgument(labels = {"-h", "--hash"}, flag = true, required = false, defaultValue = "")
	@CommandArgumentHelp(sectionKey = "arg.hash")
	private String m_hash;


	public ExportCommand() {
	}

	// Unlike the command-line path, this constructor requires a hash, so an instance built here
	// always exports that exact configuration and never falls back to the current one.
	public ExportCommand(String bootstrapConfigFile, String toolPassword, boolean force, String hash, String exportFile) {
		super(bootstrapConfigFile, toolPassword);
        if(StringUtil.isEmpty(hash)) {
            throw new CommandException("The hash cannot be null or empty");
        }
		m_force = force;
		m_hash = hash;
		m_exportFile = exportFile;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[name=");
		sb.append(getName());
		sb.append(", bootstrapConfigFile='");
		sb.append(getBootstrapConfigFile());
		// The password is masked so that printing or logging the command never shows it.
		sb.append("', toolPassword=*****");
		sb.append(", exportFile='");
		sb.append(m_exportFile);
		sb.append("', force=");
		sb.append(m_force);
        sb.append("', hash=");
        sb.append(m_hash);
        sb.append("]");
		return sb.toString();
	}

	@Override
	public void run() throws CommandException {
		File exportFile = new File(m_exportFile);
		String exportPath = exportFile.getAbsolutePath();
		// Directories and other non-regular entries are rejected here, before any database work
		// starts.
		if (exportFile.exists() && !exportFile.isFile()) {
			throw new CommandException("The specified export file " + exportPath + " already exists, but is not a normal file");
		}
		if (exportFile.isFile() && !m_force) {
			throw new CommandException("The specified export file " + exportPath + " already exists (use the --force flag to overwrite the existing file)");
		}
		// The check runs before writing so the log can say whether an existing file is about to be
		// overwritten.
		if (exportFile.isFile()) {
			String msg = "Exporting the server configuration in the database to the file " + exportPath + " (overwriting existing file)";
			s_log.debug(msg);
		} else {
			String msg = "Exporting the server configuration in the database to the file " + exportPath;
			s_log.debug(msg);
		}

		PoolingDataSource dataSource = getPoolingDataSource();
		try {
			DatabaseConfigurationProvider dbProvider = new DatabaseConfigurationProvider(dataSource);
			FileConfigurationProvider fileProvider = new FileConfigurationProvider(exportPath);
            // With no hash the current configuration is looked up, and a null result stops the
            // export with "No configuration found".
            if(StringUtil.isEmpty(m_hash)) {
                String currentConfiguration = dbProvider.determineCurrentConfiguration();
                if(currentConfiguration == null) {
                    throw new CommandException("No configuration found");
                }
                fileProvider.saveConfiguration(dbProvider.loadConfiguration(currentConfiguration), null);
            } else {
                fileProvider.saveConfiguration(dbProvider.loadConfiguration(m_hash), null);
            }
		} catch (ConfigurationException e) {
			// The original exception is kept as the cause and its message is prefixed.
			throw new CommandException("Error exporting the server configuration from the database: " + e.getMessage(), e);
		}

		System.out.println("Successfully exported the server configuration to file " + exportPath);
	}
}
