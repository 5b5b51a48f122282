/*
 * Updates the default data source settings stored at data-sources.default from command-line
 * options, creating a writable, auto-commit configuration when none is stored yet. Each option is
 * applied only when given, so unspecified settings keep their stored values, and connection
 * properties are merged by key. The result is validated and then written back as a whole.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Command(name = "modify-db-config", group = "serverdb", properties = {
		"m_configFile", "m_bootstrapConfigFile", "m_loginTimeout", "m_connectionTimeout",
		"m_minConnections", "m_maxConnections", "m_poolingScheme", "m_initQuery",
		"m_connectionProperties", "m_clearConnectionProperties" })
@CommandHelp(
		resourceBundle = "com.tortenex.server.config.tool.ModifyCommonDbConfigCommand",
		sectionKeys = { "examples" })
public class ModifyCommonDbConfigCommand extends AbstractCommonDbConfigCommand {

	@CommandArgument(labels = { "-l", "--login-timeout" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.login-timeout")
	private Integer m_loginTimeout;

	@CommandArgument(labels = { "-o", "--connection-timeout" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.connection-timeout")
	private Long m_connectionTimeout;

	@CommandArgument(labels = { "-i", "--min-connections" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.min-connections")
	private Integer m_minConnections;

	@CommandArgument(labels = { "-a", "--max-connections" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.max-connections")
	private Integer m_maxConnections;

	@CommandArgument(labels = { "-p", "--pooling-scheme" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.pooling-scheme")
	private String m_poolingScheme;

	@CommandArgument(labels = { "-q" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.init-query")
	private String m_initQuery;

	// Each -C entry maps a connection property key to its value; the map starts empty so the merge
	// loop does nothing when -C is absent.
	@CommandArgument(labels = { "-C" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.connection-properties")
	private HashMap<String, String> m_connectionProperties = new HashMap<>();

	@CommandArgument(labels = { "-e", "--clear-connection-properties" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-connection-properties")
	private boolean m_clearConnectionProperties;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		DataSourceConfiguration dsConfig = configProps.getValue("data-sources.default", DataSourceConfiguration.class);

		if (dsConfig == null) {
			dsConfig = new DataSourceConfiguration();
			dsConfig.setReadOnly(false);
			dsConfig.setAutoCommit(true);
		}

		// Wrapper types are used so null means the option was not given; a primitive could not
		// tell an absent option from zero.
		if (m_loginTimeout != null) {
			dsConfig.setLoginTimeout(m_loginTimeout);
		}

		if (m_connectionTimeout != null) {
			dsConfig.setConnectionTimeout(m_connectionTimeout);
		}

		if (m_minConnections != null) {
			dsConfig.setMinConnections(m_minConnections);
		}

		if (m_maxConnections != null) {
			dsConfig.setMaxConnections(m_maxConnections);
		}

		if (m_poolingScheme != null) {
			dsConfig.setPoolingScheme(m_poolingScheme);
		}

		// A non-empty -q replaces the whole init query list with a single trimmed query rather
		// than appending to it.
		if (!StringUtil.isEmpty(m_initQuery)) {
			ArrayList<String> initQueries = new ArrayList<>();
			initQueries.add(m_initQuery.trim());
			dsConfig.setInitQueries(initQueries);
		}

		// The returned list is edited in place and then set back, so clearing and merging act on
		// the properties of this dsConfig.
		List<DataSourceConfiguration.ConnectionProperty> connectionProperties = dsConfig.getConnectionProperties();

		// Clearing happens before the merge, so -e together with -C leaves exactly the properties
		// given in -C.
		if (m_clearConnectionProperties) {
			connectionProperties.clear();
		}

		// Key matching is exact and case-sensitive: with stored [timeout=5] and -C timeout=10 -C
		// ssl=true, timeout becomes 10 and ssl is appended; new keys are appended in the HashMap's
		// iteration order.
		for (Map.Entry<String, String> cp : m_connectionProperties.entrySet()) {
			boolean updated = false;

			for (DataSourceConfiguration.ConnectionProperty existingCp : connectionProperties) {
				if (existingCp.getKey().equals(cp.getKey())) {
					existingCp.setValue(cp.getValue());
					updated = true;
					break;
				}
			}

			if (!updated) {
				connectionProperties.add(new DataSourceConfiguration.ConnectionProperty(cp.getKey(), cp.getValue()));
			}
		}

		dsConfig.setConnectionProperties(connectionProperties);
		// Validation runs before setProperty, so if it throws, setProperty is never reached.
		validate(dsConfig);
		configProps.setProperty("data-sources.default", dsConfig);

		System.out.println("Common database configuration successfully set");
		return true;
	}

}
