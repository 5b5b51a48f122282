/*
 * Generates HSQLDB SQL. Plain and comparison terms write their own HSQLDB text and parameters,
 * while relation nodes wrap the inner search in a LIB_ITEMS subquery passed to IS_DEPENDENT or
 * IS_REQUIRED.
 */
package com.tortenex.ws.library.search;

import java.util.List;

public class HypersonicGenerateSQLVisitor extends AbstractGenerateSQLVisitor {

	public HypersonicGenerateSQLVisitor(final StringBuilder query, final List<Object> parameters) {
		super(query, parameters);
	}
		
	@Override
	public void visit(final LibraryDefaultExpression expression) {
		expression.generateSQL(m_query, m_parameters, LibrarySearchExpression.Database.HSQLDB);
	}

	@Override
	public void visit(final LibraryMethodExpression expression) {
		final LibraryMethodExpression.RelationType relationType = expression.getRelationType();
		// Any relation other than DEPENDSON goes to IS_REQUIRED. The inner expression is visited
		// by this same visitor, so its text and parameters land in the shared builder and list in
		// query order, inside the subquery.
		if (relationType == LibraryMethodExpression.RelationType.DEPENDSON) {
			m_query.append("IS_DEPENDENT(a.ITEM_ID, (select a.ITEM_ID from LIB_ITEMS a where ");
			expression.getExpression().accept(this);
			m_query.append("))");			
		} else {
			m_query.append("IS_REQUIRED(a.ITEM_ID, (select a.ITEM_ID from LIB_ITEMS a where ");
			expression.getExpression().accept(this);
			m_query.append("))");			
		}
	}
	
	@Override
	public void visit(final LibrarySearchComparisonExpression expression) {
		expression.generateSQL(m_query, m_parameters, LibrarySearchExpression.Database.HSQLDB);
	}
	
}
