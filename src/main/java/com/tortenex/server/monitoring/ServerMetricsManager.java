package com.tortenex.server.monitoring;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The ServerMetricsManager can be used to return singleton EventMetric and ConcurrentEventMetric instances, and holds domain specific metric keys for
 * TIBCO Tortenex Server.
 */
public final class ServerMetricsManager {

	/**
	 * Keys are static and shared by every caller, so equal strings always map to one MetricKey.
	 */
	private static final ConcurrentHashMap<String, MetricKey> s_keys = new ConcurrentHashMap<String, MetricKey>();
	private static final ServerMetricsManager s_instance = new ServerMetricsManager();

	private final ConcurrentHashMap<MetricKey, EventMetricImpl> m_eventMetrics = new ConcurrentHashMap<MetricKey, EventMetricImpl>();
	private final ConcurrentHashMap<MetricKey, ConcurrentEventMetricImpl> m_concurrentEventMetrics = new ConcurrentHashMap<MetricKey, ConcurrentEventMetricImpl>();

	private ServerMetricsManager() {
		// Singletons
	}

	/**
	 * Returns an EventMetric instance, which may either previously have been used or have been newly created, for the provided key.
	 * 
	 * @param given a non-null key
	 * @return an EventMetric instance for the provided key
	 */
	public EventMetric getEventMetric(MetricKey given) {
		// Two threads may both build a metric on a first call. Only the instance stored by
		// putIfAbsent is returned to either caller, and the other is dropped.
		EventMetricImpl metric = m_eventMetrics.get(given);
		if (metric == null) {
			EventMetricImpl newMetric = new EventMetricImpl();
			metric = m_eventMetrics.putIfAbsent(given, newMetric);
			if (metric == null) {
				metric = newMetric;
			}
		}
		return metric;
	}

	/**
	 * Returns an ConcurrentEventMetric instance, which may either previously have been used or have been newly created, for the provided key.
	 * 
	 * @param given a non-null key
	 * @return an ConcurrentEventMetric instance for the provided key
	 */
	public ConcurrentEventMetric getConcurrentEventMetric(MetricKey given) {
		// Same pattern as getEventMetric: putIfAbsent decides which new instance every caller
		// gets.
		ConcurrentEventMetric metric = m_concurrentEventMetrics.get(given);
		if (metric == null) {
			ConcurrentEventMetricImpl newMetric = new ConcurrentEventMetricImpl();
			metric = m_concurrentEventMetrics.putIfAbsent(given, newMetric);
			if (metric == null) {
				metric = newMetric;
			}
		}
		return metric;
	}

	/**
	 * Returns a MetricKey instance, which may either previously have been used or have been newly created, for the provided key.
	 * 
	 * @param given a non-null string key
	 * @return an MetricKey instance for the provided key
	 */
	public static MetricKey getKey(String given) {
		// A null string throws NullPointerException, because ConcurrentHashMap rejects null keys.
		MetricKey key = s_keys.get(given);
		if (key == null) {
			MetricKey newKey = new MetricKey(given);
			key = s_keys.putIfAbsent(given, newKey);
			if (key == null) {
				key = newKey;
			}
		}
		return key;
	}

	/**
	 * Returns the ServerMetricsManager singleton.
	 * 
	 * @return the ServerMetricsManager singleton
	 */
	public synchronized static ServerMetricsManager getInstance() {
		// s_instance is built at class initialization, so this never returns null.
		return s_instance;
	}
}
