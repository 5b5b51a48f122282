/*
 * Loads the default server configuration XML bundled on the classpath and stamps its root with the
 * current server and configuration format versions. It optionally writes the result to an export
 * file and keeps the root element for getConfiguration. The export target is checked before
 * anything is parsed: an existing non-file path is rejected, and an existing file is overwritten
 * only with --force. getConfiguration returns null until run has parsed the resource.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The <code>create-default-config</code> command.
 */
@Command(
	name = "create-default-config",
	group = "serverconf",
	properties = {"m_force", "m_exportFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.CreateDefaultConfigCommand")
public class CreateDefaultConfigCommand extends AbstractCommand
{
	private static Logger s_log = LogManager.getLogger(CreateDefaultConfigCommand.class.getName());

	// Consulted only when the export path already exists as a regular file.
	@CommandArgument(labels = {"-f", "--force"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_force;

	// Defaults to configuration.xml on the command line. The constructor may pass null, which
	// skips exporting but still builds the cached configuration.
	@CommandArgument(labels = {"export file"}, required = false, defaultValue = "configuration.xml")
	@CommandArgumentHelp(sectionKey = "arg.export")
	private String m_exportFile;
	// Set by run and returned by getConfiguration; it stays null until run parses the resource.
	private Element m_defaultConfig;

	/**
	 * Creates a new command.
	 */
	public CreateDefaultConfigCommand()
	{
		// Intentionally empty.
	}

	/**
	 * Creates a new command.
	 * @param exportFile an optional export file
	 * @param force replace the file contents
	 */
	public CreateDefaultConfigCommand(String exportFile, boolean force)
	{
		m_exportFile = exportFile;
		m_force = force;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[name=");
		sb.append(getName());
		sb.append(", exportFile='");
		sb.append(m_exportFile);
		sb.append("', force=");
		sb.append(m_force);
		sb.append("]");

		return sb.toString();
	}

	@Override
	public void run() throws CommandException
	{
		// The path checks run before the resource is read, so a refused export does no parsing. An
		// existing directory always fails, and an existing file fails unless force is set.
		File exportFile = null;
		if(m_exportFile != null)
		{
			exportFile = new File(m_exportFile);
			String exportPath = exportFile.getAbsolutePath();

			// Check that we can write to the file
			if(exportFile.exists() && !exportFile.isFile())
			{
				throw new CommandException("The specified export file " + exportPath + " already exists, but is not a normal file");
			}

			if(exportFile.isFile() && !m_force)
			{
				throw new CommandException("The specified export file " + exportPath + " already exists (use the --force flag to overwrite the existing file)");
			}

			if(exportFile.isFile())
			{
				s_log.debug("Exporting the default server configuration to the file " + exportPath + " (overwriting existing file)");
			}
			else
			{
				s_log.debug("Exporting the default server configuration to the file " + exportPath);
			}
		}

		InputStream is = null;
		FileOutputStream os = null;
		try
		{
			is = getClass().getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml");

			// Parse the default server configuration XML
			SAXBuilder builder = XMLUtil.createSAXBuilder();
			// The version attributes are set on the root of this same document, so the exported
			// file carries them too.
			Document configuration = builder.build(is);

			// Cache the server configuration
			m_defaultConfig = configuration.getRootElement();
			m_defaultConfig.setAttribute("server-version", ServerVersion.getTechnicalVersion());
			m_defaultConfig.setAttribute("format-version", String.valueOf(ServerVersion.getCurrentConfigurationFormatVersion()));

			if(exportFile != null)
			{
				// FileOutputStream truncates an existing file; the earlier check ensures this only
				// happens with force set.
				os = new FileOutputStream(exportFile);

				XMLOutputter outputter = XMLUtil.createXMLOutputter();
				outputter.output(configuration, os);

				System.out.println("Successfully exported the default server configuration to file " + exportFile.getAbsolutePath());
			}

			s_log.debug("Successfully created the default server configuration");
		}
		catch(IOException e)
		{
			// Parse and write failures are both reported as CommandException, with the original
			// exception attached as the cause.
			throw new CommandException("Unable to export the default configuration to the specified export file: " + e.getMessage(), e);
		}
		catch(JDOMException e)
		{
			throw new CommandException("Unable to export the default configuration to the specified export file: " + e.getMessage(), e);
		}
		finally
		{
			// Both streams close here; os is still null when no export file was requested.
			StreamUtil.close(is);
			StreamUtil.close(os);
		}
	}

	// Returns the root cached by run, with its version attributes; it is null if run has not yet
	// parsed the resource.
	public Element getConfiguration()
	{
		return m_defaultConfig;
	}
}
