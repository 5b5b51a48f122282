/*
 * In-memory preference store for unit tests that keeps, per preference key, a map from principal
 * to the last written value and the time it was written. setPreference stamps each write with the
 * current time, getPreferences reads values back by key, and getModifiedUserPreferences scans
 * every key for entries newer than a given date, which is how PreferenceManager's synchronization
 * finds server-side changes. All lookups go through getPrincipalToValueMap, which creates an empty
 * inner map for an unseen key, so reads as well as writes can grow the outer map. Group queries
 * return nothing, isUserDirty is always false, and every preference object operation throws
 * UnsupportedOperationException.
 */
package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

/**
 * Mock PreferenceStorageProvider that does not persist preferences for a user unless
 * {@link com.tortenex.server.preferences.PreferenceManager#setPreferences(TortenexPrincipalImpl, Preference[]) setPreferences}
 * is called by unit tests.
 * 
 */
public class MockPreferenceStorageProvider implements PreferenceStorageProvider {
    private static final String CLASS = MockPreferenceStorageProvider.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);
    /**
     * PreferenceKey equality and hashing use its toString, so two keys with the same category,
     * name and type name share one inner map here.
     */
    private HashMap<PreferenceKey, HashMap<TortenexPrincipalImpl, ValueEntry>> m_preferenceKeyToPrincipalsMap;

    /**
     * Creates this provider.
     */
    public MockPreferenceStorageProvider() {
        m_preferenceKeyToPrincipalsMap = new HashMap<PreferenceKey, HashMap<TortenexPrincipalImpl, ValueEntry>>();
    }

    /*
        {@inheritDoc}
     */
    @Override
    public boolean isUserDirty(UserPrincipalImpl principal, Date timestamp) {
        // With this provider PreferenceManager never forces a full synchronization; the client's
        // own baseline timestamp is always used.
        return false;
    }

    /*
        {@inheritDoc}
     */
    @Override
    public void setPreference(TortenexPrincipalImpl principal, Preference preference) {
        HashMap<TortenexPrincipalImpl, ValueEntry> principalToValueMap = getPrincipalToValueMap(preference);
        if (s_log.isDebugEnabled()) {
            // This lookup only serves the debug message; the value written below replaces any
            // previous entry regardless.
            ValueEntry valueEntry = principalToValueMap.get(principal);
            if (valueEntry != null) {
                s_log.debug("Setting preference value for principal '" + principal.getName() + "': " + preference + " (replacing old value '" + valueEntry.getValue() + "')");
            } else {
                s_log.debug("Setting preference value for principal '" + principal.getName() + "': " + preference);
            }
        }

        // A null value is stored as well; getPreferences then skips it, while
        // getModifiedUserPreferences still returns it with a null value.
        ValueEntry valueEntry = new ValueEntry(preference.getValue(), new Timestamp(System.currentTimeMillis()));
        principalToValueMap.put(principal, valueEntry);
    }

    /*
        {@inheritDoc}
     */
    @Override
    public Preference[] getPreferences(TortenexPrincipalImpl principal, PreferenceKey[] preferenceKeys) {
        ArrayList<Preference> list = new ArrayList<Preference>();
        for (int i = 0; i < preferenceKeys.length; i++) {
            HashMap<TortenexPrincipalImpl, ValueEntry> principalToValueMap = getPrincipalToValueMap(preferenceKeys[i]);
            ValueEntry valueEntry = principalToValueMap.get(principal);
            if (valueEntry != null) {
                String value = valueEntry.getValue();
                // A stored null counts as unset, so the returned array can be shorter than
                // preferenceKeys and carries no placeholder for missing keys.
                if (value != null) {
                    Preference preference = new Preference(preferenceKeys[i], value);
                    list.add(preference);
                }
            }
        }
        return (list.toArray(new Preference[list.size()]));
    }

    /*
        {@inheritDoc}
     */
    @Override
    public Preference[] getModifiedUserPreferences(UserPrincipalImpl principal, Date timestamp) {
        ArrayList<Preference> list = new ArrayList<Preference>();
        Iterator<PreferenceKey> iterator = m_preferenceKeyToPrincipalsMap.keySet().iterator();
        while (iterator.hasNext()) {
            PreferenceKey preferenceKey = iterator.next();
            // The key comes from the map's own key set, so this lookup never inserts and the
            // iteration is not disturbed.
            HashMap<TortenexPrincipalImpl, ValueEntry> principalToValueMap = getPrincipalToValueMap(preferenceKey);
            ValueEntry valueEntry = principalToValueMap.get(principal);
            if (valueEntry != null) {
                // The comparison is strict: with an entry written at 1000 ms, a timestamp of 1000
                // ms excludes it and 999 ms includes it.
                if (isModified(valueEntry, new Timestamp(timestamp.getTime()))) {
                    Preference preference = new Preference(preferenceKey, valueEntry.getValue());
                    list.add(preference);
                }
            }
        }
        return (list.toArray(new Preference[list.size()]));
    }

    /*
    {@inheritDoc}
    */
    @Override
    public Preference[] getModifiedGroupPreferences(UserPrincipalImpl principal, Date timestamp) {
        // An empty array rather than null, so the synchronization response gets an empty group
        // list.
        return new Preference[0];
    }

    private boolean isModified(ValueEntry valueEntry, Timestamp timestamp) {
        return valueEntry.getTimestamp().after(timestamp);
    }

    private HashMap<TortenexPrincipalImpl, ValueEntry> getPrincipalToValueMap(Preference preference) {
        return getPrincipalToValueMap(preference.getKey());
    }

    /**
     * Creating and registering the inner map on a miss lets setPreference put into it directly; a
     * read of an unknown key also leaves an empty map behind.
     */
    private HashMap<TortenexPrincipalImpl, ValueEntry> getPrincipalToValueMap(PreferenceKey preferenceKey) {
        HashMap<TortenexPrincipalImpl, ValueEntry> principalToValueMap = m_preferenceKeyToPrincipalsMap.get(preferenceKey);
        if (principalToValueMap == null) {
            principalToValueMap = new HashMap<TortenexPrincipalImpl, ValueEntry>();
            m_preferenceKeyToPrincipalsMap.put(preferenceKey, principalToValueMap);
        }
        return principalToValueMap;
    }

    private static class ValueEntry {
        private String m_value;
        private Timestamp m_timestamp;

        public ValueEntry(String value, Timestamp timestamp) {
            m_value = value;
            m_timestamp = timestamp;
        }

        public String getValue() {
            return m_value;
        }

        public Timestamp getTimestamp() {
            return m_timestamp;
        }
    }

    @Override
    public void setPreferenceObject(TortenexPrincipalImpl principal, PreferenceObjectEntry preference) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public PreferenceObjectEntry[] getPreferenceObjects(TortenexPrincipalImpl principal) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public String getDefaultGroupPreferenceObjectForUser(String className, UserPrincipalImpl principal) throws PreferenceException {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public PreferenceObjectEntry[] getModifiedUserPreferenceObjects(UserPrincipalImpl principal, Date timestamp) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public PreferenceObjectEntry[] getModifiedGroupPreferenceObjects(UserPrincipalImpl principal, Date timestamp) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean isOwnedBy(TortenexPrincipalImpl principal, PreferenceObjectKey objectKey) throws PreferenceException {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public boolean objectExists(PreferenceObjectKey objectKey) throws PreferenceException {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public Date getTimestamp() throws PreferenceException {
        // PreferenceManager places this wall-clock time in the sync response, and the client sends
        // it back as its next baseline.
        return new Date(System.currentTimeMillis());
    }
}
