package com.tortenex.server.config.tool;

import java.util.List;

/**
 * <b>INTERNAL</b><br>
 * Brief command usage.
 */

class CommandUsage {

    private String m_commandName;
    private List<CommandParameter> m_parameters;
    
    /**
     * Creates a new command usage.
     * @param commandName command name.
     * @param parameters command parameters.
     */
    CommandUsage(String commandName, List<CommandParameter> parameters) {
        m_commandName = commandName;
        m_parameters = parameters;
    }
    
    /**
     * @return the command usage string, containing command name
     * and parameters, wrapped at the given right margin.
     */
    public String format(int rightMargin) {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: ");
        sb.append(m_commandName);
        for (CommandParameter commandParameter : m_parameters) {
            if (commandParameter.isHidden()) {
                continue;
            }
            sb.append(" ");
            int paramStartColumn = sb.length();
            commandParameter.appendParameterUsage(sb);
            // The first line's width includes "Usage: " and the command name.
            int currentColumn = sb.length() - sb.lastIndexOf("\n") - 1;
            // Wrapped parameters go on a new line with a fixed three-space indent. A parameter
            // wider than the margin still overflows.
            if (currentColumn > rightMargin) {
                sb.setLength(paramStartColumn);
                sb.append("\n   ");
                commandParameter.appendParameterUsage(sb);
            }
        }
        sb.append("\n");
        return sb.toString();
    }
}
