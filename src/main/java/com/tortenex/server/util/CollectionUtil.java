package com.tortenex.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Useful static methods for general processing of collections
 */
public final class CollectionUtil {

	private CollectionUtil() { // prevent construction
	}

	/**
	 * @return The <code>String</code> representation of the given <code>Collection</code>, wrapped in curly braces, with elements separated by commas and a space.
	 * @param collection The <code>Collection</code>.
	 */
	public static String toString(Collection<?> collection) {
		return toString(collection, false);
	}

	/**
	 * @return The <code>String</code> representation of the given <code>Collection</code>, with elements separated by commas and a space.
	 * @param collection The <code>Collection</code>.
	 * @param quoteElements Whether each element should be wrapped in single quotes.
	 */
	public static String toString(Collection<?> collection, boolean quoteElements) {
		return toString(collection, quoteElements, true);
	}

	/**
	 * @return The <code>String</code> representation of the given <code>Collection</code>, with elements separated by commas and a space.
	 * @param collection The <code>Collection</code>.
	 * @param quoteElements Whether each element should be wrapped in single quotes.
	 * @param surroundWithCurlyBraces Whether the entire <code>Collection</code> should be wrapped in curly braces.
	 */
	public static String toString(Collection<?> collection, boolean quoteElements, boolean surroundWithCurlyBraces) {
		return toString(collection, quoteElements, surroundWithCurlyBraces, ", ");
	}

	/**
	 * @return The <code>String</code> representation of the given <code>Collection</code>, with elements separated by the given separator.
	 * @param collection The <code>Collection</code>.
	 * @param quoteElements Whether each element should be wrapped in single quotes.
	 * @param surroundWithCurlyBraces Whether the entire <code>Collection</code> should be wrapped in curly braces.
	 * @param elementSeparator The separator for the elements of collection
	 */
	public static String toString(Collection<?> collection, boolean quoteElements, boolean surroundWithCurlyBraces, String elementSeparator) {
		// A null collection renders as "null" with no braces, whatever the flags. Null elements
		// are never quoted. Example: ["a", null] with quoting and braces gives "{ 'a', null }".
		if (collection == null) {
			return "null"; //$NON-NLS-1$
		}

		StringBuilder sb = new StringBuilder();
		if (surroundWithCurlyBraces)
			sb.append("{ "); //$NON-NLS-1$
		boolean first = true;
		for (Object o : collection) {
			if (first) {
				first = false;
			} else {
				sb.append(elementSeparator);
			}

			if (o != null) {
				if (quoteElements)
					sb.append('\'');
				sb.append(o.toString());
				if (quoteElements)
					sb.append('\'');

			} else {
				sb.append("null"); //$NON-NLS-1$
			}
		}
		if (surroundWithCurlyBraces)
			sb.append(" }"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * @return The <code>String</code> representation of the given <code>Map</code>
	 * @param map
	 */
	public static <K,V> String toString(Map<K,V> map) {

		// Example: entries a=1 and b=2 give "{ { a=1 }, { b=2 } }", and an empty map gives "{}".
		if (map == null) { return "null"; } //$NON-NLS-1$

		StringBuilder sb = new StringBuilder();
		sb.append("{"); //$NON-NLS-1$
		boolean first = true;
		for (Map.Entry<K,V> entry : map.entrySet()) {
			if (first) {
				sb.append(" "); //$NON-NLS-1$
				first = false;
			} else {
				sb.append(", "); //$NON-NLS-1$
			}

			if (entry != null) {
				sb.append("{ "); //$NON-NLS-1$
				sb.append(entry.getKey());
				sb.append("="); //$NON-NLS-1$
				sb.append(entry.getValue());
				sb.append(" }"); //$NON-NLS-1$
			} else {
				sb.append("null"); //$NON-NLS-1$
			}
		}

		// The closing space is only added after at least one entry, so an empty map stays "{}".
		if (!first)
			sb.append(" "); //$NON-NLS-1$
		sb.append("}"); //$NON-NLS-1$

		return sb.toString();
	}

	/**
	 * Convenience method to check for empty.
	 * 
	 * @param collection the Collection or null
	 * @return returns true for null or empty Collections.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		// Null counts as empty, so callers need no separate null check.
		return collection == null || collection.size() == 0;
	}

	/**
	 * Convenience method to check for empty.
	 * 
	 * @param map the Map or null
	 * @return returns true for null or empty Maps.
	 */
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.entrySet().size() == 0;
	}

	/**
	 * Convenience method to check for empty.
	 * 
	 * @param a the array or null
	 * @return returns true for null or empty arrays.
	 */
	public static <T> boolean isEmpty(T[] a) {
		return a == null || a.length == 0;
	}

	/**
	 * A null e is added as the single element; the result is never empty.
	 */
	public static <T> HashSet<T> asHashSet(T e) {
		HashSet<T> list = new HashSet<>();
		list.add(e);
		return list;
	}

	public static <T> ArrayList<T> asArrayList(T e) {
		ArrayList<T> list = new ArrayList<>();
		list.add(e);
		return list;
	}
	
	/**
	 * The collection must not be null, and a null element throws. A null stringToCompare returns
	 * false.
	 */
	public static boolean containsIgnoreCase(Collection<String> collection, String stringToCompare) {
		for(String string : collection) {
			if(string.equalsIgnoreCase(stringToCompare)) {
				return true;
			}
		}
		return false;
	}

	public static <E> boolean equalsIgnoreOrder(Collection<E> collection, Collection<E> otherCollection) {
		// This only checks that the sizes match and that each element of the first collection is
		// contained in the second. Null collections throw.
		if (collection.size() != otherCollection.size()) {
			return false;
		}
		for (E e : collection) {
			if (!otherCollection.contains(e)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Get the objects in both list a and list b.
	 * 
	 * @param a - first list
	 * @param b - second list
	 * @return list which contains intersecting objects
	 */
	public static <O> List<O> intersection(final List<O> a, final List<O> b) {
 		// A null or empty input returns an immutable empty list; otherwise a new list is built.
 		// Elements keep the order of a, and each is found with a linear contains on b.
 		if(a == null || a.isEmpty()) {
			return Collections.emptyList();
		}
		
		if(b == null || b.isEmpty()) {
			return Collections.emptyList();
		}

		return a.stream().filter(entry -> b.contains(entry)).collect(Collectors.toList());
	}
	
	/**
	 * Splits a list in to sublists of a specified size
	 * @param inList  A list to split
	 * @param chunkSize The size wanted for the chunked lists
	 * @return The input list split in to a list of sublists, where each sublist has a maximum size of chunkSize
	 */
	public static <T> List<List<T>> getChunksFromList(final List<T> inList, final int chunkSize) {
		// A null input gives an empty list. Chunks fill in order, so 5 items with chunkSize 2 give
		// sizes 2, 2 and 1. A chunkSize of 1 or less puts each item in its own chunk.
		final List<List<T>> res = new ArrayList<List<T>>();
		if (inList == null)
			return res;
		
		List<T> chunk = new ArrayList<T>();
		for (T item : inList) {
			chunk.add(item);
			if (chunk.size() >= chunkSize) {
				res.add(chunk);
				chunk = new ArrayList<T>();
			}
		}
		// Only a non-empty remainder is added, so the result never holds an empty chunk, and empty
		// input gives an empty result.
		if (chunk.size() > 0)
			res.add(chunk);
		return res;
	}
}
