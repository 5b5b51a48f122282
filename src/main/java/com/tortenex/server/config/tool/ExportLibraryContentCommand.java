/*
 * Exports library content for a given user, item type and library path to numbered zip files. run
 * resolves --file-path to an absolute file and rejects paths without a name or parent. The
 * presence of <path>.part0.zip decides whether an earlier export exists. An earlier export is
 * removed part by part when --force is set, and otherwise the command fails; with no earlier
 * export, the parent directory must exist. export builds a pooling data source and
 * DataSourceManager, verifies the user, and hands everything to the library import/export worker.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.library.LibraryImpexCommandWorkerImpl;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

@Command(name = "export-library-content", group = "Administration",
   properties = { "m_force",
                  "m_bootstrapConfigFile",
                  "m_toolPassword",
                  "m_filePath",
                  "m_user",
                  "m_includeAccessRights",
                  "m_itemType",
                  "m_libraryPath"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ExportLibraryContentCommand")
public class ExportLibraryContentCommand extends AbstractLibraryCommand {
   @SuppressWarnings("unused")
   private static Logger s_log = LogManager.getLogger(ExportLibraryContentCommand.class.getName());
   // Suffix of the first output file. Its presence decides whether an earlier export exists, e.g.
   // -p /tortenex/example.zip checks /tortenex/example.zip.part0.zip.
   private static final String FILE_EXTENSION_EXPORTED_FILE = ".part0.zip";

   @CommandArgument(labels = {"-f", "--force"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
   @CommandArgumentHelp(sectionKey = "arg.force")
   private boolean m_force;

   @CommandArgument(labels = {"-p", "--file-path"}, flag = true, required = true)
   @CommandArgumentHelp(sectionKey = "arg.file-path")
   private String m_filePath;

   @CommandArgument(labels = {"-u", "--user"}, flag = true, required = true)
   @CommandArgumentHelp(sectionKey = "arg.user")
   private String m_user;

   // Defaults to true, so access rights are exported unless the argument switches them off.
   @CommandArgument(labels = {"-a", "--include-access-rights"}, flag = true, required = false, defaultValue = "true")
   @CommandArgumentHelp(sectionKey = "arg.include-access-rights")
   private boolean m_includeAccessRights;

   @CommandArgument(labels = {"-i", "--item-type"}, flag = true, required = true)
   @CommandArgumentHelp(sectionKey = "arg.item-type")
   private String m_itemType;

   @CommandArgument(labels = {"-l", "--library-path"}, flag = true, required = true)
   @CommandArgumentHelp(sectionKey = "arg.library-path")
   private String m_libraryPath;

   @Override
   protected void run(UserDirectoryImpl userDirectory) throws CommandException {
      // A single worker instance serves the whole run and is passed into export.
      final LibraryImpexCommandWorker commandWorker = new LibraryImpexCommandWorkerImpl();

      try {
         // Set the relative file path to an absolute path
         final File canonicalExportPath = new File(m_filePath).getAbsoluteFile();
         // getParentFile returns null only when the absolute path has no parent, as for the
         // file-system root.
         final File exportDir = canonicalExportPath.getParentFile();
         // For a path such as "/" the name is empty, so the name check below rejects it before the
         // parent check is reached.
         final String exportFileName = canonicalExportPath.getName();
         String msg;

         msg = "Canonical path: " + canonicalExportPath.toString() + " Parent path: "
               + exportDir + " Filename: " + exportFileName;
         s_log.debug(msg);

         // Error if no export filename has been set
         if (exportFileName == null || "".equals(exportFileName)) {
            msg = "Invalid file path: " + m_filePath + " Must set a name for the exported library item.";
            s_log.error(msg);
            throw new CommandException(msg);
         }

         // Error if no directory
         if (exportDir == null) {
            msg = "Invalid file path: " + m_filePath + " Directory does not exist.";
            s_log.error(msg);
            throw new CommandException(msg);
         }

         // The canonical export path with file extension e.g. /Tortenex/example.zip.part0.zip
         final File canonicalExportPathWithFileExtension = new File(m_filePath + FILE_EXTENSION_EXPORTED_FILE).getCanonicalFile();

         if (canonicalExportPathWithFileExtension.exists()) {
            // Remove the existing export file(s) if force is active
            if (m_force) {
               s_log.debug(canonicalExportPathWithFileExtension+" exists, force flag active.");
               removeExistingFiles(canonicalExportPath);
               export(userDirectory,
                     this.getConfiguration(),
                     commandWorker,
                     canonicalExportPath);

            } else {
               msg = "The specified export file " + canonicalExportPath
                     + " already exists (use the --force flag to overwrite the existing file)";
               s_log.error(msg);
               throw new CommandException(msg);
            }
         } else {
            // Make sure the directory exists
            if (!exportDir.exists()) {
               msg = "Path: " + exportDir.toString() + " is not a valid directory.";
               s_log.error(msg);
               throw new CommandException(msg);
            }
            // Export
            export(userDirectory,
                  this.getConfiguration(),
                  commandWorker,
                  canonicalExportPath);
         }
      } catch (IOException | SecurityException e) {
         final String msg = "Export path is not valid: " + m_filePath;
         s_log.error(msg, e);
         throw new CommandException(msg, e);
      }
   }

   private void export(UserDirectoryImpl userDirectory, WritableConfigurationProperties configProps,
         LibraryImpexCommandWorker commandWorker, File canonicalExportPath) {
      try {
         System.out.println("Export started ...");
         final PoolingDataSource poolingDataSource = createPoolingDataSource();
         final DataSourceManager dataSourceManager = new DataSourceManager(poolingDataSource);
         final UserPrincipalImpl userPrincipal = retrieveAndVerifyUser(userDirectory, m_user);

         // The worker receives the path without the part suffix; the success message below appends
         // ".part0.zip" to name the first output file.
         commandWorker.exportLibraryItem(m_itemType, configProps, dataSourceManager,
               userDirectory, userPrincipal, canonicalExportPath.toString(),
               m_includeAccessRights, m_libraryPath);

         System.out.println("Content successfully exported from library path " + m_libraryPath
               + " to " + m_filePath + FILE_EXTENSION_EXPORTED_FILE);

      } catch (CommandWorkerException e) {
         throw new CommandException(e.getMessage(), e);
      }
   }

   // Deletes the numbered parts of an earlier export, counting up from index 0. For /t/e.zip it
   // deletes /t/e.zip.part0.zip, then part1, part2 and so on, and stops at the first index whose
   // file does not exist, so a part after a gap is left in place. A failed delete throws at once,
   // and any parts already deleted stay deleted.
   private void removeExistingFiles(File canonicalExportPath) {
      // E.g. /tortenex/example.zip.part0.zip
      // Existing files with file extension .partX.zip should be deleted

      final String filePathExtension = ".part";
      final String zipExtension = ".zip";
      int i = 0;

      final StringBuilder sb = new StringBuilder();
      sb.append(canonicalExportPath + filePathExtension);

      File file = new File(sb.toString() + i + zipExtension);

      // Nothing is deleted unless part 0 exists as a regular file; later indexes are checked only
      // for existence.
      if (file.exists() && file.isFile()) {
         do {
            s_log.debug("Deleting file: " + file.toString());
            if (!file.delete()) {
               final String msg = "Could not delete file " + file.toString();
               s_log.error(msg);
               throw new CommandException(msg);
            }
            i++;
            file = new File(sb.toString() + i + zipExtension);
         } while (file.exists());
      }
   }
}
