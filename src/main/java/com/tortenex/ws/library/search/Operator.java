/*
 * Maps the colon tokens of the search syntax to comparison kinds by exact string match, and holds
 * SQL operator text for the ordered comparisons. CONTAINS and EXACT_MATCH hold an empty string, so
 * SQL generators must treat them separately.
 */
package com.tortenex.ws.library.search;

enum Operator
{

    CONTAINS,
    EXACT_MATCH,
    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN(">"),
    LESS_THAN("<");

    private String m_operator;

    Operator() {
        m_operator = "";
    }

    Operator(String operator) {
        m_operator = operator;
    }

    protected String operator() {
        return m_operator;
    }

    protected static Operator parse(String type) {
        // A single colon means contains, and a doubled colon means exact or strict. For example,
        // ":>" parses to >= while "::>" parses to >.
        if (":".equals(type)) {
            return CONTAINS;
        } else if ("::".equals(type)) {
            return EXACT_MATCH;
        } else if (":>".equals(type)) {
            return GREATER_THAN_OR_EQUAL;
        } else if (":<".equals(type)) {
            return LESS_THAN_OR_EQUAL;
        } else if ("::>".equals(type)) {
            return GREATER_THAN;
        } else if ("::<".equals(type)) {
            return LESS_THAN;
        }
        // Any other token, null included, ends up here.
        throw new IllegalArgumentException("Invalid type argument: ");
    }

}
