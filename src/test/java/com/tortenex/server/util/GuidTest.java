/*
 * Checks case-insensitive GUID parsing and the rejection of malformed GUID text by both isGuid and
 * Guid.parseGuid.
 */
package com.tortenex.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GuidTest {

	@Test
	public void testUpperCaseIsReadAsTheSameLowerCaseGuid() {
		// Upper-case input is printed in lower case and compares equal to a Guid built from the
		// lower-case text.
		final Guid guid = GuidUtil.parseGuid("864D749E-794C-477F-87EA-03BE54FDED87");
		assertEquals("864d749e-794c-477f-87ea-03be54fded87", guid.toString());
		assertEquals(new Guid("864d749e-794c-477f-87ea-03be54fded87"), guid);
		assertNull(GuidUtil.parseGuid(null));
	}

	@Test
	public void testMalformedGuidsAreRejected() {
		// Covers missing hyphens, surrounding braces, one digit short, a leading space and non-hex
		// digits.
		for (String s : new String[] { "864d749e794c477f87ea03be54fded87", "{864d749e-794c-477f-87ea-03be54fded87}",
				"864d749e-794c-477f-87ea-03be54fded8", " 864d749e-794c-477f-87ea-03be54fded87", "864d749e-794c-477f-87ea-03be54fdedzz" }) {
			// The input string is the assertion message, so a failure names the case.
			assertFalse(s, Guid.isGuid(s));
			try {
				Guid.parseGuid(s);
				// fail throws an AssertionError, which the IllegalArgumentException catch does not
				// take, so a parse that succeeds fails the test.
				fail(s);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}
}
