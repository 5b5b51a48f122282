/*
 * Base for help page sections: subclasses implement format and use appendSpaces and appendText to
 * pad and word-wrap text between margins.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

abstract class HelpSection {
	abstract String format(int leftMargin, int rightMargin);


	/**
	 * A count of zero or less appends nothing, so callers may pass a negative padding such as
	 * leftMargin - currentColumn.
	 */
	protected void appendSpaces(StringBuilder sb, int n) {
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				sb.append(" ");
			}
		}
	}


	protected void appendText(StringBuilder sb, int leftMargin, int rightMargin, String text) {
		if (StringUtil.isEmpty(text)) {
			return;
		}

		BufferedReader br = new BufferedReader(new StringReader(text));
		try {
			boolean first = true;

			String line;
			while ((line = br.readLine()) != null) {
				if (first) {
					first = false;
				} else {
					sb.append("\n");
				}

				// The column is the number of characters after the last newline, or the whole
				// buffer length when there is no newline.
				int currentColumn = sb.length() - sb.lastIndexOf("\n") - 1;
				if (currentColumn < 0) {
					currentColumn = 0;
				}

				if (currentColumn + line.length() + leftMargin < rightMargin) {
					// Fits on a single line
					appendSpaces(sb, leftMargin - currentColumn);
					sb.append(line);
				} else {
					// Needs to be wrapped

					String[] parts = line.split("\\s");

					appendSpaces(sb, leftMargin - currentColumn);
					int lineStart = sb.length() - leftMargin;

					// Example with leftMargin 4 and rightMargin 20, where "alpha beta gamma delta"
					// starts at column 4: "alpha " and "beta " bring the width to 15. "gamma"
					// would reach 20, so a newline and four spaces come first. The result is "
					// alpha beta " then "    gamma delta ".
					for (String part : parts) {
						if (sb.length() - lineStart + part.length() < rightMargin) {
							sb.append(part);
							sb.append(" ");
						} else {
							sb.append("\n");

							lineStart = sb.length();
							appendSpaces(sb, leftMargin);

							sb.append(part);
							sb.append(" ");
						}
					}
				}
			}
		} catch (IOException e) {
			// Ignore - will never happen
		}
	}
}
