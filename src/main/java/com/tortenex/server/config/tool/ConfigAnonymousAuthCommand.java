package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.LdapDomainName;

import org.apache.logging.log4j.Logger;

/**
 * Configures the service to allow/disallow Anonymous Authentication.
 * This command sets the 'security.anonymous-auth.enabled' parameter in the Tortenex Configuration.
 */
@Command(name = "config-anonymous-auth", group = "Authentication", properties = 
			{ "m_configFile", "m_bootstrapConfigFile", "m_enabled" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigAnonymousAuthCommand")
public class ConfigAnonymousAuthCommand extends AbstractConfiguratorCommand 
{
	// Used only for the debug line recording the new state.
	private static final Logger s_log = LogManager.getLogger(ConfigAnonymousAuthCommand.class.getName());
	
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false, defaultValue = "false")
	private boolean m_enabled;
	
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException 
	{
		try
		{
			// Written on every run, even when the value is unchanged, and run therefore returns
			// true whenever this succeeds.
			configProps.setProperty("security.anonymous-auth.enabled", Boolean.valueOf(m_enabled));
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error updating the Anonymous Authentication configuration", e);
		}
		
		s_log.debug("Anonymous Authentication " + (m_enabled ? "enabled" : "disabled"));
		
		System.out.println("Successfully updated the Anonymous Authentication configuration.");
							
		String messageFormat = "Don't forget to enable the %s account using the 'enable-user' command.";
		if (m_enabled)
			messageFormat = "Anonymous Authentication enabled. Don't forget to enable the %s account (if it isn't enabled already) using the 'enable-user' command.";
		else
			messageFormat = "Anonymous Authentication disabled. To increase security, please disable the %s account (if it isn't disabled already) using the 'enable-user' command.";
		
		// The reminder names the account formatted from "guest" and "ANONYMOUS"; its wording
		// depends on whether the feature was just enabled or disabled.
		System.out.println(String.format(messageFormat, LdapDomainName.formatIgnoringInternalDomain("guest", "ANONYMOUS")));
		
		return true;
	}
	
}
