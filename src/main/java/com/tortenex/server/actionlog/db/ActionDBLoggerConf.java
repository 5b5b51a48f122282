/*
 * Holds the database action logger's settings as a JAXB-bound bean read from a db-logger-config
 * element, with one child element per setting. Scalar settings use wrapper types, so a missing
 * element leaves null rather than a default; DefaultActionDBLoggerConf presets values through the
 * setters instead. Callers are expected to run validate() after loading and before use. It rejects
 * nulls and out-of-range values for the queue, worker, commit, batch, data source and
 * prioritization settings, and logs each failure before throwing ActionLogException.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLogException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.Logger;

@XmlRootElement(name="db-logger-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionDBLoggerConf
{
	
	private static Logger	s_log	= LogManager.getLogger(ActionDBLoggerConf.class.getName());
	
	@XmlElement(name = "log-utc")
    private Boolean m_logUtc;
	
	@XmlElement(name = "queue-size")
    private Integer m_queueSize;
		
	@XmlElement(name="block-on-full-queue-enabled")
	private Boolean m_blockOnFullQueueEnabled;

	@XmlElement(name="wait-on-full-queue-time")
	private Integer m_waitOnFullQueueTime;

	@XmlElement(name="thread-pool-size")
	private Integer m_threadPoolSize;
	
	@XmlElement(name="workers")
	private Integer m_numWorkers;

	@XmlElement(name = "commit-period")
	private Integer m_commitPeriod;

	@XmlElement(name="wait-on-empty-queue-time")
	private Integer m_waitOnEmptyQueueTime;

	@XmlElement(name="batch-size")
	private Integer m_batchSize;
	
	@XmlElement(name="grace-period-on-stop")
	private Integer m_gracePeriodOnStop;
	
	@XmlElement(name="pruning-period")
	private Integer m_pruningPeriod;
	
	@XmlElement(name="data-source-config")
	private DataSourceConfiguration m_dataSourceConfig = new ActionDataSourceConfiguration();
	
	@XmlElement(name="prioritized-queue-slots-enabled")
	private Boolean m_prioritizedQueueSlotsEnabled;
	
	/**
	 * Read from a wrapper element, e.g.
	 * <prioritized-categories><prioritized-category>audit</prioritized-category></prioritized-categories>.
	 * Being a set, repeated names collapse to one entry, and it starts empty rather than null.
	 */
	@XmlElementWrapper(name="prioritized-categories")
	@XmlElement(name="prioritized-category")
	private Set<String> m_prioritizedCategories = new HashSet<String>();
	
	@XmlElement(name="monitoring-retention-period")
	private Integer m_monitoringRetentionPeriod;
	
	@XmlElement(name="monitoring-average-period")
	private Integer m_monitoringAveragePeriod;
	
	
	public Boolean isLogUTCEnabled()
	{
		return m_logUtc;
	}
	
	public void setLogUTCEnabled(Boolean logUTC)
	{
		m_logUtc = logUTC;
	}

	public Integer getQueueSize()
	{
		return m_queueSize;
	}
	
	public void setQueueSize(Integer queueSize)
	{
		m_queueSize = queueSize;
	}

	public Boolean isBlockOnFullQueueEnabled()
	{
		return m_blockOnFullQueueEnabled;
	}
	
	public void setBlockOnFullQueueEnabled(Boolean enabled)
	{
		m_blockOnFullQueueEnabled = enabled;
	}

	public Integer getWaitOnFullQueueTime()
	{
		return m_waitOnFullQueueTime;
	}

	public void setWaitOnFullQueueTime(Integer time)
	{
		m_waitOnFullQueueTime = time;
	}

	public Integer getThreadPoolSize()
	{
		return m_threadPoolSize;
	}
	
	public void setThreadPoolSize(Integer threadPoolSize)
	{
		m_threadPoolSize = threadPoolSize;
	}

	public Integer getNumberOfWorkers()
	{
		return m_numWorkers;
	}
	
	public void setNumberOfWorkers(Integer numWorkers)
	{
		m_numWorkers = numWorkers;
	}
	
	/**
	 * Reads the commit-period field; the getter's name differs from setCommitPeriod, but both act
	 * on the same value.
	 */
	public Integer getCommitAfterSeconds()
	{
		return m_commitPeriod;
	}

	public void setCommitPeriod(Integer time)
	{
		m_commitPeriod = time;
	}

	public Integer getWaitOnEmptyQueueTime()
	{
		return m_waitOnEmptyQueueTime;
	}

	public void setWaitOnEmptyQueueTime(Integer time)
	{
		m_waitOnEmptyQueueTime = time;
	}

	public Integer getBatchSize()
	{
		return m_batchSize;
	}

	public void setBatchSize(Integer batchSize)
	{
		m_batchSize = batchSize;
	}
	
	public Integer getGracePeriodOnStop()
	{
		return m_gracePeriodOnStop;
	}

	public void setGracePeriodOnStop(Integer time)
	{
		m_gracePeriodOnStop = time;
	}
	
	public Integer getPruningPeriod()
	{
		return m_pruningPeriod;
	}

	public void setPruningPeriod(Integer time)
	{
		m_pruningPeriod = time;
	}
	
	public DataSourceConfiguration getDataSourceConfiguration() 
	{
		return m_dataSourceConfig;
	}
	
	public void setDataSourceConfiguration(DataSourceConfiguration dataSourceConfiguration) 
	{
		m_dataSourceConfig = dataSourceConfiguration;
	}
	
	public Boolean isPrioritizedQueueSlotsEnabled() 
	{
		return m_prioritizedQueueSlotsEnabled;
	}
	
	public void setPrioritizedQueueSlotsEnabled(Boolean prioritizedQueueSlotsEnabled) 
	{
		m_prioritizedQueueSlotsEnabled = prioritizedQueueSlotsEnabled;
	}
	
	/**
	 * Returns the live set, not a copy, so a caller that adds or removes names changes this
	 * configuration, including what validate() sees.
	 */
	public Set<String> getPrioritizedCategories() 
	{
		return m_prioritizedCategories;
	}
	
	public void setPrioritizedCategories(Set<String> prioritizedCategories) 
	{
		// Copies the argument, so later changes to the caller's set do not reach this object. A
		// null argument throws NullPointerException from the HashSet constructor.
		m_prioritizedCategories = new HashSet<String>(prioritizedCategories);
	}
	
	public void setMonitoringRetentionPeriod(Integer monitoringRetentionPeriod)
	{
		m_monitoringRetentionPeriod = monitoringRetentionPeriod;
	}
	
	public Integer getMonitoringRetentionPeriod()
	{
		return m_monitoringRetentionPeriod;
	}
	
	public Integer getMonitoringAveragePeriod()
	{
		return m_monitoringAveragePeriod;
	}
	
	public void setMonitoringAveragePeriod(Integer monitoringAveragePeriod)
	{
		m_monitoringAveragePeriod = monitoringAveragePeriod;
	}
		

	
	/**
	 * Checks settings in a fixed order and stops at the first bad one. Each failure is logged at
	 * error level, then thrown as ActionLogException whose message names the option and, for
	 * scalars, the rejected value. Log UTC, grace period, pruning period and both monitoring
	 * periods are not checked here.
	 */
	public void validate() throws ActionLogException
	{
		s_log.debug("Validating the configuration for the action log database logger");
		
		// Sizes and counts (queue, thread pool, workers, batch) must be at least 1, and null fails
		// the same way. A queue size of 0 and an absent queue-size element both throw.
		if (m_queueSize == null || m_queueSize < 1)
		{
			String msg = "Invalid value set for the 'queue size' option of the database logger: " + m_queueSize;
			s_log.error(msg);
			throw new ActionLogException(msg);
		} 
		
		// Only presence is checked for this flag; both true and false pass.
		if (m_blockOnFullQueueEnabled == null)
		{
			String msg = "Invalid value set for the 'block on full queue' option of the database logger: " + m_blockOnFullQueueEnabled;
			s_log.error(msg);
			throw new ActionLogException(msg);
		} 
		
		// Time settings here and below (full-queue wait, commit period, empty-queue wait) accept 0
		// and reject only null or negative values such as -1.
		if (m_waitOnFullQueueTime == null || m_waitOnFullQueueTime < 0)
		{
			String msg = "Invalid value set for the 'wait on full queue time' option of the database logger: " + m_waitOnFullQueueTime;
			s_log.error(msg);
			throw new ActionLogException(msg);
		} 

		if (m_threadPoolSize == null || m_threadPoolSize < 1)
		{
			String msg = "Invalid value set for the 'thread pool size' option of the database logger configuration: " + m_threadPoolSize;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}
		
		if (m_numWorkers == null || m_numWorkers < 1)
		{
			String msg = "Invalid value set for the 'number of workers' option of the database logger configuration: " + m_numWorkers;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}

		if (m_commitPeriod == null || m_commitPeriod < 0)
		{
			String msg = "Invalid value set for the 'commit period' option of the database logger configuration: " + m_commitPeriod;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}

		if (m_waitOnEmptyQueueTime == null || m_waitOnEmptyQueueTime < 0)
		{
			String msg = "Invalid value set for the 'wait on empty queue time' option of the database logger configuration: " + m_waitOnEmptyQueueTime;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}

		if (m_batchSize == null || m_batchSize < 1)
		{
			String msg = "Invalid value set for the 'batch size' option of the database logger configuration: " + m_batchSize;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}
		


		// The field starts non-null, so this fails only if it was replaced with null. Otherwise
		// the URL and then the driver class must both be non-empty.
		if (m_dataSourceConfig == null)
		{
			String msg = "No database connection configuration found for the action log database configuration.";
			s_log.error(msg);
			throw new ActionLogException(msg);
		}
		else
		{
			if (StringUtil.isEmpty(m_dataSourceConfig.getDatabaseURL()))
			{
				String msg = "No database URL configured for the action log database configuration.";
				s_log.error(msg);
				throw new ActionLogException(msg);
			}
			if (StringUtil.isEmpty(m_dataSourceConfig.getDriverClass()))
			{
				String msg = "No driver class configured for the action log database configuration.";
				s_log.error(msg);
				throw new ActionLogException(msg);
			}
			String dataSourceUsername = m_dataSourceConfig.getUsername();
			String dataSourcePassword = m_dataSourceConfig.getPassword();
			// Credentials are all or nothing. Both username and password empty counts as
			// integrated authentication and passes, while exactly one set fails: username "logger"
			// with no password throws the "No password configured" error.
			boolean integratedAuth = StringUtil.isEmpty(dataSourceUsername) && StringUtil.isEmpty(dataSourcePassword);
			if (!integratedAuth)
			{
				if (StringUtil.isEmpty(dataSourceUsername))
				{
					String msg = "No username configured for the action log database configuration.";
					s_log.error(msg);
					throw new ActionLogException(msg);
				}
	
				if (StringUtil.isEmpty(dataSourcePassword))
				{
					String msg = "No password configured for the action log database configuration.";
					s_log.error(msg);
					throw new ActionLogException(msg);
				}
			}
		}
		
		// This null check must come before the next test, which unboxes the flag and would
		// otherwise throw NullPointerException instead of ActionLogException.
		if (m_prioritizedQueueSlotsEnabled == null)
		{
			String msg = "Invalid value set for the 'prioritized queue size enabled' option of the database logger configuration: " + m_prioritizedQueueSlotsEnabled;
			s_log.error(msg);
			throw new ActionLogException(msg);
		}
		
		// Enabling prioritized slots requires at least one category. Disabled with categories
		// configured is accepted, and the categories are kept.
		if (m_prioritizedQueueSlotsEnabled && CollectionUtil.isEmpty(m_prioritizedCategories))
		{
			String msg = "Prioritized queue has been enabled, but no prioritized categories have been configured";
			s_log.error(msg);
			throw new ActionLogException(msg);
		}
	}
	
	
	@Override	
	public String toString()
	{
		// Prints most settings in field order, with the data source and the category set bracketed
		// around their own toString output; the log UTC flag and grace period are not included.
		return new StringBuilder("ActionDBLoggerConf [")
			.append("queueSize=")
			.append(m_queueSize)
			.append(", blockOnFullQueue=")
			.append(m_blockOnFullQueueEnabled)
			.append(", waitOnFullQueueTime=")
			.append(m_waitOnFullQueueTime)
			.append(", threadPoolSize=")
			.append(m_threadPoolSize)
			.append(", numWorkers=")
			.append(m_numWorkers)
			.append(", commitPeriod=")
			.append(m_commitPeriod)
			.append(", waitOnEmptyQueueTime=")
			.append(m_waitOnEmptyQueueTime)
			.append(", batchSize=")
			.append(m_batchSize)
			.append(", pruningPeriod=")
			.append(m_pruningPeriod)
			.append(", dataSourceConfig=[")
			.append(m_dataSourceConfig)
			.append("]")
			.append(", prioritizedQueueSlotsEnabled=")
			.append(m_prioritizedQueueSlotsEnabled)
			.append(", prioritizedCategories=[")
			.append(m_prioritizedCategories)
			.append("]")
			.append(", monitoringRetentionPeriod=")
			.append(m_monitoringRetentionPeriod)
			.append(", monitoringAveragePeriod=")
			.append(m_monitoringAveragePeriod)
			.append("]")
			.toString();
	}

	
}
