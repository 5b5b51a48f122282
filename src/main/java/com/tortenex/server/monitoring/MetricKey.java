package com.tortenex.server.monitoring;

/**
 * The key of a metric. Instances are handed out by ServerMetricsManager.getKey, which returns the
 * same instance for equal strings.
 */
public final class MetricKey {

	private final String m_key;

	MetricKey(String key) {
		m_key = key;
	}

	@Override
	public String toString() {
		return m_key;
	}
}
