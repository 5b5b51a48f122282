package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.Logger;

/**
 * Imports a TIBCO Tortenex Server configuration to the configuration database.
 *
 */
@Command(
         name = "import-config",
         group = "serverconf",
         properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_comment", "m_deleteFile",
                       "m_importFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ImportCommand")
public class ImportCommand extends AbstractDatabaseCommand {
  private static Logger s_log = LogManager.getLogger(ImportCommand.class.getName());

  // The five-argument constructor rejects a null or empty comment, and run() caps the length at
  // 1000 characters whichever constructor built the command.
  @CommandArgument(labels = {
                             "-c", "--comment"
  }, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.comment")
  private String m_comment;

  @CommandArgument(labels = {"import file"}, required = false, defaultValue = "configuration.xml")
  @CommandArgumentHelp(sectionKey = "arg.import")
  private String m_importFile;

  @CommandArgument(
                   labels = {
                             "-d", "--delete-file"
  }, flag = true, required = false, defaultValue = "false")
  @CommandArgumentHelp(sectionKey = "arg.delete-file")
  private boolean m_deleteFile;

  // Leaves all fields at their defaults. The non-empty comment check in the other constructor does
  // not apply on this path.
  public ImportCommand() {
  }

  /**
   * Creates a new import command with the following parameters:
   *
   * @param bootstrapConfigFile
   *          The location of the bootstrap configuration file.
   * @param toolPassword
   *          The tool user password.
   * @param comment
   *          The comment to set on the new configuration.
   * @param importFile
   *          The configuration file to import.
   * @param deleteFile
   *          If true the import configuration file will be deleted after successful import.
   */
  public ImportCommand(String bootstrapConfigFile, String toolPassword, String comment,
      String importFile, boolean deleteFile) {
    super(bootstrapConfigFile, toolPassword);

    if (StringUtil.isEmpty(comment)) {
      throw new CommandException("The comment cannot be null or empty");
    }
    m_comment = comment;
    m_importFile = importFile;
    m_deleteFile = deleteFile;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(this.getClass().getSimpleName());
    sb.append("[name=");
    sb.append(getName());
    sb.append(", bootstrapConfigFile='");
    sb.append(getBootstrapConfigFile());
    sb.append("', comment='");
    sb.append(m_comment);
    sb.append("', delete-file='");
    sb.append(m_deleteFile);
    sb.append("', importFile='");
    sb.append(m_importFile);
    sb.append("]");

    return sb.toString();
  }

  @Override
  public void run() throws CommandException {
    File importFile = new File(m_importFile);
    String importPath = importFile.getAbsolutePath();

    // Verify that the import file exists and is a normal file
    if (!importFile.isFile()) {
      // isFile() is false both for directories and for missing paths. exists() tells the two apart
      // for the message.
      if (importFile.exists()) {
        throw new CommandException("The specified configuration file exists, "
            + "but is not a normal file: '" + importPath + "'");
      } else {
        throw new CommandException("The specified configuration file does "
            + "not exist: '" + importPath + "'");
      }
    }
    // The file and comment checks run before any data source is used, so bad input fails without
    // touching the database.
    s_log.debug("Importing the server configuration in file '" + importPath
        + "' to the database");

    // The maximum allowed length of the comment in characters
    if (m_comment.length() > DatabaseConfigurationProvider.MAX_COMMENT_LENGTH) {
      throw new CommandException(
          "The length of the comment cannot be more than 1000 characters");
    }

    PoolingDataSource dataSource = getPoolingDataSource();
    try {
      FileConfigurationProvider fileProvider = new FileConfigurationProvider(importPath);
      DatabaseConfigurationProvider dbProvider = new DatabaseConfigurationProvider(
          dataSource);

      // Read before saving. Null means the database held no configuration yet, which triggers the
      // client package reminder below.
      String previousConfiguration = dbProvider.determineCurrentConfiguration();

      dbProvider.saveConfiguration(fileProvider.loadConfiguration(), m_comment);

      // Read again after the save, so the hash printed is the one the save produced, not the
      // previous one.
      String newConfigurationHash = dbProvider.determineCurrentConfiguration();

      s_log.debug(
          "Successfully imported the server configuration with hash: "
              + newConfigurationHash);
      System.out.println(
          "Successfully imported the server configuration with hash: "
              + newConfigurationHash + "\n" +
              "The imported configuration has been set as active.");

      // Remind user about deploying client packages if this is the first configuration import.
      if (previousConfiguration == null) {
        System.out.println(
            "Don't forget to deploy client packages to the server. \n"
                + "See the TIBCO Tortenex Deployment and Administration Manual "
                + "for more information.");
      }

      // Delete the configuration file if requested, only reached after a successful import
      if (m_deleteFile) {
        s_log.debug("Deleting the imported configuration file");

        try {
          // Files.delete throws instead of returning false, so a file that is already gone or
          // cannot be removed ends up in the catch below.
          Files.delete(importFile.toPath());
          s_log.debug("Successfully deleted the imported configuration file");
        } catch (IOException e) {
          // A delete failure only warns, because the configuration is already saved and the
          // command still counts as successful.
          System.err
              .println(
                  "Unable to delete the imported configuration file. \n"
                      + "Please remove it manually.");
          s_log.warn("Unable to delete the imported configuration file", e);
        }
      }
    } catch (ConfigurationException e) {
      // Load and save failures are reported with the same message prefix, and the original
      // exception is kept as the cause.
      throw new CommandException(
          "Error importing the new server configuration to the database: "
              + e.getMessage(), e);
    }
  }

}
