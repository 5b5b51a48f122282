/*
 * Sets which X.509 certificate attribute supplies the user name for client-certificate login, and
 * whether that value includes a domain. After rejecting an empty attribute name, it writes both
 * settings under security.client-cert and reports success.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

@Command(
		name = "config-client-cert-auth",
		group = "Authentication",
		properties = {"m_configFile", "m_bootstrapConfigFile",
				"m_nameAttribute", "m_nameAttributeContainsDomain"}
		)
@CommandHelp(
		resourceBundle = "com.tortenex.server.config.tool.ConfigClientCertAuthCommand"
		)
public class ConfigClientCertAuthCommand extends AbstractConfiguratorCommand {
	private static Logger s_log = LogManager.getLogger(ConfigClientCertAuthCommand.class.getName());
	
	@CommandArgument(
			labels = {"-n", "--name-attribute"},
			flag = true,
			required =  true
			)
	@CommandArgumentHelp(
			sectionKey = "arg.name-attribute"
			)
	private String m_nameAttribute;
	
	// When the command is built with the three-argument constructor this stays false, the Java
	// default for boolean fields.
	@CommandArgument(
			labels = {"-d", "--name-attribute-contains-domain"},
			flag = true,
			required =  false,
			defaultValue = "false"
			)
	@CommandArgumentHelp(
			sectionKey = "arg.name-attribute-contains-domain"
			)
	private boolean m_nameAttributeContainsDomain;
	
	public ConfigClientCertAuthCommand() {
		
	}
	
	public ConfigClientCertAuthCommand(
			WritableConfigurationProperties configuration,
			String bootstrapConfigFile,
			String nameAttribute) {
		
		super(configuration, bootstrapConfigFile);
		m_nameAttribute = nameAttribute;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		
		// Validate the specified X.509 certificate attribute name
		if (StringUtil.isEmpty(m_nameAttribute)) {
			// Only emptiness is checked; the name is not compared against any list of certificate
			// attributes.
			throw new CommandException("The specified name attribute is not a valid X.509 certificate attribute: '" + m_nameAttribute + "'");
		}
		
		s_log.debug("Setting the X.509 certificate name attribute: " + m_nameAttribute);
		
		// Configure the X.509 certificate name attribute
		try {
			configProps.setProperty("security.client-cert.name-attribute", m_nameAttribute);
			// Written on every run, so omitting -d resets the setting to false.
			configProps.setProperty("security.client-cert.name-attribute-contains-domain", m_nameAttributeContainsDomain);
		} catch (ConfigurationException e) {
			throw new CommandException("Unable to update the configuration: " + e.getMessage(), e);
		}
		
		System.out.println("Successfully updated the configuration for the CLIENT_CERT authentication method");
		
		// Always reports a change, because both properties are set whenever validation passes.
		return true;
	}
}
