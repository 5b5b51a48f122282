/*
 * Reports the default join database in the configuration. When there is no
 * information-model.join-database element, it prints that the built-in database is used. Otherwise
 * it prints the data source type, URL, user name and connection limits, with the password masked.
 * Any ConfigurationException becomes a CommandException, and run returns false after printing.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

import org.apache.logging.log4j.Logger;

@Command(
  name = "show-join-database",
  group = "Information Services",
  properties =
  {"m_configFile", "m_bootstrapConfigFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowJoinDatabaseCommand")
public class ShowJoinDatabaseCommand extends AbstractConfiguratorCommand {

  private static Logger s_log = LogManager.getLogger(ShowJoinDatabaseCommand.class.getName());

  @Override
  protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

    String message = null;

    try {

      // If the element is absent, the Tortenex Database is used. The sub-properties are only read
      // when the element exists.
      if (configProps.getElement("information-model.join-database") == null) {
        message = "The Tortenex Database is used as default join database.";
      } else {
        StringBuilder sb = new StringBuilder();

        sb.append("A custom data source is used as default join database.\n");
        sb.append("Data source type: ");
        // Each sub-property is appended as returned by getString, so a missing value prints in
        // whatever form getString gives it.
        sb.append(configProps.getString("information-model.join-database.dataSourceTypeName")).append("\n");
        sb.append("URL: ");
        sb.append(configProps.getString("information-model.join-database.connectionUrl")).append("\n");
        sb.append("Username: ");
        sb.append(configProps.getString("information-model.join-database.userName")).append("\n");
        // Only a fixed mask is printed; the password property is never read.
        sb.append("Password: ").append("*****\n");
        sb.append("Min connections: ");
        sb.append(configProps.getString("information-model.join-database.minConnections")).append("\n");
        sb.append("Max connections: ");
        sb.append(configProps.getString("information-model.join-database.maxConnections"));

        message = sb.toString();
      }

    } catch (ConfigurationException e) {
      // Covers failures from both the element check and each getString call.
      throw new CommandException("Unable to determine the default join database", e);
    }

    s_log.debug(message);
    System.out.println(message);

    return false;
  }
}
