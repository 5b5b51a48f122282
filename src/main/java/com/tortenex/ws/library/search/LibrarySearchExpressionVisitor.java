package com.tortenex.ws.library.search;

/**
 * A visitor design pattern to visit expressions. This is used to generate sql
 * from an expression tree.
 */
public interface LibrarySearchExpressionVisitor {

	/**
	 * before and after bracket a sub-expression, and the SQL visitors turn them into parentheses.
	 */
	void after();

	void before();

	void visit(LibraryDefaultExpression expression);

	void visit(LibraryMethodExpression expression);

	void visit(LibrarySearchBinaryExpression expression);

	void visit(LibrarySearchComparisonExpression expression);

	void visit(LibrarySearchNotExpression expression);

}
