/*
 * Binds one annotated field of a command object to a regular expression and applies matching
 * command-line text to that field by reflection. matches() runs the pattern and keeps the Matcher,
 * and apply() reads that Matcher's groups, so apply() must follow a successful matches() on the
 * same argument. Depending on the annotation and field type, apply() adds a key/value pair to a
 * map, appends to a collection, stores TRUE for a simple flag, or parses the captured text into
 * the field's type. The default-value methods parse the annotation strings with the same parser,
 * and appendParameterUsage renders the usage text for help output.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * <b>INTERNAL</b><br>
 * Represents a command parameter, which includes all the data needed to apply
 * the command parameter and documentation for writing help message.
 */
class CommandParameter {
    
    /**
     * Used only by matches() to trace whether the pattern accepted an argument.
     */
    private static Logger s_log = LogManager.getLogger(CommandParameter.class.getName());

    private final Runnable m_command;
    private final String m_property;
    private final Field m_field;
    private final Pattern m_pattern;
    private final CommandArgument m_commandArg;
    private final CommandArgumentHelp m_commandArgHelp;
    private final boolean m_isMandatory;
    private final boolean m_isMapProperty;
    private final boolean m_isCollectionProperty;
    private final boolean m_isSimpleFlag;
    
    /**
     * Holds the state left by the latest matches() call; apply() reads its groups. A second
     * matches() call before apply() replaces it.
     */
    private Matcher m_matcher;
    /**
     * Set at the end of a successful apply() and cleared by reset(); the default-value setters
     * leave it untouched.
     */
    private boolean m_isApplied;

    /**
     * @param command instance of command object.
     * @param property property name.
     * @param field property field.
     * @param pattern regular expression pattern. 
     */
    CommandParameter(Runnable command, String property, Field field, Pattern pattern) {
        m_command = command;
        m_property = property;
        m_field = field;
        m_pattern = pattern;
        // The field is expected to carry CommandArgument, since its required and flag settings are
        // read on the next lines; the help annotation is kept for isHidden().
        m_commandArg = field.getAnnotation(CommandArgument.class);
        m_commandArgHelp = field.getAnnotation(CommandArgumentHelp.class);
        m_isMandatory = m_commandArg.required();
        boolean isFlag = m_commandArg.flag();
        Class<?> type = field.getType();
        // Map and collection handling apply only to flags, so a non-flag Map field is parsed like
        // any other positional argument. For example, a flag field of type HashMap becomes a map
        // property, and a flag ArrayList field becomes a collection property.
        m_isMapProperty = isFlag && Map.class.isAssignableFrom(type);
        m_isCollectionProperty = isFlag && Collection.class.isAssignableFrom(type);
        // A simple flag takes no value: apply() stores Boolean.TRUE when the label alone matches.
        m_isSimpleFlag = m_commandArg.flag() && !m_commandArg.hasExplicitValue();
    }

    /**
     * Returns the command field.
     * @return the command field.
     */
    public Field getField() {
        return m_field;
    }

    /**
     * @return command labels.
     */
    public String[] getLabels() {
        return m_commandArg.labels();
    }

    /**
     * @return command label aliases.
     */
    public String[] getLabelAliases() {
        return m_commandArg.labelAliases();
    }

    /**
     * @return <code>true</code> if parameter is mandatory, <code>false</code> otherwise.
     */
    public boolean isMandatory() {
        return m_isMandatory;
    }

    /**
     * @return <code>true</code> if parameter is a flag, <code>false</code> otherwise.
     */
    public boolean isFlag() {
        return m_commandArg.flag();
    }

    /**
     * Checks if the parameter should be hidden from help messages.
     * @return <code>true</code> if parameter should be hidden, <code>false</code> otherwise.
     */
    public boolean isHidden() {
        return m_commandArgHelp.hidden();
    }
    
    /**
     * @return <code>true</code> if parameter is a simple flag, <code>false</code> otherwise.
     */
    public boolean isSimpleFlag() {
        return m_isSimpleFlag;
    }
    
    /**
     * @return <code>true</code> if parameter is a map property, <code>false</code> otherwise.
     */
    public boolean isMapProperty() {
        return m_isMapProperty;
    }

