/*
 * Turns a token stream into an ANTLR 2 syntax tree for a search language made of terms,
 * comparisons, not, parenthesised groups and dependson/requiredby calls, joined by an optional
 * and/or. startExpr calls searchExpr, which calls expr, which calls str or recurses back into
 * searchExpr for bracketed parts. Each rule clears the inherited returnAST field, builds its
 * subtree in a local ASTPair and stores the result back in returnAST, so a caller must read
 * returnAST right after each call, before another rule overwrites it. Lookahead is two tokens
 * unless a protected constructor is given another k, and each rule's switch throws
 * NoViableAltException on a token it cannot accept.
 */
package com.tortenex.ws.library.search;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;

class LibrarySearchParser extends LLkParser implements LibrarySearchTokenTypes {

    /**
     * The TokenBuffer and TokenStream constructors set up the same state: the name table, then the
     * class map, then a factory built from that map, so the map must be set before the factory
     * reads it.
     */
    protected LibrarySearchParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    public LibrarySearchParser(TokenBuffer tokenBuf) {
        // Every public constructor uses two tokens of lookahead.
        this(tokenBuf, 2);
    }

    protected LibrarySearchParser(TokenStream lexer, int k) {
        super(lexer, k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    public LibrarySearchParser(TokenStream lexer) {
        this(lexer, 2);
    }

    /**
     * Shares its input state with another parser, again with k of 2.
     */
    public LibrarySearchParser(ParserSharedInputState state) {
        super(state, 2);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    /**
     * Parses a complete search expression followed by end of input.
     */
    public final void startExpr() throws RecognitionException, TokenStreamException {

        // Every rule starts by resetting the shared result field and ends by storing its own tree
        // there.
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST startExpr_AST = null;

        searchExpr();
        astFactory.addASTChild(currentAST, returnAST);
        // Requiring EOF makes trailing input an error: searchExpr stops at a top-level RPAREN, so
        // input such as a ) fails here with a mismatch instead of the bracket being ignored.
        match(Token.EOF_TYPE);
        startExpr_AST = (AST) currentAST.root;
        returnAST = startExpr_AST;
    }

    /**
     * Parses one expr and, unless the next token is EOF or RPAREN, an optional and/or followed by
     * the rest of the search, recursively; chains therefore nest to the right with no precedence
     * between and and or, e.g. a and b or c becomes BIOP(a, and, BIOP(b, or, SOP(c))).
     */
    public final void searchExpr() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST searchExpr_AST = null;
        AST e1_AST = null;
        Token andToken = null;
        AST andToken_AST = null;
        Token orToken = null;
        AST orToken_AST = null;
        AST e2_AST = null;

        expr();
        e1_AST = (AST) returnAST;
        // e1_AST keeps the first operand so the single-operand case can wrap it alone.
        astFactory.addASTChild(currentAST, returnAST);
        {
            // EOF and RPAREN are the only tokens that end a search; and, or and any token that can
            // start an expr continue it, and anything else is rejected.
            switch (LA(1)) {
            case EOF:
            case RPAREN: {
                break;
            }
            case AND:
            case OR:
            case LPAREN:
            case DEPENDSON:
            case REQUIREDBY:
            case NOT:
            case ASCIINonQuotedStringLiteral:
            case ASCIIQuotedStringLiteral: {
                {
                    switch (LA(1)) {
                    case AND: {
                        {
                            andToken = LT(1);
                            andToken_AST = astFactory.create(andToken);
                            astFactory.addASTChild(currentAST, andToken_AST);
                            match(AND);
                        }
                        break;
                    }
                    case OR: {
                        {
                            orToken = LT(1);
                            orToken_AST = astFactory.create(orToken);
                            astFactory.addASTChild(currentAST, orToken_AST);
                            match(OR);
                        }
                        break;
                    }
                    // A term that follows directly with no and/or is still joined, with no
                    // operator node between the operands, e.g. a b gives BIOP(a, SOP(b)).
                    case LPAREN:
                    case DEPENDSON:
                    case REQUIREDBY:
                    case NOT:
                    case ASCIINonQuotedStringLiteral:
                    case ASCIIQuotedStringLiteral: {
                        break;
                    }
                    default: {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    }
                }
                // This recursion produces the right nesting; e2_AST is set only on this path and
                // selects the BIOP wrapper below.
                searchExpr();
                e2_AST = (AST) returnAST;
                astFactory.addASTChild(currentAST, returnAST);
                break;
            }
            default: {
                throw new NoViableAltException(LT(1), getFilename());
            }
            }
        }
        searchExpr_AST = (AST) currentAST.root;

        // BIOP's children are the chain in currentAST.root: e1 with any siblings it brought, the
        // optional and/or node and the nested search tree; SOP wraps e1 alone.
        if (e2_AST != null) {
            searchExpr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                    astFactory.create(BIOP)).add(searchExpr_AST));
        } else {
            searchExpr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                    astFactory.create(SOP)).add(e1_AST));
        }
        // Makes the new wrapper the pair's root and moves child to its last child, so any later
        // addASTChild appends after the existing children.
        currentAST.root = searchExpr_AST;
        currentAST.child = searchExpr_AST != null
                && searchExpr_AST.getFirstChild() != null ? searchExpr_AST
                .getFirstChild() : searchExpr_AST;
        currentAST.advanceChildToEnd();
        searchExpr_AST = (AST) currentAST.root;
        returnAST = searchExpr_AST;
    }

    /**
     * Chooses by the first token: a bracketed group, dependson( ) or requiredby( ), not followed
     * by an expr, or a string optionally followed by a comparison operator and a second string.
     */
    public final void expr() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST expr_AST = null;
        AST s1_AST = null;
        AST s2_AST = null;
        AST s_AST = null;
        AST propertyOrName_AST = null;
        AST value_AST = null;

        switch (LA(1)) {
        case LPAREN: {
            {
                AST tmp9_AST = null;
                // The LPAREN node is added here, then a new node built from it becomes the root in
                // make below, so the group is a tree rooted at LPAREN whose first child is the
                // inner search.
                tmp9_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp9_AST);
                match(LPAREN);
                searchExpr();
                s_AST = (AST) returnAST;
                astFactory.addASTChild(currentAST, returnAST);
                AST tmp10_AST = null;
                tmp10_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp10_AST);
                // A missing closing bracket makes match throw here.
                match(RPAREN);
                expr_AST = (AST) currentAST.root;
                expr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                        astFactory.create(tmp9_AST)).add(s_AST));
                currentAST.root = expr_AST;
                currentAST.child = expr_AST != null
                        && expr_AST.getFirstChild() != null ? expr_AST
                        .getFirstChild() : expr_AST;
                currentAST.advanceChildToEnd();
                expr_AST = (AST) currentAST.root;
            }
            break;
        }
        // dependson( ... ) is built like a group but rooted at the DEPENDSON node, keeping the
        // keyword and its bracketed search in one subtree.
        case DEPENDSON: {
            {
                AST tmp3_AST = null;
                tmp3_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp3_AST);
                match(DEPENDSON);
                AST tmp4_AST = null;
                tmp4_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp4_AST);
                match(LPAREN);
                searchExpr();
                s1_AST = (AST) returnAST;
                astFactory.addASTChild(currentAST, returnAST);
                AST tmp5_AST = null;
                tmp5_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp5_AST);
                match(RPAREN);
                expr_AST = (AST) currentAST.root;
                expr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                        astFactory.create(tmp3_AST)).add(s1_AST));
                currentAST.root = expr_AST;
                currentAST.child = expr_AST != null
                        && expr_AST.getFirstChild() != null ? expr_AST
                        .getFirstChild() : expr_AST;
                currentAST.advanceChildToEnd();
                expr_AST = (AST) currentAST.root;
            }
            break;
        }
        // Same shape as dependson, rooted at the REQUIREDBY node.
        case REQUIREDBY: {
            {
                AST tmp6_AST = null;
                tmp6_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp6_AST);
                match(REQUIREDBY);
                AST tmp7_AST = null;
                tmp7_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp7_AST);
                match(LPAREN);
                searchExpr();
                s2_AST = (AST) returnAST;
                astFactory.addASTChild(currentAST, returnAST);
                AST tmp8_AST = null;
                tmp8_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp8_AST);
                match(RPAREN);
                expr_AST = (AST) currentAST.root;
                expr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                        astFactory.create(tmp6_AST)).add(s2_AST));
                currentAST.root = expr_AST;
                currentAST.child = expr_AST != null
                        && expr_AST.getFirstChild() != null ? expr_AST
                        .getFirstChild() : expr_AST;
                currentAST.advanceChildToEnd();
                expr_AST = (AST) currentAST.root;
            }
            break;
        }
        // not gets no wrapper: the NOT node becomes the pair's root and its operand is appended as
        // its next sibling, so expr_AST is the NOT node with the operand after it.
        case NOT: {
            {
                AST tmp2_AST = null;
                tmp2_AST = astFactory.create(LT(1));
                astFactory.addASTChild(currentAST, tmp2_AST);
                match(NOT);
                // Recursing into expr rather than searchExpr binds not to the next single term,
                // comparison, call or group only: not a b negates a and then joins b.
                expr();
                astFactory.addASTChild(currentAST, returnAST);
                expr_AST = (AST) currentAST.root;
            }
            break;
        }
        case ASCIINonQuotedStringLiteral:
        case ASCIIQuotedStringLiteral: {
            {
                str();
                propertyOrName_AST = (AST) returnAST;
                astFactory.addASTChild(currentAST, returnAST);
                {
                    // Tokens that may follow a bare term end it here, leaving value_AST null.
                    switch (LA(1)) {
                    case EOF:
                    case AND:
                    case OR:
                    case LPAREN:
                    case DEPENDSON:
                    case REQUIREDBY:
                    case NOT:
                    case ASCIINonQuotedStringLiteral:
                    case ASCIIQuotedStringLiteral:
                    case RPAREN: {
                        break;
                    }
                    case LEQ:
                    case GEQ:
                    // LT here is the less-than token constant, not the LT(int) lookahead method;
                    // Java keeps fields and methods apart.
                    case LT:
                    case GT:
                    case CONTAINS:
                    case EXACTMATCH: {
                        {
                            switch (LA(1)) {
                            case LEQ: {
                                {
                                    AST tmp11_AST = null;
                                    tmp11_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp11_AST);
                                    match(LEQ);
                                }
                                break;
                            }
                            case GEQ: {
                                {
                                    AST tmp12_AST = null;
                                    tmp12_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp12_AST);
                                    match(GEQ);
                                }
                                break;
                            }
                            case LT: {
                                {
                                    AST tmp13_AST = null;
                                    tmp13_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp13_AST);
                                    match(LT);
                                }
                                break;
                            }
                            case GT: {
                                {
                                    AST tmp14_AST = null;
                                    tmp14_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp14_AST);
                                    match(GT);
                                }
                                break;
                            }
                            case CONTAINS: {
                                {
                                    AST tmp15_AST = null;
                                    tmp15_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp15_AST);
                                    match(CONTAINS);
                                }
                                break;
                            }
                            case EXACTMATCH: {
                                {
                                    AST tmp16_AST = null;
                                    tmp16_AST = astFactory.create(LT(1));
                                    astFactory.addASTChild(currentAST, tmp16_AST);
                                    match(EXACTMATCH);
                                }
                                break;
                            }
                            default: {
                                throw new NoViableAltException(LT(1), getFilename());
                            }
                            }
                        }
                        // The right-hand side must be another string; a bracket or keyword here is
                        // rejected by str.
                        str();
                        value_AST = (AST) returnAST;
                        astFactory.addASTChild(currentAST, returnAST);
                        break;
                    }
                    default: {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                    }
                }
                expr_AST = (AST) currentAST.root;
                // A bare term is returned as its single string node; a comparison is wrapped as
                // COP over name, operator and value, e.g. size > 10 gives COP(size, GT, 10).
                if (value_AST == null)
                    expr_AST = propertyOrName_AST;
                else
                    expr_AST = (AST) astFactory.make((new ASTArray(2)).add(
                            astFactory.create(COP)).add(expr_AST));
                currentAST.root = expr_AST;
                currentAST.child = expr_AST != null
                        && expr_AST.getFirstChild() != null ? expr_AST
                        .getFirstChild() : expr_AST;
                currentAST.advanceChildToEnd();
                expr_AST = (AST) currentAST.root;
            }
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = expr_AST;
    }

    /**
     * Accepts one quoted or unquoted string token and returns it as a one-node tree with the
     * token's text as it is.
     */
    public final void str() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST str_AST = null;

        switch (LA(1)) {
        case ASCIINonQuotedStringLiteral: {
            AST tmp17_AST = null;
            tmp17_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp17_AST);
            match(ASCIINonQuotedStringLiteral);
            str_AST = (AST) currentAST.root;
            break;
        }
        case ASCIIQuotedStringLiteral: {
            AST tmp18_AST = null;
            tmp18_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp18_AST);
            match(ASCIIQuotedStringLiteral);
            str_AST = (AST) currentAST.root;
            break;
        }
        default: {
            throw new NoViableAltException(LT(1), getFilename());
        }
        }
        returnAST = str_AST;
    }

    /**
     * Indexed by token type, so each entry must sit at the position equal to its constant in
     * LibrarySearchTokenTypes; error messages look names up here.
     */
    public static final String[] _tokenNames = {
          	"<0>",
          	"EOF",
          	"<2>",
          	"NULL_TREE_LOOKAHEAD",
          	"BIOP",
          	"\"and\"",
          	"\"or\"",
          	"SOP",
          	"COP",
          	"LEQ",
          	"GEQ",
          	"LT",
          	"GT",
          	"CONTAINS",
          	"EXACTMATCH",
          	"LPAREN",
          	"\"dependson\"",
          	"\"requiredby\"",
          	"\"not\"",
          	"ASCIINonQuotedStringLiteral",
          	"ASCIIQuotedStringLiteral",
          	"RPAREN",
          	"WS"
          };

    /**
     * A null map gives the ASTFactory no per-token node class, so it builds nodes of its default
     * class.
     */
    protected void buildTokenTypeASTClassMap() {
        tokenTypeToASTClassMap = null;
    }

}
