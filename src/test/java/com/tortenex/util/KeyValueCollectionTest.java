/*
 * Checks the boolean results of remove, removeAll and retainAll and the size after each change.
 */
package com.tortenex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class KeyValueCollectionTest {

	@Test
	public void testRemoveReportsWhetherTheCollectionChanged() {
		KeyValueCollection<StringKeyValuePair, String, String> c = new KeyValueCollection<>(StringKeyValuePair.class);
		c.put("a", "1");
		c.put("b", "2");

		// No pair has key x, so nothing is removed and the result is false.
		assertFalse(c.remove(new StringKeyValuePair("x", "1")));
		// The a=1 pair is removed, so the result is true; the element that is not a pair is passed
		// over without an exception.
		assertTrue(c.removeAll(Arrays.asList(new StringKeyValuePair("a", "1"), "not a pair")));
		assertEquals(1, c.size());
		KeyValueCollection<StringKeyValuePair, String, String> all = new KeyValueCollection<>(StringKeyValuePair.class);
		all.put("b", "2");
		// c already holds only b=2, so retainAll removes nothing and returns false.
		assertFalse(c.retainAll(all));
		assertEquals(1, c.size());
	}
}