    /**
     * @return <code>true</code> if parameter is a collection property, <code>false</code> otherwise.
     */
    public boolean isCollectionProperty() {
        return m_isCollectionProperty;
    }
    
    /**
     * @return if the parameter was applied.
     */
    public boolean isApplied() {
        return m_isApplied;
    }
    
    /**
     * Resets the parameter, i.e. forces it to forget the fact that it was
     * once applied ({@link #isApplied()} will return <code>false</code>).
     */
    public void reset() {
        m_isApplied = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(CommandParameter.class.getSimpleName());
        sb.append("[property=");
        sb.append(m_property);
        sb.append(", labels={");
        boolean first = true;
        // Labels are joined with ", ", so labels -p and --port print as {-p, --port}.
        for (String label : m_commandArg.labels()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(label);
        }
        sb.append("}, field='");
        sb.append(m_field);
        sb.append("', pattern='");
        sb.append(m_pattern);
        sb.append("', isMandatory=");
        sb.append(m_isMandatory);
        sb.append(", isFlag=");
        sb.append(m_commandArg.flag());
        sb.append(", isSimpleFlag=");
        sb.append(m_isSimpleFlag);
        sb.append(", isMapProperty=");
        sb.append(m_isMapProperty);
        sb.append(", isCollectionProperty=");
        sb.append(m_isCollectionProperty);
        sb.append("]");
        return sb.toString();
    }

    /**
     * @param argument command argument.
     * @return <code>true</code> if the specified argument matches the command
     * parameter's regular expression, <code>false</code> otherwise.
     */
    public boolean matches(String argument) {
        // The matcher is stored rather than discarded because apply() later needs its capture
        // groups.
        m_matcher = m_pattern.matcher(argument);
        boolean matches = m_matcher.matches();
        if (matches) {
            s_log.trace("Pattern " + m_pattern.toString() + " for property " + m_property + " matches text " + argument);
        } else {
            s_log.trace("Pattern " + m_pattern.toString() + " for property " + m_property + " doesn't match text " + argument);
        }
        return matches;
    }
    
    /**
     * Applies the parameter to the command field.
     * @throws CommandLineParseException if error occurs while parsing argument value.
     */
    public void apply() throws CommandLineParseException {
        // Accessibility is opened only for the reflective write and restored after it, so the
        // field keeps its declared access between calls.
        boolean fieldAccessible = m_field.isAccessible();
        if (!fieldAccessible) {
            m_field.setAccessible(true);
        }
        if (m_isMapProperty) {
            // A map property expects a pattern with two capturing groups: the key first, then the
            // value. Both are stored as raw strings.
            String key = m_matcher.group(1);
            String value = m_matcher.group(2);
            setProperty(key, value);
        } else if (m_isCollectionProperty) {
            // A collection property takes capture group 1 and appends it unparsed.
            String value = m_matcher.group(1);
            addCollectionPropertyValue(value);
        } else {
            if (m_isSimpleFlag) {
                setValue(Boolean.TRUE);
            } else if (m_commandArg.flag()) {
                // A valued flag may have several alternative capturing groups, one per label form,
                // and only the alternative that matched has a non-null group. The loop takes the
                // first non-null group, starting from 1. If no group captured, i passes groupCount
                // and group() throws IndexOutOfBoundsException.
                String stringValue = null;
                int i = 1;
                while (stringValue == null) {
                    stringValue = m_matcher.group(i++);
                }
                Object value = parseValue(m_field.getType(), stringValue);
                setValue(value);
            } else {
                // A positional argument uses the whole match (group 0) as its text.
                String stringArgument = m_matcher.group(0);
                Object argument = parseValue(m_field.getType(), stringArgument);
                setValue(argument);
            }
        }
        if (!fieldAccessible) {
            m_field.setAccessible(false);
        }
        // Reached only when no exception was thrown, so a failed parse leaves the parameter marked
        // as not applied.
        m_isApplied = true;
    }
    
