/*
 * Reads the LDAP user directory setting under user-directory.ldap and prints the ids of the LDAP
 * configurations it refers to, one per indented line. run returns false on every path.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;

import org.apache.logging.log4j.Logger;

/**
 * Lists the LDAP configuration used as the external user directory
 * in the server configuration file.
 *
 */
@Command(name = "list-ldap-userdir-config", group = "userdir",
         properties = { "m_configFile", "m_bootstrapConfigFile" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListLdapUserDirectoryConfigCommand")
public class ListLdapUserDirectoryConfigCommand extends AbstractConfiguratorCommand
{
    /*
     * @see com.tortenex.server.config.ConfiguratorCommand#run(com.tortenex.server.config.WritableConfigurationProperties)
     */
    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException
    {

        LdapProviderConfiguration existingLdapConfig;

        try
        {

            existingLdapConfig = configProps.getValue("user-directory.ldap",
                                                      LdapProviderConfiguration.class);

        }

        catch (ConfigurationException e)
        {

            // A setting that exists but cannot be deserialized stops the command with a
            // CommandException.
            throw new CommandException("Error deserializing the LDAP User Directory mode "
                + "configuration", e);

        }

        // An absent setting and a setting that lists no configurations are reported with different
        // messages.
        if (existingLdapConfig == null)
        {

            String msg = "No configuration found";

            s_log.debug(msg);

            System.out.println(msg);

        }

        else
        {

        	// Display the active LDAP configs, if any
        	if (CollectionUtil.isEmpty(existingLdapConfig.getLdapConfigs()))
        	{
        		// This case is printed to standard error, while the absent-setting message goes to
        		// standard output.
        		String msg = "No LDAP configuration has been configured for User Directory";
        		s_log.debug(msg);
        		System.err.println(msg);
        	}
        	else {

	            System.out.println("Active LDAP User Directory Configurations:");

	            // Each id is logged at debug level and printed with two spaces of indentation.
	            for (String ldapConfig : existingLdapConfig.getLdapConfigs())
	            {
	            	s_log.debug(ldapConfig);
	                System.out.println("  " + ldapConfig);
	            }

            s_log.debug("Active LDAP user directory configurations listed successfully");

        	}
        }

        return false;
    }

    /** A logger, of course. */
    private static Logger s_log = LogManager.getLogger(ListLdapUserDirectoryConfigCommand.class.getName());
}
