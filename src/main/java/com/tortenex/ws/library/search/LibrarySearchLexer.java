package com.tortenex.ws.library.search;

import antlr.ANTLRHashString;
import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

/**
 * Lexer for library search text; the token source of LibrarySearchParser.
 * <p>
 * Tokens: the keywords and, or, not, dependson, requiredby (any case); "(" and ")"; the
 * comparison operators ":" (CONTAINS), "::" (EXACTMATCH), ":&gt;" (GEQ), ":&lt;" (LEQ), "::&gt;" (GT)
 * and "::&lt;" (LT); quoted strings, which keep their quotes and in which a doubled quote stands for
 * one quote; and non-quoted strings, which run up to white space, a parenthesis, a colon or a quote
 * (wildcards such as '*' are part of them). White space separates tokens and is skipped.
 */
public class LibrarySearchLexer extends CharScanner implements LibrarySearchTokenTypes, TokenStream {

	public LibrarySearchLexer(Reader in) {
		this(new CharBuffer(in));
	}

	public LibrarySearchLexer(InputBuffer ib) {
		this(new LexerSharedInputState(ib));
	}

	public LibrarySearchLexer(LexerSharedInputState state) {
		super(state);
		caseSensitiveLiterals = false;
		setCaseSensitive(true);
		literals = new Hashtable();
		literals.put(new ANTLRHashString("and", this), Integer.valueOf(AND));
		literals.put(new ANTLRHashString("or", this), Integer.valueOf(OR));
		literals.put(new ANTLRHashString("not", this), Integer.valueOf(NOT));
		literals.put(new ANTLRHashString("dependson", this), Integer.valueOf(DEPENDSON));
		literals.put(new ANTLRHashString("requiredby", this), Integer.valueOf(REQUIREDBY));
	}

	@Override
	public Token nextToken() throws TokenStreamException {
		try {
			while (true) {
				resetText();
				char c = LA(1);
				if (c == EOF_CHAR) {
					uponEOF();
					return makeToken(Token.EOF_TYPE);
				}
				int type;
				switch (c) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					if (c == '\n')
						newline();
					consume();
					continue;
				case '(':
					consume();
					type = LPAREN;
					break;
				case ')':
					consume();
					type = RPAREN;
					break;
				case ':':
					type = mOperator();
					break;
				case '"':
					mQuoted();
					type = ASCIIQuotedStringLiteral;
					break;
				default:
					if (Character.isWhitespace(c)) {
						consume();
						continue;
					}
					while (!isSeparator(LA(1)))
						consume();
					type = testLiteralsTable(ASCIINonQuotedStringLiteral);
					break;
				}
				Token token = makeToken(type);
				token.setText(new String(text.getBuffer(), 0, text.length()));
				return token;
			}
		} catch (RecognitionException e) {
			throw new TokenStreamRecognitionException(e);
		} catch (CharStreamException e) {
			if (e instanceof CharStreamIOException)
				throw new TokenStreamIOException(((CharStreamIOException) e).io);
			throw new TokenStreamException(e.getMessage());
		}
	}

	/**
	 * Reads one of the comparison operators, which all start with a colon.
	 */
	private int mOperator() throws CharStreamException {
		consume();
		boolean exact = false;
		if (LA(1) == ':') {
			consume();
			exact = true;
		}
		if (LA(1) == '>') {
			consume();
			return exact ? GT : GEQ;
		}
		if (LA(1) == '<') {
			consume();
			return exact ? LT : LEQ;
		}
		return exact ? EXACTMATCH : CONTAINS;
	}

	/**
	 * Reads a quoted string including its quotes; a doubled quote inside it stays doubled.
	 */
	private void mQuoted() throws RecognitionException, CharStreamException {
		consume();
		while (true) {
			char c = LA(1);
			if (c == EOF_CHAR)
				throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
			consume();
			if (c == '"') {
				if (LA(1) != '"')
					return;
				consume();
			} else if (c == '\n') {
				newline();
			}
		}
	}

	private static boolean isSeparator(char c) {
		return c == EOF_CHAR || Character.isWhitespace(c) || c == '(' || c == ')' || c == ':' || c == '"';
	}
}
