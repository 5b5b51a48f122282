package com.tortenex.server.preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Type holding the result of a preference object synchronization.
 * 
 */
@XmlType(name = "PreferenceObjectDiff", namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd")
public class PreferenceObjectDiff {
    // we are using an ISO-8601 format here
    private final static String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    // ====================================================
    // State
    @XmlElement(name = "preferenceObject")
    @XmlElementWrapper(name = "userPreferenceObjects", nillable = true, required = true)
    private PreferenceObjectEntry[] m_userPreferenceObjects;

    @XmlElement(name = "preferenceObject")
    @XmlElementWrapper(name = "groupPreferenceObjects", nillable = true, required = true)
    private PreferenceObjectEntry[] m_groupPreferenceObjects;

    @XmlElement(name = "timestamp", required = true)
    private String m_timestamp;

    private boolean m_isFullSynchronization;

    // ====================================================
    // Constructors
    /**
     * Creates this preference diff type. Used by JAXB (XML binding system).
     */
    public PreferenceObjectDiff() {
    }

    /**
     * Both arrays are cloned as shallow copies. Later changes to the caller's arrays are not seen,
     * but the entries themselves are shared, and null stays null.
     */
    public PreferenceObjectDiff(PreferenceObjectEntry[] userPreferenceObjects, PreferenceObjectEntry[] groupPreferenceObjects, Date timestamp) {
        // Set timestamp, in UTC
        SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // This is the same UTC format as PreferenceDiff, e.g. new Date(0) becomes
        // "1970-01-01T00:00:00.000Z".
        m_timestamp = df.format(timestamp);
        m_userPreferenceObjects = (userPreferenceObjects == null) ? null : userPreferenceObjects.clone();
        m_groupPreferenceObjects = (groupPreferenceObjects == null) ? null : groupPreferenceObjects.clone();
    }

    // ====================================================
    // Public methods.

    /**
     * Returns a copy of the array of user preferences included in this preference diff type,
     * or <code>null</code> if no array is set.
     * 
     * @return An array of PreferenceObjectEntry objects
     */
    public PreferenceObjectEntry[] getUserPreferenceObjects() {
        // Each call returns a fresh clone, so a caller may modify the returned array without
        // affecting this diff.
        return (m_userPreferenceObjects == null) ? null : m_userPreferenceObjects.clone();
    }

    /**
     * Returns a copy of the array of group preferences included in this preference diff type,
     * or <code>null</code> if no array is set.
     * 
     * @return An array of PreferenceObjectEntry objects
     */
    public PreferenceObjectEntry[] getGroupPreferenceObjects() {
        return (m_groupPreferenceObjects == null) ? null : m_groupPreferenceObjects.clone();
    }

    /**
     * Returns the timestamp for this preference diff.
     * @return The date when the contained preferences were modified
     */
    public Date getTimestamp() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. An
        // unparsable timestamp yields the epoch, so a synchronization using it as its baseline
        // returns all modifications.
        try {
            SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.parse(m_timestamp);
        } catch (ParseException e) {
            // wrong format, that's bad but we won't crash.
            return new Date(0);
        }
    }

    /**
     * Returns whether this preference diff was fully synchronized (true) or incrementally synchronized (false).
     *
     * @return true if full synchronization
     */
    public boolean isFullSynchronization() {
        return m_isFullSynchronization;
    }

    /**
     * Sets the full/incremental synchronization flag.
     *
     * @param isFullSynchronization true if full synchronization
     */
    public void setFullSynchronization(boolean isFullSynchronization) {
        m_isFullSynchronization = isFullSynchronization;
    }
}
