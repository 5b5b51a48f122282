package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

/**
 * Clears the default join database configuration from the server configuration.
 */
@Command(
        name = "clear-join-db",
        group = "Information Services",
        properties = {"m_configFile", "m_bootstrapConfigFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JoinDatabaseClearCommand")
public class JoinDatabaseClearCommand extends AbstractConfiguratorCommand {

    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
        try {
            // The property is removed rather than set to an empty value. Without it, the Tortenex
            // database serves as the default join database, as the message below says.
            configProps.removeProperty("information-model.join-database");
        } catch (ConfigurationException e) {
            throw new CommandException("Unable to clear the join database configuration: " + e.getMessage(), e);
        }

        System.out.println("Successfully cleared the default join database configuration. The Tortenex database will now be used as default join database.");
        return true;
    }

}
