package com.tortenex.server.preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Type holding the result of a preference synchronization.
 * 
 */
@XmlType(name = "PreferenceDiff", namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd")
public final class PreferenceDiff {
    // we are using an ISO-8601 format here
    private final static String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";

    // ====================================================
    // State
    @XmlElement(name = "preference")
    @XmlElementWrapper(name = "userPreferences", nillable = true, required = true)
    private List<Preference> m_userPreferences;

    @XmlElement(name = "preference")
    @XmlElementWrapper(name = "groupPreferences", nillable = true, required = true)
    private List<Preference> m_groupPreferences;

    /**
     * Stored as text in TIMESTAMP_FORMAT, always in UTC. "X" prints "Z" for a zero offset, e.g.
     * new Date(0) becomes "1970-01-01T00:00:00.000Z". Milliseconds are kept, so a round trip
     * preserves the exact instant.
     */
    @XmlElement(name = "timestamp", required = true)
    private String m_timestamp;

    private boolean m_isFullSynchronization;

    // ====================================================
    // Constructors
    /**
     * Creates this preference diff type. Used by JAXB (XML binding system).
     */
    public PreferenceDiff() {
    }

    /**
     * Both collections are copied into new lists, so later changes to the caller's collections are
     * not seen, though the Preference objects are shared. A null collection leaves its list null.
     */
    public PreferenceDiff(Collection<Preference> userPreferences, Collection<Preference> groupPreferences, Date timestamp) {
        this();

        // Set timestamp, in UTC
        SimpleDateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT);
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The zone
        // must be set before formatting.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        m_timestamp = df.format(timestamp);

        // Give array to user preference list
        if (userPreferences != null) {
            m_userPreferences = new ArrayList<Preference>(userPreferences.size());
            m_userPreferences.addAll(userPreferences);
        }

        // Give array to group preference list
        if (groupPreferences != null) {
            m_groupPreferences = new ArrayList<Preference>(groupPreferences.size());
            m_groupPreferences.addAll(groupPreferences);
        }
    }

    // ====================================================
    // Public methods.
    /**
     * Returns the list of user preferences included in this diff type. The list may be empty or <code>null</code>, but not <code>null</code> after this class is loaded into a JAXB DOM node.
     * @return A list of Preference entries
     */
    public List<Preference> getUserPreferences() {
        // This is null when the diff was constructed with a null collection.
        return m_userPreferences;
    }

    /**
     * Returns the list of group preferences included in this preference diff type.
     * @return A list of Preference entries
     */
    public List<Preference> getGroupPreferences() {
        return m_groupPreferences;
    }

    /**
     * Returns the timestamp for this preference diff.
     * @return the timestamp
     */
    public Date getTimestamp() {
        // A malformed timestamp yields the epoch. Used as a baseline, that returns every
        // modification since 1970.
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
     * @return True if this preference diff was a full synchronization
     */
    public boolean isFullSynchronization() {
        return m_isFullSynchronization;
    }

    /**
     * Sets the full/incremental synchronization flag.
     * @param isFullSynchronization
     */
    public void setFullSynchronization(boolean isFullSynchronization) {
        m_isFullSynchronization = isFullSynchronization;
    }
}
