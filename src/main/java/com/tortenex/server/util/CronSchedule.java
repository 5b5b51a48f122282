package com.tortenex.server.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * A class that represents a cron schedule that can be iterated over.
 * The entry must contain five fields separated by white space, or be one of the symbolic names
 * {@code @yearly}, {@code @annually}, {@code @monthly}, {@code @weekly}, {@code @daily}, {@code @midnight},
 * {@code @hourly} or {@code @minutely}:
 *<ul>
 * <li>minute: 0-59</li>
 * <li>hour: 0-23</li>
 * <li>day: 1-31</li>
 * <li>month: 1-12 or name</li>
 * <li>weekday: 0-7 or name (0 and 7 = Sunday)</li>
 * <li>'*' in any of the fields matches all values; values may also be given as comma separated lists and ranges,
 * e.g. 30 2 * * 1-5</li>
 * </ul>
 */
public class CronSchedule implements Schedule {

    public static final CronSchedule YEARLY = new CronSchedule("0 0 1 1 *");

    public static final CronSchedule MONTHLY = new CronSchedule("0 0 1 * *");

    public static final CronSchedule WEEKLY = new CronSchedule("0 0 * * 0");

    public static final CronSchedule DAILY = new CronSchedule("0 0 * * *");

    public static final CronSchedule HOURLY = new CronSchedule("0 * * * *");

    public static final CronSchedule MINUTELY = new CronSchedule("* * * * *");

    private enum PropertyType {
        MINUTE, HOUR, DAY, MONTH, WEEKDAY
    };

    /**
     * Each array holds the allowed values sorted ascending, or null when the field is '*'. Months
     * are stored as Calendar months (0 = January) and weekdays as Calendar.DAY_OF_WEEK values (1 =
     * Sunday). Duplicates are kept.
     */
    private int[] m_minute;
    private int[] m_hour;
    private int[] m_day;
    private int[] m_month;
    private int[] m_weekday;

    /**
     * Creates a new cron expression
     * @param scheduleExpr a cron schedule expression according to the detailed description in this class
     * @throws IllegalArgumentException if the expression is not valid
     */
	public CronSchedule(String scheduleExpr) throws IllegalArgumentException {
    	// "\\s" splits on single white space characters, so runs of blanks leave empty strings,
    	// which are removed below. For example, "0  0 * * *" gives six parts, one of them empty.
    	// Trailing empty strings are dropped by split, so "@daily " still has one part.
    	String[] parts = scheduleExpr.split("\\s");
    	// A single token is only accepted as a symbolic name, so a lone numeric field fails as an
    	// unknown name.
    	if (parts.length == 1) {
    		/* Handle special symbolic names */
    		if (scheduleExpr.trim().equalsIgnoreCase("@yearly") || scheduleExpr.trim().equalsIgnoreCase("@annually")) {
    			// Run yearly at midnight between 31 December & 1 January
    			parse("0", "0", "1", "1", "*");
    			
    		} else if (scheduleExpr.trim().equalsIgnoreCase("@monthly")) {
    			// Run monthly at midnight at the beginning of the month
    			parse("0", "0", "1", "*", "*");
    			
    		} else if (scheduleExpr.trim().equalsIgnoreCase("@weekly")) {
    			// Run weekly at midnight between Saturday & Sunday
    			parse("0", "0", "*", "*", "0");
    			
    		} else if (scheduleExpr.trim().equalsIgnoreCase("@daily") || scheduleExpr.trim().equalsIgnoreCase("@midnight")) {
    			// Run daily at midnight
    			parse("0", "0", "*", "*", "*");
    			
    		} else if (scheduleExpr.trim().equalsIgnoreCase("@hourly")) {
    			// Run hourly every hour on the hour
    			parse("0", "*", "*", "*", "*");
    			
    		} else if (scheduleExpr.trim().equalsIgnoreCase("@minutely")) {
    			// Special extension that runs every minute
    			parse("*", "*", "*", "*", "*");
    			
    		} else {
    			throw new IllegalArgumentException("Illegal cron entry '" + scheduleExpr + "': unknown symbolic name");
    		}
    	} else {
            ArrayList<String> partList = new ArrayList<String>();
            for (String s : parts) {
                if (s.length() > 0) {
                    partList.add(s);
                }
            }
            parts = partList.toArray(new String[partList.size()]);
            if (parts.length != 5) {
                throw new IllegalArgumentException("Illegal cron entry '" + scheduleExpr + "': does not contain 5 fields");
            }
            parse(parts[0], parts[1], parts[2], parts[3], parts[4]);
        }
    }

