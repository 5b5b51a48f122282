package com.tortenex.server.config.tool;

/**
 * Stand-alone help topic.
 * Has an additional alias and a short description of the topic
 */
public class StandAloneHelpTopic extends GeneralHelpSection {
	/**
	 * These add an alias and a short description to the title and text held by the superclass.
	 * Both are stored exactly as passed in.
	 */
	private String m_alias;
	private String m_description;

	public StandAloneHelpTopic(String title, String alias, String description, String text) {
		super(title, text);
		m_alias = alias;
		m_description = description;
	}

	/**
	 * Gets the alias
	 */
	public String getAlias() {
		return m_alias;
	}
	
	/**
	 * Gets the short description of the topic 
	 */
	public String getDescription() {
		return m_description;
	}

}
