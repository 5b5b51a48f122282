/*
 * Walks trees shaped like those LibrarySearchParser builds and turns them into
 * LibrarySearchExpression objects: searchExpr reads a BIOP or SOP wrapper, expr reads a COP
 * comparison, a group, a dependson or requiredby call, a NOT with its operand or a bare string,
 * and str turns string nodes into Java strings. Each method takes the node to start at and, before
 * returning, stores in the inherited _retTree field the node after what it consumed, so a caller
 * reads _retTree right after each call to go on along the siblings. A null node is swapped for
 * ASTNULL so an exhausted tree reaches the default case and throws NoViableAltException.
 */
package com.tortenex.ws.library.search;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

class LibrarySearchTreeParser extends TreeParser implements LibrarySearchTokenTypes {

    /**
     * Only the name table is set here; the tree to walk is passed into each rule.
     */
    public LibrarySearchTreeParser() {
        tokenNames = _tokenNames;
    }

    public final LibrarySearchExpression startExpr(AST _t)
            throws RecognitionException {
        LibrarySearchExpression exp = null;

        AST startExpr_AST_in = (_t == ASTNULL) ? null : _t;
        // The top node must be a BIOP or SOP wrapper.
        exp = searchExpr(_t);
        _t = _retTree;
        _retTree = _t;
        return exp;
    }

    public final LibrarySearchExpression searchExpr(AST _t)
            throws RecognitionException {
        AST searchExpr_AST_in = (_t == ASTNULL) ? null : _t;
        LibrarySearchExpression exp = null;

        AST andToken = null;
        AST orToken = null;
        LibrarySearchExpression exp1 = null;
        LibrarySearchExpression exp2 = null;
        {
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case BIOP: {
                AST __t6 = _t;
                match(_t, BIOP);
                // Descends to the first child; BIOP children are the left expr, an optional and/or
                // node and the nested search.
                _t = _t.getFirstChild();
                exp1 = expr(_t);
                _t = _retTree;
                {
                    if (_t == null)
                        _t = ASTNULL;
                    // A BIOP or SOP right after the left operand means no operator was written;
                    // the walk goes straight on to the recursive call.
                    switch (_t.getType()) {
                    case BIOP:
                    case SOP: {
                        break;
                    }
                    case AND: {
                        andToken = (AST) _t;
                        match(_t, AND);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case OR: {
                        orToken = (AST) _t;
                        match(_t, OR);
                        _t = _t.getNextSibling();
                        break;
                    }
                    default: {
                        throw new NoViableAltException(_t);
                    }
                    }
                }
                exp2 = searchExpr(_t);
                _t = _retTree;
                // Returning to the saved BIOP node and taking its sibling puts _retTree past the
                // whole subtree, however much the children consumed.
                _t = __t6;
                _t = _t.getNextSibling();
                // OR only when an or node was seen, so a b and a and b build the same AND
                // expression.
                exp = new LibrarySearchBinaryExpression(
                        (orToken != null) ? "OR" : "AND", exp1, exp2);
                break;
            }
            // An SOP holds one expr, returned as it is with no wrapper object.
            case SOP: {
                AST __t8 = _t;
                match(_t, SOP);
                _t = _t.getFirstChild();
                exp = expr(_t);
                _t = _retTree;
                _t = __t8;
                _t = _t.getNextSibling();
                break;
            }
            default: {
                throw new NoViableAltException(_t);
            }
            }
        }
        _retTree = _t;
        return exp;
    }

