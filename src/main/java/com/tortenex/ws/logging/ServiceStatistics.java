/*
 * Holds a pair of atomic counters for one service: total calls ever made and calls in progress.
 * For example, three calls and one finish give total 3 and current 2.
 */
package com.tortenex.ws.logging;

import java.util.concurrent.atomic.AtomicInteger;

public class ServiceStatistics
{
    private final AtomicInteger m_total = new AtomicInteger();

    private final AtomicInteger m_current = new AtomicInteger();

    public void serviceCalled()
    {
        m_total.incrementAndGet();
        m_current.incrementAndGet();
    }

    public void serviceFinished()
    {
        m_current.decrementAndGet();
    }

    public int getTotal()
    {
        return m_total.intValue();
    }

    public int getCurrent()
    {
        return m_current.intValue();
    }

}
