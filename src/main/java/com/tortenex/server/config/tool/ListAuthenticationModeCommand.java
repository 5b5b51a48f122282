/*
 * A hidden, deprecated variant of list-auth-config that prints only the authentication method and,
 * for basic authentication, the JAAS-based login source. It first writes a deprecation warning to
 * standard error. It then follows the same parsing and reporting steps, without the default domain
 * or name-parsing lines.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;

import org.apache.logging.log4j.Logger;

/**
 * List the authentication mode.
 */
@Command(name = "list-auth-mode", group = "Authentication", properties = { 
    "m_configFile",
    "m_bootstrapConfigFile", }, hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListAuthenticationModeCommand")
public class ListAuthenticationModeCommand extends AbstractConfiguratorCommand {
	private static Logger s_log = LogManager.getLogger(ListAuthenticationModeCommand.class.getName());

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
        // The warning goes to standard error, keeping it apart from the report written to standard
        // output.
        System.err.println("Warning: the list-auth-mode command is deprecated. Use the list-auth-config command instead.");

		ConfiguredAuthMethod authMethod;
		try {
			// An unrecognised stored value makes the converter throw. The handler prints the raw
			// text and the list of accepted method constants, then stops.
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
            // Only the three known JAAS application names get descriptions. Any other value,
            // including null, is printed as a custom configuration.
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
		
		// Returns false here just as on the invalid-method path.
		return false;
	}
}
