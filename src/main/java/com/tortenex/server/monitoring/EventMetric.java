package com.tortenex.server.monitoring;

/**
 * A metric that counts events.
 */
public interface EventMetric {
	/**
	 * Increments this metric.
	 */
	void increment();

	/**
	 * Gets the total number of events this metric has been incremented by.
	 * 
	 * @return the number of events
	 */
	long getCount();
}
