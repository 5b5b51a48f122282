package com.tortenex.server.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Helper class to iterate over a certain cron schedule
 */
class CronTimerIterator implements TimerIterator {

    /**
     * These are the schedule's own arrays, not copies, in its stored form: sorted, months 0-11,
     * weekdays 1-7, null for every value. Nothing here writes to them.
     */
    private int[] m_minute;
    private int[] m_hour;
    private int[] m_day;
    private int[] m_month;
    private int[] m_weekday;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1. It is only built, and only read, when weekdays are
     * restricted.
     */
    private boolean[] m_weekdayMap;
    
    private Calendar m_start;
    private Calendar m_current;

    CronTimerIterator(int[] minute, int[] hour, int[] day, int[] month, int[] weekday, Calendar cal) {
        m_minute = minute;
        m_hour = hour;
        m_day = day;
        m_month = month;
        m_weekday = weekday;
        
        if (m_weekday != null) {
        	m_weekdayMap = new boolean[7];
        	for (int i = 0; i < m_weekday.length; i++) {
        		m_weekdayMap[m_weekday[i]-1] = true;
        	}
        }
        
    	// Both fields refer to the same calendar at first. next() replaces m_current, so m_start
    	// == m_current holds only on the first call.
    	m_start = cal;
        m_current = cal;
    }

	@Override
	public Calendar next() {
		m_current = next(m_current);
		// The clone keeps callers from altering the iterator's position.
		return (Calendar) m_current.clone();
	}

	@Override
	public Date nextDate() {
		m_current = next(m_current);
		return m_current.getTime();
	}

	private Calendar next(Calendar now) {
		Calendar next = nextTime(now);
		
		// nextTime keeps the date of now. The search moves to the next matching date, keeping that
		// time of day, in two cases: the result is not later than now (no time left today), or
		// this is the first call and the start date does not match. Later calls begin on an
		// already matched date. For example, "30 2 * * *" from 03:00 gives 02:30 today, which is
		// not after now, so the result is 02:30 tomorrow.
		if (!next.after(now) || (m_start == m_current && !firstDateMatches(next))) {
			next = nextDate(next);
		}

		return next;
	}

	private boolean firstDateMatches(Calendar next) {
		boolean monthMatches;
		
		// First match month
		if (m_month == null) {
			monthMatches = true;
		} else {
			monthMatches = false;
			int month = next.get(Calendar.MONTH);
			for (int i = 0; i < m_month.length; i++) {
				if (month == m_month[i]) {
					monthMatches = true;
					break;
				}
			}
			// Fail early if the month does not match
			if (!monthMatches) {
				return false;
			}
		}
		
		boolean dayMatches;
		
		// Then match day
		if (m_day == null) {
			dayMatches = true;
		} else {
			dayMatches = false;
			int day = next.get(Calendar.DAY_OF_MONTH);
			for (int i = 0; i < m_day.length; i++) {
				if (day == m_day[i]) {
					dayMatches = true;
					break;
				}
			}
		}

		boolean weekdayMatches;
		
		// And last match weekday
		if (m_weekday == null) {
			weekdayMatches = true;
		} else {
			weekdayMatches = false;
			int weekday = next.get(Calendar.DAY_OF_WEEK);
			for (int i = 0; i < m_weekday.length; i++) {
				if (weekday == m_weekday[i]) {
					weekdayMatches = true;
					break;
				}
			}
		}

		// Check weekday and day matches
		if (m_day != null && m_weekday != null) {
			// If both day and weekday are set then match either
			return dayMatches || weekdayMatches;
		} else if (m_weekday != null) {
			return weekdayMatches;
		}
		return dayMatches;
	}

	private Calendar nextDate(Calendar now) {
		// Switch to the next date that matches the schedule, searching by day of month,
		// by weekday, or both
		
		if (m_day != null && m_weekday != null) {
			// If both day and weekday are set then match either
			Calendar dateByDay = nextDateByDay(now);
			Calendar dateByWeekday = nextDateByWeekday(now);
			
			// Select the date, by day or by weekday, that is before
			return dateByDay.before(dateByWeekday) ? dateByDay : dateByWeekday;
			
		} else if (m_weekday != null) {
			// If only the weekday is set then match that using the custom algorithm
			return nextDateByWeekday(now);

		} else {
			// Match dates using day and month
			return nextDateByDay(now);
		}
	}
	
	/**
	 * Searches from 1 January of now's year, months then days ascending, keeping the time of day.
	 * The first candidate strictly after now wins.
	 */
	private Calendar nextDateByDay(Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.MONTH, 0);
		next.set(Calendar.DAY_OF_MONTH, 1);
		
		// Find a date that matches the schedule
		if (m_month == null) {
			for (int i = 0; i <= 11; i++) {
				// Try with month
				next.set(Calendar.MONTH, i);
				if (matchDay(now, next)) {
					return next;
				}
			}
		} else {
			for (int i = 0; i < m_month.length; i++) {
				// Try with month
				next.set(Calendar.MONTH, m_month[i]);
				if (matchDay(now, next)) {
					return next;
				}
			}
		}

