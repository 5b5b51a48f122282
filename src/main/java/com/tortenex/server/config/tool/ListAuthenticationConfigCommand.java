/*
 * Reads the authentication settings from the configuration and prints them in readable form,
 * changing nothing. The auth method is parsed by a converter; if parsing fails, the raw text and
 * the accepted values are printed and the command stops. For basic authentication, the JAAS
 * application name is turned into a description of the login source. For any method that parses,
 * the default domain and the user/domain-name parsing switch are shown.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

/**
 * List the authentication configuration.
 */
@Command(name = "list-auth-config", group = "Authentication", properties = {
    "m_configFile",
    "m_bootstrapConfigFile", })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListAuthenticationConfigCommand")
public class ListAuthenticationConfigCommand extends AbstractConfiguratorCommand {
    private static Logger s_log = LogManager.getLogger(ListAuthenticationConfigCommand.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
        ConfiguredAuthMethod authMethod;
        try {
            // The converter throws ConfigurationException when the stored text is not a recognised
            // method. The catch then reads the same key as a plain string so the bad value can be
            // shown.
            authMethod = configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
        } catch (ConfigurationException e) {
            String authMethodText = configProps.getString("security.auth-method");
            s_log.error("Error deserializing the security.auth-method configuration property: '" + authMethodText + "'", e);
            System.out.println("The configured authentication method is invalid: '" + authMethodText + "'");
            System.out.println("Supported authentication methods values are: " + ConfiguredAuthMethod.BASIC_AUTH + ", "
                + ConfiguredAuthMethod.CLIENT_CERT_AUTH + ", " + ConfiguredAuthMethod.NTLM_AUTH + ", "
                + ConfiguredAuthMethod.KERBEROS_AUTH + " and " + ConfiguredAuthMethod.EXTERNAL_AUTH);
            return false;
        }

        if (authMethod == ConfiguredAuthMethod.BASIC_AUTH) {
            System.out.println("Authentication method: " + authMethod.getDisplayName());

            String jaasConfig = configProps.getString("security.basic.jaas-config");
            // Three known JAAS names get descriptions. Any other value, including a missing one,
            // falls to the custom branch and is printed as it stands.
            if ("TortenexDBLogin".equals(jaasConfig)) {
                System.out.println("Authentication source: Tortenex Database (using the TortenexDBLogin JAAS application configuration)");
            } else if ("TortenexLDAP".equals(jaasConfig)) {
                System.out.println("Authentication source: LDAP (using the TortenexLDAP JAAS application configuration)");
            } else if ("TortenexWindows".equals(jaasConfig)) {
                System.out.println("Authentication source: Windows NT (using the TortenexWindows JAAS application configuration)");
            } else {
                System.out.println("Authentication source: the custom " + jaasConfig + " JAAS application configuration");
            }
        } else {
            System.out.println("Authentication method: " + authMethod.getDisplayName());
        }

        // An empty or unset domain is shown as TORTENEX. This affects only the output; nothing is
        // written back.
        String defaultDomain = configProps.getString("security.default-domain");
        if (StringUtil.isEmpty(defaultDomain)) {
            defaultDomain = "TORTENEX";
            s_log.debug("No default domain is configured, will default to " + defaultDomain);
        }
        System.out.println("Default domain: " + defaultDomain);

        // When the property is unset, the default of true makes the output report parsing as
        // enabled.
        boolean parseUserAndDomainName = configProps.getBoolean("security.parse-user-and-domain-name", Boolean.valueOf(true));
        System.out.println("Parsing of user and domain names: " + (parseUserAndDomainName ? "enabled" : "disabled"));

        // Returns false on this success path as well as on the invalid-method path.
        return false;
    }
}
