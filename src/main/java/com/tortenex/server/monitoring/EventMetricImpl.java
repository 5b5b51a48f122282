/*
 * Counts events with an AtomicLong, so concurrent increments are never lost and no locking is
 * needed.
 */
package com.tortenex.server.monitoring;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe EventMetric.
 */
final class EventMetricImpl implements EventMetric {

	private final AtomicLong m_count = new AtomicLong();

	@Override
	public void increment() {
		m_count.incrementAndGet();
	}

	@Override
	public long getCount() {
		return m_count.get();
	}
}
