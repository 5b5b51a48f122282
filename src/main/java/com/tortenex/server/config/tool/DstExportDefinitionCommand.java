/*
 * Writes the definition text of a named data source template to a file, which defaults to
 * template.xml. findTemplate locates the template element, and the command fails when it returns
 * null. A destination that exists but is not a regular file is always refused. An existing regular
 * file is only replaced when --force is given. The "definition" child text is written as UTF-8,
 * and the writer is closed in a finally block. The configuration itself is only read.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Provides command line support for exporting a data source template definition.
 */
@Command(
	name = "export-ds-template", group = "Information Services",
	properties = {"m_force", "m_configFile", "m_bootstrapConfigFile", "m_name", "m_templateDefinitionFile"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DstExportDefinitionCommand")
public class DstExportDefinitionCommand extends AbstractDstCommand {

	private static Logger s_log = LogManager.getLogger(DstExportDefinitionCommand.class.getName());
	

	@CommandArgument(labels = {"-n", "--name"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	private String m_name;

	// A relative path such as the default template.xml resolves against the process's working
	// directory.
	@CommandArgument(labels = "template definition file", required = false, defaultValue="template.xml")
	@CommandArgumentHelp(sectionKey = "arg.definition-file")
	private String m_templateDefinitionFile;

	@CommandArgument(labels = {"-f", "--force"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;

	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		Element template = findTemplate(configProps, m_name);
		if (template == null) {
			throw new CommandException("No data source template with that name exists");
		}
		
		// Check if destination file exists.
		File destinationFile = new File(m_templateDefinitionFile);
		String destinationPath = destinationFile.getAbsolutePath();
		// Covers paths such as directories, which are rejected even with --force.
		if (destinationFile.exists() && !destinationFile.isFile()) {
			throw new CommandException(
					"The specified destination file " + destinationPath +
					" already exists, but is not a normal file");
		}
		// --force only permits overwriting an existing regular file.
		if (destinationFile.isFile() && !m_force) {
			throw new CommandException(
					"The specified destination file " + destinationPath +
					" already exists (use the --force flag to overwrite the existing file)");
		}
		
		// Save the template definition to file.
		if (destinationFile.isFile()) {
			s_log.debug("Exporting the data source template definition for '" + m_name +
					"' to the file " + destinationPath + " (overwriting existing file)");
		} else {
			s_log.debug("Exporting the data source template definition for '" + m_name +
					"' to the file " + destinationPath);
		}
		OutputStreamWriter writer = null;
		try {
			// FileOutputStream truncates an existing file before writing, and the charset is named
			// so the output does not depend on the platform default.
			writer = new OutputStreamWriter(new FileOutputStream(destinationFile), "UTF-8");
			writer.write(template.getChildText("definition"));
			System.out.println("The definition for data source template '" + m_name + "' successfully exported to: " + 
					destinationFile.getCanonicalPath());	
		} catch (UnsupportedEncodingException e) {
			throw new CommandException("Error exporting the data source template definition: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CommandException("Error exporting the data source template definition: " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure alike; writer is still null if opening the
			// FileOutputStream threw.
			StreamUtil.close(writer);
		}
		
		// Returns false: this command leaves the configuration as it was, whereas the add, modify
		// and remove commands return true after changing it.
		return false;
	}
}
