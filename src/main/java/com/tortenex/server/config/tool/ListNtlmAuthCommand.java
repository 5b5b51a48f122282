/*
 * Prints the NTLM authentication settings stored under security.ntlm. They come from the server
 * named by the --server argument or, without one, from the configuration that
 * getServerConfiguration(null) returns. dumpConfig does the printing; it is static and
 * package-visible, so it needs only a ConfigurationProperties and none of this command's fields.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.config.JespaConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

/**
 * Command that prints the current NTLM Authentication service configuration
 */
@Command(name = "list-ntlm-auth", group = "Authentication",
         properties = { "m_configFile", "m_bootstrapConfigFile", "m_server" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListNtlmAuthCommand")
public class ListNtlmAuthCommand extends AbstractConfiguratorCommand
{

    /*
     * @see com.tortenex.server.config.AbstractConfiguratorCommand#run(com.tortenex.server.config.WritableConfigurationProperties)
     */
    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException
    {
        System.out.println("The current NTLM authentication service configuration:");

        // A blank server name is treated like no name, so getServerConfiguration receives null
        // instead of an empty string.
        if (!StringUtil.isEmpty(m_server))
        {

            // The configProps passed to run is not read here; the printed settings come from
            // getServerConfiguration.
            dumpConfig(getServerConfiguration(m_server));

        }

        else
        {

            dumpConfig(getServerConfiguration(null));

        }

        // run returns false on every path.
        return false;
    }

    /**
     * Prints the NTLM authentication configuration to System.out.
     *
     * @param configProps The configuration to print
     * @exception CommandException The configuration could not be deserialized
     */
    static void dumpConfig(ConfigurationProperties configProps)
    {

        try
        {

            JespaConfiguration jespaConfig = configProps.getValue("security.ntlm",
                                                                  JespaConfiguration.class);

            // An absent NTLM section prints a notice instead of failing.
            if (jespaConfig == null)
            {
                System.out.println("    No NTLM authentication service configuration found.");
                return;
            }

            System.out.println("    DNS domain: " + jespaConfig.getDnsDomain());

            System.out.println("    Account name: " + jespaConfig.getServiceAccountName());

            // The password line is fixed text; the stored password is never read here.
            System.out.println("    Account password: *****");

            System.out.println("    DNS servers: " + jespaConfig.getDnsServers());

            System.out.println("    Resolve DNS domain: " + jespaConfig.getResolveDnsDomain());

            System.out.println("    AD Site: " + jespaConfig.getAdSite());

            System.out.println("    DNS cache TTL: " + jespaConfig.getDnsCacheTTL());

            System.out.println("    Connection ID name: " + jespaConfig.getConnectionIdHeaderName());

            System.out.println("    Log level: " + jespaConfig.getLogLevel());

            System.out.println("    Domain trust cache values: "
                               + jespaConfig.getDomainTrustCaheValues());

            System.out.println("    Custom properties: "
                               + CollectionUtil.toString(jespaConfig.getJespaProperties()));

        }

        catch (ConfigurationException e)
        {

            // A section that exists but cannot be deserialized stops the command with a
            // CommandException, which dumpConfig throws without declaring it.
            throw new CommandException("Unable to deserialize the "
                + "NTLM authentication service configuration", e);

        }

    }

    /** The name of the server for which to output the configuration. */
    @CommandArgument(required = false, labels = { "-S", "--server" }, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.server")
    private String m_server;

}
