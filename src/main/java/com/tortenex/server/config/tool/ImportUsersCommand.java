/*
 * Imports users from a file named on the command line into the user directory passed to run. After
 * checking that the path names a regular file, it opens a buffered stream and passes it, with the
 * password, password-hashing, GUID and name-row options, to ImportExportUtil.importUsers. The
 * report that call returns is printed to standard output. Each import failure is rethrown as a
 * CommandException with its own message, and the finally block closes the stream on every path out
 * of the try.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.ImportExportUtil;
import com.tortenex.server.userdir.MissingPasswordsException;
import com.tortenex.server.userdir.ParseException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * Imports users to the user directory from an exported file.
 *
 */
@Command(name = "import-users", group = "Administration", properties = {"m_bootstrapConfigFile",
                                                                        "m_toolPassword",
                                                                        "m_includePasswords",
                                                                        "m_hashPasswords",
                                                                        "m_includeGuids",
                                                                        "m_hasNameRow",
                                                                        "m_importFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ImportUsersCommand")
public class ImportUsersCommand extends AbstractUserDirectoryCommand {
  private static Logger s_log = LogManager.getLogger(ImportUsersCommand.class
      .getName());

  @CommandArgument(
                   labels = {
                             "-i", "--include-passwords"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.include-passwords")
  private boolean m_includePasswords;

  // Passed to importUsers right after m_includePasswords. Both default to false when their flags
  // are absent.
  @CommandArgument(labels = {
                             "-h", "--hash-passwords"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.hash-passwords")
  private boolean m_hashPasswords;

  @CommandArgument(labels = {
                             "-g", "--include-guids"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.include-guids")
  private boolean m_includeGuids;

  @CommandArgument(
                   labels = {
                             "-n", "--has-name-row"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.has-name-row")
  private boolean m_hasNameRow;

  // A relative path is resolved against the working directory. Without an argument, users.txt
  // there is read.
  @CommandArgument(labels = {"import file"}, required = false, defaultValue = "users.txt")
  @CommandArgumentHelp(sectionKey = "arg.import")
  private String m_importFile;

  @Override
  protected void run(UserDirectoryImpl userDirectory) throws CommandException {
    File importFile = new File(m_importFile);
    String importPath = importFile.getAbsolutePath();

    // Verify that the import file exists and is a normal file
    if (!importFile.isFile()) {
      // Separates a directory or other non-regular entry from a missing path, since isFile is
      // false for both.
      if (importFile.exists()) {
        throw new CommandException("The specified file exists, "
            + "but is not a normal file: '" + importPath + "'");
      } else {
        throw new CommandException("The specified file does "
            + "not exist: '" + importPath + "'");
      }
    }
    s_log.debug("Importing users from the file '"
        + importPath + "'");

    // Declared before the try so the finally block can close it. It remains null if the file
    // cannot be opened.
    BufferedInputStream is = null;

    try {
      is = new BufferedInputStream(new FileInputStream(importFile));

      s_log.debug("Importing users from " + importPath);
      // The report is printed only if importUsers completes without throwing. On an exception
      // nothing is printed here.
      String report = ImportExportUtil.importUsers(userDirectory, m_includePasswords,
          m_hashPasswords, m_includeGuids, m_hasNameRow, is);
      s_log.debug(
          "Done importing users from " + importPath);

      System.out.println(report);
    } catch (MissingPasswordsException e) {
      // The exception's row number points the user to the line that has no password.
      throw new CommandException("The file contains no "
          + "password on line " + e.getRowNumber(), e);
    } catch (ParseException e) {
      throw new CommandException(
          "Error parsing the file: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new CommandException("Error importing users: " + e.getMessage(), e);
    } catch (DirectoryException e) {
      throw new CommandException("Error importing users: " + e.getMessage(), e);
    } finally {
      // May receive null when FileInputStream failed to open the file.
      StreamUtil.close(is);
    }
  }

}