    /**
     * Creates a new cron schedule from its five fields
     * @throws IllegalArgumentException if any of the fields is not valid
     */
    public CronSchedule(String minute, String hour, String day, String month, String weekday) throws IllegalArgumentException {
        // This applies the same validation and normalisation as the string constructor, without
        // splitting or symbolic names.
        parse(minute, hour, day, month, weekday);
    }

    /**
     * The iterator starts from the current time in the default time zone and locale.
     */
    @Override
	public TimerIterator createIterator() {
    	return new CronTimerIterator(m_minute, m_hour, m_day, m_month, m_weekday,  Calendar.getInstance());
    }

    @Override
	public TimerIterator createIterator(Calendar startDate) {
    	// The copy keeps the iterator independent of later changes the caller makes to its
    	// calendar.
    	startDate = (Calendar) startDate.clone();
    	return new CronTimerIterator(m_minute, m_hour, m_day, m_month, m_weekday, startDate);
    }

    @Override
	public TimerIterator createIterator(Date startDate) {
    	// A Date carries no zone, so matching uses the default time zone.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(startDate);
    	return new CronTimerIterator(m_minute, m_hour, m_day, m_month, m_weekday, cal);
    }

    /**
     * Retrieve the minutes as a known-to-fire minute array. Modifying the array will not change the cron schedule.
     * @return the minutes at which the cron schedule is known to fire, or null if the schedule will fire on all minutes
     */
    public int[] getMinuteProperty() {
        return m_minute == null ? null : m_minute.clone();
    }

    /**
     * Retrieve the hours as a known-to-fire hour array. Modifying the array will not change the cron schedule.
     * @return the hours at which the cron schedule is known to fire, or null if the schedule will fire on all hours
     */
    public int[] getHourProperty() {
        return m_hour == null ? null : m_hour.clone();
    }

    /**
     * Retrieve the days as a known-to-fire day array. Modifying the array will not change the cron schedule.
     * @return the days at which the cron schedule is known to fire, or null if the schedule will fire on all days
     */
    public int[] getDayProperty() {
        return m_day == null ? null : m_day.clone();
    }

    /**
     * Retrieve the months as a known-to-fire month array. Modifying the array will not change the cron schedule.
     * @return the months at which the cron schedule is known to fire, or null if the schedule will fire in all months
     */
    public int[] getMonthProperty() {
        // Values are Calendar months, 0 = January to 11 = December, not the 1-12 of the
        // expression.
        return m_month == null ? null : m_month.clone();
    }

    /**
     * Retrieve the weekdays as a known-to-fire weekday array. Modifying the array will not change the cron schedule.
     * @return the weekdays at which the cron schedule is known to fire, or null if the schedule will fire on all weekdays
     */
    public int[] getWeekdayProperty() {
        // Values are Calendar.DAY_OF_WEEK numbers, 1 = Sunday to 7 = Saturday. An expression with
        // both 0 and 7 yields 1 twice.
        return m_weekday == null ? null : m_weekday.clone();
    }

    /**
     * Fields are parsed in expression order. The first invalid one throws an
     * IllegalArgumentException naming that field, with the detail in its cause.
     */
    private void parse(String minute, String hour, String day, String month, String weekday) throws IllegalArgumentException {
        m_minute = parseMinute(minute);
        m_hour = parseHour(hour);
        m_day = parseDay(day);
        m_month = parseMonth(month);
        m_weekday = parseWeekday(weekday);
    }

    private int[] parseMinute(String minute) throws IllegalArgumentException {
        // Any failure here is rethrown as IllegalArgumentException. This includes
        // StringIndexOutOfBoundsException from an empty list item such as "1,,2".
        try {
            int[] minuteArray = buildIntArray(minute, PropertyType.MINUTE);
            return cleanUp(minuteArray);
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal minute specification", e);
        }
    }

    private int[] parseHour(String hour) throws IllegalArgumentException {
        try {
            int[] hourArray = buildIntArray(hour, PropertyType.HOUR);
            return cleanUp(hourArray);
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal hour specification", e);
        }
    }

    private int[] parseDay(String day) throws IllegalArgumentException {
        try {
            int[] dayArray = buildIntArray(day, PropertyType.DAY);
            return cleanUp(dayArray);
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal day specification", e);
        }
    }

    private int[] parseMonth(String month) throws IllegalArgumentException {
        try {
            int[] monthArray = buildIntArray(month, PropertyType.MONTH);
            return convertMonth(monthArray);
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal month specification", e);
        }
    }

