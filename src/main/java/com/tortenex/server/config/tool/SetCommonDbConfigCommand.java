/*
 * Builds the default data-source configuration from command arguments and stores it under
 * "data-sources.default". Timeouts, pool sizes and pooling scheme come from arguments whose
 * defaults are 10, 600, 5, 40 and WAIT. Read-only is always set to false and auto-commit to true.
 * The optional init query and the -C connection properties are converted to lists. The inherited
 * validate runs before setProperty, so if it throws, nothing is stored.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the "set-db-config" command.
 */
@Command(
         name = "set-db-config",
         group = "serverdb",
         properties = { "m_configFile",
                       "m_bootstrapConfigFile",
                       "m_loginTimeout",
                       "m_connectionTimeout",
                       "m_minConnections",
                       "m_maxConnections",
                       "m_poolingScheme",
                       "m_initQuery",
                       "m_connectionProperties" })
@CommandHelp(
             resourceBundle = "com.tortenex.server.config.tool.SetCommonDbConfigCommand",
             sectionKeys = "examples")
public class SetCommonDbConfigCommand extends AbstractCommonDbConfigCommand
{
	@CommandArgument(labels = { "-l", "--login-timeout" }, flag = true, required = false, defaultValue = "10")
	@CommandArgumentHelp(sectionKey = "arg.login-timeout")
	private int m_loginTimeout;

	@CommandArgument(labels = { "-o", "--connection-timeout" }, flag = true, required = false, defaultValue = "600")
	@CommandArgumentHelp(sectionKey = "arg.connection-timeout")
	private long m_connectionTimeout;

	// Defaults of 5 and 40 connections apply when the minimum and maximum flags are omitted; their
	// relation is left to validate.
	@CommandArgument(labels = { "-i", "--min-connections" }, flag = true, required = false, defaultValue = "5")
	@CommandArgumentHelp(sectionKey = "arg.min-connections")
	private int m_minConnections;

	@CommandArgument(labels = { "-a", "--max-connections" }, flag = true, required = false, defaultValue = "40")
	@CommandArgumentHelp(sectionKey = "arg.max-connections")
	private int m_maxConnections;

	@CommandArgument(labels = { "-p", "--pooling-scheme" }, flag = true, required = false, defaultValue = "WAIT")
	@CommandArgumentHelp(sectionKey = "arg.pooling-scheme")
	private String m_poolingScheme;

	@CommandArgument(labels = "-q", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.init-query")
	private String m_initQuery;

	// Starts empty, so the loop in run handles the case of no -C option. Being a HashMap, it keeps
	// one value per key and has no defined order, so the stored property list has no guaranteed
	// order.
	@CommandArgument(labels = "-C", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.connection-properties")
	private HashMap<String, String> m_connectionProperties = new HashMap<String, String>();

	// Protected

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		DataSourceConfiguration dsConfig = new DataSourceConfiguration();

		dsConfig.setLoginTimeout(m_loginTimeout);
		dsConfig.setConnectionTimeout(m_connectionTimeout);
		dsConfig.setReadOnly(false);
		dsConfig.setAutoCommit(true);

		dsConfig.setMinConnections(m_minConnections);
		dsConfig.setMaxConnections(m_maxConnections);
		dsConfig.setPoolingScheme(m_poolingScheme);

		// Holds at most one query, trimmed; a missing or empty -q still stores an empty list
		// rather than none.
		ArrayList<String> initQueries = new ArrayList<>();
		if (!StringUtil.isEmpty(m_initQuery))
		{
			initQueries.add(m_initQuery.trim());
		}
		dsConfig.setInitQueries(initQueries);

		ArrayList<DataSourceConfiguration.ConnectionProperty> connectionProperties = new ArrayList<>();
		for (Map.Entry<String, String> cp : m_connectionProperties.entrySet())
		{
			connectionProperties.add(new DataSourceConfiguration.ConnectionProperty(cp.getKey(), cp.getValue()));
		}
		dsConfig.setConnectionProperties(connectionProperties);

		// Runs after every field is set, so the check sees the complete configuration that is
		// about to be stored.
		validate(dsConfig);

		configProps.setProperty("data-sources.default", dsConfig);
		System.out.println("Common database configuration successfully set");
		return true;
	}
}
