/*
 * Sets dataaccess.exception.enabled to true in the writable configuration when --enable is given,
 * and otherwise leaves the configuration unchanged. run returns true only after the property was
 * written and false when the flag is off.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

/**
 * Command for enabling dataaccess exception handling.
 */
@Command(name = "dataaccess-exception", group = "dataaccess",
         properties = { "m_configFile", "m_bootstrapConfigFile", "m_enable" }, hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DataAccessErrorHandlerCommand")
public class DataAccessErrorHandlerCommand extends AbstractConfiguratorCommand
{
    // Defaults to false, in which case run writes nothing.
    @CommandArgument(labels = { "-e", "--enable" }, flag = true, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.enable", autoDocument = false)
    private boolean m_enable;


    /** Creates a new instance of DataAccessErrorHandlerCommand */
    public DataAccessErrorHandlerCommand()
    {
    }

    // Lets code in the same package set the flag directly instead of through argument parsing.
    DataAccessErrorHandlerCommand(boolean enable)
    {
        m_enable = enable;
    }

    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException
    {
        boolean updated = false;
        if (m_enable)
        {
            System.out.println("--enable = " + Boolean.toString(m_enable));
            try
            {
                // A ConfigurationException from the set is rewrapped, so updated becomes true only
                // when the write succeeds.
                configProps.setProperty("dataaccess.exception.enabled", Boolean.valueOf(m_enable));
                updated = true;
            }
            catch (ConfigurationException e)
            {
                throw new CommandException("Error setting exception handling: " + e.getMessage(), e);
            }
        }
        return updated;
    }

}
