package com.tortenex.server.diagnostics;

import org.jdom.Element;

/**
 * Base class for diagnostics results.
 * 
 * The results can only be consumed; the subclasses only provide get methods.
 */
public abstract class DiagnosticsResults {
    /**
     * Package-private, so only classes in this package can extend it.
     */
    DiagnosticsResults() {
        // restricts subclassing to this package
    }

    /**
     * Each subclass passes itself, so the serializer's overload for that concrete type is chosen.
     */
    abstract Element visitSerializer(XmlSerializer serializer);
}
