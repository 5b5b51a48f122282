/*
 * Base for command-line tool commands: subclasses carry a @Command annotation that supplies their
 * name and implement run(), and they can print aligned text tables to standard output with print.
 * CommandException can be declared on run() even though Runnable.run() declares no checked
 * exceptions, so it must be an unchecked exception type.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.CollectionUtil;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * An abstract base class for implementing commands.
 */
public abstract class AbstractCommand implements Runnable {
	/**
	 * Number of spaces placed between adjacent table columns.
	 */
	private final static int SEPARATOR_WIDTH = 2;

	/**
	 * Bound to the system default zone so it can format Instant values, which carry no zone of
	 * their own.
	 */
	protected final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.systemDefault());

	protected AbstractCommand() {
	}

	/**
	 * Returns the name of the command. The default implementation returns the value of the
	 * "name" attribute specified in the @Command annotation on the class.
	 */
	public String getName() {
		// A subclass without a @Command annotation makes getAnnotation return null, so this line
		// then throws NullPointerException.
		return getClass().getAnnotation(Command.class).name();
	}

	@Override
	public abstract void run() throws CommandException;

	/**
	 * Each column is as wide as its longest header or cell, and every row is checked before
	 * anything is printed. For headers [Name, Type] and one row [alpha, db], the widths are 5 and
	 * 4 and the format is "%-5s  %-4s\n". That prints "Name   Type", then "-----  ----", then
	 * "alpha  db  ". Cells must be non-null because their lengths are measured.
	 */
	protected static void print(List<String> columnHeaders, List<List<String>> rows) {
		if (CollectionUtil.isEmpty(columnHeaders)) {
			throw new IllegalArgumentException("The list of column headers cannot be empty");
		}

		if (rows == null) {
			throw new IllegalArgumentException("The list of rows cannot be null");
		}

		List<Integer> columnWidths = new ArrayList<Integer>();

		// Headers set the starting widths, so a column is never narrower than its header.
		for (int i = 0; i < columnHeaders.size(); i++) {
			columnWidths.add(columnHeaders.get(i).length());
		}

		for (List<String> row : rows) {
			// A row with the wrong cell count aborts the whole table before any output is written.
			if (row.size() != columnHeaders.size()) {
				throw new IllegalArgumentException("The number of columns for each row must match the number of column headers, found row with "
						+ row.size() + " columns but the number of column headers is " + columnHeaders.size() + ". The row contained " + row);
			}

			for (int i = 0; i < row.size(); i++) {
				columnWidths.set(i, Math.max(columnWidths.get(i), row.get(i).length()));
			}
		}

		StringBuilder formatStringBuilder = new StringBuilder();

		// Pads an empty string to SEPARATOR_WIDTH, which gives a run of that many spaces.
		String formatSeparator = String.format("%-" + SEPARATOR_WIDTH + "s", "");

		for (int i = 0; i < columnHeaders.size(); i++) {

			formatStringBuilder.append("%-");
			formatStringBuilder.append(columnWidths.get(i));
			formatStringBuilder.append("s");

			// The last column ends the line and gets no trailing separator.
			if (i + 1 == columnHeaders.size()) {
				formatStringBuilder.append("\n");
			}
			else {
				formatStringBuilder.append(formatSeparator);
			}
		}

		String formatString = formatStringBuilder.toString();

		Formatter f = new Formatter(System.out);

		// The header, the dashed line and each row all reuse one format string, so their columns
		// line up.
		f.format(formatString, (Object[]) columnHeaders.toArray(new String[columnHeaders.size()]));

		// Each dashed underline is exactly as wide as its column.
		String[] separators = new String[columnHeaders.size()];

		for (int i = 0; i < columnHeaders.size(); i++) {
			int separatorWidth = columnWidths.get(i);
			StringBuilder sep = new StringBuilder();

			for (int j = 0; j < separatorWidth; j++) {
				sep.append("-");
			}

			separators[i] = sep.toString();
		}

		f.format(formatString, (Object[]) separators);

		for (List<String> row : rows) {
			f.format(formatString, (Object[]) row.toArray(new String[row.size()]));
		}
	}
}
