package com.tortenex.ws.library.search;

/**
 * Interface for all expressions in a search query (predicates, tuple expressions etc.)
 */
public interface LibrarySearchExpression {

	/**
	 * Enumeration of different database vendors.
	 */
	enum Database {
		/**
		 * LibraryDefaultExpression gives every value other than ORACLE and HSQLDB the MSSQL-style
		 * SQL.
		 */
		MSSQL, ORACLE, HSQLDB
	}
	/**
	 * Visit method to be called by visitor in a visitor pattern.
	 * @param visitor the visitor
	 */
    public abstract void accept(LibrarySearchExpressionVisitor visitor);
}
