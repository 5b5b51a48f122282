/*
 * Sets or clears the post-authentication filter class, its configuration and its default
 * configuration in the writable configuration. run handles each value on its own: the text "none"
 * removes the class or config key, and any other non-empty value sets it. When anything changed,
 * run prints the resulting settings by calling ListPostAuthFilterCommand, and it returns whether
 * an update happened.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

/**
 * Configure Post Authentication Filter configuration.
 */
@Command(name = "config-post-auth-filter", group = "Authentication",
	properties = { "m_configFile", "m_bootstrapConfigFile", "m_filterClass", "m_filterConfig", "m_defaultFilterConfig" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigPostAuthFilterCommand", sectionKeys = { "default", "examples" })
public class ConfigPostAuthFilterCommand extends AbstractConfiguratorCommand
{
	/**
	 * Create a new command instance.
	 */
	public ConfigPostAuthFilterCommand()
	{
		super();
	}

	/**
	 * Create a new command instance with the specified arguments.
	 */
	public ConfigPostAuthFilterCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, String filterClass, String filterConfig)
	{
		// m_defaultFilterConfig is not set by this constructor, so it stays null and run skips it.
		super(configuration, bootstrapConfigFile);

		m_filterClass = filterClass;
		m_filterConfig = filterConfig;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		// Stays false when no argument was supplied. In that case run prints nothing and returns
		// false.
		boolean updated = false;

		// If config is set to "none", remove the property
		if ("none".equals(m_filterClass))
		{
			// The old value is logged before removal, so the debug log shows what was cleared.
			s_log.debug("Clearing current Post Authentication Filter class: " + configProps.getString("security.post-authentication-filter.filter-class"));
			configProps.removeProperty("security.post-authentication-filter.filter-class");
			updated = true;
		}
		else if (!StringUtil.isEmpty(m_filterClass))
		{
			s_log.debug("Setting Post Authentication Filter class: " + m_filterClass);
			configProps.setProperty("security.post-authentication-filter.filter-class", m_filterClass);
			updated = true;

			// Make sure we can load the class
			try
			{
				// The class is looked up only after it has been stored. A missing class produces a
				// warning but does not undo the update or stop the command.
				Class.forName(m_filterClass);
			}
			catch (ClassNotFoundException e)
			{
				String message = "Warning: The specified class '" + m_filterClass + "' does not exist.";
				s_log.warn(message, e);
				System.err.println(message);
			}
		}

		if ("none".equals(m_filterConfig))
		{
			s_log.debug("Clearing current Post Authentication Filter configuration: " + configProps.getString("security.post-authentication-filter.filter-config"));
			configProps.removeProperty("security.post-authentication-filter.filter-config");
			updated = true;
		}
		else if (!StringUtil.isEmpty(m_filterConfig))
		{
			s_log.debug("Setting Post Authentication Filter configuration: " + m_filterConfig);
			configProps.setProperty("security.post-authentication-filter.filter-config", m_filterConfig);
			updated = true;
		}

		// This value has no "none" keyword; any non-empty text is stored as given.
		if (!StringUtil.isEmpty(m_defaultFilterConfig))
		{
			s_log.debug("Setting default Post Authentication Filter configuration: " + m_defaultFilterConfig);
			configProps.setProperty("security.post-authentication-filter.default-filter-config", m_defaultFilterConfig);
			updated = true;
		}

		if (updated)
		{
			System.out.println("Successfully updated the Post Authentication Filter configuration");
			// The printed listing reads back from configProps, so it reflects the changes just
			// made.
			ListPostAuthFilterCommand.displayPostAuthenticationFilterConfiguration(configProps);
		}

		return updated;
	}

	@CommandArgument(labels = { "-f", "--filter-class" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.filter-class")
	private String m_filterClass;

	@CommandArgument(labels = { "-s", "--filter-config" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.filter-config")
	private String m_filterConfig;

	@CommandArgument(labels = { "-d", "--default-filter-config" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.default-filter-config")
	private String m_defaultFilterConfig;

	private static Logger s_log = LogManager.getLogger(ConfigPostAuthFilterCommand.class.getName());
}
