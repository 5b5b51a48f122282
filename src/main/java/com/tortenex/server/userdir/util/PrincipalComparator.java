/*
 * Orders principals by composite name with a Collator for the default locale.
 */
package com.tortenex.server.userdir.util;

import com.tortenex.server.userdir.TortenexPrincipalImpl;

import java.text.Collator;
import java.util.Comparator;

/**
 * Implements a comparator intended to sort principals.
 */

public class PrincipalComparator implements Comparator<TortenexPrincipalImpl> {
	private final Comparator<Object> m_comparator;
	
	public PrincipalComparator() {
		Collator collator = Collator.getInstance();
		// TERTIARY counts case and accent differences, so 'alice' and 'Alice' differ, yet both
		// sort before 'Bob', unlike String.compareTo.
		collator.setStrength(Collator.TERTIARY);
		m_comparator = collator;
	}
	
	@Override
	public int compare(TortenexPrincipalImpl p1, TortenexPrincipalImpl p2) {
		return m_comparator.compare(p1.getCompositeName(), p2.getCompositeName());
	}
}
