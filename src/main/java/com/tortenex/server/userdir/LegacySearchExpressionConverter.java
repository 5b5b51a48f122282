package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;

import org.apache.logging.log4j.Logger;

public final class LegacySearchExpressionConverter {
    
	private static final Logger s_log = LogManager
			.getLogger(LegacySearchExpressionConverter.class.getName());

    private LegacySearchExpressionConverter() {
    	// Prevent instantiation
    }
    
	/**
	 * Converts the specified regular expression to a workbench search
	 * expression.
	 * 
	 * @param regularExpression
	 *            Regular expression to convert.
	 * @return The equivalent search expression.
	 */
	public static String convert(String regularExpression) {
		// Only patterns anchored as ^...$ are converted. Null input, input under 2 characters, or
		// unanchored input comes back unchanged. Example: "^ab.*c.$" becomes "ab*c?".
		if (regularExpression == null || regularExpression.length() < 2
				|| regularExpression.charAt(0) != '^'
				|| regularExpression.charAt(regularExpression.length() - 1) != '$') {
			s_log.debug("Unexpected regular expression '" + regularExpression + "' - no conversion will be made");
			return regularExpression;
		}

		StringBuilder sb = new StringBuilder();
		// The loop skips both anchors. charAt(i + 1) below stays in range because the closing '$'
		// is always the next character at worst.
		for (int i = 1; i < regularExpression.length() - 1; i++) {
			char ch = regularExpression.charAt(i);
			switch (ch) {
			case '\\':
				// Keep a '\' that is the last character before the closing '$'.
				if (i + 1 == regularExpression.length() - 1) {
					sb.append(ch);
					break;
				}
				switch (regularExpression.charAt(i + 1)) {
				// Escaped characters should be output without the '\' except
				// when it's a '*' or a '?'.
				case '#':
				case '$':
				case '(':
				case ')':
				case '+':
				case ',':
				case '-':
				case '.':
				case '[':
				case ']':
				case '^':
				case '{':
				case '|':
				case '}':
					// Example: "\." becomes ".", while "\*" and "\?" fall to default and keep
					// their backslash.
					sb.append(regularExpression.charAt(++i));
					break;
				default:
					sb.append(ch);
					break;
				}
				break;
			case '.':
				switch (regularExpression.charAt(i + 1)) {
				// Convert '.*' to '*' and a single '.' to '?'.
				case '*':
					sb.append('*');
					i++;
					break;
				default:
					sb.append('?');
					break;
				}
				break;
			default:
				sb.append(ch);
				break;
			}
		}
		String searchExpression = sb.toString();
		s_log.debug("Regular expression '" + regularExpression + "' converted to '" + searchExpression + "'");
		return searchExpression;
	}
}
