/*
 * Reads library.import-export-path from the configuration and prints either the path or a notice
 * that it is not set. A read failure is reported as a corrupt configuration file, and run always
 * returns false after printing.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

@Command(
  name = "show-import-export-directory",
  group = "library",
  properties =
  {"m_configFile", "m_bootstrapConfigFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowImportExportDirectoryCommand")
public class ShowImportExportDirectoryCommand extends AbstractConfiguratorCommand {

  private static Logger s_log = LogManager.getLogger(ShowImportExportDirectoryCommand.class.getName());

  @Override
  protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
    String path = null;

    try {
      path = configProps.getValue("library.import-export-path", String.class);

    } catch (ConfigurationException e) {
      throw new CommandException("The configuration file is corrupt. Could not read the library configuration", e);
    }

    // A null value and an empty value both count as not set.
    if (!StringUtil.isEmpty(path)) {
      String msg = "The import/export path is: " + path;
      s_log.debug(msg);
      System.out.println(msg);
    } else {
      String msg = "The import export path is not set";
      s_log.debug(msg);
      System.out.println(msg);
    }

    return false;
  }
}
