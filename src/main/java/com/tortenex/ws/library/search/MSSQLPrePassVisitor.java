/*
 * Adds the leading recursive common table expression that an MSSQL search query needs before its
 * main select. Only a relation-method expression produces output: it writes the CTE header, has a
 * nested MSSQLGenerateSQLVisitor write the anchor predicate into the same builder and parameter
 * list, and then closes the recursive member. Every other visit does nothing here. After the tree
 * has been walked, callers read the text with getClause, the bind values with getParameters, and
 * whether a CTE was written with hasRelationshipClause.
 */
package com.tortenex.ws.library.search;

import java.util.List;

public class MSSQLPrePassVisitor implements LibrarySearchExpressionVisitor {

    private StringBuilder m_query = null;
    private List<Object>  m_parameters = null;
    /**
     * Stays null until a method expression is visited, so its non-null state is what
     * hasRelationshipClause reports.
     */
    private MSSQLGenerateSQLVisitor m_visitor;

    public MSSQLPrePassVisitor(StringBuilder query, List<Object> parameters) {
        super();
        m_query = query;
        m_parameters = parameters;
    }

    @Override
    public void before() {
    }

    @Override
    public void after() {
    }

    @Override
    public void visit(LibraryDefaultExpression expression) {
    }

    @Override
    public void visit(LibraryMethodExpression expression) {
        // Builds a recursive common table expression that walks the dependency graph
        LibraryMethodExpression.RelationType relationType = expression.getRelationType();
        if(relationType == LibraryMethodExpression.RelationType.DEPENDSON) {
            // For DEPENDSON, the anchor collects items that depend on the matching items. With
            // rows (REQUIRED_ID, DEPENDENT_ID) of (X,Y) and (Y,Z) and X matching, the anchor
            // yields Y and the recursive step then adds Z.
            m_query.append(" with REQUIRED (DEPENDENT_ID) as (select DEPENDENT_ID from LIB_RESOLVED_DEPEND where REQUIRED_ID in (select a.ITEM_ID from LIB_ITEMS a where ");
        } else {
            m_query.append(" with DEPENDENT (REQUIRED_ID) as (select REQUIRED_ID from LIB_RESOLVED_DEPEND where DEPENDENT_ID in (select a.ITEM_ID from LIB_ITEMS a where ");
        }
        // The nested generator appends to the same builder and list, so the placeholders in the
        // anchor's where clause stay in step with the parameter order.
        m_visitor = new MSSQLGenerateSQLVisitor(m_query,m_parameters);
        expression.getExpression().accept(m_visitor);
        // Closes the anchor subquery and the anchor select, adds the recursive member that joins
        // back onto the CTE, then closes the CTE body.
        if(relationType == LibraryMethodExpression.RelationType.DEPENDSON) {
            m_query.append(") union all select item.DEPENDENT_ID from LIB_RESOLVED_DEPEND item, REQUIRED parent where item.REQUIRED_ID = parent.DEPENDENT_ID)");
        } else {
            m_query.append(") union all select item.REQUIRED_ID from LIB_RESOLVED_DEPEND item, DEPENDENT parent where item.DEPENDENT_ID = parent.REQUIRED_ID)");
        }
    }

    @Override
    public void visit(LibrarySearchBinaryExpression expression) {
    }

    @Override
    public void visit(LibrarySearchComparisonExpression expression) {
    }

    @Override
    public void visit(LibrarySearchNotExpression expression) {
    }

    public String getClause() {
        return m_query.toString();
    }

    public List<Object> getParameters() {
        return m_parameters;
    }

    public boolean hasRelationshipClause() {
        return (m_visitor != null);
    }

}
