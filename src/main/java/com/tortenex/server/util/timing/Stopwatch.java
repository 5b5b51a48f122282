package com.tortenex.server.util.timing;

/**
 * Accumulates System.nanoTime intervals, so it measures intervals only, never wall-clock time.
 * Elapsed time keeps growing across start/stop pairs until reset.
 */
public class Stopwatch {
    private boolean m_running = false;
    private long m_elapsedTime = 0;
    private long m_startTime = 0;

    // 1. Methods

    /**
     * Start this Stopwatch.
     *
     * This method throws an IllegalStateException if the timer was already running.
     */
    public void start() {
        if (m_running) {
            throw new IllegalStateException("Timer already started");
        }

        m_startTime = System.nanoTime();
        m_running = true;
    }

    /**
     * Stop this Stopwatch.
     *
     * This method throws an IllegalStateException if the timer was not running.
     */
    public void stop() {
        if (!m_running) {
            throw new IllegalStateException("Timer not started");
        }

        // Adds this run to earlier runs instead of replacing them, so a restart continues the same
        // timeline.
        m_elapsedTime += System.nanoTime() - m_startTime;
        m_running = false;
    }

    /**
     * Resets this Stopwatch, sets the elapsed time to zero.
     */
    public void reset() {
        m_running = false;
        m_elapsedTime = 0;
        m_startTime = 0;
    }

    public boolean isRunning() {
        return m_running;
    }

    /**
     * @return the elapsed time in nanoseconds
     */
    public long getElapsedTimeNanos() {
        if (m_running) {
            return m_elapsedTime + System.nanoTime() - m_startTime;
        } else {
            return m_elapsedTime;
        }
    }

    /**
     * @return the elapsed time in milliseconds
     */
    public long getElapsedTimeMillis() {
        // Truncates: 1,999,999 ns gives 1 ms.
        return getElapsedTimeNanos() / 1000000;
    }

    // 2. Overridden methods from class Object

    @Override
    public String toString() {
    	return "" + getElapsedTimeNanos();
    }

    // 3. Static methods

    public static Stopwatch startNew() {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        return stopwatch;
    }
}
