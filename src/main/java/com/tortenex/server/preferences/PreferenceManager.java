package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Preference manager implementation. Responsible for client-server synchronization of preferences.
 * Preferences are non-hierarchical. Thus all client preferences are synchronized when the user connects.
 * Custom preferences can still be used for storing hierarchical data.
 * <p>
 * This implementation synchronizes on the granularity of a user, i.e. access is synchronized for
 * preferences belong to the same user but does not synchronize different users,
 * i.e. access is synchronized over user objects, not class objects.
 * <p>
 * Each user can have many client applications (extended clients) connected to it.
 * The last save operation wins and overwrites the database.
 *
 */
public class PreferenceManager {
    private static final String CLASS = PreferenceManager.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    /**
     * Preferences and preference objects use separate lock sets, so the two kinds of call for one
     * principal do not block each other.
     */
    private final PreferenceStorageProvider m_provider;
    private final PrincipalLocks m_preferenceLocks;
    private final PrincipalLocks m_preferenceObjectLocks;

    /**
     * Creates the Preference Manager.
     *
     * @param preferenceStorageProvider
     */
    public PreferenceManager(PreferenceStorageProvider preferenceStorageProvider) {
        m_preferenceLocks = new PrincipalLocks();
        m_preferenceObjectLocks = new PrincipalLocks();
        this.m_provider = preferenceStorageProvider;
    }

