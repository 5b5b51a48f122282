/*
 * Parses search strings with LibrarySearchExpressionParser.parseExpression and checks the
 * resulting tree through its toString form, and for one nested method call by walking the binary
 * nodes; malformed input must come back as IllegalArgumentException carrying the parser's or
 * lexer's message.
 */
package com.tortenex.ws.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Search text through LibrarySearchLexer, the parser and the tree parser, as the persister parses it.
 */
public class LibrarySearchExpressionParserTest {

	@Test
	public void propertiesWildcardsAndBooleanOperators() {
		// Adjacent terms with no operator between them are joined by AND, and a doubled quote
		// inside a quoted term stands for one quote, so "Q""1 report" turns into Q"1 report.
		LibrarySearchExpression e = LibrarySearchExpressionParser.parseExpression(
				"title:sales* AND (type::folder OR NOT \"Q\"\"1 report\") modified:>2020-01-01 dependson(title::Base)");
		assertTrue(e.toString(), e.toString().startsWith("((title) CONTAINS (sales*)) AND ((((type) EXACT_MATCH (folder)) OR "
				+ "(NOT ((Q\"1 report)))) AND (((modified) GREATER_THAN_OR_EQUAL (2020-01-01)) AND ("));
		// The tree nests to the right, so three getRightExpression steps reach the dependson call,
		// whose inner expression is then checked on its own.
		LibrarySearchExpression last = ((LibrarySearchBinaryExpression) ((LibrarySearchBinaryExpression) ((LibrarySearchBinaryExpression) e)
				.getRightExpression()).getRightExpression()).getRightExpression();
		assertEquals("(title) EXACT_MATCH (Base)", ((LibraryMethodExpression) last).getExpression().toString());
		assertTrue(LibrarySearchExpressionParser.parseExpression("size::<10 and size::>2 or size:<1").toString()
				.endsWith("LESS_THAN (10)) AND (((size) GREATER_THAN (2)) OR ((size) LESS_THAN_OR_EQUAL (1)))"));
	}

	/**
	 * The timeout makes the test fail instead of blocking the run if the lexer stalls on the form
	 * feed.
	 */
	@Test(timeout = 10000)
	public void formFeedSeparatesTermsLikeASpace() {
		assertEquals(LibrarySearchExpressionParser.parseExpression("title:sales AND type::folder").toString(),
				LibrarySearchExpressionParser.parseExpression("title:sales\fAND\ftype::folder").toString());
	}

	@Test
	public void malformedExpressionGivesTheParsersError() {
		try {
			LibrarySearchExpressionParser.parseExpression("title: AND )");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("unexpected token: AND", e.getMessage());
		}
		try {
			LibrarySearchExpressionParser.parseExpression("title:\"open");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("unexpected char"));
		}
	}
}
