/*
 * Checks that encoding "ab" with UTF-16 yields one expected Base64 string.
 */
package com.tortenex.server.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

	@Test
	public void testMultiByteCharsetGivesPlainBase64() throws Exception {
		assertEquals("/v8AYQBi", Base64.encode("ab", "UTF-16"));
	}
}
