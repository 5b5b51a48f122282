/*
 * Imports library content from a file into the library on behalf of a named user. run first
 * initializes an IM context by reflection with the command's configuration, then resolves the file
 * path canonically and rejects missing or zero-byte files. For a usable file it builds a pooling
 * data source wrapped in a DataSourceManager and looks up and verifies the user. It then hands all
 * of this, with the conflict mode, item type, pruning, access-rights and target-path options, to a
 * LibraryImpexCommandWorkerImpl. Failures from the reflective call, the worker, file access and
 * security checks all surface as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.library.LibraryImpexCommandWorkerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.Logger;

/**
 * Imports library items.
 *
 */
@Command(name = "import-library-content", group = "Administration", properties = {"m_bootstrapConfigFile",
                                                                      "m_toolPassword",
                                                                      "m_filePath",
                                                                      "m_conflictResolutionMode",
                                                                      "m_user",
                                                                      "m_pruneEmptyDirectories",
                                                                      "m_includeAccessRights",
                                                                      "m_itemType",
                                                                      "m_libraryPath"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ImportLibraryContentCommand")
public class ImportLibraryContentCommand extends AbstractLibraryCommand {
  private static Logger s_log = LogManager.getLogger(ImportLibraryContentCommand.class
      .getName());

  @CommandArgument(labels = {
                             "-p", "--file-path"
  }, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.file-path")
  private String m_filePath;

  @CommandArgument(labels = {
                             "-m", "--conflict-resolution-mode"
  }, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.conflig-resolution-mode")
  private String m_conflictResolutionMode;

  @CommandArgument(labels = {
                             "-u", "--user"
  }, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.user")
  private String m_user;

  @CommandArgument(
                   labels = {
                             "-e", "--prune-empty-directories"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.prune-empty-directories")
  private boolean m_pruneEmptyDirectories;

  @CommandArgument(labels = {
    "-a", "--include-access-rights"
  }, flag = true, required = false, defaultValue = "true")
  @CommandArgumentHelp(sectionKey = "arg.include-access-rights")
  private boolean m_includeAccessRights;

  @CommandArgument(
                   labels = {
                             "-i", "--item-type"
  }, flag = true, required = false, defaultValue = "all_items")
  @CommandArgumentHelp(sectionKey = "arg.item-type")
  private String m_itemType;

  // The target library path is passed to the worker and echoed in the success message. It defaults
  // to the root "/".
  @CommandArgument(labels = {
                             "-l", "--library-path"
  }, flag = true, required = false, defaultValue = "/")
  @CommandArgumentHelp(sectionKey = "arg.library-path")
  private String m_libraryPath;

  @Override
  public void run(UserDirectoryImpl userDirectory)
      throws CommandException {

    LibraryImpexCommandWorker commandWorker = new LibraryImpexCommandWorkerImpl();

    // Initialize the IM context reflectively
    try {
      // The class is looked up by name at run time, and this file holds no compile-time reference
      // to it, so a missing class shows up here as ClassNotFoundException.
      Class<?> imContextClass = Class.forName("com.tortenex.ws.im.IMContext");
      Method method = imContextClass.getMethod("init", ConfigurationProperties.class);
      // A null target means init is invoked as a static method. Any exception init throws arrives
      // wrapped in InvocationTargetException.
      method.invoke(null, getConfiguration());
    } catch (ClassNotFoundException | SecurityException | IllegalAccessException
        | NoSuchMethodException | IllegalArgumentException
        | InvocationTargetException e) {
      // This step runs before any file check, so an unavailable context class stops the command
      // even when the file path is also wrong.
      throw new CommandException(e);
    }

    try {
      // getCanonicalFile resolves the path against the working directory and removes "." and ".."
      // parts. It may throw IOException, which the outer catch reports.
      File file = new File(m_filePath).getCanonicalFile();
      s_log.debug("Canonical file path " + file.toString());
      // check file exists, not empty
      if (!file.isFile()) {
        throw new CommandException("The file " + file + " does not exist.");
      }
      // File.length gives 0 both for an empty file and when the length cannot be read, so either
      // case ends in the zero-bytes error below.
      Long fileSize = file.length();
      s_log.debug(fileSize);
      if (fileSize > 0) {
        try {
          System.out.println("Import started ...");
          PoolingDataSource poolingDataSource = createPoolingDataSource();
          DataSourceManager dataSourceManager = new DataSourceManager(poolingDataSource);
          UserPrincipalImpl userPrincipal = retrieveAndVerifyUser(
              userDirectory, m_user);
          // The worker receives the canonical path string rather than the raw argument, together
          // with the principal returned by retrieveAndVerifyUser.
          commandWorker.importLibraryItem(m_conflictResolutionMode, m_itemType, getConfiguration(),
              dataSourceManager, userDirectory, userPrincipal, file.toString(),
              m_pruneEmptyDirectories, m_includeAccessRights, m_libraryPath);

          // The message shows the path as typed on the command line, not its canonical form.
          System.out.println("Item " + m_filePath
              + " successfully imported to the library path" + " "
              + m_libraryPath);
        } catch (CommandWorkerException e) {
          // The worker's message is reused unchanged, with the original exception kept as the
          // cause.
          throw new CommandException(e.getMessage(), e);
        }
      } else {
        throw new CommandException("File size is empty (zero bytes).");
      }
    } catch (IOException e) {
      throw new CommandException("Error importing library content: "
          + e.getMessage(), e);
    } catch (SecurityException e) {
      // A SecurityException from canonicalizing or checking the file is reported as a permission
      // problem rather than with its own message.
      throw new CommandException(
          "Insufficient file permissions. The file cannot be read.", e);
    }

  }
}
