/*
 * Exports the users of the user directory to a text file. Path handling matches the group export:
 * an existing entry that is not a regular file is refused, and an existing regular file is
 * accepted only with --force. ImportExportUtil.exportUsers then writes the users into the opened
 * file. Password hashes, GUIDs and a name row are included only when their flags are set, and STDF
 * output is on by default. The stream is closed in finally, and I/O errors are rethrown as
 * CommandException.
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
 * Represents the "export-users" command in the configuration tool.
 */
@Command(
       name = "export-users",
       group = "Administration",
       properties = { "m_bootstrapConfigFile",
                      "m_toolPassword",
                      "m_includePasswordHashes",
                      "m_useSTDF",
                      "m_includeGuids",
                      "m_includeNameRow",
                      "m_exportFile",
                      "m_force"})
@CommandHelp(
       resourceBundle = "com.tortenex.server.config.tool.ExportUsersCommand")
public class ExportUsersCommand extends AbstractUserDirectoryCommand
{
   @SuppressWarnings("unused")
   private static Logger s_log = LogManager.getLogger(ExportUsersCommand.class.getName());

   // Off by default, so password hashes are written only when the argument asks for them.
   @CommandArgument(labels = { "-i", "--include-password-hashes" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-password-hashes")
   private boolean m_includePasswordHashes;

   @CommandArgument(labels = { "-g", "--include-guids" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-guids")
   private boolean m_includeGuids;

   @CommandArgument(labels = { "-s", "--use-stdf" }, flag = true, required = false, defaultValue = "true")
   @CommandArgumentHelp(sectionKey = "arg.use-stdf")
   private boolean m_useSTDF;

   @CommandArgument(labels = { "-n", "--include-name-row" }, flag = true, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.include-name-row")
   private boolean m_includeNameRow;

   @CommandArgument(labels = "export file", required = false, defaultValue = "users.txt")
   @CommandArgumentHelp(sectionKey = "arg.export")
   private String m_exportFile;

   @CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.force")
   private boolean m_force;

   @Override
   protected void run(UserDirectoryImpl userDirectory) throws CommandException
   {
      // A relative name resolves against the working directory, so the default users.txt is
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
         String msg = "Exporting users to the file " + exportPath + " (overwriting existing file)";
         s_log.debug(msg);
      }
      else
      {
         String msg = "Exporting users to the file " + exportPath;
         s_log.debug(msg);
      }

      // The stream is kept outside the try so finally can close it; it is still null if opening
      // fails.
      FileOutputStream os = null;
      try
      {
         // Opening truncates an existing file, which the checks above allow only with force.
         os = new FileOutputStream(exportFile);
         s_log.debug("Exporting users to " + exportPath);
         // The booleans are positional, so reordering them here swaps their meaning without any
         // error.
         ImportExportUtil.exportUsers(userDirectory, m_useSTDF, m_includePasswordHashes, m_includeGuids, m_includeNameRow, os);
         s_log.debug("Done exporting users to " + exportPath);

         System.out.println("Successfully exported all users to '" + exportPath + "'");
      }
      catch (IOException e)
      {
         // The cause is kept and its message is prefixed for the user.
         throw new CommandException("Error exporting users: " + e.getMessage(), e);
      }
      finally
      {
         StreamUtil.close(os);
      }
   }
}
