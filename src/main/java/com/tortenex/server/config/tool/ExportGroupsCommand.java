/*
 * Exports user-directory groups to a text file. run checks the path: anything existing that is not
 * a regular file is refused, and an existing regular file is refused unless --force is given. It
 * then opens the file and lets ImportExportUtil.exportGroups stream the groups into it. The flag
 * fields choose the format and which extra data is written. The stream is closed in a finally
 * block whether or not the export succeeds, and I/O failures are rethrown as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.ImportExportUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * Represents the "export-groups" command in the configuration tool.
 */
@Command(
       name = "export-groups",
       group = "Administration",
       properties = { "m_bootstrapConfigFile",
                      "m_toolPassword",
                      "m_includeMemberGroups",
                      "m_includeMemberUsers",
                      "m_includeGuids",
                      "m_useSTDF",
                      "m_includeNameRow",
                      "m_exportFile",
                      "m_force"})
@CommandHelp(
       resourceBundle = "com.tortenex.server.config.tool.ExportGroupsCommand")
public class ExportGroupsCommand extends AbstractUserDirectoryCommand
{
   @SuppressWarnings("unused")
   private static Logger s_log = LogManager.getLogger(ExportGroupsCommand.class.getName());

   @CommandArgument(labels = { "-m", "--include-member-groups" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-member-groups")
   private boolean m_includeMemberGroups;

   @CommandArgument(labels = { "-u", "--include-member-users" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-member-users")
   private boolean m_includeMemberUsers;

   @CommandArgument(labels = { "-g", "--include-guids" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-guids")
   private boolean m_includeGuids;

   // Unlike the other flags this one defaults to true, so STDF output is used unless the argument
   // turns it off.
   @CommandArgument(labels = { "-s", "--use-stdf" }, flag = true, required = false, defaultValue = "true")
   @CommandArgumentHelp(sectionKey = "arg.use-stdf")
   private boolean m_useSTDF;

   @CommandArgument(labels = { "-n", "--include-name-row" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-name-row")
   private boolean m_includeNameRow;

   @CommandArgument(labels = "export file", required = false, defaultValue = "groups.txt")
   @CommandArgumentHelp(sectionKey = "arg.export")
   private String m_exportFile;

   @CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.force")
   private boolean m_force;

   @Override
   protected void run(UserDirectoryImpl userDirectory) throws CommandException
   {
      // A relative name resolves against the working directory, so the default "groups.txt" is
      // written there.
      File exportFile = new File(m_exportFile);
      String exportPath = exportFile.getAbsolutePath();
      if (exportFile.exists() && !exportFile.isFile())
      {
         throw new CommandException("The specified export file " + exportPath + " already exists, but is not a normal file");
      }
      if (exportFile.isFile() && !m_force)
      {
         throw new CommandException("The specified export file " + exportPath
               + " already exists (use the --force flag to overwrite the existing file)");
      }
      if (exportFile.isFile())
      {
         String msg = "Exporting groups to the file " + exportPath + " (overwriting existing file)";
         s_log.debug(msg);
      }
      else
      {
         String msg = "Exporting groups to the file " + exportPath;
         s_log.debug(msg);
      }

      // The stream is declared outside the try so the finally block can close it; it is still null
      // if opening the file throws.
      FileOutputStream os = null;
      try
      {
         // Opening truncates an existing file, which the force check above has already allowed.
         os = new FileOutputStream(exportFile);
         s_log.debug("Exporting groups to " + exportPath);
         // The booleans are passed by position, so their order here must match the exportGroups
         // parameters or the options get swapped.
         ImportExportUtil.exportGroups(userDirectory, m_useSTDF, m_includeMemberGroups, m_includeMemberUsers, m_includeGuids, m_includeNameRow, os);
         s_log.debug("Done exporting groups to " + exportPath);

         // This line is printed only when exportGroups returns without an IOException.
         System.out.println("Successfully exported all groups to '" + exportPath + "'");
      }
      catch (IOException e)
      {
         // The cause is kept and its message is prefixed for the user.
         throw new CommandException("Error exporting groups: " + e.getMessage(), e);
      }
      finally
      {
         StreamUtil.close(os);
      }
   }
}
