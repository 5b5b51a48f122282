/*
 * Edits the base action logger settings: enabled categories, the file and database logging
 * switches, and the monitoring commit period. run loads the stored settings or creates defaults,
 * and applies each given flag. It enables all categories when none are enabled, saves when a flag
 * or the default creation changed something, and prints the resulting state. The database logger
 * command's error message directs users here when these settings are missing.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.actionlog.ActionLoggerConf;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.HashSet;

@Command(name = "config-action-logger", group = "action-log",
         properties = { "m_configFile", "m_bootstrapConfigFile", "m_categories", "m_fileLoggingEnabled", "m_databaseLoggingEnabled", "m_monitoringPeriod" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigActionLoggerCommand")
public class ConfigActionLoggerCommand extends AbstractConfiguratorCommand
{
	@CommandArgumentHelp(sectionKey = "arg.categories")
	@CommandArgument(labels = { "--categories" }, flag = true, required = false)
	private String m_categories;

	// A boxed Boolean, so null means the flag was absent and the stored switch is kept.
	@CommandArgumentHelp(sectionKey = "arg.file-logging-enabled")
	@CommandArgument(labels = { "--file-logging-enabled" }, flag = true, required = false)
	private Boolean m_fileLoggingEnabled;

	@CommandArgumentHelp(sectionKey = "arg.database-logging-enabled")
	@CommandArgument(labels = { "--database-logging-enabled" }, flag = true, required = false)
	private Boolean m_databaseLoggingEnabled;

	@CommandArgumentHelp(sectionKey = "arg.monitoring-period")
	@CommandArgument(labels = { "--monitoring-period" }, flag = true, required = false)
	private Integer m_monitoringPeriod;
	

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		boolean updated = false;
		
		ActionLoggerConf loggerConf;
		try
		{
			loggerConf = configProps.getValue("action-log.logger-config", ActionLoggerConf.class);
		}
		catch (ConfigurationException exc)
		{
			// A read failure returns false silently, before anything is printed or written.
			return false;
		}
		
		if (loggerConf == null)
		{
			loggerConf = new ActionLoggerConf();
			updated = true;
		}

		if (!StringUtil.isEmpty(m_categories))
		{
			// The parsed list replaces the whole active set instead of adding to it.
			loggerConf.setActiveCategories(new HashSet<String>(StringUtil.parseList(m_categories, ",")));
			updated = true;
		}
		
		if (m_fileLoggingEnabled != null)
		{
			loggerConf.setFileLoggerEnabled(m_fileLoggingEnabled);
			updated = true;
		}
		
		if (m_databaseLoggingEnabled != null)
		{
			loggerConf.setDatabaseLoggerEnabled(m_databaseLoggingEnabled);
			updated = true;
		}
		
		// This fallback does not set updated by itself, so it is saved only when another change
		// triggers the write.
		if (CollectionUtil.isEmpty(loggerConf.getEnabledCategories()))
		{
			loggerConf.setAllCategoriesEnabled(true);
		}
		
		if (m_monitoringPeriod != null)
		{
			// The period is stored without any range check.
			loggerConf.setMonitoringCommitPeriod(m_monitoringPeriod);
			updated = true;
		}
		
		if (updated)
		{
			try
			{
				configProps.setProperty("action-log.logger-config", loggerConf);
				System.out.println("Successfully updated the action logger configuration");
			}
			catch (ConfigurationException e)
			{
				throw new CommandException("Error updating the action logger configuration: " + e.getMessage(), e);
			}
		}
		
		// The summary prints whether or not anything was saved.
		System.out.print("Enabled logging categories: ");
		System.out.println(CollectionUtil.toString(loggerConf.getEnabledCategories(), true, false, ", "));
		System.out.println("File logging enabled: " + loggerConf.isFileLoggerEnabled());
		System.out.println("Database logging enabled: " + loggerConf.isDatabaseLoggerEnabled());
		
		return updated;
	}
}
