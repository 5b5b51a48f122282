/*
 * Emits SQL Server text for search expressions: default and comparison expressions write their own
 * SQL with the MSSQL dialect into the shared builder and parameter list, while a dependson or
 * requiredby call appends a fixed ITEM_ID subquery.
 */
package com.tortenex.ws.library.search;

import java.util.List;

/**
 * SQL-generating visitor for Microsoft SQL Server.
 */
public class MSSQLGenerateSQLVisitor extends AbstractGenerateSQLVisitor {
    /**
     * 
     * @param query
     *            the string builder
     * @param parameters
     *            the table of input parameters
     */
    public MSSQLGenerateSQLVisitor(StringBuilder query, List<Object> parameters) {
        // The superclass holds the builder and list, seen here as m_query and m_parameters, which
        // the visit methods write to.
        super(query, parameters);
    }

    @Override
    public void visit(LibraryDefaultExpression expression) {
        expression.generateSQL(m_query, m_parameters,
                LibrarySearchExpression.Database.MSSQL);
    }

    @Override
    public void visit(LibraryMethodExpression expression) {
        LibraryMethodExpression.RelationType relationType = expression
                .getRelationType();
        // Any relation type other than DEPENDSON takes the second subquery.
        if (relationType == LibraryMethodExpression.RelationType.DEPENDSON) {
            m_query.append("a.ITEM_ID in (select DEPENDENT_ID from REQUIRED)");
        } else {
            m_query.append("a.ITEM_ID in (select REQUIRED_ID from DEPENDENT)");
        }
    }

    @Override
    public void visit(LibrarySearchComparisonExpression expression) {
        expression.generateSQL(m_query, m_parameters,
                LibrarySearchExpression.Database.MSSQL);
    }
}
