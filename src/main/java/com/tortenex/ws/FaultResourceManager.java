package com.tortenex.ws;

import com.tortenex.logging.LogManager;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * Defines the container of fault keys and messages for specific parts of the platform.
 */
final class FaultResourceManager
{
    /**
     * Creates an instance.
     *
     * @param commonMessageBundle the name of the resource bundle that contains common fault keys.
     * @param messageBundle the name of the resource bundle that contains specialized fault keys.
     */
    FaultResourceManager(final String commonMessageBundle, final String messageBundle)
    {
        // ResourceBundle.getBundle throws MissingResourceException if a bundle is absent, so a bad
        // class path fails here at construction.
        m_commonMessageBundle = ResourceBundle.getBundle(commonMessageBundle);
        m_messageBundle = ResourceBundle.getBundle(messageBundle);
    }

    /**
     * Creates an instance.
     *
     * @param commonMessageBundle the name of the resource bundle that contains common fault keys.
     * @param messageBundle the name of the resource bundle that contains specialized fault keys.
     * @param locale the locale for which the corresponding resource bundle will be searched out.
     */
    FaultResourceManager(final String commonMessageBundle, final String messageBundle, final Locale locale)
    {
        m_commonMessageBundle = ResourceBundle.getBundle(commonMessageBundle, locale);
        m_messageBundle = ResourceBundle.getBundle(messageBundle, locale);
    }

    /**
     * Gets the fault resource that matches the given key.
     *
     * @param faultKey the key to find a resource for.
     *
     * @return a matching resource. Never null.
     *
     * @exception IllegalArgumentException thrown if no fault resource could be found for the key.
     */
    FaultResource getFaultResource(final FaultKey faultKey)
    {
        // The cache uses the key's equals and hashCode. Only successful lookups are cached, so an
        // unknown key is looked up and logged again on every call.
        FaultResource faultResource = m_faultResources.get(faultKey);
        if (faultResource == null)
        {
            FaultResource newFaultResource;
            // The specialized bundle is checked first, so its entries override common entries with
            // the same key. Lookup names use the key's string form plus ".FaultCode" or
            // ".FaultString".
            if (m_messageBundle.containsKey(faultKey + ".FaultCode"))
            {
                final String faultcode = m_messageBundle.getString(faultKey + ".FaultCode");
                // Only the FaultCode entry is tested. A bundle with a code but no FaultString
                // throws MissingResourceException here.
                final String faultstring = m_messageBundle.getString(faultKey + ".FaultString");
                newFaultResource = new FaultResource(faultcode, faultstring);
            }
            else
            {
                if (m_commonMessageBundle.containsKey(faultKey + ".FaultCode"))
                {
                    final String faultcode = m_commonMessageBundle.getString(faultKey + ".FaultCode");
                    final String faultstring = m_commonMessageBundle.getString(faultKey + ".FaultString");
                    newFaultResource = new FaultResource(faultcode, faultstring);
                }
                else
                {
                    final String msg = String.format("The given key %s does not have an associated fault resource.", faultKey);
                    s_log.error(msg);
                    throw new IllegalArgumentException(msg);
                }
            }

            // Concurrent callers may build the same resource. The first one stored is returned to
            // all of them.
            faultResource = m_faultResources.putIfAbsent(faultKey, newFaultResource);
            if (faultResource == null)
            {
                faultResource = newFaultResource;
            }
        }
        return faultResource;
    }

    private static final String CLASS = FaultResourceManager.class.getName();
    /** The logger. */
    private static final Logger s_log = LogManager.getLogger(CLASS);
    /** The common resource bundle containing fault resources. */
    private final ResourceBundle m_commonMessageBundle;
    /** The specialized resource bundle containing fault resources. */
    private final ResourceBundle m_messageBundle;
    /** The cache of fault resources. */
    private final ConcurrentHashMap<FaultKey, FaultResource> m_faultResources = new ConcurrentHashMap<FaultKey, FaultResource>();
}
