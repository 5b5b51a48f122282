/*
 * Configures custom web authentication from the command line. validate first checks the option
 * combination and probes the authenticator class. run then passes the -I init parameters through
 * SecurityUtils.encryptApiParameters, packs the enabled flag, the class name and the parameters
 * into one CustomWebAuthenticationConfiguration, and stores it under a single key. A class that
 * cannot be found or instantiated only triggers a warning, so it can still be configured.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.Option;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.CustomWebAuthenticator;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.security.config.CustomWebAuthenticationConfiguration;
import com.tortenex.server.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * configtool command to configure Custom Web Authentication properties
 */
@Command(
	name = "config-custom-web-auth",
	group = "Authentication",
	properties = {
		"m_configFile",
		"m_bootstrapConfigFile",
		"m_enabled",
		"m_authenticatorClass",
		"m_initParameters",
		}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigCustomWebAuthCommand")
public class ConfigCustomWebAuthCommand extends AbstractConfiguratorCommand
{
	private static final Logger s_log = LogManager.getLogger(ConfigCustomWebAuthCommand.class.getName());

	// Defaults to true, so validation fails unless --authenticator-class is given or enabled is
	// explicitly set to false.
	@CommandArgument(labels = {"-e", "--enabled"}, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	@CommandArgument(labels = {"-a", "--authenticator-class"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.authenticator-class")
	private String m_authenticatorClass;

	// Name/value pairs given with -I; run stores the result of encryptApiParameters rather than
	// these raw values.
	@CommandArgument(labels = "-I", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.init-parameters", autoDocument = false)
	private final HashMap<String, String> m_initParameters = new HashMap<>();

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		validate();

		Map<String, String> parameters = SecurityUtils.encryptApiParameters(m_initParameters);

		try
		{
			CustomWebAuthenticationConfiguration customWebAuthConfig = new CustomWebAuthenticationConfiguration();
			customWebAuthConfig.setEnabled(m_enabled);
			customWebAuthConfig.setAuthenticatorClass(m_authenticatorClass);
			customWebAuthConfig.setInitParameters(Option.toList(parameters));

			// The whole custom web authentication block is written as one object under this key
			// rather than as separate properties.
			configProps.setProperty("security.custom-web-authentication", customWebAuthConfig);
		}
		catch (ConfigurationException ex)
		{
			throw new CommandException("Error updating the Custom Web Authentication configuration: " + ex.getMessage(), ex);
		}

		System.out.println("Successfully updated the Custom Web Authentication configuration");
		return true;
	}

	/**
	 * Perform validation of command line arguments.
	 */
	private void validate()
	{
		// Enabling requires a class name; a disabled setup may omit it.
		if (m_enabled && StringUtil.isEmpty(m_authenticatorClass))
		{
			throw new CommandException("An --authenticator-class argument must be specified to enable Custom Web Authentication");
		}

		if (!StringUtil.isEmpty(m_authenticatorClass))
		{
			try
			{
				// Loads the class and calls its no-argument constructor, which runs its code, to
				// check that it implements CustomWebAuthenticator. A wrong type is an error, while
				// a missing class or a failed instantiation only logs and prints a warning and
				// lets the command continue.
				Class<?> c = Class.forName(m_authenticatorClass);
				Object o = c.newInstance();
				if (!(o instanceof CustomWebAuthenticator))
				{
					throw new CommandException("The specified class '" +
						m_authenticatorClass +
						"' does not implement the " +
						CustomWebAuthenticator.class.getName() +
						" interface");
				}
			}
			catch (ClassNotFoundException e)
			{
				String message = "Warning: The specified class '" +
					m_authenticatorClass +
					"' isn't currently on the classpath.";
				s_log.warn(message, e);
				System.err.println(message);
			}
			catch (InstantiationException | IllegalAccessException e)
			{
				String message = "Warning: Unable to instantiate the specified class '" +
					m_authenticatorClass +
					"'.";
				s_log.warn(message, e);
				System.err.println(message);
			}
		}
		else if (m_initParameters.size() > 0)
		{
			// Parameters without a class only produce a warning; run still stores them.
			String message = "Warning: initialization parameters (-I) specified without --authenticator-class.";
			s_log.warn(message);
			System.err.println(message);
		}
	}

}
