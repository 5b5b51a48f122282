package com.tortenex.server.config.tool;

/**
 Represents a section of the help page that contains free form text.
 */
class GeneralHelpSection extends HelpSection {
	private final String m_title;
	private final String m_text;


	/**
	 Creates a new general help section with the specified title and text.

	 @param title the title of this help section.
	 @param text  the text for this help section.
	 */
	GeneralHelpSection(String title, String text) {
		m_title = title;
		m_text = text;
	}


	/**
	 Returns the title of this help section.

	 @return the title of this help section.
	 */
	public String getTitle() {
		return m_title;
	}


	/**
	 Returns a formatted version of this help section, with margins and line wrapping.

	 @param leftMargin  the size of the left margin.
	 @param rightMargin the size of the right margin.

	 @return a formatted version of this help section.
	 */
	@Override
	public String format(int leftMargin, int rightMargin) {
		StringBuilder sb = new StringBuilder();

		// Section title
		sb.append(m_title.toUpperCase());
		sb.append("\n");

		// Indents the first text line here. appendText measures the current column, which already
		// equals leftMargin, so it adds no further spaces for that line.
		appendSpaces(sb, leftMargin);
		appendText(sb, leftMargin, rightMargin, m_text);
		
		sb.append("\n");
		return sb.toString();
	}
}
