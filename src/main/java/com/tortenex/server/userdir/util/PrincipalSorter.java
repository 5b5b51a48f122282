package com.tortenex.server.userdir.util;

import com.tortenex.server.userdir.TortenexPrincipalImpl;

import java.util.Collections;
import java.util.List;

/**
 * Utility to sort principals.
 */

public final class PrincipalSorter {
	private static final PrincipalComparator COMPARATOR = new PrincipalComparator();

	private PrincipalSorter() {
	}
	
	/**
	 * Sort the given principals.
	 *
	 * @param principals	A list of principals.
	 */
	public static void sort(List<? extends TortenexPrincipalImpl> principals) {
		// Sorts in place, so the list must be modifiable. The sort is stable, so principals with
		// equal names keep their order.
		Collections.sort(principals, COMPARATOR);
	}
}
