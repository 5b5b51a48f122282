/*
 * A free-text term matched against an item's title, its KEYWORDS property values and its TITLE or
 * KEYWORDS words in LIB_WORDS. The user text becomes one LIKE pattern, bound three times.
 */
package com.tortenex.ws.library.search;

import java.util.List;

class LibraryDefaultExpression extends AbstractSearchExpression {

	/**
	 * Maximum length of a search value.
	 */
	private final static int MAXIMUM_VALUE_LENGTH = 256;

	private final String m_value;

	/**
	 * Creates an expression for the given search value, with doubled quotes unescaped.
	 * 
	 * @param value the search value
	 */
	protected LibraryDefaultExpression(final String value) {
		// Each doubled double quote becomes a single one before the length check and the LIKE
		// escaping see the value.
		m_value = LibrarySearchExpressionParser.unescapeQuotes(value);
	}

	public boolean isValid() {
		// The check measures the unescaped value, so a term of 256 characters passes even if its
		// LIKE pattern grows longer.
		return m_value.length() <= MAXIMUM_VALUE_LENGTH;
	}

	protected void generateSQL(final StringBuilder resultQuery, final List<Object> parameters, final Database db) {
		// For example, report becomes report% and *rep becomes %rep with no trailing %, while ab%
		// becomes ab\%%.
		final String escapedParameter = escapeParameterForLike(m_value);
		// Oracle upper-cases both sides to match case-insensitively. HSQLDB uses plain literals,
		// and every other database, MSSQL included, uses N-prefixed ones. Each branch binds the
		// same pattern once per placeholder: title, property value, then word.
		if (db == Database.ORACLE) {
			resultQuery.append("upper(TITLE) like upper(?) escape N'\\' " +
					" or exists (select 1 from LIB_PROPERTIES p where a.ITEM_ID = ITEM_ID " +
					" and upper(p.PROPERTY_NAME) = N'KEYWORDS' and upper(p.PROPERTY_VALUE) like upper(?) escape N'\\') " +
					" or exists (select 1 from LIB_WORDS w where a.ITEM_ID = w.ITEM_ID " +
					" and upper(w.PROPERTY) in (N'TITLE', N'KEYWORDS') and upper(w.WORD) like upper(?) escape N'\\')");
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
		} else if (db == Database.HSQLDB) {
			resultQuery.append("TITLE like ? escape '\\' " +
					"or exists " +
					" (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID " +
					" and p.PROPERTY_NAME = 'KEYWORDS' and p.PROPERTY_VALUE like ? escape '\\') " +
					" or exists (select 1 from LIB_WORDS w where a.ITEM_ID = w.ITEM_ID " +
					" and w.PROPERTY in ('TITLE', 'KEYWORDS') and w.WORD like ? escape '\\')");
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
		} else {
			resultQuery.append("TITLE like ? escape N'\\' " +
					"or exists " +
					" (select 1 from LIB_PROPERTIES p where a.ITEM_ID = p.ITEM_ID " +
					" and p.PROPERTY_NAME = N'KEYWORDS' and p.PROPERTY_VALUE like ? escape N'\\') " +
					" or exists (select 1 from LIB_WORDS w where a.ITEM_ID = w.ITEM_ID " +
					" and w.PROPERTY in (N'TITLE', N'KEYWORDS') and w.WORD like ? escape N'\\')");
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
			parameters.add(escapedParameter);
		}		
	}

	@Override
	public void accept(final LibrarySearchExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "(" + m_value + ")";
	}

}
