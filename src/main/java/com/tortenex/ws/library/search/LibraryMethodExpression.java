/*
 * A relation search node holding a relation name, DEPENDSON or REQUIREDBY matched in any case, and
 * the inner expression that selects the related items.
 */
package com.tortenex.ws.library.search;

final class LibraryMethodExpression implements LibrarySearchExpression {

	enum RelationType {
		DEPENDSON, REQUIREDBY
	}
	
	private final RelationType m_relationType;
	private final LibrarySearchExpression m_expression;
	private final boolean m_isValid;
	
	LibraryMethodExpression(final String relationType, final LibrarySearchExpression expression) {		
		RelationType type = null;
		boolean isValid = true;
		// An unknown name leaves the type null and is recorded for hasInvalidRelationType instead
		// of throwing.
		try {
			type = RelationType.valueOf(relationType.toUpperCase());
		} catch (IllegalArgumentException ex) {
			// Invalid relation type.
			isValid = false;
		}		
		m_isValid = isValid;
		m_relationType = type;
		m_expression = expression;
	}
	
	@Override
	public void accept(final LibrarySearchExpressionVisitor visitor) {
		visitor.visit(this);
	}
	
	LibrarySearchExpression getExpression() {
		return m_expression;
	}
	
	RelationType getRelationType() {
		return m_relationType;
	}
	
	boolean hasInvalidRelationType() {
		return !m_isValid;
	}
	
}
