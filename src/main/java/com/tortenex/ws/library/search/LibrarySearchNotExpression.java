/*
 * A negation node that visits itself before its operand. The SQL visitor therefore writes " not "
 * and then the operand wrapped in parentheses by before and after.
 */
package com.tortenex.ws.library.search;

/**
 * Expression that negates another expression.
 */
class LibrarySearchNotExpression implements LibrarySearchExpression {

	private final LibrarySearchExpression m_expression;

	LibrarySearchNotExpression(final LibrarySearchExpression expression) {
		m_expression = expression;
	}

	@Override
	public void accept(final LibrarySearchExpressionVisitor visitor) {
		visitor.visit(this);
		visitor.before();
		m_expression.accept(visitor);
		visitor.after();
	}
	
	@Override
	public String toString() {
		return "NOT (" + m_expression.toString() + ")";
	}
	
}
