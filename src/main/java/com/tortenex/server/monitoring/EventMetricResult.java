package com.tortenex.server.monitoring;

/**
 * The value of an EventMetric as read by a management client.
 */
public class EventMetricResult {

	private final long m_count;

	/**
	 * Creates a result holding the current count of the given metric.
	 * 
	 * @param metric the metric to read
	 */
	public EventMetricResult(EventMetric metric) {
		m_count = metric.getCount();
	}

	/**
	 * @return the total number of events
	 */
	public long getCount() {
		return m_count;
	}
}
