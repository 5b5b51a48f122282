package com.tortenex.server.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Schedule is a class providing forward-iteratable schedules of Dates.
 */
public interface Schedule {
	/**
	 * Return a new schedule iterator starting at the current date.
	 * @return A new schedule iterator.
	 */
	public abstract TimerIterator createIterator();

	/**
	 * Return a new schedule iterator starting at the specified date.
	 * @param date The date to start from.
	 * @return A new schedule iterator.
	 */
	public abstract TimerIterator createIterator(Calendar date);

	/**
	 * Return a new schedule iterator starting at the specified date.
	 * @param date The date to start from.
	 * @return A new schedule iterator.
	 */
	public abstract TimerIterator createIterator(Date date);
}
