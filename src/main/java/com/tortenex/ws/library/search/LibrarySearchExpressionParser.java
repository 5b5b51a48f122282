package com.tortenex.ws.library.search;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.StringReader;

public class LibrarySearchExpressionParser {

	/**
	 * Parses a query expression string and returns an expression that can be used for searching.
	 * 
	 * @param expression The expression string
	 * @return The resulting expression
	 * @throws IllegalArgumentException for errors in the expression (parse errors)
	 */
	public static LibrarySearchExpression parseExpression(final String expression) {
		try {
			final StringReader r = new StringReader(expression);
			final LibrarySearchLexer lexer = new LibrarySearchLexer(r);			
			final LibrarySearchParser parser = new LibrarySearchParser(lexer);
			// startExpr must run before getAST, because it builds the tree that the tree parser
			// turns into expression objects.
			parser.startExpr();
			final LibrarySearchTreeParser treeParser = new LibrarySearchTreeParser();
			return treeParser.startExpr(parser.getAST());
		} catch (RecognitionException e) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new IllegalArgumentException(e.getMessage());
		} catch (TokenStreamException e) {
			throw new IllegalArgumentException(e.getMessage());
		} 
	}
	
	/**
	 * Unescapes quotes that occured in the string and therefore was
	 * escaped with quotes. In original string it may be something like:
	 * something "Let "" do this" 
	 * Therefore double quotes become single quotes.
	 * @param value string with escaped quotes
	 * @return the string with each doubled quote replaced by a single quote
	 */
	static String unescapeQuotes(final String value) {
		// replaceAll takes a regex, but two quote characters contain no metacharacters. Pairs are
		// replaced left to right, so three quotes become two and four become two.
		return value.replaceAll("\"\"", "\"");
	}

}
