package com.tortenex.server.util;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a simple replacement for {@link java.util.Timer}s, where the interval is
 * computed on the fly.
 */
public interface TimerIterator
{
    /**
     * Implementations compute each returned time when called, rather than from a fixed period.
     */
    Calendar next();
    
    Date nextDate();
}
