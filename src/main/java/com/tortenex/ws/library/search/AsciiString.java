package com.tortenex.ws.library.search;

/**
 * A string that is an ascii string not a unicode string.
 */
public class AsciiString {

	/**
	 * The constructor does not check the characters. The value is stored exactly as given.
	 */
	private final String m_string;
	
	/**
	 * Create a new AsciiString from a string with ascii characters.
	 */
	public AsciiString(final String string) {
		m_string = string;
	}
	
	/**
	 * Get the string with ascii characters.
	 */
	public String getString() {
		return m_string;
	}

	@Override
	public String toString() {
		return "AsciiString [m_string=" + m_string + "]";
	}
	
}
