package com.tortenex.server.util;

/**
 * Static utility class for SQL related functions.
 */
public final class SQLUtil {

	private SQLUtil() {
		// Not allowed
	}
	
	/**
	 * Generates a parameter list string to be used in a PreparedStatement.
	 *
	 * @param num The number of parameters to include in the list.
	 *
	 * @return A string on the form ?, ?, ...
	 */
	public static String generateParamList(int num) {
		// Capacity is 3 per parameter. Example: num 3 gives "?, ?, ?", which is 7 chars in a
		// capacity of 9. num 0 gives "". A negative num throws from the StringBuilder constructor.
		StringBuilder paramList = new StringBuilder(3 * num);

		// Setting up parameter list
		for (int i = 0; i < num; i++) {
			paramList.append('?');
			if (i < num - 1) {
				paramList.append(", ");
			}
		}

		return paramList.toString();
	}

	/**
	 * Generates a parameter list string in parenthesis
	 * to be used in a PreparedStatement.
	 * For example, if {@code num} is 2, the result will be:
	 * {@code (?, ?)}
	 *
	 * @param num The number of parameters to include in the list.
	 *
	 * @return A string on the form (?, ?, ...)
	 */
	public static String generateParamListInParenthesis(int num) {
		// Example: num 2 gives "(?, ?)", 6 chars in a capacity of 8. num 0 gives "()".
		StringBuilder paramList = new StringBuilder(2 + 3 * num);

		paramList.append('(');
		
		// Setting up parameter list
		for (int i = 0; i < num; i++) {
			paramList.append('?');
			if (i < num - 1) {
				paramList.append(", ");
			}
		}
		
		paramList.append(')');

		return paramList.toString();
	}

}