		// No match; go for the first date of the next year that exists in its month
		next.add(Calendar.YEAR, 1);
		for (int i = 0; i < (m_month != null ? m_month.length : 12); i++) {
			next.set(Calendar.MONTH, m_month != null ? m_month[i] : i);
			if (matchDay(now, next)) {
				break;
			}
		}
		
		return next;
	}

	private boolean matchDay(Calendar now, Calendar next) {
		next.set(Calendar.DAY_OF_MONTH, 1);
		int maxDay = next.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (m_day == null) {
			// getActualMaximum gives 28 to 31 for the month being tried.
			for (int i = 1; i <= maxDay; i++) {
				// Try with month and day
				next.set(Calendar.DAY_OF_MONTH, i);
				if (next.after(now)) {
					return true;
				}
			}
		} else {
			for (int i = 0; i < m_day.length; i++) {
				if (m_day[i] > maxDay) {
					continue;
				}
				// Try with month and day
				next.set(Calendar.DAY_OF_MONTH, m_day[i]);
				if (next.after(now)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Seconds and milliseconds are cleared, so results fall on whole minutes. Hours are tried from
	 * 0 upward on now's date, and the first time strictly after now wins.
	 */
	private Calendar nextTime(Calendar now) {
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.MILLISECOND, 0);
		next.set(Calendar.SECOND, 0);

		// First match hours at zero minutes
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.HOUR_OF_DAY, 0);
		
		if (m_hour == null) {
			if (matchMinute(now, next)) {
				return next;
			}
			
			// Try each remaining hour of the day
			while (next.get(Calendar.HOUR_OF_DAY) < 23) {
				// roll changes only the hour, never the date. The loop stops at 23, so it never
				// wraps into the next day.
				next.roll(Calendar.HOUR_OF_DAY, true);
				if (matchMinute(now, next)) {
					return next;
				}
			}
		} else {
			for (int i = 0; i < m_hour.length; i++) {
				next.set(Calendar.HOUR_OF_DAY, m_hour[i]);
				if (matchMinute(now, next)) {
					return next;
				}
			}
		}

		// No match; go for the first
		int minute = (m_minute != null ? m_minute[0] : 0);
		// This earliest time of the day is not after now, which makes next(Calendar) move on to a
		// later date.
		next.set(Calendar.MINUTE, minute);
		int hour = (m_hour != null ? m_hour[0] : 0);
		next.set(Calendar.HOUR_OF_DAY, hour);
		
		return next;
	}

	private boolean matchMinute(Calendar now, Calendar next) {
		if (m_minute == null) {
			for (int i = 0; i < 60; i++) {
				// Try with hour and minute
				next.set(Calendar.MINUTE, i);
				if (next.after(now)) {
					return true;
				}
			}
		} else {
			// Walks minutes 0-59 from the hour start while j steps through m_minute. This requires
			// m_minute sorted ascending and next at minute 0 on entry. k counts the steps so the
			// hour can be restored when nothing matches; on success next stays at the matching
			// minute.
			int j = 0, k = 0;
			// Try with hour and minute
			for (int i = 0; i < 60; i++) {
				if (j >= m_minute.length || i != m_minute[j]) {
					// This minute should not be checked
				} else {
					j++;
					if (next.after(now)) {
						return true;
					}
				}
				k++;
				next.add(Calendar.MINUTE, 1);
			}
			// Roll back to the hour again
			next.add(Calendar.MINUTE, -k);
		}
		
		return false;
	}

	private Calendar nextDateByWeekday(Calendar now) {
		// Start searching from the first day of the year
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.MONTH, 0);
		next.set(Calendar.DAY_OF_MONTH, 1);
        
		return nextDateByWeekday(now, next);
	}
	
	private Calendar nextDateByWeekday(Calendar now, Calendar next) {
		if (m_month == null) {
			for (int i = 0; i <= 11; i++) {
    			// Try with month
    			next.set(Calendar.MONTH, i);
        		if (matchWeekday(now, next)) {
        			return next;
        		}        			
    		}        				
		} else {
    		for (int i = 0; i < m_month.length; i++) {
    			// Try with month
    			next.set(Calendar.MONTH, m_month[i]);
        		if (matchWeekday(now, next)) {
        			return next;
        		}
    		}        		
		}

		// Month or weekday still not matching, so go to next year
		next.add(Calendar.YEAR, 1);
		next.set(Calendar.MONTH, 0);
		next.set(Calendar.DAY_OF_MONTH, 1);
		// The recursion ends on this call, since every month contains all seven weekdays and every
		// day of the next year is after now.
		return nextDateByWeekday(now, next);
	}

	private boolean matchWeekday(Calendar now, Calendar next) {
        // next is moved through days 1 to maxDay, so its starting state is kept for restoring on
        // failure.
        Calendar original = (Calendar) next.clone();
		// Keep the original time to restore when no weekday matches
        Date restoreTime = original.getTime();

		int maxDay = next.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 1; i <= maxDay; i++) {
			// Try with month and day
			next.set(Calendar.DAY_OF_MONTH, i);
			if (m_weekdayMap[next.get(Calendar.DAY_OF_WEEK)-1] && next.after(now)) {
				return true;
			}
		}
		
		// Nothing matched, so restore the original date
		next.setTime(restoreTime);
		return false;
	}
}
