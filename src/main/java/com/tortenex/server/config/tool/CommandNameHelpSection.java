/*
 * Renders the NAME section of a command's help: a heading, then the command name, with " -- " and
 * the description added when one is given, wrapped between the margins.
 */
package com.tortenex.server.config.tool;

class CommandNameHelpSection extends HelpSection
{
	private String m_name;
	private String m_description;

	CommandNameHelpSection(String name, String description)
	{
		m_name = name;
		m_description = description;
	}

	@Override
	public String format(int leftMargin, int rightMargin)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NAME\n"); //$NON-NLS-1$
		if (m_description != null)
		{
			appendText(sb, leftMargin, rightMargin, m_name + " -- " + m_description);
		}
		else
		{
			appendText(sb, leftMargin, rightMargin, m_name);
		}
		sb.append("\n"); //$NON-NLS-1$
		return sb.toString();
	}
}
