package com.tortenex.ws;

import java.text.MessageFormat;

/**
 * Defines the resource for a given fault key.
 */
final class FaultResource
{
    /**
     * Creates an instance.
     *
     * @param faultcode the fault code.
     * @param faultstring the fault string.
     */
    FaultResource(final String faultcode, final String faultstring)
    {
        m_faultcode = faultcode;
        m_faultstring = faultstring;
    }

    /**
     * Gets the fault code.
     *
     * @return a reference to the fault code.
     */
    public String getFaultcode()
    {
        // Even with no arguments, MessageFormat still applies its quoting rules: a single
        // apostrophe is consumed and '' becomes '. Bundle codes must be written with this in mind.
        return MessageFormat.format(m_faultcode, new Object[]{});
    }

    /**
     * Gets the fault string with formatting arguments.
     *
     * @param args the formatting parameters.
     *
     * @return a reference to the fault string.
     */
    public String getFaultstring(final Object... args)
    {
        // Arguments fill the {0}, {1}, ... placeholders in order. Placeholders without a matching
        // argument are left in the text as written.
        return MessageFormat.format(m_faultstring, args);
    }

    /** The fault code. */
    private final String m_faultcode;

    /** The fault string. */
    private final String m_faultstring;
}