    public final LibrarySearchExpression expr(AST _t)
            throws RecognitionException {
        AST expr_AST_in = (_t == ASTNULL) ? null : _t;
        LibrarySearchExpression exp = null;

        AST leqNode = null;
        AST geqNode = null;
        AST ltNode = null;
        AST gtNode = null;
        AST containsNode = null;
        AST exactMatchNode = null;
        {
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case COP: {
                String s1 = null;
                String s2 = null;
                AST __t12 = _t;
                match(_t, COP);
                // COP children are the name string, the operator node and the value string, in
                // that order.
                _t = _t.getFirstChild();
                s1 = str(_t);
                _t = _retTree;
                {
                    if (_t == null)
                        _t = ASTNULL;
                    switch (_t.getType()) {
                    case LEQ: {
                        leqNode = (AST) _t;
                        match(_t, LEQ);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case GEQ: {
                        geqNode = (AST) _t;
                        match(_t, GEQ);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case LT: {
                        ltNode = (AST) _t;
                        match(_t, LT);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case GT: {
                        gtNode = (AST) _t;
                        match(_t, GT);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case CONTAINS: {
                        containsNode = (AST) _t;
                        match(_t, CONTAINS);
                        _t = _t.getNextSibling();
                        break;
                    }
                    case EXACTMATCH: {
                        exactMatchNode = (AST) _t;
                        match(_t, EXACTMATCH);
                        _t = _t.getNextSibling();
                        break;
                    }
                    default: {
                        throw new NoViableAltException(_t);
                    }
                    }
                }
                s2 = str(_t);
                _t = _retTree;
                _t = __t12;
                _t = _t.getNextSibling();
                // The switch above set exactly one operator variable, since its default throws, so
                // this chain always finds one.
                AST operatorNode = null;
                if (leqNode != null) {
                    operatorNode = leqNode;
                } else if (geqNode != null) {
                    operatorNode = geqNode;
                } else if (ltNode != null) {
                    operatorNode = ltNode;
                } else if (gtNode != null) {
                    operatorNode = gtNode;
                } else if (containsNode != null) {
                    operatorNode = containsNode;
                } else if (exactMatchNode != null) {
                    operatorNode = exactMatchNode;
                }
                // The operator is passed on as its node's token text, with both strings already
                // unquoted by str.
                exp = new LibrarySearchComparisonExpression(operatorNode.getText(), s1, s2);
                break;
            }
            // A group yields its inner search directly, leaving no trace of the brackets; later
            // children are skipped by returning to the saved LPAREN.
            case LPAREN: {
                AST __t16 = _t;
                match(_t, LPAREN);
                _t = _t.getFirstChild();
                exp = searchExpr(_t);
                _t = _retTree;
                _t = __t16;
                _t = _t.getNextSibling();
                break;
            }
            // dependson and requiredby wrap their inner search with the relation name given as a
            // fixed string.
            case DEPENDSON: {
                AST __t17 = _t;
                match(_t, DEPENDSON);
                _t = _t.getFirstChild();
                LibrarySearchExpression dep = searchExpr(_t);
                _t = _retTree;
                _t = __t17;
                _t = _t.getNextSibling();
                exp = new LibraryMethodExpression("dependson", dep);
                break;
            }
            case REQUIREDBY: {
                LibrarySearchExpression dep = null;
                AST __t18 = _t;
                match(_t, REQUIREDBY);
                _t = _t.getFirstChild();
                dep = searchExpr(_t);
                _t = _retTree;
                _t = __t18;
                _t = _t.getNextSibling();
                exp = new LibraryMethodExpression("requiredby", dep);
                break;
            }
            case NOT: {
                LibrarySearchExpression e1 = null;
                AST __t19 = _t;
                match(_t, NOT);
                // Unlike the other cases, NOT's operand is its next sibling, not a child, so the
                // walk moves sideways and _retTree ends after the operand.
                _t = _t.getNextSibling();
                e1 = expr(_t);
                _t = _retTree;
                exp = new LibrarySearchNotExpression(e1);
                break;
            }
            case ASCIIQuotedStringLiteral:
            case ASCIINonQuotedStringLiteral: {
                String s1 = null;
                s1 = str(_t);
                _t = _retTree;
                // A lone string becomes a default expression over its text, unquoted if it was
                // quoted.
                exp = new LibraryDefaultExpression(s1);
                break;
            }
            default: {
                throw new NoViableAltException(_t);
            }
            }
        }
        _retTree = _t;
        return exp;
    }

    /**
     * Dispatches on quoting and leaves _retTree on the string node's next sibling.
     */
    public final String str(AST _t) throws RecognitionException {
        AST str_AST_in = (_t == ASTNULL) ? null : _t;
        String s = null;

        String quoted = null;
        String nonQuoted = null;

        {
            if (_t == null)
                _t = ASTNULL;
            switch (_t.getType()) {
            case ASCIINonQuotedStringLiteral: {
                nonQuoted = nonQuotedString(_t);
                _t = _retTree;
                s = nonQuoted;
                break;
            }
            case ASCIIQuotedStringLiteral: {
                quoted = quotedString(_t);
                _t = _retTree;
                s = quoted;
                break;
            }
            default: {
                throw new NoViableAltException(_t);
            }
            }
        }
        _retTree = _t;
        return s;
    }

    public final String nonQuotedString(AST _t) throws RecognitionException {
        String s;

        AST nonQuotedString_AST_in = (_t == ASTNULL) ? null : _t;
        AST nonQuoted = null;

        nonQuoted = _t;
        match(_t, ASCIINonQuotedStringLiteral);
        _t = _t.getNextSibling();
        // The text is returned unchanged; match above throws if the node is not an unquoted
        // string.
        s = nonQuoted.getText();
        _retTree = _t;
        return s;
    }

    public final String quotedString(AST _t) throws RecognitionException {
        String s;

        AST quotedString_AST_in = (_t == ASTNULL) ? null : _t;
        AST quoted = null;

        // The node text must start and end with a quote and be at least two characters long, or
        // substring throws StringIndexOutOfBoundsException.
        quoted = _t;
        match(_t, ASCIIQuotedStringLiteral);
        _t = _t.getNextSibling();
        // Strip the surrounding quotes and unescape doubled quotes
        s = quoted.getText().substring(1, quoted.getText().length() - 1);
        // Example: text "say ""hi""" becomes say ""hi"" after stripping and say "hi" after this
        // replace.
        s = s.replace("\"\"", "\"");
        _retTree = _t;
        return s;
    }

    /**
     * Same table as the parser's; both must change together with the token constants.
     */
    public static final String[] _tokenNames = { "<0>", "EOF", "<2>",
            "NULL_TREE_LOOKAHEAD", "BIOP", "\"and\"", "\"or\"", "SOP", "COP",
            "LEQ", "GEQ", "LT", "GT", "CONTAINS", "EXACTMATCH", "LPAREN",
            "\"dependson\"", "\"requiredby\"", "\"not\"",
            "ASCIINonQuotedStringLiteral", "ASCIIQuotedStringLiteral",
            "RPAREN", "WS" };

}
