/*
 * Adds one new LDAP login configuration under security.ldap.ldap-config in the writable
 * configuration properties. run first rejects an ID that is already present there. It then takes
 * either the LdapConfig handed to the three-argument constructor or one built by parseLdapConfig
 * from the argument fields. In the parse path, the directory data comes either from DNS discovery
 * or from the explicit --type, --servers and --context-names arguments. Both paths must end with
 * at least one server and one context name; validateConfiguredContextNames then checks the names
 * only to print warnings, and the configuration is added.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DnsDiscoveryUtil;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.ldap.LdapConfigurator;
import com.tortenex.server.ldap.LdapServerType;
import com.tortenex.server.ldap.LdapValidationException;
import com.tortenex.server.ldap.ReferralMode;
import com.tortenex.server.ldap.RequestControl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;

/**
 * Command for creating a new LDAP login configuration with the specified ID.
 */
@Command(name = "create-ldap-config", group = "ldap",
         properties = {
                 "m_configFile",
                 "m_bootstrapConfigFile",
                 "m_id",
                 "m_discover",
                 "m_type",
                 "m_servers",
                 "m_contextNames",
                 "m_username",
                 "m_password",
                 "m_synchronizationSchedules",
                 "m_userSearchFilter",
                 "m_userNameAttribute",
                 "m_authenticationAttribute",
                 "m_securityAuthentication",
                 "m_referralMode",
                 "m_requestControl",
                 "m_pageSize",
                 "m_importLimit",
                 "m_userDisplayNameAttribute",
                 "m_groupDisplayNameAttribute",
                 "m_customProperties",
                 "m_enabledTLSProtocols",
                 "m_enabledTLSCipherSuites",
                 "m_connectionTimeout",
                 "m_readTimeout" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.CreateLdapConfigCommand", sectionKeys = { "examples" })
public class CreateLdapConfigCommand extends AbstractLdapConfiguratorCommand
{
    // Static so that the static validateConfiguredContextNames can log through it as well as the
    // instance code.
    private static Logger s_log = LogManager.getLogger(CreateLdapConfigCommand.class.getName());

    // The three-argument constructor also fills this from the given LdapConfig, and run rejects an
    // empty value on either path.
    @CommandArgument(labels = { "--id" }, flag = true, required = true)
    @CommandArgumentHelp(sectionKey = "arg.id")
    protected String m_id;


    @CommandArgument(labels = { "-u", "--username" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.username", autoDocument = false)
    protected String m_username;

    // When empty, parseLdapConfig prompts for it. If the answer is still empty, the config gets no
    // password at all.
    @CommandArgument(labels = { "-p", "--password" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.password")
    protected String m_password;


    // A presence flag that takes no value and defaults to false. When it is set, servers, type and
    // context names come from DNS, and -t, -s and -n must then be left out.
    @CommandArgument(labels = "--discover", flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.discover", autoDocument = false)
    protected Boolean m_discover;


    @CommandArgument(labels = { "-t", "--type" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.type", autoDocument = false)
    protected String m_type;

    // Whitespace-separated server URLs, required unless --discover is given.
    @CommandArgument(labels = { "-s", "--servers" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.servers", autoDocument = false)
    protected String m_servers;

    // Pipe-separated context names, required unless --discover is given.
    @CommandArgument(labels = { "-n", "--context-names" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.context-names", autoDocument = false)
    protected String m_contextNames;

    // Comma-separated schedules. When empty, @daily and @restart are used instead.
    @CommandArgument(labels = "--schedules", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.schedules", autoDocument = false)
    private String m_synchronizationSchedules;

    @CommandArgument(labels = "--user-search-filter", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.user-search-filter", autoDocument = false)
    protected String m_userSearchFilter;

    @CommandArgument(labels = "--user-name-attribute", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.user-name-attribute", autoDocument = false)
    protected String m_userNameAttribute;

    @CommandArgument(labels = "--authentication-attribute", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.authentication-attribute", autoDocument = false)
    protected String m_authenticationAttribute;

    @CommandArgument(labels = "--security-authentication", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.security-authentication", autoDocument = false)
    protected String m_securityAuthentication;

    // Parsed by ReferralMode.parseReferralMode, and a null result aborts the command.
    @CommandArgument(labels = "--referral-mode", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.referral-mode")
    protected String m_referralMode;

    // Parsed by RequestControl.parseRequestControl, and a null result aborts the command.
    @CommandArgument(labels = "--request-control", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.request-control")
    protected String m_requestControl;

    @CommandArgument(labels = "--page-size", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.page-size")
    protected Integer m_pageSize;

    @CommandArgument(labels = "--user-display-name-attribute", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.user-display-name-attribute")
    protected String m_userDisplayNameAttribute;

    @CommandArgument(labels = "--group-display-name-attribute", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.group-display-name-attribute")
    protected String m_groupDisplayNameAttribute;

    @CommandArgument(labels = "--connection-timeout", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.connection-timeout")
    protected Integer m_connectionTimeout;

    @CommandArgument(labels = "--read-timeout", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.read-timeout")
    protected Integer m_readTimeout;

    @CommandArgument(labels = "--import-limit", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.import-limit")
    protected Integer m_importLimit;

    // Each -C entry is copied as a custom property. A java.naming.ldap.factory.socket key rules
    // out any -R or -S values.
    @CommandArgument(labels = "-C", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.custom-properties", autoDocument = false)
    protected HashMap<String, String> m_customProperties = new HashMap<String, String>();

    // TLS protocols given with -R, checked by validateProtocols before they are stored. An empty
    // list leaves the config's protocol setting untouched.
    @CommandArgument(labels = "-R", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.enabled-tls-protocols", autoDocument = false)
    private List<String> m_enabledTLSProtocols = new ArrayList<String>();

    // Cipher suites given with -S, checked by validateCipherSuites before they are stored. An
    // empty list leaves the config's setting untouched.
    @CommandArgument(labels = "-S", flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.enabled-tls-cipher-suites", autoDocument = false)
    private List<String> m_enabledTLSCipherSuites = new ArrayList<String>();


    // The configuration to add. The three-argument constructor supplies it for deferred creation;
    // otherwise it stays null until run builds it with parseLdapConfig.
    protected LdapConfig m_ldapConfig;


    /** Constructor to be used when instantiating this command as a stand-alone command. */
    public CreateLdapConfigCommand()
    {
        super();
    }

    /**
     * Constructor to be used when the LDAP configuration data is already available.
     * 
     * @param configuration the configuration
     * @param bootstrapConfigFile the bootstrap configuration file
     * @param ldapConfig the LDAP configuration data for deferred creation
     */
    public CreateLdapConfigCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, LdapConfig ldapConfig)
    {
        super(configuration, bootstrapConfigFile);

        m_ldapConfig = ldapConfig;
        // Copying the ID lets run's empty-ID and duplicate checks work without any command-line
        // arguments.
        m_id = ldapConfig.getId();
    }


    // The only return is true, reached after the configuration has been added. Every rejected
    // input ends in a CommandException instead.
    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException
    {
        if (StringUtil.isEmpty(m_id))
        {
            throw new CommandException("The --id argument is mandatory");
        }

        // Check if there already exists an LDAP configuration with the same ID
        // and fail the command if that is the case.

        List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
        for (LdapConfig ldapConfig : ldapConfigs)
        {
            // IDs are compared exactly with equals, so an ID that differs only in case does not
            // count as a duplicate.
            if (m_id.equals(ldapConfig.getId()))
            {
                throw new CommandException("Cannot create LDAP configuration '" + m_id + "', " + "because an old LDAP configuration with the same ID already exists");
            }
        }

        // Parse the LDAP configuration from the program arguments
        if (m_ldapConfig == null)
        {
            // Reached only through the no-argument constructor. A config handed in is used as is,
            // so none of the argument checks in parseLdapConfig apply to it.
            m_ldapConfig = parseLdapConfig();
        }

        // No servers are configured for this directory
        if (CollectionUtil.isEmpty(m_ldapConfig.getServers()))
        {
            // Checked here rather than in parseLdapConfig so that both a handed-in config and a
            // discovered one are covered; for example, DNS discovery that returns an empty server
            // list fails at this point.
            String msg = "No server URLs have been configured for this directory";
            s_log.error(msg);
            throw new CommandException("Cannot create LDAP configuration '" + m_id + "', " + msg);
        }
        // No context name is configured for this directory
        if (CollectionUtil.isEmpty(m_ldapConfig.getContextNames()))
        {
            String msg = "No context name is configured for this directory";
            s_log.error(msg);
            throw new CommandException("Cannot create LDAP configuration '" + m_id + "', " + msg);
        }

        // Inspect the configuration data and warn about invalid context names.

        validateConfiguredContextNames(m_ldapConfig);

        // Everything looks fine. Add the configuration.

        try
        {
            s_log.debug("Adding LDAP configuration:\n" + JAXBTool.serializeToString(m_ldapConfig));
        }
        catch (JAXBException e)
        {
            // Serialization is only needed for the debug output
        }

        // Appends a new value under the same key that the duplicate check read at the start of
        // run.
        configProps.addProperty("security.ldap.ldap-config", m_ldapConfig);

        System.out.println("Successfully created an LDAP configuration");

        return true;
    }


    // Builds a fresh LdapConfig from the argument fields and throws CommandException at the first
    // missing, conflicting or unparsable value. Optional strings are applied only when non-empty
    // and numbers only when non-null, so unset arguments keep whatever a new LdapConfig holds.
    private LdapConfig parseLdapConfig() throws CommandException
    {
        LdapConfig ldapConfig = new LdapConfig();

        if (StringUtil.isEmpty(m_id))
        {
            throw new CommandException("The --id argument is mandatory");
        }
        ldapConfig.setId(m_id);


        if (!StringUtil.isEmpty(m_username))
        {
            ldapConfig.setUsername(m_username);
        }

        if (StringUtil.isEmpty(m_password))
        {
            // The prompt comes before the discover and type checks, so a password may be asked for
            // even when the remaining arguments are then rejected.
            m_password = promptForPassword();
        }
        if (!StringUtil.isEmpty(m_password))
        {
            ldapConfig.setPassword(m_password);
        }


        // Discovery and the explicit directory arguments exclude each other: any of -t, -s or -n
        // together with --discover aborts before DNS is queried.
        if (m_discover)
        {
            if (!StringUtil.isEmpty(m_type))
            {
                throw new CommandException("The --discover flag is mutually exclusive with the --type option");
            }
            if (!StringUtil.isEmpty(m_servers))
            {
                throw new CommandException("The --discover flag is mutually exclusive with the --servers option");
            }
            if (!StringUtil.isEmpty(m_contextNames))
            {
                throw new CommandException("The --discover flag is mutually exclusive with the --context-names option");
            }

            discoverLdapEnvironment(ldapConfig);
        }
        else
        {
            if (StringUtil.isEmpty(m_type))
            {
                throw new CommandException("The --type argument is mandatory when the --discover flag is not specified");
            }

            LdapServerType type;
            try
            {
                // An unknown type name arrives as IllegalArgumentException from
                // LdapServerType.parse and is rewrapped with the offending text.
                type = LdapServerType.parse(m_type);
            }
            catch (IllegalArgumentException e)
            {
                throw new CommandException("Invalid LDAP server type specified in the --type argument: " + m_type, e);
            }
            ldapConfig.setType(type);

            if (StringUtil.isEmpty(m_servers))
            {
                throw new CommandException("The --servers argument is mandatory when the --discover flag is not specified");
            }
            for (String server : m_servers.split("\\s"))
            {
                if (!server.isEmpty())
                {
                    ldapConfig.addServer(server);
                }
            }

            if (StringUtil.isEmpty(m_contextNames))
            {
                throw new CommandException("The --context-names argument is mandatory " + " when the --discover flag is not specified");
            }
            // A pipe separates the names, so the commas inside a DN stay within one name:
            // "dc=a,dc=b|dc=c" gives two context names. The pieces are not trimmed.
            for (String contextName : m_contextNames.split("\\|"))
            {
                ldapConfig.addContextName(contextName);
            }
        }


        if (!StringUtil.isEmpty(m_synchronizationSchedules))
        {
            // Pieces are not trimmed, so "@daily, @restart" stores " @restart" with a leading
            // space.
            for (String schedule : m_synchronizationSchedules.split(","))
            {
                ldapConfig.addSynchronizationSchedule(schedule);
            }
        }
        else
        {
            // Add default synchronization schedules
            ldapConfig.addSynchronizationSchedule("@daily");
            ldapConfig.addSynchronizationSchedule("@restart");
        }

        if (!StringUtil.isEmpty(m_userSearchFilter))
        {
            ldapConfig.setUserSearchFilter(m_userSearchFilter);
        }

        if (!StringUtil.isEmpty(m_userNameAttribute))
        {
            ldapConfig.setUserNameAttribute(m_userNameAttribute);
        }

        if (!StringUtil.isEmpty(m_authenticationAttribute))
        {
            ldapConfig.setAuthenticationAttribute(m_authenticationAttribute);
        }

        if (!StringUtil.isEmpty(m_securityAuthentication))
        {
            ldapConfig.setSecurityAuthentication(m_securityAuthentication);
        }

        if (!StringUtil.isEmpty(m_referralMode))
        {
            // parseReferralMode reports an unknown value as null rather than throwing, hence the
            // explicit null check.
            ReferralMode referralMode = ReferralMode.parseReferralMode(m_referralMode);
            if (referralMode == null)
            {
                throw new CommandException("Invalid value for argument --referral-mode: " + m_referralMode);
            }
            ldapConfig.setReferralMode(referralMode);
        }

        if (!StringUtil.isEmpty(m_requestControl))
        {
            RequestControl requestControl = RequestControl.parseRequestControl(m_requestControl);
            if (requestControl == null)
            {
                throw new CommandException("Invalid value for argument --request-control: " + m_requestControl);
            }
            ldapConfig.setRequestControl(requestControl);
        }

        if (m_pageSize != null)
        {
            ldapConfig.setPageSize(m_pageSize);
        }

        if (m_importLimit != null)
        {
            ldapConfig.setImportLimit(m_importLimit);
        }

        if (!StringUtil.isEmpty(m_userDisplayNameAttribute))
        {
            ldapConfig.setUserDisplayNameAttribute(m_userDisplayNameAttribute);
        }

        if (!StringUtil.isEmpty(m_groupDisplayNameAttribute))
        {
            ldapConfig.setGroupDisplayNameAttribute(m_groupDisplayNameAttribute);
        }

        // All -C entries are copied before the socket-factory conflict check below. A conflict
        // still throws, and the partly built local config is then discarded.
        for (Map.Entry<String, String> entry : m_customProperties.entrySet())
        {
            ldapConfig.addCustomProperty(entry.getKey(), entry.getValue());
        }

        // A custom socket factory cannot be combined with explicit TLS protocols or cipher suites.
        if (m_customProperties.containsKey("java.naming.ldap.factory.socket"))
        {
            if (m_enabledTLSProtocols.size() > 0 || m_enabledTLSCipherSuites.size() > 0)
            {
                throw new CommandException("Enabled TLS protocols (-Pvalue) or cipher suites (-Svalue) cannot be configured together with a custom socket factory (-Cjava.naming.ldap.factory.socket=value)");
            }
        }

        // Validation runs before the set, so an invalid protocol leaves nothing stored.
        if (m_enabledTLSProtocols.size() > 0)
        {
            validateProtocols(m_enabledTLSProtocols);
            ldapConfig.setEnabledTLSProtocols(m_enabledTLSProtocols);
        }

        if (m_enabledTLSCipherSuites.size() > 0)
        {
            validateCipherSuites(m_enabledTLSCipherSuites);
            ldapConfig.setEnabledTLSCipherSuites(m_enabledTLSCipherSuites);
        }

        // Timeouts are passed through unchanged; zero or negative values are not checked here.
        if (m_connectionTimeout != null)
        {
            ldapConfig.setConnectionTimeout(m_connectionTimeout);
        }
        if (m_readTimeout != null)
        {
            ldapConfig.setReadTimeout(m_readTimeout);
        }

        return ldapConfig;
    }


    /**
     * Discovers the configuration of the LDAP environment based on the DNS data for the local domain.
     * 
     * @param ldapConfig the {@link LdapConfig} object
     */
    private void discoverLdapEnvironment(LdapConfig ldapConfig)
    {
        // Domain and DNS lookup failures are rewrapped as CommandException. A null server list is
        // also an error, while an empty list passes here and is rejected later by run's server
        // check.
        try
        {
            // Get the domain name of the current host

            String domainName = DnsDiscoveryUtil.getDomainName();
            s_log.debug("Using domain: " + domainName);

            // Get the LDAP servers for this domain

            List<String> servers = DnsDiscoveryUtil.getLdapServers(domainName);
            if (servers == null)
            {
                throw new CommandException("Could not discover any LDAP servers in the DNS for domain " + domainName);
            }
            for (String server : servers)
            {
                s_log.debug("Discovered LDAP server " + server);
                ldapConfig.addServer(server);
            }

            // Perform the initial configuration

            LdapConfigurator.autoConfigure(ldapConfig);
            // Logged after autoConfigure, since this path never sets the type from the arguments.
            s_log.debug("Determined LDAP server type to " + ldapConfig.getType());

            // Context names are only logged here; a null or empty result is rejected later by run.
            List<String> contextNames = ldapConfig.getContextNames();
            if (contextNames != null)
            {
                for (String contextName : contextNames)
                {
                    s_log.debug("Discovered context name " + contextName);
                }
            }
        }
        catch (UnknownHostException e)
        {
            throw new CommandException("Error looking up domain name for localhost", e);
        }
        catch (NamingException e)
        {
            throw new CommandException("Error looking up LDAP servers in the DNS", e);
        }
    }


    /**
     * Validates the configured context names of an LDAP configuration.
     * 
     * @param ldapConfig the {@link LdapConfig} object to validate
     */
    public static void validateConfiguredContextNames(LdapConfig ldapConfig)
    {
        // Declared outside the try so that the LdapValidationException handler can read the
        // invalid names from it. None of the failures propagates: each one is only logged or
        // printed, so validation never blocks creation.
        LdapConfig typedLdapConfig = null;

        try
        {
            // Validation runs on the object returned by getTypedLdapConfig, and that is the object
            // whose invalid names are read on failure.
            typedLdapConfig = LdapConfig.getTypedLdapConfig(ldapConfig);

            System.out.println("Validating context names in LDAP configuration '" + typedLdapConfig.getId() + "'...");

            LdapConfigFactory.validateContextNames(typedLdapConfig);

            System.out.println("Validation OK");

        }
        catch (JAXBException e)
        {
            // A JAXB failure goes only to the log, not to stderr.
            s_log.warn("Warning: failed to validate context names for LDAP configuration '" + ldapConfig.getId() + "'", e);
        }
        catch (LdapValidationException e)
        {
            // A non-null list means specific names were found invalid; null is reported as a
            // failed connection to the server.
            List<String> invalidContextNames = typedLdapConfig.getInvalidContextNames();
            if (invalidContextNames != null)
            {
                // Adds "s" when there is more than one name, so two invalid names a and b give
                // "contains the invalid context names: a, b".
                String message = "Warning: LDAP configuration '" + typedLdapConfig.getId() + "' contains the invalid context name" + ((invalidContextNames.size() > 1) ? "s" : "") + ": " + CollectionUtil.toString(invalidContextNames, true, false, ", ");
                System.err.println(message);
                s_log.warn(message);
            }
            else
            {
                String message = "Warning: failed to validate context names for LDAP configuration '" + typedLdapConfig.getId() + "': could not connect to the LDAP server";
                System.err.println(message);
                s_log.warn(message);
            }
        }
    }
}
