/*
 * Renders the OPTIONS section of a command's help from the parameter list and resource bundle it
 * is given. In CommandLineParser.getHelp it is only built once a bundle has loaded. For each
 * parameter that is not hidden, it prints every label on its own line, indented by the left
 * margin. It then moves to a help column and wraps the parameter's bundle text there. When
 * autoDocument is set, that text gets a closing sentence saying whether the argument is mandatory
 * or optional and what its default is.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

class CommandOptionsHelpSection extends HelpSection
{
	private List<CommandParameter> m_parameters;
	private ResourceBundle m_bundle;

	CommandOptionsHelpSection(List<CommandParameter> parameters, ResourceBundle bundle)
	{
		m_parameters = parameters;
		m_bundle = bundle;
	}

	@Override
	public String format(int leftMargin, int rightMargin)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("OPTIONS\n"); //$NON-NLS-1$

		appendSpaces(sb, leftMargin);
		sb.append("The arguments are as follows:\n\n"); //$NON-NLS-1$

		boolean firstParameter = true;
		for (CommandParameter commandParameter: m_parameters)
		{
			Field field = commandParameter.getField();
			CommandArgumentHelp commandArgumentHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
			// Every parameter field must carry CommandArgumentHelp. Hidden ones are left out
			// entirely and do not count as the first parameter.
			if (commandArgumentHelpAnnotation.hidden())
			{
				continue;
			}

			if (firstParameter)
			{
				firstParameter = false;
			}
			else
			{
				// A blank line goes between parameters, never before the first or after the last.
				sb.append("\n\n"); //$NON-NLS-1$
			}

			boolean firstLabel = true;
			int lineLength = 0;
			for (String label: commandParameter.getLabels())
			{
				if (firstLabel)
				{
					firstLabel = false;
				}
				else
				{
					sb.append("\n"); //$NON-NLS-1$
				}
				// Marks where this label's line starts, so lineLength holds only the last label's
				// line, margin spaces included; that length decides the padding below.
				int currentLength = sb.length();
				appendSpaces(sb, leftMargin);
				// Plain positional arguments are bracketed: <label> when mandatory, [label] when
				// optional.
				if (!commandParameter.isFlag())
				{
					if (commandParameter.isMandatory())
					{
						sb.append("<"); //$NON-NLS-1$
					}
					else
					{
						sb.append("["); //$NON-NLS-1$
					}
				}
				sb.append(label);
				if (commandParameter.isFlag())
				{
					if (commandParameter.isMapProperty())
					{
						sb.append("key=value"); //$NON-NLS-1$
					}
					else if (commandParameter.isCollectionProperty())
					{
						sb.append("value"); //$NON-NLS-1$
					}
					else if (!commandParameter.isSimpleFlag())
					{
						// Long labels take "=" and short ones a space, e.g. "--port=value" versus
						// "-p value"; boolean fields show <true|false> in place of value.
						if (label.startsWith("--"))
						{
							sb.append("="); //$NON-NLS-1$
						}
						else
						{
							sb.append(" "); //$NON-NLS-1$
						}
						if (boolean.class.equals(field.getType()) || Boolean.class.equals(field.getType()))
						{
							sb.append("<true|false>"); //$NON-NLS-1$
						}
						else
						{
							sb.append("value"); //$NON-NLS-1$
						}
					}
				}
				else
				{
					if (commandParameter.isMandatory())
					{
						sb.append(">"); //$NON-NLS-1$
					}
					else
					{
						sb.append("]"); //$NON-NLS-1$
					}
				}
				lineLength = sb.length() - currentLength;
			}

			// Example: leftMargin 4 puts the help column at 8. The line "    -v" (length 6) is
			// padded with 2 spaces, while "    -p value" (length 12) pushes the help onto a new
			// line indented 8.
			int effectiveLeftMargin = leftMargin == 0 ? 0 : leftMargin + 4;
			if (lineLength < effectiveLeftMargin)
			{
				appendSpaces(sb, effectiveLeftMargin - lineLength);
			}
			else
			{
				sb.append("\n"); //$NON-NLS-1$
				appendSpaces(sb, effectiveLeftMargin);
			}

			addArgumentHelp(rightMargin, sb, commandParameter, commandArgumentHelpAnnotation, effectiveLeftMargin);
		}
		// Ends the section with a newline after the last parameter's text.
		sb.append("\n"); //$NON-NLS-1$
		return sb.toString();
	}

	private void addArgumentHelp(int rightMargin, StringBuilder sb, CommandParameter commandParameter,
			CommandArgumentHelp commandArgumentHelpAnnotation, int effectiveLeftMargin)
	{
		String argumentHelp = null;
		try
		{
			// A missing key leaves argumentHelp null, so only the labels are printed.
			argumentHelp = m_bundle.getString(commandArgumentHelpAnnotation.sectionKey());
		}
		catch (MissingResourceException e)
		{
			// No help text for this argument.
		}
		if (argumentHelp == null)
		{
			return;
		}
		if (commandParameter.isMandatory())
		{
			if (commandArgumentHelpAnnotation.autoDocument())
			{
				if (!argumentHelp.endsWith("\n") && !argumentHelp.endsWith(" ")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					argumentHelp += " "; //$NON-NLS-1$
				}
				appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp + "This argument is mandatory."); //$NON-NLS-1$
			}
			else
			{
				appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp);
			}
		}
		else
		{
			try
			{
				// Without a single default value, map and collection parameters describe their
				// list of defaults instead.
				if (StringUtil.isEmpty(commandParameter.getUnparsedDefaultValue()))
				{
					if (commandParameter.isMapProperty() || commandParameter.isCollectionProperty())
					{
						if (commandArgumentHelpAnnotation.autoDocument())
						{
							if (!argumentHelp.endsWith("\n") && !argumentHelp.endsWith(" ")) //$NON-NLS-1$ //$NON-NLS-2$
							{
								argumentHelp += " "; //$NON-NLS-1$
							}
							String[] defaultValues = commandParameter.getUnparsedDefaultValues();
							String defaultValueString = ""; //$NON-NLS-1$
							if (defaultValues != null && defaultValues.length > 0)
							{
								// Example: defaults {"a", "b"} give " The default values are 'a',
								// 'b'.", and {"x"} gives " The default value is 'x'."; with none,
								// nothing is added.
								defaultValueString += defaultValues.length > 1 ? " The default values are " : " The default value is "; //$NON-NLS-1$ //$NON-NLS-2$
								defaultValueString += (String)Arrays.asList(defaultValues).stream().collect(Collectors.joining("', '", "'", "'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								defaultValueString += "."; //$NON-NLS-1$
							}
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp + "This argument is optional and may be specified multiple times with different " + (commandParameter.isMapProperty() ? "keys" : "values") + "." + defaultValueString); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						else
						{
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp);
						}
					}
					else
					{
						if (commandArgumentHelpAnnotation.autoDocument())
						{
							if (!argumentHelp.endsWith("\n") && !argumentHelp.endsWith(" ")) //$NON-NLS-1$ //$NON-NLS-2$
							{
								argumentHelp += " "; //$NON-NLS-1$
							}
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp + "This argument is optional."); //$NON-NLS-1$
						}
						else
						{
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp);
						}
					}
				}
				else
				{
					if (commandArgumentHelpAnnotation.autoDocument())
					{
						if (!argumentHelp.endsWith("\n") && !argumentHelp.endsWith(" ")) //$NON-NLS-1$ //$NON-NLS-2$
						{
							argumentHelp += " "; //$NON-NLS-1$
						}
						// A simple flag has no value to show, so only "optional" is stated.
						if (commandParameter.isSimpleFlag())
						{
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp + "This argument is optional."); //$NON-NLS-1$
						}
						else
						{
							// getDefaultValue parses the default; if that throws
							// CommandLineParseException, the catch below drops this parameter's
							// help text entirely.
							appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp + "This argument is optional. The default value is '" + commandParameter.getDefaultValue() + "'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}
					else
					{
						appendText(sb, effectiveLeftMargin, rightMargin, argumentHelp);
					}
				}
			}
			catch (CommandLineParseException e)
			{
				// The default value cannot be parsed, the help text is skipped.
			}
		}
	}
}
