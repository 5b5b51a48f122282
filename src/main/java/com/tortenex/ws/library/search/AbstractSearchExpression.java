package com.tortenex.ws.library.search;

abstract class AbstractSearchExpression implements LibrarySearchExpression {
	
	/**
	 * Escape user input, as well as mapping search characters ('*' to '%', '\','%' and '_' into respective escape sequences) 
	 * Escapes the parameter (using '\' as escape character) and appends a '%'  if not begins/ends with '*' 
	 * (Uses '\' as escape character).
	 * 
	 * @param userSearchParameter The parameter to be used in the LIKE part of a query. Will be escaped and have
	 *            a trailing '%' added
	 * @return the escaped parameter
	 */
	protected String escapeParameterForLike(final String userSearchParameter) {		
		// A null input throws NullPointerException here. The capacity allows for the usual
		// trailing '%', and escapes can grow the result further.
		final StringBuilder b = new StringBuilder(userSearchParameter.length() + 1);
		for (final char c : userSearchParameter.toCharArray()) {
			if (c == '\\') {
				b.append("\\\\");
			} else if (c == '%') {
				b.append("\\%");
			} else if (c == '_') {
				b.append("\\_");
			} else if (c == '*') {
				b.append('%');
			} else {
				b.append(c);
			}
		}		
		// This check uses the raw input. "*doc" gives "%doc", "a_b" gives "a\_b%", and a leading
		// or trailing '*' turns off the implicit trailing wildcard.
		if (!userSearchParameter.startsWith("*") && !userSearchParameter.endsWith("*")) {
			b.append('%');
		}
		
		return b.toString();
	}
	
}
