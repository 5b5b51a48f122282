/*
 * Token type codes shared by both parsers; each value is also its index in the _tokenNames arrays,
 * and BIOP, SOP and COP label wrapper nodes the parser builds itself.
 */
package com.tortenex.ws.library.search;

public interface LibrarySearchTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    int BIOP = 4;
    int AND = 5;
    int OR = 6;
    int SOP = 7;
    int COP = 8;
    int LEQ = 9;
    int GEQ = 10;
    int LT = 11;
    int GT = 12;
    int CONTAINS = 13;
    int EXACTMATCH = 14;
    int LPAREN = 15;
    int DEPENDSON = 16;
    int REQUIREDBY = 17;
    int NOT = 18;
    int ASCIINonQuotedStringLiteral = 19;
    int ASCIIQuotedStringLiteral = 20;
    int RPAREN = 21;
    int WS = 22;
}
