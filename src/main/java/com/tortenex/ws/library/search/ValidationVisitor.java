/*
 * Walks a search expression and records whether any node reports itself invalid. A method
 * expression's inner expression is checked only when its relation type is valid. A binary
 * expression is judged only by its operator, and a not-expression adds no check of its own.
 */
package com.tortenex.ws.library.search;

public final class ValidationVisitor implements LibrarySearchExpressionVisitor {

    /**
     * Starts true and is only ever set to false, so one failure decides the result for the life of
     * the instance.
     */
    private boolean m_isValid = true;

    @Override
    public void before() {
    }

    @Override
    public void after() {
    }

    @Override
    public void visit(LibraryDefaultExpression expression) {
        if (!expression.isValid()) {
            m_isValid = false;
        }
    }

    @Override
    public void visit(LibraryMethodExpression expression) {
        if (expression.hasInvalidRelationType()) {
            m_isValid = false;
        } else {
            expression.getExpression().accept(this);
        }
    }

    @Override
    public void visit(LibrarySearchBinaryExpression expression) {
        if (expression.hasInvalidOperator()) {
            m_isValid = false;
        }
    }

    @Override
    public void visit(LibrarySearchComparisonExpression expression) {
        if (!expression.isValid()) {
            m_isValid = false;
        }
    }

    @Override
    public void visit(LibrarySearchNotExpression expression) {
    }

    public boolean isValid() {
        return m_isValid;
    }

}
