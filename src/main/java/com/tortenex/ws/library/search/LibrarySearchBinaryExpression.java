/*
 * An AND/OR node whose accept walks in order: the left operand in parentheses, then the operator,
 * then the right operand in parentheses. A text-emitting visitor thus writes (left) and (right).
 */
package com.tortenex.ws.library.search;

/**
 * Binary expression that combines two expressions with an AND or OR operator.
 */
class LibrarySearchBinaryExpression implements LibrarySearchExpression {
	
	enum Type {
		AND(" and "), OR(" or ");
		
		private final String m_expression;
		
		Type(final String expression) {
			m_expression = expression;
		}
		
		public String getExpression() {
			return m_expression;
		}
	}
	

	private final Type m_op;

	private final LibrarySearchExpression m_left;
	private final LibrarySearchExpression m_right;
	private final boolean m_isValid;

	LibrarySearchBinaryExpression(final String op,
			final LibrarySearchExpression left, final LibrarySearchExpression right) {
		Type type = null;
		boolean isValid = true;
		try {
			// valueOf is case-sensitive, so only the exact names AND and OR match, and anything
			// else leaves m_op null.
			type = Type.valueOf(op);
		} catch (IllegalArgumentException ex) {
			// Invalid operator type.
			isValid = false;
		}
		m_op = type;
		// A null operand also makes the node invalid. accept still calls before and after for a
		// missing side.
		m_isValid = isValid && left != null && right != null;
		m_left = left;
		m_right = right;
	}

	@Override
    public void accept(final LibrarySearchExpressionVisitor visitor) {
		visitor.before();
		if (m_left != null) {
			m_left.accept(visitor);
		}
		visitor.after();
		visitor.visit(this);		
		visitor.before();
		if (m_right != null) {
			m_right.accept(visitor);
		}
		visitor.after();
	}
	
	LibrarySearchExpression getLeftExpression() {
		return m_left;
	}
	
	Type getOperator() {
		return m_op;
	}

	LibrarySearchExpression getRightExpression() {
		return m_right;
	}

	boolean hasInvalidOperator() {
		return !m_isValid;
	}
	
	@Override
	public String toString() {
		return "(" + m_left.toString() + ") " + m_op + " (" + m_right.toString() + ")";
	}
	
}
