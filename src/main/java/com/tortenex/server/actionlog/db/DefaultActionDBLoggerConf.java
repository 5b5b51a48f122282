/*
 * Configuration preloaded with default values: the constructor runs every setter of
 * ActionDBLoggerConf with the constants declared here. Unmarshalling into this class therefore
 * keeps a default wherever the XML omits an element.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.server.util.sql.DataSourceConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Shares its root element name with ActionDBLoggerConf, so the same XML document can be read into
 * either class.
 */
@XmlRootElement(name = "db-logger-config")
public class DefaultActionDBLoggerConf extends ActionDBLoggerConf
{
	
	public static final Boolean DEFAULT_LOG_UTC_TIME = Boolean.TRUE;
	public static final Integer DEFAULT_QUEUE_SIZE = 8000;
	public static final Boolean DEFAULT_BLOCK_ON_FULL_QUEUE = Boolean.FALSE;
	public static final Integer DEFAULT_WAIT_MILLIS_ON_FULL_QUEUE = 1000;
	public static final Integer DEFAULT_NUMBER_OF_THREADS = 4;
	public static final Integer DEFAULT_NUMBER_OF_WORKERS = 4;
	public static final Integer DEFAULT_COMMIT_AFTER_SECONDS = 60;
	public static final Integer DEFAULT_WAIT_ON_EMPTY_QUEUE_MILLIS = 1000;
	public static final Integer DEFAULT_BATCH_SIZE = 100;
	public static final Integer DEFAULT_GRACE_PERIOD_ON_STOP_SECONDS = 30;
	public static final Integer DEFAULT_PRUNING_PERIOD = 48;
	/**
	 * A single static object; the constructor hands this same instance to every
	 * DefaultActionDBLoggerConf rather than a fresh one.
	 */
	public static final DataSourceConfiguration DEFAULT_DATA_SOURCE_CONFIG = new ActionDataSourceConfiguration();
	public static final Boolean DEFAULT_PRIORITIZED_QUEUE_SLOTS_ENABLED = Boolean.FALSE;
	/**
	 * Unmodifiable and empty; it only seeds each instance's own set.
	 */
	public static final Set<String> DEFAULT_PRIORITIZED_CATEGORIES = Collections.unmodifiableSet(new HashSet<String>());
	public static final Integer DEFAULT_MONITORING_RETENTION_PERIOD = 1;
	public static final Integer DEFAULT_MONITORING_AVERAGE_PERIOD = 3600;

	
	public DefaultActionDBLoggerConf() 
	{
		setLogUTCEnabled(DEFAULT_LOG_UTC_TIME);
		setQueueSize(DEFAULT_QUEUE_SIZE);
		setBlockOnFullQueueEnabled(DEFAULT_BLOCK_ON_FULL_QUEUE);
		setWaitOnFullQueueTime(DEFAULT_WAIT_MILLIS_ON_FULL_QUEUE);
		setThreadPoolSize(DEFAULT_NUMBER_OF_THREADS);
		setNumberOfWorkers(DEFAULT_NUMBER_OF_WORKERS);
		setCommitPeriod(DEFAULT_COMMIT_AFTER_SECONDS);
		setWaitOnEmptyQueueTime(DEFAULT_WAIT_ON_EMPTY_QUEUE_MILLIS);
		setBatchSize(DEFAULT_BATCH_SIZE);
		setGracePeriodOnStop(DEFAULT_GRACE_PERIOD_ON_STOP_SECONDS);
		setPruningPeriod(DEFAULT_PRUNING_PERIOD);
		setDataSourceConfiguration(DEFAULT_DATA_SOURCE_CONFIG);
		setPrioritizedQueueSlotsEnabled(DEFAULT_PRIORITIZED_QUEUE_SLOTS_ENABLED);
		// Copies the unmodifiable default into a modifiable HashSet, which the setter copies
		// again, so each instance can change its categories independently.
		setPrioritizedCategories(new HashSet<String>(DEFAULT_PRIORITIZED_CATEGORIES));	
		setMonitoringRetentionPeriod(DEFAULT_MONITORING_RETENTION_PERIOD);
		setMonitoringAveragePeriod(DEFAULT_MONITORING_AVERAGE_PERIOD);
	}

}
