/*
 * Declares the storage operations for preferences and named preference objects. Each can be read
 * or written per principal, or fetched for a user or for that user's groups once changed since a
 * given time. PreferenceStorageProviderFactory picks the implementation by database type. Every
 * operation reports storage failures as PreferenceException.
 */
package com.tortenex.server.preferences;

import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.Date;

public interface PreferenceStorageProvider {
	void setPreference(TortenexPrincipalImpl principal, Preference preference) throws PreferenceException;
	Preference[] getPreferences(TortenexPrincipalImpl principal, PreferenceKey[] keys) throws PreferenceException;
	Preference[] getModifiedUserPreferences(UserPrincipalImpl principal, Date lastSynchTime) throws PreferenceException;
	Preference[] getModifiedGroupPreferences(UserPrincipalImpl principal, Date lastSynchTime) throws PreferenceException;

	void setPreferenceObject(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject) throws PreferenceException;
	PreferenceObjectEntry[] getPreferenceObjects(TortenexPrincipalImpl principal) throws PreferenceException;
	/**
	 * Returns the name of the default object of the given class found through the user's groups,
	 * or null when there is none; the SQL Server version takes the one from the nearest group.
	 */
	String getDefaultGroupPreferenceObjectForUser(String className, UserPrincipalImpl principal) throws PreferenceException;
	PreferenceObjectEntry[] getModifiedUserPreferenceObjects(UserPrincipalImpl principal, Date timeStamp) throws PreferenceException;
	PreferenceObjectEntry[] getModifiedGroupPreferenceObjects(UserPrincipalImpl principal, Date timeStamp) throws PreferenceException;
	/**
	 * isOwnedBy asks about one principal and one key, while objectExists checks the key alone,
	 * whoever stores it.
	 */
	boolean isOwnedBy(TortenexPrincipalImpl principal, PreferenceObjectKey key) throws PreferenceException;
	boolean objectExists(PreferenceObjectKey key) throws PreferenceException;

	Date getTimestamp() throws PreferenceException;
	boolean isUserDirty(UserPrincipalImpl principal, Date value) throws PreferenceException;
}
