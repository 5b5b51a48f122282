/*
 * Builds a parameterized SQL condition into a StringBuilder and parameter list that the caller
 * supplies and every visit shares. before and after wrap each operand in parentheses, while binary
 * and NOT nodes write only their keyword between them.
 */
package com.tortenex.ws.library.search;

import java.util.List;

abstract class AbstractGenerateSQLVisitor implements LibrarySearchExpressionVisitor {

	protected final StringBuilder m_query;
	protected final List<Object> m_parameters;

	protected AbstractGenerateSQLVisitor(final StringBuilder query, final List<Object> parameters) {
		m_query = query;
		m_parameters = parameters;
	}

	@Override
	public void after() {
		m_query.append(')');
	}

	@Override
	public void before() {
		m_query.append('(');
	}

	@Override
	public void visit(final LibrarySearchBinaryExpression expression) {
		m_query.append(expression.getOperator().getExpression());
	}

	@Override
	public void visit(final LibrarySearchNotExpression expression) {
		m_query.append(" not ");
	}

}
