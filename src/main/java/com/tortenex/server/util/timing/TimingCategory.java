/*
 * Accumulates the durations of every closed block with one name: count, minimum, maximum, total
 * and sum of squares, all in nanoseconds. Millisecond getters truncate the nanosecond values by
 * integer division. Average and sample standard deviation are derived on demand from these running
 * sums, so each measurement costs constant time and nothing is stored per event.
 */
package com.tortenex.server.util.timing;

public class TimingCategory {

    private String m_name;
    private int m_count = 0;
    /**
     * Both stay at these extremes until the first measurement, so getMinTimeNanos returns
     * Long.MAX_VALUE when the count is zero.
     */
    private long m_timeMin = Long.MAX_VALUE;
    private long m_timeMax = Long.MIN_VALUE;
    private long m_timeTotal = 0;
    private long m_timeSquaredTotal = 0;
    private double m_timeSquaredTotalDouble = 0;

    public TimingCategory(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public long getCount() {
        return m_count;
    }

    public long getMinTimeNanos() {
        return m_timeMin;
    }

    public long getMinTimeMillis() {
        return m_timeMin / 1000000;
    }

    public long getMaxTimeNanos() {
        return m_timeMax;
    }

    public long getMaxTimeMillis() {
        return m_timeMax / 1000000;
    }

    public long getTotalTimeNanos() {
        return m_timeTotal;
    }

    public long getTotalTimeMillis() {
        return m_timeTotal / 1000000;
    }

    public long getAverageNanos() {
        if (m_count == 0) {
            return -1;
        }

        // Divides in float, so very large totals lose precision before rounding.
        return Math.round(getTotalTimeNanos() / (float) m_count);
    }

    public long getAverageMillis() {
        if (m_count == 0) {
            return -1;
        }

        // Averages the truncated millisecond total: 3,500,000 ns over 2 measurements gives 3 / 2 =
        // 1.5, which rounds to 2.
        return Math.round(getTotalTimeMillis() / (float) m_count);
    }

    public long getStandardDeviationNanos() {
        if (m_count <= 1) {
            return 0;
        }

        double average = m_timeTotal / (double) m_count;
        // Sample deviation with the n/(n-1) correction: for 1 ns and 3 ns, squares sum to 10, the
        // mean is 2, (10/2 - 4) * 2 / 1 = 2, and sqrt(2) rounds to 1.
        return Math.round(
                Math.sqrt(((m_timeSquaredTotalDouble / m_count) - (average * average)) * m_count
                        / (m_count - 1)));
    }

    public long getStandardDeviationMillis() {
        if (m_count <= 1) {
            return 0;
        }

        // Rounds the already rounded nanosecond deviation to the nearest millisecond instead of
        // truncating it.
        return Math.round(getStandardDeviationNanos() / 1000000.0f);
    }

    public void addMeasurement(long time) {
        m_count += 1;
        m_timeTotal += time;
        // Squares are also kept as double nanoseconds, which the deviation uses.
        m_timeSquaredTotal += time * time;
        m_timeSquaredTotalDouble += (double) time * time;

        if (time > m_timeMax) {
            m_timeMax = time;
        }
        if (time < m_timeMin) {
            m_timeMin = time;
        }
    }

    // 2. Overridden methods from class Object

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append("name=");
        sb.append(m_name);
        sb.append(",count=");
        sb.append(m_count);
        sb.append(",min=");
        sb.append(m_timeMin);
        sb.append(",max=");
        sb.append(m_timeMax);
        sb.append(",total=");
        sb.append(m_timeTotal);
        sb.append(",average=");
        sb.append(getAverageNanos());
        sb.append(",stddev=");
        sb.append(getStandardDeviationNanos());
        sb.append("]");
        return sb.toString();
    }
}