    private int[] parseWeekday(String weekday) throws IllegalArgumentException {
        try {
            // Java has 1 = Sunday, 2 = Monday, 3 = Tuesday, 4 = Wednesday, 5 = Thursday, 6 = Friday, 7 = Saturday
            // In cron, 0 = Sunday, 1 = Monday, ....
            int[] weekdayArray = buildIntArray(weekday, PropertyType.WEEKDAY);
            return convertWeekday(weekdayArray);
        } catch (Exception e) {
            throw new IllegalArgumentException("Illegal weekday specification", e);
        }
    }

    private int[] cleanUp(int[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // Sorting lets the iterator scan values in order. Duplicates are not removed.
        Arrays.sort(data);
        return data;
    }

    private int[] convertMonth(int[] month) {
        if (month == null || month.length == 0) {
            return null;
        }
        for (int i = 0; i < month.length; i++) {
            // For example, 12 (December) becomes 11, which is Calendar.DECEMBER.
            month[i]--; // Java starts with Jan = 0
        }
        Arrays.sort(month);
        return month;
    }

    private int[] convertWeekday(int[] weekday) {
        if (weekday == null || weekday.length == 0) {
            return null;
        }
        for (int i = 0; i < weekday.length; i++) {
            // Both cron Sunday values, 0 and 7, map to Calendar.SUNDAY = 1. All others shift up by
            // one, e.g. 1 (Monday) becomes 2, Calendar.MONDAY.
            if (weekday[i] == 7) {
                weekday[i] = 1;
            } else {
                weekday[i]++;
            }
        }
        Arrays.sort(weekday);
        return weekday;
    }

    private int[] buildIntArray(String s, PropertyType propertyType) throws IllegalArgumentException {
    	// Only a bare "*" means every value. Inside a list, as in "*,5", it fails as a
    	// non-integer.
    	if ("*".equals(s)) {
    		return null;
    	}

    	ArrayList<Integer> values = new ArrayList<Integer>();
        String[] parts = s.split(",");
        for (int i = 0; i < parts.length; i++) {
            // Any '-' makes the item a range, so a negative number such as "-5" fails as an
            // illegal range rather than at the bounds check.
            if (parts[i].indexOf("-") >= 0) {
                // It's a range?
                values.addAll(parseIntRange(parts[i], propertyType));
            } else {
                // Simple integer?
                values.add(parseIntValue(parts[i], propertyType));
            }
        }
        return toPrimitiveArray(values);
    }

    private ArrayList<Integer> parseIntRange(String s, PropertyType propertyType) throws IllegalArgumentException {
        String[] parts = s.split("-");
        if (parts.length == 2 && parts[0].length() > 0 && parts[1].length() > 0) {
            int from = parseIntValue(parts[0], propertyType);
            int to = parseIntValue(parts[1], propertyType);
            // Both ends have already passed the bounds check. The start must be strictly below the
            // end, so "5-5" and wrapping ranges such as "22-2" are rejected. Names work as ends,
            // e.g. "mon-fri" gives 1 to 5.
            if (from >= 0 && from < to) {
                return createRange(from, to);
            }
        }
        throw new IllegalArgumentException("Illegal range: " + s);
    }

    private int parseIntValue(String s, PropertyType propertyType) {
        // The value is either a month or weekday name, or an integer
        int value;
        // Letters are only converted for month and weekday fields; elsewhere they reach parseInt
        // and fail. An empty item throws here on charAt(0).
        boolean startsWithLetter = Character.isLetter(s.charAt(0));
        if (startsWithLetter && propertyType == PropertyType.MONTH) {
            value = parseMonthName(s);
        } else if (startsWithLetter && propertyType == PropertyType.WEEKDAY) {
            value = parseWeekdayName(s);
        } else {
            // Only digits
            try {
                value = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Value must be an integer, was: " + s, e);
            }
        }

        // Check that the integer is within expected range
        int min = getMinValue(propertyType);
        int max = getMaxValue(propertyType);

        // Names are converted before this check, so they pass the same bounds. The weekday field
        // allows 7 as a second Sunday.
        if (value < min || value > max) {
            throw new IllegalArgumentException("Value must be within the range " + min + "-" + max + ", was: " + value);
        }

        return value;
    }

    /**
     * Only three-letter abbreviations are accepted, in any case. Full names such as "january" are
     * rejected.
     */
    private int parseMonthName(String month) throws IllegalArgumentException {
        if ("jan".equalsIgnoreCase(month)) {
            return 1;
        }
        if ("feb".equalsIgnoreCase(month)) {
            return 2;
        }
        if ("mar".equalsIgnoreCase(month)) {
            return 3;
        }
        if ("apr".equalsIgnoreCase(month)) {
            return 4;
        }
        if ("may".equalsIgnoreCase(month)) {
            return 5;
        }
        if ("jun".equalsIgnoreCase(month)) {
            return 6;
        }
        if ("jul".equalsIgnoreCase(month)) {
            return 7;
        }
        if ("aug".equalsIgnoreCase(month)) {
            return 8;
        }
        if ("sep".equalsIgnoreCase(month)) {
            return 9;
        }
        if ("oct".equalsIgnoreCase(month)) {
            return 10;
        }
        if ("nov".equalsIgnoreCase(month)) {
            return 11;
        }
        if ("dec".equalsIgnoreCase(month)) {
            return 12;
        }
        throw new IllegalArgumentException("Illegal month specification: " + month);
    }

    private int parseWeekdayName(String day) throws IllegalArgumentException {
        if ("sun".equalsIgnoreCase(day)) {
            return 0;
        }
        if ("mon".equalsIgnoreCase(day)) {
            return 1;
        }
        if ("tue".equalsIgnoreCase(day)) {
            return 2;
        }
        if ("wed".equalsIgnoreCase(day)) {
            return 3;
        }
        if ("thu".equalsIgnoreCase(day)) {
            return 4;
        }
        if ("fri".equalsIgnoreCase(day)) {
            return 5;
        }
        if ("sat".equalsIgnoreCase(day)) {
            return 6;
        }
        throw new IllegalArgumentException("Illegal day specification: " + day);
    }

    private int getMinValue(PropertyType propertyType) {
        switch (propertyType) {
        case MINUTE:
            return 0;
        case HOUR:
            return 0;
        case DAY:
            return 1;
        case MONTH:
            return 1;
        case WEEKDAY:
            return 0;
        default:
            throw new RuntimeException("Internal error: unexpected property type: " + propertyType);
        }
    }

    private int getMaxValue(PropertyType propertyType) {
        switch (propertyType) {
        case MINUTE:
            return 59;
        case HOUR:
            return 23;
        case DAY:
            return 31;
        case MONTH:
            return 12;
        case WEEKDAY:
            return 7;
        default:
            throw new RuntimeException("Internal error: unexpected property type: " + propertyType);
        }
    }

    /**
     * Both ends are included: createRange(1, 5) gives 1, 2, 3, 4, 5.
     */
    private ArrayList<Integer> createRange(int min, int max) {
        ArrayList<Integer> values = new ArrayList<Integer>();
        for (int i = min; i <= max; ++i) {
            values.add(new Integer(i));
        }
        return values;
    }

    private int[] toPrimitiveArray(ArrayList<Integer> list) {
        int[] intValues = new int[list.size()];
        for (int i = 0; i < intValues.length; ++i) {
            intValues[i] = list.get(i).intValue();
        }
        // Sorting here means list order does not matter: "5,1" and "1,5" produce the same array.
        Arrays.sort(intValues);
        return intValues;
    }

    @Override
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(getClass().getSimpleName());
    	sb.append("[");
    	
    	// The deltas undo the stored conversions. Months go back to 1-12, and weekdays to 0-6 with
    	// Sunday as 0, so an input weekday 7 prints as 0. For example, WEEKLY prints
    	// "CronSchedule[0 0 * * 0]".
    	appendArray(sb, m_minute, 0);
    	sb.append(" ");
    	appendArray(sb, m_hour, 0);
    	sb.append(" ");
    	appendArray(sb, m_day, 0);
    	sb.append(" ");
    	appendArray(sb, m_month, 1);
    	sb.append(" ");
    	appendArray(sb, m_weekday, -1);
    	sb.append("]");
    	
		return sb.toString();
	}

	private void appendArray(StringBuilder sb, int[] data, int delta) {
		if (data == null) {
    		sb.append("*");
    	} else {
    		for (int i = 0; i < data.length; i++) {
    			if (i > 0) {
    				sb.append(",");
    			}
    			sb.append("" + (data[i] + delta));
    		}
    	}
	}

	/**
	 * This uses the same five arrays as equals, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(m_day);
		result = prime * result + Arrays.hashCode(m_hour);
		result = prime * result + Arrays.hashCode(m_minute);
		result = prime * result + Arrays.hashCode(m_month);
		result = prime * result + Arrays.hashCode(m_weekday);
		return result;
	}

	/**
	 * Compares the normalised arrays, so expressions differing only in spelling are equal, e.g. "0
	 * 0 * jan 7" and "0 0 * 1 0".
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		
		CronSchedule other = (CronSchedule)obj;
		return Arrays.equals(m_minute, other.m_minute) && 
			   Arrays.equals(m_hour, other.m_hour) &&
			   Arrays.equals(m_day, other.m_day) &&
			   Arrays.equals(m_month, other.m_month) &&
			   Arrays.equals(m_weekday, other.m_weekday);
	}
}
