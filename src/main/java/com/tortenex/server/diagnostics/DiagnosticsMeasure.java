/*
 * Contract for a diagnostics measure: startup code calls collect() on measures that report
 * isExecutableAtStartup, and each collect variant returns a DiagnosticsResults subclass.
 */
package com.tortenex.server.diagnostics;

import com.tortenex.server.security.InternalSecurityContext;

/**
 * Interface for classes providing some information about the server.
 * 
 */
public interface DiagnosticsMeasure {

    public abstract boolean isExecutableAtStartup();
    
    public abstract DiagnosticsResults collect(InternalSecurityContext context, boolean debug);

    public abstract DiagnosticsResults collect(InternalSecurityContext context);

    public abstract DiagnosticsResults collect();

    public abstract String getName();

}
