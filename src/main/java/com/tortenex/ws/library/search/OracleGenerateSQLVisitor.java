/*
 * Writes Oracle where-clause fragments into a shared query builder and parameter list. Leaf
 * expressions render themselves through generateSQL with the ORACLE flag. A method expression
 * wraps its inner expression in a hierarchical subquery. Other expression kinds fall to
 * AbstractGenerateSQLVisitor.
 */
package com.tortenex.ws.library.search;

import java.util.List;

/**
 * Oracle specific implementation of the SQL code generator. Handles dependencies with CONNECT BY, start withs subqueries.
 */
public class OracleGenerateSQLVisitor extends AbstractGenerateSQLVisitor {

    public OracleGenerateSQLVisitor(StringBuilder query, List<Object> parameters) {
        super(query, parameters);
    }

    @Override
    public void visit(LibraryDefaultExpression expression) {
        expression.generateSQL(m_query, m_parameters, LibrarySearchExpression.Database.ORACLE);
    }

    @Override
    public void visit(LibraryMethodExpression expression) {
        LibraryMethodExpression.RelationType relationType = expression.getRelationType();
        if(relationType == LibraryMethodExpression.RelationType.DEPENDSON) {
            // Starts from rows whose required item matches the inner expression, then follows each
            // dependent to the rows where it is itself required. With rows (X,Y) and (Y,Z) and X
            // matching, Y and Z are returned.
            m_query.append("a.ITEM_ID in (select DEPENDENT_ID from LIB_RESOLVED_DEPEND connect by prior DEPENDENT_ID = REQUIRED_ID start with REQUIRED_ID in (select a.ITEM_ID from LIB_ITEMS a where ");
            // Visiting with this same instance writes the inner predicate and its bind values in
            // place, inside the start-with subquery.
            expression.getExpression().accept(this);
            m_query.append("))");
        } else {
            // Works in the reverse direction and collects everything the matching items require,
            // transitively.
            m_query.append("a.ITEM_ID in (select REQUIRED_ID from LIB_RESOLVED_DEPEND connect by prior REQUIRED_ID = DEPENDENT_ID start with DEPENDENT_ID in (select a.ITEM_ID from LIB_ITEMS a where ");
            expression.getExpression().accept(this);
            m_query.append("))");
        }
    }

    @Override
    public void visit(LibrarySearchComparisonExpression expression) {
        expression.generateSQL(m_query, m_parameters, LibrarySearchExpression.Database.ORACLE);
    }
    
}
