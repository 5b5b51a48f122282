/*
 * A fixed three-valued measure result: the private constructor allows only PASS, FAIL and WARNING,
 * so identity comparison works, and the serializer gets the instance through the visitor callback.
 */
package com.tortenex.server.diagnostics;

import org.jdom.Element;

/**
 * Measure encoding a tri-state result. 
 * Three instances represent the result, PASS, FAIL and WARNING.
 */
public final class TriStateDiagnosticsResults extends DiagnosticsResults {

    public static final TriStateDiagnosticsResults PASS = new TriStateDiagnosticsResults("PASS");
    public static final TriStateDiagnosticsResults FAIL = new TriStateDiagnosticsResults("FAIL");
    public static final TriStateDiagnosticsResults WARNING = new TriStateDiagnosticsResults("WARNING");
    
    private final String m_result;
    
    /**
     * The label passed here is what toString returns.
     */
    private TriStateDiagnosticsResults (String result) {
        m_result = result;
    }

    @Override
    Element visitSerializer(XmlSerializer serializer) {
        return serializer.constructResultsElement(this);
    }
    
    @Override
    public String toString() {
        return m_result;
    }
}
