/*
 * Prints the LDAP configurations stored under the security.ldap.ldap-config key, either the one
 * whose id was given or all of them separated by dashed lines. displayConfig renders each one as
 * serialized XML or as a text summary, masking the password in both forms. The text summary also
 * asks configUsedAsAuth and configUsedAsUserDir whether the JAAS TortenexLDAP entry or the LDAP
 * user directory setting refers to the configuration's id, and either check can stop the command
 * with a CommandException. run returns false on every path.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * List the LDAP configurations in the configuration file
 */
@Command(name = "list-ldap-config", group = "ldap",
         properties = { "m_configFile", "m_bootstrapConfigFile", "m_xml", "m_id" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListLdapConfigsCommand")
public class ListLdapConfigsCommand extends AbstractConfiguratorCommand
{

    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException
    {

        // An empty or absent id falls through to listing every configuration.
        if (!StringUtil.isEmpty(m_id))
        {

            // Dump the specified config

            List<LdapConfig> ldapConfigs = configProps.getValues(LDAP_CONFIG_KEY,
                                                                 LdapConfig.class);

            boolean found = false;

            for (LdapConfig ldapConfig : ldapConfigs)
            {

                // Ids are compared with equals, so the match is exact and case-sensitive. Because
                // of the break, only the first configuration carrying a duplicated id is shown.
                if (m_id.equals(ldapConfig.getId()))
                {

                    found = true;

                    displayConfig(ldapConfig, configProps);

                    break;

                }

            }

            // An unknown id is reported on the console only, and the command does not fail.
            if (!found)
            {

                System.out.println("The specified LDAP configuration could not be found");

            }

        }

        else
        {

            // Dump all configs

            List<LdapConfig> ldapConfigs = configProps.getValues(LDAP_CONFIG_KEY,
                                                                 LdapConfig.class);

            // With nothing stored, this message replaces the listing.
            if (ldapConfigs.isEmpty())
            {

                System.out.println("No LDAP configurations found");

            }

            else
            {
                // output all LDAP configurations to System.out
                boolean first = true;

                for (LdapConfig ldapConfig : ldapConfigs)
                {

                    // The flag puts a separator line between configurations but not before the
                    // first one.
                    if (first)
                    {

                        first = false;

                    }

                    else
                    {

                        System.out.println("----------------------------------------");

                    }

                    displayConfig(ldapConfig, configProps);

                }

            }

        }

        return false;

    }

    private void displayConfig(LdapConfig ldapConfig, WritableConfigurationProperties configProps)
        throws CommandException
    {

        // With --xml the configuration is printed in its JAXB form; otherwise it is printed as
        // labelled lines plus the usage checks, which the XML form leaves out.
        if (m_xml)
        {
            try
            {

                Element ldapConfigElement = JAXBTool.serialize(ldapConfig);

                // Masking changes the serialized element, not ldapConfig, so the stored object
                // keeps its password. An unset password leaves the element as it was serialized,
                // and a missing password child is skipped.
                if (!StringUtil.isEmpty(ldapConfig.getPassword()))
                {

                    Element passwordElement = ldapConfigElement.getChild("password");

                    if (passwordElement != null)
                    {

                        passwordElement.setText("*****");

                    }

                }

                System.out.println(XMLUtil.toString(ldapConfigElement));

            }

            catch (JAXBException e)
            {

                // JAXB failures are rethrown as a CommandException, so callers of run only have to
                // handle that one exception type.
                throw new CommandException("Internal error serializing LDAP configuration to XML",
                                           e);

            }

        }

        else
        {

            System.out.println("LDAP configuration: " + ldapConfig.getId());

            System.out.println("Type: " + ldapConfig.getType());

            System.out.println("LDAP account name: " + ldapConfig.getUsername());

            // Only whether a password is set is shown, never its value.
            if (StringUtil.isEmpty(ldapConfig.getPassword()))
            {

                System.out.println("LDAP account password: not set");

            }

            else
            {

                System.out.println("LDAP account password: *****");

            }

            for (String server : ldapConfig.getServers())
            {

                System.out.println("LDAP server: " + server);

            }

            for (String contextName : ldapConfig.getContextNames())
            {

                System.out.println("Context name: " + contextName);

            }

            // Both checks read the configuration again for every displayed LDAP configuration.
            // configUsedAsAuth throws when the JAAS setting or its TortenexLDAP entry is absent,
            // so the text view can fail where the XML view would not.
            boolean auth = configUsedAsAuth(ldapConfig.getId(), configProps);

            boolean userDir = configUsedAsUserDir(ldapConfig.getId(), configProps);

            // When neither check holds, no usage line is printed.
            if (auth && userDir)
            {

                System.out.println("This configuration is used for LDAP authentication and "
                    + "as LDAP user directory");

            }

            else

                if (auth && !userDir)
                {

                    System.out.println("This configuration is used for LDAP authentication");

                }

                else

                    if (!auth && userDir)
                    {

                        System.out.println("This configuration is used as LDAP user directory");

                    }

        }

    }

    /**
     * Check the JAAS configuration settings
     *
     * @param ldapConfig - The name of LDAP configuration
     * @param configProps - The configuration properties to be checked
     *
     * @return true if the LDAP configuration is used for LDAP authentication
     * @exception CommandException The JAAS configuration could not be read or lacks the TortenexLDAP entry
     */
    private boolean configUsedAsAuth(String ldapConfig, WritableConfigurationProperties configProps)
    {

        JAASConfiguration jaasConfiguration;

        try
        {

            // A read failure is wrapped in a CommandException. Because this method declares no
            // throws clause, CommandException must be an unchecked exception.
            jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);

        }

        catch (ConfigurationException e)
        {

            throw new CommandException("The configuration file is corrupt. "
                + "Could not read the JAAS configuration", e);

        }

        // A null result is treated as a missing TortenexLDAP entry and reported as an error rather
        // than as "not used".
        AppConfigurationEntry[] appConfigEntries = jaasConfiguration == null ? null
            : jaasConfiguration.getAppConfigurationEntry("TortenexLDAP");

        if (appConfigEntries == null)
        {

            throw new CommandException("The TortenexLDAP JAAS application configuration "
                + "could not be found");

        }

        // One entry whose ldapConfig option equals the id is enough; the null check skips entries
        // that lack that option.
        for (AppConfigurationEntry entry : appConfigEntries)
        {

            // getOptions returns a map with wildcard values, so this cast is unchecked and assumes
            // the options hold strings.
            Map<String, String> map = (Map<String, String>) entry.getOptions();
            String config = map.get("ldapConfig");
            if (config != null && config.equals(ldapConfig))
            {

                s_log.debug(ldapConfig + " is used for authentication");

                return true;
            }

        }

        s_log.debug(ldapConfig + " is NOT used for authentication.");

        return false;
    }

    /**
     * Check if LDAP configuration used for LDAP user directory configuration
     *
     * @param ldapConfig - The name of LDAP configuration
     * @param configProps - The configuration properties to be checked
     *
     * @exception CommandException The LDAP user directory configuration could not be read
     * @return true if the LDAP configuration is used for LDAP user directory configuration
     */
    private boolean configUsedAsUserDir(String ldapConfig, WritableConfigurationProperties configProps)
    {
        LdapProviderConfiguration existingLdapConfig;

        try
        {

            existingLdapConfig = configProps.getValue("user-directory.ldap",
                                                      LdapProviderConfiguration.class);

        }

        catch (ConfigurationException e)
        {

            throw new CommandException("Error deserializing the LDAP User Directory mode "
                + "configuration", e);

        }

        // A missing LDAP user directory setting simply means the configuration is not used as one,
        // unlike the JAAS check, which throws.
        if (existingLdapConfig != null)
        {

            for (String ldapConfigIter : existingLdapConfig.getLdapConfigs())
            {
                // The user directory setting lists configuration ids, and an exact string match
                // marks this id as used.
                if (ldapConfigIter.equals(ldapConfig))
                {

                    s_log.debug(ldapConfig + " is used as user directory");

                    return true;

                }

            }

        }

        s_log.debug(ldapConfig + " is NOT used as user directory.");

        return false;
    }

	/** A logger, of course. */
	private static Logger s_log = LogManager.getLogger(ListLdapConfigsCommand.class.getName());

	/** The set XML argument. */
	@CommandArgument(labels = "--xml", flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.xml")
	protected Boolean m_xml;

    /** The id of the configuration to list. */
    @CommandArgument(labels = "LDAP configuration id", flag = false, required = false)
    @CommandArgumentHelp(sectionKey = "arg.id")
	protected String m_id;

    /** The prefix under which to store the LDAP configurations. */
    private static final String LDAP_CONFIG_KEY = "security.ldap.ldap-config";

}
