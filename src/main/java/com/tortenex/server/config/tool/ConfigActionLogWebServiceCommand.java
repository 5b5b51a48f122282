/*
 * Edits the action log web service settings, which are the allowed logging categories and an
 * allowed-hosts pattern. run reads the stored settings, or starts from defaults when none exist,
 * and replaces each value given by a flag. It saves the object under one property key when
 * anything changed, then prints the resulting categories and host pattern.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.actionlog.ws.ActionWSLoggerConf;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.HashSet;

@Command(name = "config-action-log-web-service", group = "action-log", properties = { "m_configFile", "m_bootstrapConfigFile", "m_categories", "m_allowedHosts" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigActionLogWebServiceCommand")
public class ConfigActionLogWebServiceCommand extends AbstractConfiguratorCommand
{
	@CommandArgumentHelp(sectionKey = "arg.categories")
	@CommandArgument(labels = { "--categories" }, flag = true, required = false)
	private String m_categories;

	@CommandArgumentHelp(sectionKey = "arg.allowed-hosts")
	@CommandArgument(labels = { "--allowedHosts" }, flag = true, required = false)
	private String m_allowedHosts;


	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		boolean updated = false;
		
		ActionWSLoggerConf loggerConf;
		try
		{
			loggerConf = configProps.getValue("action-log.ws-logger-config", ActionWSLoggerConf.class);
		}
		catch (ConfigurationException exc)
		{
			// A read failure ends the command quietly with false, before any output and without
			// writing.
			return false;
		}
		
		if (loggerConf == null)
		{
			// New defaults count as a change, so they are saved even when no flag was given.
			loggerConf = new ActionWSLoggerConf();
			updated = true;
		}

		if (!StringUtil.isEmpty(m_categories))
		{
			// The parsed list replaces the whole category set rather than merging with it, and
			// duplicates collapse.
			loggerConf.setAllowedCategories(new HashSet<String>(StringUtil.parseList(m_categories, ",")));
			updated = true;
		}

		if (!StringUtil.isEmpty(m_allowedHosts))
		{
			// The pattern is stored exactly as given, with no check in this command.
			loggerConf.setAllowedHostsIPRegexp(m_allowedHosts);
			updated = true;
		}
		
		if (updated)
		{
			try
			{
				configProps.setProperty("action-log.ws-logger-config", loggerConf);
				System.out.println("Successfully updated the action logger web service configuration");
			}
			catch (ConfigurationException e)
			{
				throw new CommandException("Error updating the action logger web service configuration: " + e.getMessage(), e);
			}
		}
		
		// Printed on every successful read, whether or not anything was saved.
		System.out.print("Allowed logging categories: ");
		System.out.println(CollectionUtil.toString(loggerConf.getAllowedCategories(), true, false, ", "));
		
		System.out.print("Allowed hosts: ");
		System.out.println(loggerConf.getAllowedHostIPRegexp());
		
		return updated;
	}
}
