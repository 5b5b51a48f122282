package com.tortenex.server.monitoring;

/**
 * A metric that tracks numbers of concurrent events.
 */
public interface ConcurrentEventMetric {
	/**
	 * Increments this metric.
	 */
	void increment();

	/**
	 * Decrement this metric.
	 */
	void decrement();

	/**
	 * Gets the total number of events this metric has been incremented by.
	 * 
	 * @return the total value
	 */
	long getTotal();

	/**
	 * Gets the current value of this metric.
	 * 
	 * @return the current value
	 */
	long getCurrent();

	/**
	 * Gets the maximum value this metric has reached.
	 * 
	 * @return the maximum value
	 */
	long getMax();
}