    @SuppressWarnings("unchecked")
    private void setProperty(String key, String value) throws CommandLineParseException {
        try {
            Map map = (Map) m_field.get(m_command);
            if (map == null) {
                String msg = "Map property is null";
                throw new CommandLineParseException(msg);
            } else {
                map.put(key, value);
            }
        } catch (ClassCastException e) {
            String msg = "Internal error: cannot set map property, because the property isn't a map";
            throw new CommandLineParseException(msg, e);
        } catch (IllegalAccessException e) {
            String msg = "Internal error: cannot set property value, because it isn't accessible";
            throw new CommandLineParseException(msg, e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void addCollectionPropertyValue(String value) throws CommandLineParseException {
        try {
            Collection collection = (Collection) m_field.get(m_command);
            if (collection == null) {
                String msg = "Collection property is null";
                throw new CommandLineParseException(msg);
            } else {
                collection.add(value);
            }
        } catch (ClassCastException e) {
            String msg = "Internal error: cannot add value to collection property, because the property isn't a collection";
            throw new CommandLineParseException(msg, e);
        } catch (IllegalAccessException e) {
            String msg = "Internal error: cannot add value to collection property, because it isn't accessible";
            throw new CommandLineParseException(msg, e);
        }
    }
    
    /**
     * Adds the default values, associated with the field by
     * {@code CommandArgument} annotation, to the collection property.
     */
    public void setDefaultValues() throws CommandLineParseException {
        boolean fieldAccessible = m_field.isAccessible();
        if (!fieldAccessible) {
            m_field.setAccessible(true);
        }
        // Each default string is appended after the collection's current contents rather than
        // replacing them, so calling this twice adds the defaults twice.
        CommandArgument commandArg = m_field.getAnnotation(CommandArgument.class);
        if (commandArg.defaultValues().length > 0) {
            for (String s : commandArg.defaultValues()) {
                addCollectionPropertyValue(s);
            }
        }
        if (!fieldAccessible) {
            m_field.setAccessible(false);
        }
    }

    /**
     * Sets the parameter value to the default value, associated with the field
     * by {@code CommandArgument} annotation.
     */
    public void setDefaultValue() throws CommandLineParseException {
        boolean fieldAccessible = m_field.isAccessible();
        if (!fieldAccessible) {
            m_field.setAccessible(true);
        }
        // When no default is declared, getDefaultValue() returns null and that null is written
        // into the field.
        Object value = getDefaultValue();
        setValue(value);
        if (!fieldAccessible) {
            m_field.setAccessible(false);
        }
    }

    /**
     * Returns the default value specified in <code>CommandArgument</code> annotation of
     * this parameter field, or <code>null</code> if no default value specified.
     * @return the default value for this parameter.
     */
    public Object getDefaultValue() throws CommandLineParseException {
        CommandArgument commandArg = m_field.getAnnotation(CommandArgument.class);
        // When StringUtil.isEmpty reports the annotation's default as empty, nothing is parsed and
        // null is returned; otherwise the text goes through parseValue, so an invalid default
        // fails here.
        if (!StringUtil.isEmpty(commandArg.defaultValue())) {
            return parseValue(m_field.getType(), commandArg.defaultValue());
        }
        else {
            return null;
        }
    }
    
    /**
     * Returns the unparsed default value specified in <code>CommandArgument</code>
     * annotation of this parameter field.
     * @return the default value for this parameter.
     */
    public String getUnparsedDefaultValue() throws CommandLineParseException {
        CommandArgument commandArg = m_field.getAnnotation(CommandArgument.class);
        return commandArg.defaultValue();
    }
    
    /**
     * Returns the unparsed default values specified in <code>CommandArgument</code>
     * annotation of this parameter field.
     * @return the default values for this parameter.
     */
    public String[] getUnparsedDefaultValues() throws CommandLineParseException {
        CommandArgument commandArg = m_field.getAnnotation(CommandArgument.class);
        return commandArg.defaultValues();
    }
    
    /**
     * Writes to m_command's field; callers open the field's accessibility first and restore it
     * afterwards.
     */
    private void setValue(Object value) throws CommandLineParseException {
        try {
            m_field.set(m_command, value);
        } catch (IllegalAccessException e) {
            String msg = "Internal error: cannot set property value, because it isn't accessible";
            throw new CommandLineParseException(msg, e);
        }
    }
    
    /**
     * Matches the field type exactly, accepting the primitive and wrapper forms alike. Any other
     * type, such as an enum, is rejected with "Illegal parameter type". Parse failures are
     * reported as "Invalid parameter value" with the raw text.
     */
    private Object parseValue(Class<?> type, String value)  throws CommandLineParseException {
        Object returnValue = null;
        if (type == String.class) {
            returnValue = value;
        } else if (type == boolean.class || type == Boolean.class) {
            // Only "true" and "false" are accepted, in any letter case; for example, "yes" or "1"
            // is rejected.
            if ("true".equalsIgnoreCase(value)) {
                returnValue = Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(value)) {
                returnValue = Boolean.FALSE;
            } else {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == byte.class || type == Byte.class) {
            try {
                // Range is checked by the parser, so "300" fails for a byte field even though it
                // parses as an int.
                returnValue = Byte.parseByte(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == short.class || type == Short.class) {
            try {
                returnValue = Short.parseShort(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == int.class || type == Integer.class) {
            try {
                returnValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == long.class || type == Long.class) {
            try {
                returnValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == float.class || type == Float.class) {
            try {
                returnValue = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == double.class || type == Double.class) {
            try {
                returnValue = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else if (type == Guid.class) {
            try {
                // A Guid is built from the text, and an IllegalArgumentException from its
                // constructor becomes a parse error.
                returnValue = new Guid(value);
            } catch (IllegalArgumentException e) {
                throw new CommandLineParseException("Invalid parameter value: " + value);
            }
        } else {
            throw new CommandLineParseException("Illegal parameter type: " + type);
        }
        return returnValue;
    }
    
    /**
     * Appends parameter usage to command usage string.
     * @param sb usage string builder.
     */
    public void appendParameterUsage(StringBuilder sb) {
        // Flags and positional arguments have different usage layouts, chosen by the annotation's
        // flag setting.
        if (isFlag()) {
            appendFlagUsage(sb);
        } else {
            appendArgumentUsage(sb);
        }
    }

    /**
     * Map and collection flags are wrapped in braces, mandatory flags in angle brackets and
     * optional flags in square brackets. Labels are separated by " | ". For an optional int flag
     * with labels -p and --port, this yields "[-p value | --port=value]". A map flag labelled -D
     * yields "{-Dkey=value}", and a simple flag -v yields "[-v]".
     */
    private void appendFlagUsage(StringBuilder sb) {
        if (m_isMapProperty || m_isCollectionProperty) {
            sb.append("{");
        } else {
            if (isMandatory()) {
                sb.append("<");
            } else {
                sb.append("[");
            }
        }
        String[] labels = getLabels();
        for (int j = 0; j < labels.length; j++) {
            if (j > 0) {
                sb.append(" | ");
            }
            sb.append(labels[j]);
            // Map and collection labels get their placeholder directly after the label, with no
            // separator.
            if (m_isMapProperty) {
                sb.append("key=value");
            } else if (m_isCollectionProperty) {
                sb.append("value");
            } else {
                if (!isSimpleFlag()) {
                    // Long labels take their value after "=" and other labels after a space,
                    // mirroring the two forms the value can be given in.
                    if (labels[j].startsWith("--")) {
                        sb.append("=");
                    } else {
                        sb.append(" ");
                    }
                    // A boolean field shows its only accepted values, which is what parseValue
                    // enforces.
                    if (boolean.class.equals(m_field.getType()) || Boolean.class.equals(m_field.getType())) {
                        sb.append("<true|false>");
                    } else {
                        sb.append("value");
                    }
                }
            }
        }
        if (m_isMapProperty || m_isCollectionProperty) {
            sb.append("}");
        } else {
            if (isMandatory()) {
                sb.append(">");
            } else {
                sb.append("]");
            }
        }
    }

    private void appendArgumentUsage(StringBuilder sb) {
        if (isMandatory()) {
            sb.append("<");
        } else {
            sb.append("[");
        }
        String[] labels = getLabels();
        for (int j = 0; j < labels.length; j++) {
            if (j > 0) {
                sb.append(" | ");
            }
            sb.append(labels[j]);
        }
        if (isMandatory()) {
            sb.append(">");
        } else {
            sb.append("]");
        }
    }
}
