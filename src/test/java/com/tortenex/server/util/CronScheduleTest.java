/*
 * Checks the cron iterator's next date when the scheduled day of the month is missing in some
 * months.
 */
package com.tortenex.server.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class CronScheduleTest {

	@Test
	public void testDayMissingInFebruaryIsSkipped() {
		// Calendar months count from zero, so the start is 1 February 2023; February has no 30th,
		// so the first match is 30 March.
		TimerIterator it = new CronSchedule("0 0 30 * *").createIterator(new GregorianCalendar(2023, 1, 1, 0, 0));
		assertEquals(new GregorianCalendar(2023, 2, 30).getTime(), it.nextDate());
	}

	@Test
	public void testNextYearStartsOnADayThatExists() {
		// Starting on 1 June 2023, the next April has no 31st, so the expected date is 31 May
		// 2024.
		TimerIterator it = new CronSchedule("0 0 31 4,5 *").createIterator(new GregorianCalendar(2023, 5, 1, 0, 0));
		assertEquals(new GregorianCalendar(2024, 4, 31).getTime(), it.nextDate());
	}
}
