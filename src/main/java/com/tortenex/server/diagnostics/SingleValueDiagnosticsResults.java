package com.tortenex.server.diagnostics;

import org.jdom.Element;

/**
 * This class represents the result of a diagnostics measure consisting of a single results.
 * The result items are represented as uninterpreted Strings.
 */
public final class SingleValueDiagnosticsResults extends DiagnosticsResults {

    private final String m_value;

    /**
     * Create a single result value.
     * @param value Result is encoded as a string. Can be null and will be converted to an empty string.
     */
    public SingleValueDiagnosticsResults(String value) {
        if (value == null) {
            // A null value is stored as an empty string, so toString never returns null.
            m_value = ""; // convert null-->string
        } else {
            m_value = value;
        }
    }

    /**
     * Callback to the serializer.
     */
    @Override
    Element visitSerializer(XmlSerializer serializer) {
        // Passes this object so the serializer's single-value overload is chosen.
        return serializer.constructResultsElement(this);
    }
    
    @Override
    public String toString() {
        return m_value;
    }

}