    /**
     * Synchronizes the preferences of the TortenexPrincipal input parameter. Returns all preferences that had a timestamp after the one specified by <code>PreferenceDiff.timestamp</code>.
     * All preferences in request.getPreferences() are stored in the database by invoking the preference storage provider.
     *
     * @param principal A TortenexPrincipal
     * @param request The list of modified client preferences
     * @return A list of all modified server preferences that needs to be stored client-side
     * @throws InterruptedException
     */
    public PreferenceDiff synchronizePreferences(UserPrincipalImpl principal, PreferenceDiff request) throws InterruptedException, PreferenceException {
        // The release sits in finally, so an exception from the provider does not leave the
        // principal locked.
        try {
            m_preferenceLocks.acquirePrincipalLock(principal);

            // A malformed request timestamp parses to the epoch, so every modification since then
            // is returned.
            Date lastSync = request.getTimestamp();

            // Do a full synchronize if the provider reports that our baseline timestamp is too old
            boolean fullSync = m_provider.isUserDirty(principal, lastSync);
            // When the provider reports the user dirty, the baseline drops to the epoch and the
            // response is flagged as a full synchronization.
            if (fullSync) {
                lastSync = new Date(0);
            }

            // Get all user preferences modified since our baseline and dump them into a map.
            // This will be used later when we want to calculate the difference between these
            // preferences and the ones the client has modified. The ones that are left in the
            // map after modification are already synchronized with the client and won't have
            // to be sent back during this sync.
            Preference[] modifiedUserPreferences = m_provider.getModifiedUserPreferences(principal, lastSync);
            // Keyed by PreferenceKey, whose equality is textual. If the provider returns two
            // entries for one key, the later one wins.
            HashMap<PreferenceKey, Preference> modifiedUserPreferenceMap = new HashMap<PreferenceKey, Preference>(modifiedUserPreferences.length);
            for (int i = 0; i < modifiedUserPreferences.length; i++) {
                PreferenceKey preferenceKey = modifiedUserPreferences[i].getKey();
                modifiedUserPreferenceMap.put(preferenceKey, modifiedUserPreferences[i]);
            }

            // Get the modified group preferences. No distinction is made between the keys since these
            // can't be modified by the client anyway.
            List<Preference> modifiedGroupPreferences = new ArrayList<Preference>();
            // Group preferences are returned whole, since the client cannot change them and
            // nothing needs subtracting.
            for (Preference p : m_provider.getModifiedGroupPreferences(principal, lastSync)) {
                modifiedGroupPreferences.add(p);
            }

            // Get the preferences modified by the client (the calling application). Set these in
            // the database.
            List<Preference> modifiedClientPreferences = request.getUserPreferences();
            // Each client value is stored before its key is removed from the map. For a key
            // changed on both sides, the client's value wins and the server's value is not sent
            // back.
            for (Preference p : modifiedClientPreferences) {
                m_provider.setPreference(principal, p);
                PreferenceKey preferenceKey = p.getKey();

                // Remove the modified client preference from the map generated above. This will
                // make sure that no changes are echoed back to the client since the client
                // already has them.
                modifiedUserPreferenceMap.remove(preferenceKey);
            }

            // The map now contains all preference changes made on the server side after the client's baseline timestamp,
            // except for changes made by the client itself to the same preference settings. Return these modifications
            // as the result of this synchronization.
            Date thisSync = m_provider.getTimestamp();
            // The provider timestamp is read only after the client's writes are stored.
            PreferenceDiff response = new PreferenceDiff(modifiedUserPreferenceMap.values(), modifiedGroupPreferences, thisSync);
            response.setFullSynchronization(fullSync);
            return response;
        } finally {
            m_preferenceLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * Get the current server side user preference.
     *
     * @param principal A TortenexPrincipal
     * @param preferenceKeys The keys of the preference to get
     * @return The value of the preference
     * @throws InterruptedException
     */
    public Preference[] getPreferenceValues(TortenexPrincipalImpl principal, PreferenceKey[] preferenceKeys) throws InterruptedException, PreferenceException {
        try {
            m_preferenceLocks.acquirePrincipalLock(principal);
            // Reads take the same lock as writes, so a synchronization for this principal cannot
            // interleave with them.
            return m_provider.getPreferences(principal, preferenceKeys);
        } finally {
            m_preferenceLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * Set a the current server side user preference.
     *
     * @param principal A TortenexPrincipal
     * @param preferences The preferences to set
     * @throws InterruptedException
     */
    public void setPreferences(TortenexPrincipalImpl principal, Preference[] preferences) throws InterruptedException, PreferenceException {
        try {
            m_preferenceLocks.acquirePrincipalLock(principal);
            // Writes go in array order, so a later entry with the same key overwrites an earlier
            // one. A provider failure midway leaves the earlier entries stored.
            for (int i = 0; i < preferences.length; i++) {
                m_provider.setPreference(principal, preferences[i]);
            }
        } finally {
            m_preferenceLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * @see PreferenceStorageProvider
     * @param principal A TortenexPrincipal
     * @param request The list of modified client preferences
     * @return A list of all modified server preferences that needs to be stored client-side
     * @throws InterruptedException 
     * @throws PreferenceException 
     */
    public PreferenceObjectDiff synchronizePreferenceObjects(UserPrincipalImpl principal, PreferenceObjectDiff request) throws InterruptedException, PreferenceException {
        try {
            // This uses the preference object lock set, not the one for plain preferences.
            m_preferenceObjectLocks.acquirePrincipalLock(principal);

            Date lastSync = request.getTimestamp();

            // Do a full synchronize if the provider reports that our baseline timestamp is too old
            boolean fullSync = m_provider.isUserDirty(principal, lastSync);
            if (fullSync) {
                lastSync = new Date(0);
            }

            // Get all user preference objects modified since our baseline and dump them into a map.
            // This will be used later when we want to calculate the difference between these
            // preferences and the ones the client has modified. The ones that are left in the
            // map after modification are already synchronized with the client and won't have
            // to be sent back during this sync.
            PreferenceObjectEntry[] modifiedUserPreferenceObjects = m_provider.getModifiedUserPreferenceObjects(principal, lastSync);
            HashMap<PreferenceObjectKey, PreferenceObjectEntry> modifiedUserPreferenceObjectMap = new HashMap<PreferenceObjectKey, PreferenceObjectEntry>(modifiedUserPreferenceObjects.length);
            for (int i = 0; i < modifiedUserPreferenceObjects.length; i++) {
                PreferenceObjectKey preferenceObjectKey = modifiedUserPreferenceObjects[i].getPreferenceObjectKey();
                modifiedUserPreferenceObjectMap.put(preferenceObjectKey, modifiedUserPreferenceObjects[i]);
            }

            // Get the modified group preferences. No distinction is made between the keys since these
            // can't be modified by the client anyway.
            PreferenceObjectEntry[] modifiedGroupPreferenceObjects = m_provider.getModifiedGroupPreferenceObjects(principal, lastSync);

            // Get the preferences modified by the client (the calling application).
            PreferenceObjectEntry[] modifiedClientPreferenceObjects = request.getUserPreferenceObjects();

            // Verify that no preference object owned by another principal is overwritten.
            for (int i = 0; i < modifiedClientPreferenceObjects.length; i++) {
                PreferenceObjectKey key = modifiedClientPreferenceObjects[i].getPreferenceObjectKey();
                // Every client object is checked before any is written, so a rejected request
                // stores none of them.
                if (m_provider.objectExists(key) && !m_provider.isOwnedBy(principal, key)) {
                    String message = "Illegal access to preference object with key " + key.getName() + " attempted by principal " + principal;
                    s_log.error(message);
                    PreferenceException e = new PreferenceException(message);
                    e.setErrorCode(PreferenceException.PREFERENCE_OBJECT_ILLEGAL_ACCESS);
                    e.setPreferenceObjectKey(key);
                    e.setPrincipal(principal);
                    // The exception carries the illegal-access code, the key and the principal;
                    // the error is logged before the throw.
                    throw e;
                }
            }

            // Set the modified preferences in the database.
            for (int i = 0; i < modifiedClientPreferenceObjects.length; i++) {
                m_provider.setPreferenceObject(principal, modifiedClientPreferenceObjects[i]);
                PreferenceObjectKey preferenceObjectKey = modifiedClientPreferenceObjects[i].getPreferenceObjectKey();

                // Remove the modified client preference from the map generated above. This will
                // make sure that no changes are echoed back to the client since the client
                // already has them.
                modifiedUserPreferenceObjectMap.remove(preferenceObjectKey);
            }

            // The map now contains all preference changes made on the server side after the client's baseline timestamp,
            // except for changes made by the client itself to the same preference settings. Return these modifications
            // as the result of this synchronization.

            // Generate diff response
            int arraySize = modifiedUserPreferenceObjectMap.size();
            modifiedUserPreferenceObjects = new PreferenceObjectEntry[arraySize];
            // toArray fills the presized array, so the result has exactly one slot per remaining
            // entry.
            modifiedUserPreferenceObjects = modifiedUserPreferenceObjectMap.values().toArray(modifiedUserPreferenceObjects);

            Date thisSync = m_provider.getTimestamp();
            // Group objects go back unchanged; the diff constructor clones both arrays.
            PreferenceObjectDiff response = new PreferenceObjectDiff(modifiedUserPreferenceObjects, modifiedGroupPreferenceObjects, thisSync);
            response.setFullSynchronization(fullSync);
            return response;
        } finally {
            m_preferenceObjectLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * @see PreferenceStorageProvider
     * @param principal A TortenexPrincipal
     * @return The list of all preference objects
     * @throws InterruptedException
     */
    public PreferenceObjectEntry[] getPreferenceObjects(TortenexPrincipalImpl principal) throws InterruptedException, PreferenceException {
        try {
            m_preferenceObjectLocks.acquirePrincipalLock(principal);
            return m_provider.getPreferenceObjects(principal);
        } finally {
            m_preferenceObjectLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * @see PreferenceStorageProvider
     * @param principal A TortenexPrincipal
     * @param preferenceObjects The preferences objects to set
     * @throws InterruptedException 
     * @throws PreferenceException
     */
    public void setPreferenceObjects(TortenexPrincipalImpl principal, PreferenceObjectEntry[] preferenceObjects) throws InterruptedException, PreferenceException {
        try {
            m_preferenceObjectLocks.acquirePrincipalLock(principal);

            for (int i = 0; i < preferenceObjects.length; i++) {
                PreferenceObjectKey key = preferenceObjects[i].getPreferenceObjectKey();
                // We directly, without synchronization with other principals, check if
                // a preference object already exists with the same name (PO Key)
                // and if so then we check if its owner equals a possible old PO owner.
                // If this isn't the case we abort the attempt to store the PO.
                if (m_provider.objectExists(key) && !m_provider.isOwnedBy(principal, key)) {
                    String message = "Illegal access to preference object with key " + key.getName() + " attempted by principal " + principal;
                    s_log.error(message);
                    PreferenceException e = new PreferenceException(message);
                    e.setErrorCode(PreferenceException.PREFERENCE_OBJECT_ILLEGAL_ACCESS);
                    e.setPreferenceObjectKey(key);
                    e.setPrincipal(principal);
                    throw e;
                }
            }

            // Writes start only after every key has passed the ownership check above.
            for (int i = 0; i < preferenceObjects.length; i++) {
                m_provider.setPreferenceObject(principal, preferenceObjects[i]);
            }
        } finally {
            m_preferenceObjectLocks.releasePrincipalLock(principal);
        }
    }

    /**
     * @see PreferenceStorageProvider
     * @param className
     * @param principal
     * @return the default PreferenceObjectKey for the user on this class, or if no such record exists, for the first found group of the user
     * @throws InterruptedException 
     * @throws PreferenceException 
     */
    public PreferenceObjectKey getDefaultGroupPreferenceObjectForUser(String className, UserPrincipalImpl principal) throws InterruptedException, PreferenceException {
        try {
            m_preferenceObjectLocks.acquirePrincipalLock(principal);
            // Whatever name the provider returns, null included, is wrapped with className into a
            // key.
            String defaultObjectName = m_provider.getDefaultGroupPreferenceObjectForUser(className, principal);
            return new PreferenceObjectKey(className, defaultObjectName);
        } finally {
            m_preferenceObjectLocks.releasePrincipalLock(principal);
        }
    }

}
