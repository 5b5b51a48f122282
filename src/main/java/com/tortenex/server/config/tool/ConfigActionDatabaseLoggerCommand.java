/*
 * Edits the database action logger settings kept in the writable configuration properties. run
 * loads the base action logger settings and any stored database logger settings into two fields.
 * It then applies the data source, queue, worker and monitoring flags in that order, and each step
 * raises m_updated when it changes something. The database logger object is written back only when
 * m_updated is set, and its password is passed through credential encryption first. If the base
 * logger settings are missing, the command stops before any flag is read.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.ActionLogConfigFactory;
import com.tortenex.server.actionlog.ActionLoggerConf;
import com.tortenex.server.actionlog.db.ActionDBLoggerConf;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.util.Robustness;

import java.util.HashSet;

/**
 * The properties array lists every argument field of this command plus m_configFile and
 * m_bootstrapConfigFile, which come from the superclass.
 */
@Command(name = "config-action-log-database-logger", group = "action-log", properties = { "m_configFile", "m_bootstrapConfigFile", "m_driverClass", "m_databaseURL",
                                                                                        "m_username", "m_password", "m_commitPeriod", "m_waitOnFullQueueTime", "m_waitOnEmptyQueueTime",
                                                                                        "m_gracePeriod", "m_pruningPeriod", "m_queueSize", "m_batchSize", "m_threadPoolSize", "m_workers",
                                                                                        "m_blockOnFullQueueEnabled", "m_prioritizedCategories", "m_monitoringRetentionSpan", "m_monitoringAveragePeriod", "m_logLocalTime" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigActionDatabaseLoggerCommand")
public class ConfigActionDatabaseLoggerCommand extends AbstractConfiguratorCommand
{
	// Every argument field is a String or a boxed type, so null means the flag was not given; each
	// parse step skips null fields and keeps the stored value.
	@CommandArgumentHelp(sectionKey = "arg.driver-class")
	@CommandArgument(labels = { "--driver-class" }, flag = true, required = false)
	private String m_driverClass;

	@CommandArgumentHelp(sectionKey = "arg.database-url")
	@CommandArgument(labels = { "-d", "--database-url" }, flag = true, required = false)
	private String m_databaseURL;

	@CommandArgumentHelp(sectionKey = "arg.username")
	@CommandArgument(labels = { "-u", "--username" }, flag = true, required = false)
	private String m_username;

	@CommandArgumentHelp(sectionKey = "arg.password")
	@CommandArgument(labels = { "-p", "--password" }, flag = true, required = false)
	private String m_password;
	
	// Takes an explicit true or false; the worker step inverts it into the UTC logging setting.
	@CommandArgumentHelp(sectionKey = "arg.log-local-time")
	@CommandArgument(labels = { "--log-local-time" }, flag = true, hasExplicitValue = true, required = false)
	private Boolean m_logLocalTime;

	@CommandArgumentHelp(sectionKey = "arg.commit-period")
	@CommandArgument(labels = { "--commit-period" }, flag = true, required = false)
	private Integer m_commitPeriod;

	@CommandArgumentHelp(sectionKey = "arg.wait-on-full-queue-time")
	@CommandArgument(labels = { "--wait-on-full-queue-time" }, flag = true, required = false)
	private Integer m_waitOnFullQueueTime;

	@CommandArgumentHelp(sectionKey = "arg.wait-on-empty-queue-time")
	@CommandArgument(labels = { "--wait-on-empty-queue-time" }, flag = true, required = false)
	private Integer m_waitOnEmptyQueueTime;

	@CommandArgumentHelp(sectionKey = "arg.grace-period")
	@CommandArgument(labels = { "--grace-period" }, flag = true, required = false)
	private Integer m_gracePeriod;

	@CommandArgumentHelp(sectionKey = "arg.pruning-period")
	@CommandArgument(labels = { "--pruning-period" }, flag = true, required = false)
	private Integer m_pruningPeriod;

	@CommandArgumentHelp(sectionKey = "arg.queue-size")
	@CommandArgument(labels = { "--queue-size" }, flag = true, required = false)
	private Integer m_queueSize;

	@CommandArgumentHelp(sectionKey = "arg.batch-size")
	@CommandArgument(labels = { "--batch-size" }, flag = true, required = false)
	private Integer m_batchSize;

	@CommandArgumentHelp(sectionKey = "arg.thread-pool-size")
	@CommandArgument(labels = { "--thread-pool-size" }, flag = true, required = false)
	private Integer m_threadPoolSize;

	@CommandArgumentHelp(sectionKey = "arg.workers")
	@CommandArgument(labels = { "--workers" }, flag = true, required = false)
	private Integer m_workers;

	@CommandArgumentHelp(sectionKey = "arg.block-on-full-queue")
	@CommandArgument(labels = { "--block-on-full-queue" }, flag = true, hasExplicitValue = true, required = false)
	private Boolean m_blockOnFullQueueEnabled;
	
	@CommandArgumentHelp(sectionKey = "arg.prioritized-categories")
	@CommandArgument(labels = { "--prioritized-categories" }, flag = true, required = false)
	private String m_prioritizedCategories;

	@CommandArgumentHelp(sectionKey = "arg.monitoring-retention-span")
	@CommandArgument(labels = { "--monitoring-retention-span" }, flag = true, required = false)
	private Integer m_monitoringRetentionSpan;
	
	@CommandArgumentHelp(sectionKey = "arg.monitoring-average-period")
	@CommandArgument(labels = { "--monitoring-average-period" }, flag = true, required = false)
	private Integer m_monitoringAveragePeriod;
	
	// Base action logger settings; they are read only to compare their enabled categories with the
	// prioritized ones.
	private ActionLoggerConf m_loggerConf = null;
	// The database logger settings being edited; deserialize loads or creates them and serialize
	// writes them back.
	private ActionDBLoggerConf m_dbLoggerConf = null;
	// Raised by any step that changes m_dbLoggerConf, including creating a fresh one; it decides
	// both whether to save and what run returns.
	private boolean m_updated = false;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		// Must come first, because every parse step reads m_dbLoggerConf and the queue step reads
		// m_loggerConf. It sits outside the try, so its CommandException reaches the caller
		// unchanged.
		deserialize(configProps);
		try
		{
			// A failure in any step aborts before serialize, so changes made by earlier steps in
			// memory are never saved.
			parseAndConfigureDataSourceParameters();
			parseAndConfigureQueueParameters();
			parseAndConfigureWorkerParameters();
			parseAndConfigureMonitoringParameters();
		}
		catch (IllegalArgumentException exc)
		{
			// The parse methods declare IllegalArgumentException; it is rewrapped so the caller
			// only sees CommandException, with the message prefixed by "Error: ".
			throw new CommandException("Error: " + exc.getMessage());
		}
				
		// When no flag changed a value and stored settings were found, nothing is written and run
		// returns false.
		if (m_updated)
		{
			serialize(configProps);
		}
		
		return m_updated;
	}

	/**
	 * Loads the relevant database logger configuration data from a config properties object.
	 * 
	 * @param configProps
	 */
	private void deserialize(WritableConfigurationProperties configProps)
	{
		// Both settings objects are read through one factory built on the same properties.
		ActionLogConfigFactory configFactory = new ActionLogConfigFactory(configProps);
		
		m_loggerConf = configFactory.getActionLoggerConfig();
		if (m_loggerConf == null)
		{
			throw new CommandException("Please run the config-action-logger command before running this command.");
		}
		
		m_dbLoggerConf = configFactory.getActionDBLoggerConf();
		if (m_dbLoggerConf == null)
		{
			// Missing database logger settings are replaced by defaults and counted as a change,
			// so the first run saves even without optional flags. The data source step still
			// demands a URL, driver, username and password on that run.
			m_dbLoggerConf = new ActionDBLoggerConf();
			m_updated = true;
		}
	}

	/**
	 * Saves the action db logger configuration to a config properties object.
	 * 
	 * @param configProps
	 */
	private void serialize(WritableConfigurationProperties configProps)
	{
		// Encrypt the password before it is written to the configuration.
		String configuredPassword = m_dbLoggerConf.getDataSourceConfiguration().getPassword();
		// A null password is written as is; any non-null password, whether just supplied or loaded
		// from the configuration, goes through encryptCredential before saving.
		if (configuredPassword != null)
		{
			try
			{
				String encryptedPassword = BootstrapConfigUtil.encryptCredential(configuredPassword);
				m_dbLoggerConf.getDataSourceConfiguration().setPassword(encryptedPassword);
			}
			catch (ServerInitializationException e)
			{
				// An encryption failure aborts before setProperty, so the configuration is left
				// untouched.
				throw new CommandException("Error decrypting the database password: " + e.getMessage(), e);
			}
		}

		try
		{
			// The whole settings object is stored under one property key; the success message
			// prints only if setProperty does not throw.
			configProps.setProperty("action-log.db-logger-config", m_dbLoggerConf);
			System.out.println("Successfully updated the action log database logger configuration");
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error updating the action log database logger configuration: " + e.getMessage(), e);
		}
	}
	
	private void parseAndConfigureDataSourceParameters() throws CommandException
	{
		// The URL, driver class, username and password all follow one rule: fail when neither the
		// stored value nor the flag is present, and overwrite the stored value only when the flag
		// is non-empty. Example: an empty stored URL and no --database-url fails; a stored URL
		// plus --database-url replaces it and marks an update.
		DataSourceConfiguration dataSourceConfig = m_dbLoggerConf.getDataSourceConfiguration();
		
		if (StringUtil.isEmpty(dataSourceConfig.getDatabaseURL()) && m_databaseURL == null)
		{
			throw new CommandException("The configured action log database logger has no URL set. A URL can be provided with the --database-url flag");
		}
		if (!StringUtil.isEmpty(m_databaseURL))
		{
			dataSourceConfig.setDatabaseURL(m_databaseURL);
			m_updated = true;
		}
		
		if (StringUtil.isEmpty(dataSourceConfig.getDriverClass()) && m_driverClass == null)
		{
			throw new CommandException("The configured action log database logger has no driver class set. A driver class can be provided with the --driver-class flag");
		}
		if (!StringUtil.isEmpty(m_driverClass))
		{
			dataSourceConfig.setDriverClass(m_driverClass);
			m_updated = true;
		}
		
		if (StringUtil.isEmpty(dataSourceConfig.getUsername()) && m_username == null)
		{
			throw new CommandException("The configured action log database logger has no username set. A username can be provided with the --username flag");
		}
		if (!StringUtil.isEmpty(m_username))
		{
			dataSourceConfig.setUsername(m_username);
			m_updated = true;
		}

		if (StringUtil.isEmpty(dataSourceConfig.getPassword()) && m_password == null)
		{
			throw new CommandException("The configured action log database logger has no password set. A password can be provided with the --password flag");
		}
		if (!StringUtil.isEmpty(m_password))
		{
			dataSourceConfig.setPassword(m_password);
			m_updated = true;
		}
		
	}
	
	private void parseAndConfigureQueueParameters() throws CommandException, IllegalArgumentException
	{
		if (m_queueSize != null)
		{
			// The value is validated before it is stored, so a rejected size never reaches the
			// settings.
			Robustness.validateArgumentNotNegative("queue-size", m_queueSize);
			m_dbLoggerConf.setQueueSize(m_queueSize);
			m_updated = true;
		}

		if (m_blockOnFullQueueEnabled != null)
		{
			m_dbLoggerConf.setBlockOnFullQueueEnabled(m_blockOnFullQueueEnabled);
			m_updated = true;
		}

		// A non-empty list replaces the whole prioritized set and turns prioritized queue slots
		// on; this step only ever sets them to TRUE.
		if (!StringUtil.isEmpty(m_prioritizedCategories))
		{
			// Duplicates collapse in the HashSet, so "a,a,b" is stored as {a, b}.
			HashSet<String> prioritizedCategories = new HashSet<String>(StringUtil.parseList(m_prioritizedCategories, ","));
			// A non-empty argument that still yields no categories is rejected.
			if (CollectionUtil.isEmpty(prioritizedCategories))
			{
				throw new CommandException("There was an error parsing the prioritized categories.");
			}
			
			// The check is for the exact string "all", so the all-categories keyword cannot be
			// prioritized.
			if (prioritizedCategories.contains("all"))
			{
				throw new CommandException("All logging categories cannot have queue priority.");
			}

			// Order is ignored. With enabled categories {a, b}, "b,a" is rejected while "a" alone
			// is accepted.
			if (CollectionUtil.equalsIgnoreOrder(prioritizedCategories, m_loggerConf.getEnabledCategories()))
			{
				throw new CommandException("The list of prioritized logging categories cannot be identical to the list of enabled logging categories");
			}
			
			m_dbLoggerConf.setPrioritizedQueueSlotsEnabled(Boolean.TRUE);
			m_dbLoggerConf.setPrioritizedCategories(prioritizedCategories);
			m_updated = true;
		}
	}
	
	private void parseAndConfigureWorkerParameters() throws IllegalArgumentException
	{
		if (m_logLocalTime != null)
		{
			// Inverted: --log-local-time true stores UTC logging as disabled, and false enables
			// it.
			m_dbLoggerConf.setLogUTCEnabled(!m_logLocalTime);
			m_updated = true;
		}

		if (m_gracePeriod != null)
		{
			// Each numeric worker setting is checked only for being non-negative, so zero is
			// accepted and stored.
			Robustness.validateArgumentNotNegative("grace-period", m_gracePeriod);
			m_dbLoggerConf.setGracePeriodOnStop(m_gracePeriod);
			m_updated = true;
		}

		if (m_pruningPeriod != null)
		{
			Robustness.validateArgumentNotNegative("pruning-period", m_pruningPeriod);
			m_dbLoggerConf.setPruningPeriod(m_pruningPeriod);
			m_updated = true;
		}

		if (m_batchSize != null)
		{
			Robustness.validateArgumentNotNegative("batch-size",  m_batchSize);
			m_dbLoggerConf.setBatchSize(m_batchSize);
			m_updated = true;
		}

		if (m_threadPoolSize != null)
		{
			Robustness.validateArgumentNotNegative("thread-pool-size", m_threadPoolSize);
			m_dbLoggerConf.setThreadPoolSize(m_threadPoolSize);
			m_updated = true;
		}

		if (m_workers != null)
		{
			Robustness.validateArgumentNotNegative("workers", m_workers);
			m_dbLoggerConf.setNumberOfWorkers(m_workers);
			m_updated = true;
		}

		if (m_commitPeriod != null)
		{
			Robustness.validateArgumentNotNegative("commit-period", m_commitPeriod);
			m_dbLoggerConf.setCommitPeriod(m_commitPeriod);
			m_updated = true;
		}

		if (m_waitOnEmptyQueueTime != null)
		{
			Robustness.validateArgumentNotNegative("wait-on-empty-queue-time", m_waitOnEmptyQueueTime);
			m_dbLoggerConf.setWaitOnEmptyQueueTime(m_waitOnEmptyQueueTime);
			m_updated = true;
		}

		if (m_waitOnFullQueueTime != null)
		{
			Robustness.validateArgumentNotNegative("wait-on-full-queue-time", m_waitOnFullQueueTime);
			m_dbLoggerConf.setWaitOnFullQueueTime(m_waitOnFullQueueTime);
			m_updated = true;
		}
	}

	private void parseAndConfigureMonitoringParameters() throws IllegalArgumentException
	{
		if (m_monitoringRetentionSpan != null)
		{
			Robustness.validateArgumentNotNegative("monitoring-retention-span", m_monitoringRetentionSpan);
			// The flag name differs from the setter: the retention span is stored as the
			// monitoring retention period. Zero passes the check.
			m_dbLoggerConf.setMonitoringRetentionPeriod(m_monitoringRetentionSpan);
			m_updated = true;
		}
		if (m_monitoringAveragePeriod != null)
		{
			// Same rule as the retention span: non-negative values, including zero, are stored.
			Robustness.validateArgumentNotNegative("monitoring-average-period", m_monitoringAveragePeriod);
			m_dbLoggerConf.setMonitoringAveragePeriod(m_monitoringAveragePeriod);
			m_updated = true;
		}
	}
}
