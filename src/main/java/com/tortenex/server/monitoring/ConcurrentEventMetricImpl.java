/*
 * Tracks overlapping events: increment starts one and decrement ends one, while the counters keep
 * the total started, the number in progress and its peak.
 */
package com.tortenex.server.monitoring;

/**
 * A thread-safe ConcurrentEventMetric.
 */
final class ConcurrentEventMetricImpl implements ConcurrentEventMetric {

	private long m_total;
	private long m_current;
	private long m_max;

	@Override
	public synchronized void increment() {
		m_total++;
		m_current++;
		// The peak changes only here; for example increment, increment, decrement, increment
		// leaves current at 2 and max at 2.
		if (m_current > m_max) {
			m_max = m_current;
		}
	}

	@Override
	public synchronized void decrement() {
		// Current is not held at zero, so unmatched decrements make it negative.
		m_current--;
	}

	@Override
	public synchronized long getTotal() {
		return m_total;
	}

	@Override
	public synchronized long getCurrent() {
		return m_current;
	}

	@Override
	public synchronized long getMax() {
		return m_max;
	}
}
