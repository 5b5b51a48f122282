/*
 * Runs the show-library-permissions administration command, which writes a permissions report for
 * one library path to a file. The command-line flags fill the annotated fields, and run then hands
 * them all to a LibraryPermissionsReport built from a pooled data source, the user directory and
 * the tool configuration. The report text returned by generateToFile is printed. Any listed
 * failure is printed and rethrown as a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.ws.library.LibraryPermissionsReport;

import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * The command <code>show-library-permissions</code>.
 * It generates a report of the permissions for a specified library path
 */
@Command(name = "show-library-permissions",
		group = "Administration",
		properties = { "m_bootstrapConfigFile", "m_toolPassword", "m_libraryPath", "m_recursive", "m_expandGroups", "m_downward", "m_pathToReport", "m_forceOverwrite" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowLibraryPermissionsCommand")
public class ShowLibraryPermissionsCommand extends AbstractLibraryCommand {
	private static Logger s_log = LogManager.getLogger(ShowLibraryPermissionsCommand.class.getName());

	// Mandatory library path to report on; it is the first argument handed to generateToFile.
	@CommandArgument(flag = true, required = true, labels={"-l", "--library-path"})
	@CommandArgumentHelp(sectionKey = "arg.library-path")
	private String m_libraryPath;
	
	// Recursive, downward and expand-groups all default to false, so a plain run reports only the
	// given path without expanding groups.
	@CommandArgument(flag = true, required = false, labels={"-r", "--recursive"}, defaultValue="false")
	@CommandArgumentHelp(sectionKey = "arg.recursive")
	private boolean m_recursive;
	
	@CommandArgument(flag = true, required = false, labels={"-d", "--downward"}, defaultValue="false")
	@CommandArgumentHelp(sectionKey = "arg.downward")
	private boolean m_downward;
	
	@CommandArgument(flag = true, required = false, labels={"-x", "--expand-groups"}, defaultValue="false")
	@CommandArgumentHelp(sectionKey = "arg.expand-groups")
	private boolean m_expandGroups;
	
	
	// Optional output file. Null is passed through unchanged, leaving file naming to
	// generateToFile.
	@CommandArgument(flag = true, required = false, labels={"-p", "--path-to-report"})
	@CommandArgumentHelp(sectionKey = "arg.path-to-report")
	private String m_pathToReport;
	
	@CommandArgument(flag = true, required = false, labels={"-f", "--force-overwrite"}, defaultValue="false")
	@CommandArgumentHelp(sectionKey = "arg.force-overwrite")
	private boolean m_forceOverwrite;

	@Override
	protected void run(UserDirectoryImpl userDirectory)
		throws CommandException {
		s_log.debug("Starting to generate report for: " + m_libraryPath);

		try {
			LibraryPermissionsReport permissionsReport = new LibraryPermissionsReport(createPoolingDataSource(), userDirectory, getConfiguration());
			// The flags are passed positionally, so their order must match the generateToFile
			// signature. A swap between the boolean flags would still compile but would silently
			// change the report. The literal true is fixed and cannot be set from the command
			// line.
			System.out.println("Done. Creating library report\n" + permissionsReport.generateToFile(m_libraryPath, m_expandGroups, true, m_recursive, m_downward, m_pathToReport, m_forceOverwrite));
		} catch (CommandException | CommandWorkerException | DirectoryException | IOException
				| ServerInitializationException e) {
			e.printStackTrace();
			// Each of the five caught exception types, including an incoming CommandException,
			// comes out wrapped as a single CommandException for the command framework.
			throw new CommandException(e);
		}
		// Reached only when generation succeeded, since every caught failure rethrows.
		s_log.debug("Report created.");
	}
}
