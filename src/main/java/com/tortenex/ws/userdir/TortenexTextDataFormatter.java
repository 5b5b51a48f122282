package com.tortenex.ws.userdir;

/**
 * Writes cell values of the text data format that TortenexTextDataParser reads: the characters that
 * the parser unescapes are written with a backslash, and a null value is the null marker "\?".
 */
public class TortenexTextDataFormatter {

	private TortenexTextDataFormatter() {
	}

	/**
	 * Escapes a value for use as one cell of a row.
	 * @param value the value, may be null
	 * @return the escaped cell text
	 */
	public static String escapeString(String value) {
		if (value == null) {
			return "\\?";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\\':
				sb.append("\\\\");
				break;
			case ';':
				sb.append("\\s");
				break;
			case '[':
				sb.append("\\[");
				break;
			case ']':
				sb.append("\\]");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
