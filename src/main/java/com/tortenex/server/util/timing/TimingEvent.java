/*
 * Holds one immutable profiling mark: whether a named block begins or ends, and the profiler
 * stopwatch's elapsed nanoseconds when that happened. TimeProfiler creates these marks, and the
 * statistics pair each END with the open BEGIN of the same name.
 */
package com.tortenex.server.util.timing;

class TimingEvent {
    // 1. Types and constants

    enum TimingEventType {
        BEGIN, END;
    }

    // 2. Instance variables

    private TimingEventType m_type;
    private String m_name;
    private long m_timestamp;

    // 3. Constructors

    TimingEvent(TimingEventType type, String name, long timestamp) {
        // Names are required because END events are matched to their BEGIN by name.
        if (name == null) {
            throw new IllegalArgumentException("TimingEvent name must not be null");
        }

        m_type = type;
        m_name = name;
        m_timestamp = timestamp;
    }

    // 4. Properties

    public TimingEventType getType() {
        return m_type;
    }

    public String getName() {
        return m_name;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    // 5. Overridden methods from class Object

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[type=");
        sb.append(m_type);
        sb.append(",name=");
        sb.append(m_name);
        sb.append(",timestamp=");
        sb.append(m_timestamp);
        sb.append("]");

        return sb.toString();
    }
}
