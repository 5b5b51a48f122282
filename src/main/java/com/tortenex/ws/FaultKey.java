package com.tortenex.ws;

/**
 * Identifies a fault of a web service. Its string form is the prefix of the fault's
 * ".FaultCode" and ".FaultString" entries in the fault resource bundles.
 */
public final class FaultKey
{
    FaultKey(final int key)
    {
        m_key = key;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return obj instanceof FaultKey && ((FaultKey) obj).m_key == m_key;
    }

    @Override
    public int hashCode()
    {
        return m_key;
    }

    @Override
    public String toString()
    {
        return Integer.toString(m_key);
    }

    /** The number of the fault. */
    private final int m_key;
}
