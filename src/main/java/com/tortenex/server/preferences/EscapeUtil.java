package com.tortenex.server.preferences;

/**
 * Utility class for preference and preference object value escaping.
 * 
 */
public class EscapeUtil {
    /**
     * Escapes a value so that it fits into a context where "null" can not be represented, or where it must be String, or be null. <br/>
     * Note that calling escape() on an already escaped value will ensure correct escaping. E.g. escapeValue("#null") results in "##null", which unescapes back to "#null"
     * 
     * @return the escaped value such that > extra '#' iff starting with '#' or being null is simply '#' + value extra '#null' iff null "null" iff not starting with '#' or being null is not modified
     */
    public static String escapeValue(String value) {
        // null becomes "#null"; unescapeValue turns it back into null.
        if (value == null) {
            return "#null";
        } else if (value.startsWith("#")) {
            // Any leading '#' gets one more. For example, "#a" becomes "##a" and a real "#null"
            // string becomes "##null", so it is never mistaken for null.
            return "#" + value;
        }
        return value;
    }

    /**
     * Unescapes a value, previously escaped with escapeValue(), back to its original value.
     */
    public static String unescapeValue(String value) {
        // Only one leading '#' is stripped, so "##null" yields "#null". A plain "null" or ""
        // passes through unchanged.
        if (value != null && value.length() > 0 && value.charAt(0) == '#') {
            value = value.substring(1);
            if ("null".equals(value)) {
                value = null;
            }
        }
        return value;
    }
}
