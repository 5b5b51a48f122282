/*
 * Builds the SYNOPSIS section: the header, then the command name indented by leftMargin, then the
 * usage of each parameter that is not hidden. When appending a parameter pushes the current line
 * past rightMargin, that text is cut off and rewritten on a new line indented three more columns.
 */
package com.tortenex.server.config.tool;

import java.lang.reflect.Field;
import java.util.List;

/**
 * <b>INTERNAL</b><br>
 * Represents command synopsis section in the help message.
 */
class CommandSynopsisHelpSection extends HelpSection {

    private String m_commandName;
    private List<CommandParameter> m_parameters;
    
    /**
     * Creates a new synopsis section representation.
     */
    CommandSynopsisHelpSection(String commandName, List<CommandParameter> parameters) {
        m_commandName = commandName;
        m_parameters = parameters;
    }

    @Override
    public String format(int leftMargin, int rightMargin) {
        StringBuilder sb = new StringBuilder();
        sb.append("SYNOPSIS\n");
        appendSpaces(sb, leftMargin);
        sb.append(m_commandName);
        for (CommandParameter commandParameter : m_parameters) {
            Field field = commandParameter.getField();
            CommandArgumentHelp commandArgumentHelpAnnotation = field.getAnnotation(CommandArgumentHelp.class);
            // The field is expected to carry CommandArgumentHelp.
            if (commandArgumentHelpAnnotation.hidden()) {
                continue;
            }
            sb.append(" ");
            // Despite its name, this is an offset in the whole buffer, used to cut off the
            // parameter just appended.
            int paramStartColumn = sb.length();
            commandParameter.appendParameterUsage(sb);
            // Column at the end of the current line. For example, in "ab\ncdef" the length is 7
            // and the last newline is at 2, giving column 4. A parameter still too long on a fresh
            // line is written anyway.
            int currentColumn = sb.length() - sb.lastIndexOf("\n") - 1;
            if (currentColumn > rightMargin) {
                sb.setLength(paramStartColumn);
                sb.append("\n");
                appendSpaces(sb, leftMargin + 3);
                commandParameter.appendParameterUsage(sb);
            }
        }
        sb.append("\n");
        return sb.toString();
    }
}
