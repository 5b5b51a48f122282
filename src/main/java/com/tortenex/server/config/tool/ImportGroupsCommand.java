/*
 * Imports user-directory groups from a file named on the command line into the directory passed to
 * run. The path is first checked to be a regular file and made absolute for messages. The file is
 * then opened as a buffered stream and handed, with four boolean options, to
 * ImportExportUtil.importGroups, and the report it returns is printed to standard output. Each
 * failure type from the import becomes a CommandException with its own message, and the finally
 * block closes the stream on every path out of the try.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.ImportExportUtil;
import com.tortenex.server.userdir.MissingMemberGroupsException;
import com.tortenex.server.userdir.ParseException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * Imports groups to the user directory from an exported file.
 *
 */
@Command(name = "import-groups", group = "Administration", properties = {"m_bootstrapConfigFile",
                                                                         "m_toolPassword",
                                                                         "m_includeMemberGroups",
                                                                         "m_includeMemberUsers",
                                                                         "m_includeGuids",
                                                                         "m_hasNameRow",
                                                                         "m_importFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ImportGroupsCommand")
public class ImportGroupsCommand extends AbstractUserDirectoryCommand {
  private static Logger s_log = LogManager.getLogger(ImportGroupsCommand.class
      .getName());

  // Passed to importGroups as the first of four flags, in the order member groups, member users,
  // GUIDs, name row, so these fields must keep that order in the call.
  @CommandArgument(
                   labels = {
                             "-m", "--include-member-groups"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.include-member-groups")
  private boolean m_includeMemberGroups;

  @CommandArgument(
                   labels = {
                             "-u", "--include-member-users"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.include-member-users")
  private boolean m_includeMemberUsers;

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

  // A relative path is resolved against the working directory by getAbsolutePath. With no
  // argument, groups.txt in that directory is read.
  @CommandArgument(labels = {"import file"}, required = false, defaultValue = "groups.txt")
  @CommandArgumentHelp(sectionKey = "arg.import")
  private String m_importFile;

  @Override
  protected void run(UserDirectoryImpl userDirectory) throws CommandException {
    File importFile = new File(m_importFile);
    String importPath = importFile.getAbsolutePath();

    // Verify that the import file exists and is a normal file
    if (!importFile.isFile()) {
      // isFile is false both for a missing path and for a directory or other non-regular entry, so
      // exists() tells the two cases apart for the message.
      if (importFile.exists()) {
        throw new CommandException("The specified file exists, "
            + "but is not a normal file: '" + importPath + "'");
      } else {
        throw new CommandException("The specified file does "
            + "not exist: '" + importPath + "'");
      }
    }
    s_log.debug("Importing groups from the file '"
        + importPath + "'");

    // Declared outside the try so the finally block can reach it. It stays null if FileInputStream
    // fails to open the file.
    BufferedInputStream is = null;

    try {
      is = new BufferedInputStream(new FileInputStream(importFile));

      s_log.debug("Importing groups from " + importPath);
      // The report is printed only when importGroups returns normally. On any exception nothing is
      // printed and the matching catch rethrows.
      String report = ImportExportUtil.importGroups(userDirectory,
          m_includeMemberGroups,
          m_includeMemberUsers,
          m_includeGuids,
          m_hasNameRow, is);
      s_log.debug("Done importing groups from "
          + importPath);

      System.out.println(report);
    } catch (MissingMemberGroupsException e) {
      // The row number carried by the exception is put into the message so the user can find the
      // offending line.
      throw new CommandException("The imported document contains no "
          + "group member on line " + e.getRowNumber(), e);
    } catch (ParseException e) {
      throw new CommandException("Error parsing the file: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new CommandException("Error importing groups: " + e.getMessage(), e);
    } catch (DirectoryException e) {
      throw new CommandException("Error importing groups: " + e.getMessage(), e);
    } finally {
      // Runs after success and after each rethrow, and may receive null when the file could not be
      // opened.
      StreamUtil.close(is);
    }
  }

}
