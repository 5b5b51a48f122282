/*
 * Prints three post-authentication filter settings: the default filter configuration, the filter
 * class and the filter configuration. run passes its configuration to the public static display
 * method, which accepts any ConfigurationProperties, and then returns false.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;

/**
 * Command that prints the current post authentication filter configuration
 *
 *
 */
@Command(name = "list-post-auth-filter", group = "Authentication",
         properties = { "m_configFile", "m_bootstrapConfigFile" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListPostAuthFilterCommand")
public class ListPostAuthFilterCommand extends AbstractConfiguratorCommand
{

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		displayPostAuthenticationFilterConfiguration(configProps);

		return false;
	}

	/**
     * Prints the post-authentication filter configuration to System.out.
     */
	public static void displayPostAuthenticationFilterConfiguration(ConfigurationProperties configProps)
	{

		// An unset default filter configuration is shown as block, the default passed to
		// getString.
		System.out.println(
				"Default Post Authentication Filter configuration: "
					+ configProps.getString("security.post-authentication-filter.default-filter-config", "block"));

		String filterClass = configProps.getString("security.post-authentication-filter.filter-class");

		if (StringUtil.isEmpty(filterClass))
		{
			filterClass = "<none>";
		}

		System.out.println(
				"Post Authentication Filter class: " + filterClass);

		String filterConfig = configProps.getString("security.post-authentication-filter.filter-config");

		if (StringUtil.isEmpty(filterConfig))
		{
			filterConfig = "<none>";
		}

		System.out.println("Post Authentication Filter configuration: " + filterConfig);

	}

}
