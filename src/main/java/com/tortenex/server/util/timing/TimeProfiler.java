/*
 * Records named BEGIN and END events for each thread, stamps them with one shared Stopwatch's
 * elapsed nanoseconds, and on request folds them into a TimingStatisticsImpl that builds
 * per-thread trees and per-name totals. It is a single instance, and every public method is
 * synchronized on it, which is why plain HashMaps hold the per-thread data.
 * setConfigurationProperties must be called before initImpl runs, because initImpl reads
 * m_configuration to decide whether to enable and start. getStatistics hands off the event maps
 * collected so far, and start replaces them with empty ones.
 */
package com.tortenex.server.util.timing;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;
import com.tortenex.server.config.ConfigurationProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class TimeProfiler extends AbstractInitializable {
    private static final String CLASS = TimeProfiler.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

    private static final TimeProfiler INSTANCE = new TimeProfiler();

    private static final String TIME_PROFILER_ENABLED = "time-profiler.enabled";
    private static final String TIME_PROFILER_THRESHOLD = "time-profiler.threshold";
    /**
     * Statistics drop a closed block whose whole milliseconds are below the threshold; with -1
     * nothing is dropped, since block times are never negative.
     */
    private static final long DEFAULT_THRESHOLD_MILLIS = -1; // timings less than this value in milliseconds will be discarded
    private static final int THREAD_MAP_CAPACITY = 200;
    private static final int TIMING_EVENT_LIST_CAPACITY = 1000;

    private boolean m_enabled = false;
    private Stopwatch m_stopwatch;
    private HashMap<Long, String> m_threadNamesMap;
    /**
     * Replaced by new maps on every start, so getStatistics can take the old maps without copying
     * them.
     */
    private HashMap<Long, List<TimingEvent>> m_threadEventsMap;
    private TimingStatisticsImpl m_statistics;
    private long m_thresholdMillis = 0;
    private ConfigurationProperties m_configuration;

    // 1. The singleton

    private TimeProfiler() {
        // Singleton; not to be instantiated
    }

    public static TimeProfiler getInstance() {
        return INSTANCE;
    }

    // 2. Other methods

    public synchronized void setConfigurationProperties(ConfigurationProperties configuration) {
        m_configuration = configuration;
    }

    @Override
    protected synchronized void initImpl() {
        // m_configuration is null unless setConfigurationProperties ran first, and then this line
        // throws a NullPointerException.
        boolean enabled = m_configuration.getBoolean(TIME_PROFILER_ENABLED, false);
        long threshold = m_configuration.getLong(TIME_PROFILER_THRESHOLD, DEFAULT_THRESHOLD_MILLIS);

        if (threshold == DEFAULT_THRESHOLD_MILLIS) {
            s_log.debug("Initializing TimeProfiler: enabled=" + enabled + ", thresholdMillis=DEFAULT");
        } else {
            s_log.debug("Initializing TimeProfiler: enabled=" + enabled + ", thresholdMillis=" + threshold);
        }

        m_thresholdMillis = threshold;

        // Must come before start(), which does nothing while m_enabled is false.
        setEnabled(enabled);

        if (enabled) {
            start();
        }
    }

    public synchronized void start() {
        if (m_enabled) {
            // Events that getStatistics has not yet taken are discarded here.
            m_threadNamesMap = new HashMap<>(THREAD_MAP_CAPACITY);
            m_threadEventsMap = new HashMap<>(THREAD_MAP_CAPACITY);

            // The stopwatch is kept across stop and start, so timestamps keep growing across
            // fragments and a block can begin in one fragment and end in the next. Calling start
            // while it is already running makes Stopwatch.start throw IllegalStateException.
            if (m_stopwatch == null) {
                m_stopwatch = new Stopwatch();
            }
            m_stopwatch.start();
        }
    }

    public synchronized void stop() {
        if (!m_enabled) {
            return;
        }

        // Guarded because Stopwatch.stop throws when it is not running.
        if (this.isRunning()) {
            m_stopwatch.stop();
        }
    }

    public synchronized boolean isRunning() {
        return m_stopwatch != null && m_stopwatch.isRunning();
    }

    public synchronized void beginBlock(String name) {
        // When inactive the event is dropped before the null check, so a null name only throws
        // while profiling is running.
        if (!m_enabled || !isRunning()) {
            return;
        }

        if (name == null) {
            throw new IllegalArgumentException("Block name may not be null");
        }

        addTimingEvent(TimingEvent.TimingEventType.BEGIN, name);
    }

    public synchronized void endBlock(String name) {
        if (!m_enabled || !isRunning()) {
            return;
        }

        // No null check here, but the TimingEvent constructor rejects a null name with
        // IllegalArgumentException.
        addTimingEvent(TimingEvent.TimingEventType.END, name);
    }

    private void addTimingEvent(TimingEvent.TimingEventType type, String name) {
        List<TimingEvent> timingEventList = getTimingEventList();
        timingEventList.add(new TimingEvent(type, name, m_stopwatch.getElapsedTimeNanos()));
    }

    /**
     * Runs under the caller's lock; the thread name is stored when that thread adds its first
     * event after a start.
     */
    private List<TimingEvent> getTimingEventList() {
        Thread currentThread = Thread.currentThread();
        Long threadId = currentThread.getId();

        List<TimingEvent> timingEventList = m_threadEventsMap.get(threadId);

        if (timingEventList == null) {
            timingEventList = new ArrayList<>(TIMING_EVENT_LIST_CAPACITY);
            m_threadEventsMap.put(threadId, timingEventList);
            m_threadNamesMap.put(threadId, currentThread.getName());
        }

        return timingEventList;
    }

    public synchronized TimingStatistics getStatistics() {
        return getStatistics(m_thresholdMillis);
    }

    public synchronized TimingStatistics getStatistics(long thresholdMillis) {
        if (!m_enabled) {
            return null;
        }

        // The threshold is fixed when the statistics are first built: getStatistics(5) followed by
        // getStatistics(10) still discards blocks under 5 ms, until clearStatistics or
        // setEnabled(false) drops the object.
        if (m_statistics == null) {
            m_statistics = new TimingStatisticsImpl(thresholdMillis);
        }

        // Stopping and restarting swaps in fresh maps, so each event is added to the statistics
        // exactly once.
        boolean wasRunning = isRunning();
        stop();

        HashMap<Long, String> threadNamesMap = m_threadNamesMap;
        HashMap<Long, List<TimingEvent>> threadEventsMap = m_threadEventsMap;

        if (wasRunning) {
            start();
        } else {
            // After a stop the maps are taken once; later calls add nothing and return the same
            // statistics.
            m_threadNamesMap = null;
            m_threadEventsMap = null;
        }

        if (threadNamesMap != null && threadEventsMap != null) {
            m_statistics.addEvents(threadNamesMap, threadEventsMap);
        }

        return m_statistics;
    }

    public synchronized void clearStatistics() {
        if (!m_enabled) {
            return;
        }

        // Stop then start always leaves the profiler running, even if it was stopped before.
        m_statistics = null;
        stop();
        start();
    }

    public synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            // Dropping the stopwatch means a later enable and start begins timestamps again from
            // zero.
            m_stopwatch = null;
            m_statistics = null;
            m_threadNamesMap = null;
            m_threadEventsMap = null;
        }

        m_enabled = enabled;
    }

    public synchronized boolean isEnabled() {
        return m_enabled;
    }
}
