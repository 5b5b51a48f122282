package com.tortenex.server.util;

/**
 * Holds two values. This class is immutable.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Pair<F, S> {

	private final F m_first;

	private final S m_second;

	public Pair(final F first, final S second) {
		m_first = first;
		m_second = second;
	}

	public F getFirst() {
		return m_first;
	}

	public S getSecond() {
		return m_second;
	}
}
