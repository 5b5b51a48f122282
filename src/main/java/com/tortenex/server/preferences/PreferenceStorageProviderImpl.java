/*
 * Stores and reads per-user and per-group preferences and named preference objects in a relational
 * database through JDBC. The insert statements, the size threshold and the group queries are left
 * to database-specific subclasses. Each public operation opens its own connection with auto-commit
 * off, runs one or a few prepared statements and commits only on writes, so a multi-step operation
 * such as setPreference runs as several separate transactions. A value sits either escaped in a
 * string column or as bytes in a binary column, chosen by length, and every reader takes the
 * string column when it is non-null. Timestamps go through a per-thread UTC calendar, and full
 * fetches for ANONYMOUS principals can be served from short-lived caches keyed by principal GUID.
 */
package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.GroupPrincipal;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * This is the base class for all database implementations of Preferences.
 */
public abstract class PreferenceStorageProviderImpl implements PreferenceStorageProvider {

	/**
	 * Charset used to encode preference text into bytes in updateValueAsBlob and to decode BLOB
	 * bytes in blobToString; the two sides must agree or non-ASCII text comes back garbled.
	 */
	protected static final String UTF8_ENCODING = "UTF-8";

	private static final String CLASS = PreferenceStorageProviderImpl.class.getName();
	private final static Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * Source of every connection; getConnection turns auto-commit off on each one before handing
	 * it out.
	 */
	private final DataSource m_dataSource;
	/**
	 * The constructor either creates all four caches or sets all four to null, so a null check on
	 * any one of them tells whether caching is on. Entries are keyed by principal GUID and only
	 * hold full results (synch time of epoch 0) for principals in the ANONYMOUS domain.
	 */
	private final ItemCache<Guid, ?, Preference[]> m_groupPreferencesCache;
	private final ItemCache<Guid, ?, Preference[]> m_userPreferencesCache;
	private final ItemCache<Guid, ?, PreferenceObjectEntry[]> m_groupPreferenceObjectsCache;
	private final ItemCache<Guid, ?, PreferenceObjectEntry[]> m_userPreferenceObjectsCache;
	/**
	 * Filled by getEveryoneGUID on its first call and reused afterwards.
	 */
	private String m_everyoneGUID;

	/**
	 * The cache is used only when caching is enabled, the domain name is exactly ANONYMOUS and the
	 * synch time equals epoch 0; any later synch time is an incremental query and goes straight to
	 * getModifiedGroupPreferencesCore. On a miss the database result is stored under the
	 * principal's GUID. On a hit the cached array object itself is returned, so every caller
	 * shares it until the entry expires.
	 */
	@Override
	public Preference[] getModifiedGroupPreferences(UserPrincipalImpl principal, Date lastSynchTime) throws PreferenceException {
		// Anonymous principals get their full group preferences cached.
		if (m_groupPreferencesCache != null
				&& "ANONYMOUS".equals(principal.getDomainName())
				&& lastSynchTime.equals(new Date(0))) {

			Preference[] result = m_groupPreferencesCache.get(principal.getGuid());
			if (result == null) {
				result = getModifiedGroupPreferencesCore(principal, lastSynchTime);
				m_groupPreferencesCache.put(principal.getGuid(), result);
			}
			return result;
		}
		return getModifiedGroupPreferencesCore(principal, lastSynchTime);
	}

	/**
	 * Returns the Group Preferences, when there the last update time was after
	 * <code>lastSynchTime</code>.
	 * 
	 * @param principal
	 *            principal
	 * @param lastSynchTime
	 *            last synch time
	 * @return array of group preferences
	 * @throws PreferenceException
	 *             PreferenceException
	 */
	protected abstract Preference[] getModifiedGroupPreferencesCore(UserPrincipalImpl principal, Date lastSynchTime)
			throws PreferenceException;

	/**
	 * Longest value, counted in Java chars, that still goes into the string column; isBlobSized
	 * sends anything longer to the binary column. Each database subclass supplies its own number.
	 */
	protected abstract int getBlobThreshold();

	/**
	 * Takes the DataSource once, then builds the four caches unless
	 * preferences.cache.web-preferences.enabled is false (default true). All four share the same
	 * absolute and idle expiration settings, each defaulting to 10 seconds.
	 */
	public PreferenceStorageProviderImpl(final DataSourceManager dataSourceManager, final ConfigurationProperties configurationProperties) {
		m_dataSource = dataSourceManager.getDataSource();

		if (configurationProperties.getBoolean("preferences.cache.web-preferences.enabled", Boolean.valueOf(true))) {
			m_groupPreferencesCache = ItemCacheManager.getInstance().createItemCache("group preferences",
					configurationProperties.getInteger("preferences.cache.web-preferences.absolute-expiration-time-seconds", Integer.valueOf(10)).intValue(),
					configurationProperties.getInteger("preferences.cache.web-preferences.idle-expiration-time-seconds", Integer.valueOf(10)).intValue(), false,
					null);
			m_userPreferencesCache = ItemCacheManager.getInstance().createItemCache("user preferences",
					configurationProperties.getInteger("preferences.cache.web-preferences.absolute-expiration-time-seconds", Integer.valueOf(10)).intValue(),
					configurationProperties.getInteger("preferences.cache.web-preferences.idle-expiration-time-seconds", Integer.valueOf(10)).intValue(), false,
					null);
			m_groupPreferenceObjectsCache = ItemCacheManager.getInstance().createItemCache("group preference objects",
					configurationProperties.getInteger("preferences.cache.web-preferences.absolute-expiration-time-seconds", Integer.valueOf(10)).intValue(),
					configurationProperties.getInteger("preferences.cache.web-preferences.idle-expiration-time-seconds", Integer.valueOf(10)).intValue(), false,
					null);
			m_userPreferenceObjectsCache = ItemCacheManager.getInstance().createItemCache("user preference objects",
					configurationProperties.getInteger("preferences.cache.web-preferences.absolute-expiration-time-seconds", Integer.valueOf(10)).intValue(),
					configurationProperties.getInteger("preferences.cache.web-preferences.idle-expiration-time-seconds", Integer.valueOf(10)).intValue(), false,
					null);
		}
		else {
			// The cache fields are final, so the disabled branch must still assign each of them;
			// the accessor methods test for these nulls before touching a cache.
			m_groupPreferencesCache = null;
			m_userPreferencesCache = null;
			m_groupPreferenceObjectsCache = null;
			m_userPreferenceObjectsCache = null;
		}
	}

	/**
	 * Resolves the everyone group's GUID as a string on first use, for subclasses to bind into
	 * SQL; later calls return the stored string without asking PrincipalConstants again.
	 */
	protected String getEveryoneGUID() throws PreferenceException {
		if (m_everyoneGUID == null) {
			m_everyoneGUID = PrincipalConstants.getEveryoneGroup().getGuid().toString();
		}
		return m_everyoneGUID;
	}

	/**
	 * Used inside catch blocks before rethrowing. It accepts a null connection, which occurs when
	 * getConnection itself failed, and it only logs a failed rollback, so the exception the caller
	 * sees stays the original one.
	 */
	protected final void rollback(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		}
		catch (SQLException e) {
			s_log.error("Rollback of failed transaction failed", e);
		}
	}

	/*
	 * Methods to insert/update entries smaller than the specified threshold
	 */

	/**
	 * Whether or not the String value has to be stored as a blob object
	 */
	protected boolean isBlobSized(String value) {
		// Strictly greater: with a threshold of 1000, a 1000-char value stays in the string column
		// and a 1001-char value goes to the BLOB. A null value never counts as blob-sized, so it
		// takes the string path. Length is in UTF-16 units, not encoded bytes.
		return value != null && value.length() > getBlobThreshold();
	}

	/**
	 * DB-2 specific todo: test escaping with MySQL and Oracle
	 */
	protected void updateValueAsBlob(String preferenceId, TortenexPrincipalImpl principal, Preference preference) throws PreferenceException {

		// Overwrites the existing value row for this key and principal with the value's UTF-8
		// bytes. The string column is set to null in the same statement because readers prefer a
		// non-null string column, so an old string left there would hide the new BLOB.
		if (s_log.isTraceEnabled()) {
			s_log.trace("Updating preference " + preference + " as BLOB for principal " + principal);
		}

		// update blob parts
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();

			// GROUP_ID or USER_ID is spliced into the SQL text because a column name cannot be a
			// bind parameter; groupOrUser only ever returns one of those two fixed names.
			final String groupOrUser = groupOrUser(principal);

			// LAST_MODIFIED is taken from the database's UTC_TIME, the same source getTimestamp
			// reads, so later LAST_MODIFIED > ? filters compare times from one clock.
			stmt = conn.prepareStatement("update PREFERENCE_VALUES " + " set PREFERENCE_VALUE = null, "
					+ " PREFERENCE_BLOB_VALUE = ? , LAST_MODIFIED = (select TS from UTC_TIME) " + " where PREFERENCE_ID = ? and " + groupOrUser + " = ?");

			stmt.setBytes(1, preference.getValue().getBytes(UTF8_ENCODING));
			stmt.setString(2, preferenceId);
			stmt.setString(3, principal.getGuid().toString());

			// If no row matches, nothing changes and no error is raised; updateValue reaches this
			// only after valueExists found a row.
			stmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			// SQL and encoding failures are handled alike: roll back, wrap with the preference and
			// principal in the message, and let the finally block release the connection and
			// statement.
			rollback(conn);

			throw new PreferenceException("Error updating preference " + preference + " as BLOB for principal "
					+ principal, e);
		}
		catch (UnsupportedEncodingException e) {
			rollback(conn);

			throw new PreferenceException("Error updating preference " + preference + " as BLOB for principal "
					+ principal, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}

	}

	/**
	 * Inserts a new value row in binary form; addValue calls it when the value exceeds the
	 * threshold, and the statement is left to each database subclass.
	 */
	protected abstract void addValueAsBlob(String preferenceId, TortenexPrincipalImpl principal, Preference preference) throws PreferenceException;

	// DB-2 specific todo: test escaping with MySQL and Oracle
	@Override
	public void setPreference(TortenexPrincipalImpl principal, Preference preference) throws PreferenceException {

		// Resolves or creates the key row, then updates or inserts the value row. Each of these
		// steps runs on its own connection and commits on its own, so if the value write fails
		// after addNewPreferenceKey, the new key row stays in the table.
		if (s_log.isTraceEnabled()) {
			s_log.trace("Setting preference " + preference + " for principal " + principal);
		}

		// for security-audit log
		// do not log the actual prefs as that may reveal secrets
		PreferenceKey preferenceKey = preference.getKey();
		// The audit entry is written before any database work, so it is recorded even when the
		// store later fails.
		if (ActionLog.isCategoryEnabled("admin")) {
			ActionLog.logPreferenceOrPrefObj(principal, "preference", preferenceKey
					.getCategoryName(), preferenceKey.getName());
		}
		// lookup the preference id
		boolean isNew = false;
		String preferenceId = getPreferenceId(preferenceKey);
		// A null id means no key row matches category, name and type. A new id is inserted and
		// marked as new, which lets the condition below skip the valueExists query, since no value
		// row can exist yet for a key that was just created.
		if (preferenceId == null) {
			preferenceId = addNewPreferenceKey(preferenceKey);
			isNew = true;
		}

		// value exists?
		if (!isNew && valueExists(preferenceId, principal)) {
			updateValue(preferenceId, principal, preference);
		}
		else {
			addValue(preferenceId, principal, preference);
		}
	}

	/**
	 * Queries the database for the specified preferenceKey
	 * 
	 * @param preferenceKey
	 *            the preference key
	 * @throws PreferenceException
	 *             if a failure occurs
	 * @return the matching preference ID or {@code null}
	 */
	protected String getPreferenceId(PreferenceKey preferenceKey) throws PreferenceException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			// get preference id
			stmt = conn
					.prepareStatement("select PREFERENCE_ID from PREFERENCE_KEYS "
							+ " where CATEGORY_NAME = ? and PREFERENCE_NAME = ? and CLASS_TYPE = ?");
			// A key is identified by category, name and type name together, so the same name under
			// a different type gets its own id.
			stmt.setString(1, preferenceKey.getCategoryName());
			stmt.setString(2, preferenceKey.getName());
			stmt.setString(3, preferenceKey.getTypeName());
			rs = stmt.executeQuery();
			// Only the first returned row is used; if several rows share the three values, which
			// id comes back is up to the database.
			if (rs.next()) {
				String preferenceId = rs.getString(1);
				if (s_log.isDebugEnabled()) {
					s_log.debug("Found preference id " + preferenceId + " for preference key " + preferenceKey);
				}
				return preferenceId;
			}
		}
		catch (SQLException e) {
			String message = "Error looking up preference id for preference key " + preferenceKey;
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		// Reached only when the query ran and found nothing; SQL errors have already left through
		// the exception.
		if (s_log.isDebugEnabled()) {
			s_log.debug("Could not find any preference id for preference key " + preferenceKey);
		}

		return null;
	}

	/**
	 * Adds the preference key to the database
	 */
	protected String addNewPreferenceKey(PreferenceKey preferenceKey) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		// The id is generated before the try block so it can appear in the error message if the
		// insert fails.
		String preferenceId = new Guid().toString();
		try {
			conn = getConnection();

			// insert the new preference key
			stmt = conn
					.prepareStatement("insert into PREFERENCE_KEYS "
							+ " (PREFERENCE_ID, CATEGORY_NAME, PREFERENCE_NAME, CLASS_TYPE) values (?, ?, ?, ?)");
			stmt.setString(1, preferenceId);
			stmt.setString(2, preferenceKey.getCategoryName());
			stmt.setString(3, preferenceKey.getName());
			stmt.setString(4, preferenceKey.getTypeName());
			// No lookup is done here; setPreference calls this only after getPreferenceId returned
			// null.
			stmt.executeUpdate();
			conn.commit();
			if (s_log.isDebugEnabled()) {
				s_log.debug("Added new preference key " + preferenceKey + " with id " + preferenceId
						+ " to database");
			}
		}
		catch (SQLException e) {
			String message = "Error adding new preference key " + preferenceKey + " with id " + preferenceId
					+ " to database";
			s_log.error(message, e);
			rollback(conn);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}

		return preferenceId;
	}

	protected boolean valueExists(String preferenceId, TortenexPrincipalImpl principal) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			// check the preference value by going thru group or user map
			stmt = conn.prepareStatement("select 1 from PREFERENCE_VALUES where PREFERENCE_ID = ? and "
					+ groupOrUser(principal) + " = ? ");
			stmt.setString(1, preferenceId);
			stmt.setString(2, principal.getGuid().toString());
			rs = stmt.executeQuery();
			// Any matching row counts as existing; the selected constant is never read.
			if (rs.next()) {
				s_log.debug("Principal " + principal + " has a preference value for preference with id " + preferenceId);
				return true;
			}
		}
		catch (SQLException e) {
			String message = "Error looking up preference with id " + preferenceId + " for principal "
					+ principal;
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		if (s_log.isDebugEnabled()) {
			s_log.debug("Principal " + principal + " does not have any preference value for preference with id "
					+ preferenceId);
		}
		return false;
	}

	protected void updateValue(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
			throws PreferenceException {

		// The branch taken here decides which column ends up holding the value, and both update
		// paths clear the other column.
		if (isBlobSized(preference.getValue())) {
			updateValueAsBlob(preferenceId, principal, preference);
		}
		else {
			updateValueAsString(preferenceId, principal, preference);
		}

	}

	/**
	 * DB-2 specific todo: test escaping with MySQL and Oracle
	 */
	protected void updateValueAsString(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
			throws PreferenceException {

		if (s_log.isTraceEnabled()) {
			s_log.trace("Updating preference " + preference + " as string for principal " + principal);
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();

			// value exists
			stmt = conn.prepareStatement("update PREFERENCE_VALUES "
					+ " set PREFERENCE_VALUE = ? , PREFERENCE_BLOB_VALUE = null, LAST_MODIFIED = (select TS from"
					+ " UTC_TIME) " + " where PREFERENCE_ID = ? and " + groupOrUser(principal)
					+ " = ?");

			// The value is stored escaped. Every reader passes a non-null string column through
			// EscapeUtil.unescapeValue, so the escape and unescape calls work as a pair.
			stmt.setString(1, EscapeUtil.escapeValue(preference.getValue()));
			stmt.setString(2, preferenceId);
			stmt.setString(3, principal.getGuid().toString());

			stmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			rollback(conn);
			throw new PreferenceException("Error updating preference " + preference + " as string for principal "
					+ principal, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}

	protected void addValue(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
			throws PreferenceException {

		// Applies the same length rule as updateValue, so the storage column depends only on the
		// value's current length, not on how it was stored before.
		if (isBlobSized(preference.getValue())) {
			addValueAsBlob(preferenceId, principal, preference);
		}
		else {
			addValueAsString(preferenceId, principal, preference);
		}
	}

	/**
	 * Inserts a new value row holding the value in the string column; each database subclass
	 * provides the statement.
	 */
	protected abstract void addValueAsString(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
			throws PreferenceException;

	/**
	 * Names the column that links a value or object row to its principal. GroupPrincipal is tested
	 * first, so a class that is both kinds is treated as a group. Any other principal type raises
	 * IllegalArgumentException, which is unchecked and passes through callers that only catch
	 * SQLException.
	 */
	protected String groupOrUser(TortenexPrincipalImpl principal) {
		if (principal instanceof GroupPrincipal) {
			return "GROUP_ID";
		}
		else if (principal instanceof UserPrincipalImpl) {
			return "USER_ID";
		}
		String message = "Internal error: principal " + principal + " is neither a user nor a group";
		s_log.error(message);
		throw new IllegalArgumentException(message);
	}

	/**
	 * Gets preferences from the DB. Limits the number of uid keys taken to goup them together.
	 */
	@Override
	public Preference[] getPreferences(TortenexPrincipalImpl principal, PreferenceKey[] preferenceKeys)
			throws PreferenceException {
		// Keys are collected in a HashSet and flushed in batches of at most 50 distinct keys, all
		// on one shared connection. For 120 distinct keys the set is flushed at the 50th and 100th
		// key, and the last 20 go out after the loop. Duplicates within one batch collapse in the
		// set, but a key repeated after a flush is queried again, so its preference can appear
		// twice in the result.
		final ArrayList<Preference> result = new ArrayList<Preference>();
		Connection conn = null;
		try {
			conn = getConnection();

			final HashSet<PreferenceKey> chunk = new HashSet<PreferenceKey>();
			for (final PreferenceKey preferenceKey : preferenceKeys) {
				chunk.add(preferenceKey);
				// limit to 50 traversals in one query
				if (chunk.size() >= 50) {
					getPreferenceChunked(conn, principal, chunk, result);
					chunk.clear();
				}
			}
			// Sends the last partial batch; an empty key array issues no query and returns an
			// empty array.
			if (!chunk.isEmpty()) {
				getPreferenceChunked(conn, principal, chunk, result);
			}
		}
		catch (final SQLException e) {
			// Only getConnection can throw SQLException at this level; failures inside a batch
			// already arrive wrapped as PreferenceException.
			s_log.error("Cannot get database connection", e);
			throw new PreferenceException("Cannot get database connection", e);
		}
		finally {
			// This method owns the connection and closes it once after all batches;
			// getPreferenceChunked closes only its own statement and result set.
			ConnectionUtil.close(conn, null, null);
		}

		// Results are ordered by batch and, within a batch, by whatever order the database returns
		// the rows.
		return result.toArray(new Preference[result.size()]);
	}

	/**
	 * Get preference for the passed collection of PreferenceKeys and add to a passed list
	 */
	protected void getPreferenceChunked(final Connection conn, final TortenexPrincipalImpl principal, final HashSet<PreferenceKey> preferenceKeys,
			final ArrayList<Preference> result) throws PreferenceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An empty set would leave no clauses inside the opening parenthesis and produce
			// invalid SQL, so the method returns at once.
			if (preferenceKeys.size() == 0) {
				return;
			}
			final StringBuffer query = new StringBuffer(
					" select pv.PREFERENCE_VALUE, pv.PREFERENCE_BLOB_VALUE ," + " pk.CATEGORY_NAME, pk.PREFERENCE_NAME, pk.CLASS_TYPE "
							+ " from PREFERENCE_VALUES pv, PREFERENCE_KEYS pk where ( ");
			// now add all the preference keys
			for (int i = 0; i < preferenceKeys.size(); i++) {
				// One clause per key, each joining a value row to its key row and fixing category,
				// name and type. The loop only counts, so every clause has the same text.
				query.append("( pv.PREFERENCE_ID = pk.PREFERENCE_ID " +
						" and pk.CATEGORY_NAME = ? and pk.PREFERENCE_NAME = ? and pk.CLASS_TYPE = ? ) OR ");

			}
			// Each clause ends in ") OR ", so removing the last three characters drops the
			// trailing "OR " and leaves the list ending at the last closing parenthesis.
			query.delete(query.length() - 3, query.length());
			query.append(" ) ");
			// The principal filter sits outside the OR group, so it applies to every key in the
			// batch.
			query.append(" and pv." + groupOrUser(principal) + " = ? ");

			stmt = conn.prepareStatement(query.toString());
			// Three parameters per key, bound in the set's iteration order, plus one for the
			// principal; a batch of 50 keys binds 151 parameters. Key order does not matter
			// because all clauses have the same shape.
			int sqlIndex = 1;
			for (final PreferenceKey preferenceKey : preferenceKeys) {
				stmt.setString(sqlIndex++, preferenceKey.getCategoryName());
				stmt.setString(sqlIndex++, preferenceKey.getName());
				stmt.setString(sqlIndex++, preferenceKey.getTypeName());
			}
			stmt.setString(sqlIndex++, principal.getGuid().toString());
			rs = stmt.executeQuery();

			while (rs.next()) {

				// unescape
				final String escapedValue = rs.getString(1);
				// The string column is used when non-null; otherwise the binary column is read and
				// decoded as UTF-8.
				final String preferenceValue = escapedValue != null ? EscapeUtil.unescapeValue(escapedValue)
						: blobToString(rs.getBlob(2));

				final String categoryName = rs.getString(3);
				final String name = rs.getString(4);
				final String typeName = rs.getString(5);

				if (s_log.isTraceEnabled()) {
					s_log.trace("Retrieved preference for: " + principal + " with key: " + categoryName + ", "
							+ name + ", " + typeName + " with value: " + preferenceValue);
				}

				// skip incomplete rows
				if (categoryName == null || name == null || typeName == null || preferenceValue == null) {
					continue;
				}

				// Keys are rebuilt from the row's stored values, not taken from the objects the
				// caller passed in.
				final PreferenceKey preferenceKey = new PreferenceKey(categoryName, name, typeName);
				final Preference preference = new Preference(preferenceKey, preferenceValue);

				if (s_log.isDebugEnabled()) {
					s_log.debug("Found preference " + preference + " for principal " + principal);
				}
				result.add(preference);
			}
		}
		catch (SQLException e) {
			String message = "Error retrieving preference value for for principal " + principal;
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			// Connection passed as null on purpose: the caller reuses it for later batches and
			// closes it itself.
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	@Override
	public boolean isUserDirty(UserPrincipalImpl principal, Date timestamp) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			// A user is dirty when USERS.LAST_MODIFIED_MEMBERSHIP is strictly later than the given
			// time; an equal timestamp counts as not dirty.
			stmt = conn
					.prepareStatement("select 1 from USERS where USER_ID = ? and LAST_MODIFIED_MEMBERSHIP > ? ");
			stmt.setString(1, principal.getGuid().toString());
			// The UTC calendar makes the driver send the instant as UTC wall-clock time, whatever
			// the JVM's default time zone is.
			stmt.setTimestamp(2, new Timestamp(timestamp.getTime()), t_cal.get());
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (s_log.isDebugEnabled()) {
					s_log.debug("User principal " + principal + " is dirty"); 
				}
				return true;
			}
		}
		catch (SQLException e) {
			String message = "Error checking if user principal " + principal + " is dirty";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		if (s_log.isDebugEnabled()) {
			s_log.debug("User principal " + principal + " is not dirty");
		}

		return false;
	}

	/**
	 * Works like getModifiedGroupPreferences but uses the user cache: only a full fetch (epoch 0)
	 * for an ANONYMOUS principal is cached under its GUID, and a hit returns the shared cached
	 * array.
	 */
	@Override
	public Preference[] getModifiedUserPreferences(UserPrincipalImpl principal, Date timestamp)
			throws PreferenceException {
		// Anonymous principals get their full user preferences cached.
		if (m_userPreferencesCache != null
				&& "ANONYMOUS".equals(principal.getDomainName())
				&& timestamp.equals(new Date(0))) {

			Preference[] result = m_userPreferencesCache.get(principal.getGuid());
			if (result == null) {
				result = getModifiedUserPreferencesCore(principal, timestamp);
				m_userPreferencesCache.put(principal.getGuid(), result);
			}
			return result;
		}
		return getModifiedUserPreferencesCore(principal, timestamp);
	}

	/**
	 * Returns only the user's own value rows changed strictly after timestamp, joined to their
	 * keys; group values are not included. With epoch 0 every user row comes back. Unlike
	 * getPreferenceChunked, it keeps rows whatever their key fields contain.
	 */
	private Preference[] getModifiedUserPreferencesCore(UserPrincipalImpl principal, Date timestamp) 
			throws PreferenceException {

		if (s_log.isDebugEnabled()) {
			s_log.debug("Retrieving all user preferences modified after timestamp " + timestamp + " for user principal " + principal);
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Preference> preferenceList = new ArrayList<Preference>();
		try {
			conn = getConnection();
			stmt = conn.prepareStatement("select pk.CATEGORY_NAME, pk.PREFERENCE_NAME,  pk.CLASS_TYPE, pv.PREFERENCE_VALUE, pv.PREFERENCE_BLOB_VALUE  "
					+ "from PREFERENCE_VALUES pv, PREFERENCE_KEYS pk  "
					+ "where pv.PREFERENCE_ID = pk.PREFERENCE_ID and pv.USER_ID = ? and pv.LAST_MODIFIED > ? ");
			stmt.setString(1, principal.getGuid().toString());
			stmt.setTimestamp(2, new Timestamp(timestamp.getTime()), t_cal.get());
			rs = stmt.executeQuery();
			while (rs.next()) {

				final PreferenceKey key = new PreferenceKey(rs.getString(1),rs.getString(2), rs.getString(3));
				// unescape
				final String escapedValue = rs.getString(4);
				final String preferenceValue = escapedValue != null ? EscapeUtil.unescapeValue(escapedValue)
						: blobToString(rs.getBlob(5));
				Preference preference = new Preference(key, preferenceValue);
				// At trace level the whole preference, value included, is logged; at debug level
				// only its key is logged.
				if (s_log.isTraceEnabled()) {
					s_log.trace("...retrieved user preference " + preference);
				} else if (s_log.isDebugEnabled()) {
					s_log.debug("...retrieved user preference " + preference.getKey());
				}
				preferenceList.add(preference);
			}
		}
		catch (SQLException e) {
			String message = "Error retrieving user preferences modified after timestamp " + timestamp + " for user principal " + principal;
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		return preferenceList.toArray(new Preference[preferenceList.size()]);
	}

	@Override
	public Date getTimestamp() throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Reads the database's current UTC time from the same source the update statements
			// write into LAST_MODIFIED, so the result can be compared directly with stored
			// modification times.
			stmt = conn.prepareStatement("select TS from UTC_TIME");
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new Date(rs.getTimestamp(1, t_cal.get()).getTime());
			}
			// An empty result is reported as an error rather than returned as null.
			throw new PreferenceException("No current timestamp returned");
		}
		catch (SQLException e) {
			throw new PreferenceException("Error retrieving the current timestamp", e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}
	// the thead local object is for cached
	// calendar object
	protected final static ThreadLocal<Calendar> t_cal = new ThreadLocal<Calendar>() {

		// Each thread gets its own UTC calendar because Calendar is mutable and not thread-safe;
		// JDBC uses it to convert Timestamps to and from UTC wall-clock values.
		@Override
		protected synchronized Calendar initialValue() {
			return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
	};

	protected Preference[] extractKeysAndValues(ResultSet rs, Date lastSynchTime) throws SQLException,
			PreferenceException {
		// Expects rows whose columns 1 to 3 are category, name and type, 4 and 5 the string and
		// binary value, and 6 the last-modified time, with all rows of one key adjacent. A key is
		// emitted once if any of its rows is newer than lastSynchTime, carrying the first non-null
		// value among its rows. For example, rows A(old, x), A(new, y), B(old) yield only A with
		// value x.
		ArrayList<Preference> res = new ArrayList<Preference>();
		/*
		 * extract keys and latest values. The last modified date for every
		 * pref key id is the max of the last modified date for the every
		 * group in the hierarchy to which the domain user belongs to
		 */
		PreferenceKey oldPreferenceKey = null;
		String bestPrefValue = null;
		PreferenceKey key = null;
		boolean isBranchModified = false;
		while (rs.next()) {
			// if all were null so far, initialize the first one as the starting point
			key = new PreferenceKey(rs.getString(1), rs.getString(2), rs.getString(3));

			// The first row also goes through the else branch below, because key equals the key
			// just stored; checking the same row twice leaves the flag and value unchanged.
			if (oldPreferenceKey == null) {
				oldPreferenceKey = key;
				bestPrefValue = getValueForResultRow(rs);
				isBranchModified = isValueLaterThanSynchTime(false, lastSynchTime, rs);
			}
			// On a key change, the previous key is flushed if any of its rows was newer, then
			// tracking restarts from this row.
			if (!key.equals(oldPreferenceKey)) {
				// so there is a new key for everything in the rs
				// insert new preference
				if (isBranchModified) {
					Preference preference = new Preference(oldPreferenceKey, bestPrefValue);
					res.add(preference);
				}
				// start tracking the new key
				oldPreferenceKey = key;
				bestPrefValue = getValueForResultRow(rs);
				isBranchModified = isValueLaterThanSynchTime(false, lastSynchTime, rs);
			}
			else {
				// Once true, the flag stays true for the rest of this key's rows.
				isBranchModified = isValueLaterThanSynchTime(isBranchModified, lastSynchTime, rs);
				// Filled only while no earlier row of this key gave a value, so the first non-null
				// value wins.
				if (bestPrefValue == null) {
					bestPrefValue = getValueForResultRow(rs);
				}

			}

		}
		// now insert the last seen PreferenceKey
		if (key != null && isBranchModified) {
			// Flushes the final key, for which the loop never sees a key change; key equals
			// oldPreferenceKey at this point.
			Preference preference = new Preference(key, bestPrefValue);
			res.add(preference);
		}
		// An empty result set leaves key null, so an empty array is returned.
		return res.toArray(new Preference[res.size()]);

	}

	protected boolean isValueLaterThanSynchTime(boolean oldValue, Date lastSynchTime, ResultSet rs)
			throws SQLException {
		if (oldValue) { // already found a new branch
			return true;
		}

		// the last modified timestamp is read from field 6
		final Date lastModified = rs.getTimestamp(6, t_cal.get());
		// A missing timestamp counts as modified, so the value is sent rather than dropped.
		if (lastModified == null) {
			// this should never happen
			s_log.warn("Timestamp is null for a preference value");
			return true;
		}

		// Strictly later: a row modified exactly at lastSynchTime counts as already synchronised.
		return lastSynchTime.before(lastModified);
	}

	protected String getValueForResultRow(ResultSet rs) throws SQLException, PreferenceException {
		// use fields 4 and 5 from the row
		final String escapedValue = rs.getString(4);
		// Same string-first rule as the other readers, applied to columns 4 and 5 of the layout
		// that extractKeysAndValues expects.
		return escapedValue != null ? EscapeUtil.unescapeValue(escapedValue) : blobToString(rs.getBlob(5));
	}

	protected static String blobToString(Blob b) throws PreferenceException {

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// pumpAndClose copies the whole stream into memory and closes it; a read failure
				// of either kind becomes a PreferenceException with the same message.
				StreamPumper.pumpAndClose(b.getBinaryStream(), bos);
			}
			catch (IOException e) {
				throw new PreferenceException("Could not read blob", e);
			}
			catch (SQLException e) {
				throw new PreferenceException("Could not read blob", e);
			}
			// Decodes with UTF-8, the charset updateValueAsBlob encodes preference values with.
			return bos.toString(UTF8_ENCODING);
		}
		catch (UnsupportedEncodingException e) {
			throw new PreferenceException("Error reading blob", e);
		}
	}

	// checks whether the preference object is owned by the given group or user
	@Override
	public boolean isOwnedBy(TortenexPrincipalImpl principal, PreferenceObjectKey key) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// check if the object exists
			stmt = conn.prepareStatement("select 1 from PREFERENCE_OBJECTS where CLASS_NAME = ? and OBJECT_NAME = ? and "
					+ groupOrUser(principal) + " = ?");
			// Ownership means a PREFERENCE_OBJECTS row with this class and object name whose
			// GROUP_ID or USER_ID column, depending on principal type, holds this principal's
			// GUID.
			stmt.setString(1, key.getClassName());
			stmt.setString(2, key.getName());
			stmt.setString(3, principal.getGuid().toString());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			return true;
		}
		catch (SQLException e) {
			String message = "Error checking preference object ownership in database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

	}

	@Override
	public boolean objectExists(PreferenceObjectKey key) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Matches a row of any owner, group or user, so a true result only says the class and
			// name pair is already taken.
			stmt = conn.prepareStatement("select 1 from PREFERENCE_OBJECTS where CLASS_NAME = ? and OBJECT_NAME = ?");
			stmt.setString(1, key.getClassName());
			stmt.setString(2, key.getName());
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e) {
			String message = "Error looking up preference object in database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}

	protected void updateValue(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException {
		// Same length rule as for preferences; either update path also rewrites IS_DEFAULT and
		// LAST_MODIFIED.
		if (isBlobSized(preferenceObject.getValue())) {
			updateValueAsBlob(principal, preferenceObject);
		}
		else {
			updateValueAsString(principal, preferenceObject);
		}
	}

	/**
	 * DB-2 specific todo: test escaping with MySQL and Oracle
	 */
	protected void updateValueAsString(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = getConnection();
			// Besides the escaped value, this update rewrites IS_DEFAULT and clears the binary
			// column so that readers pick up the new string.
			stmt = conn.prepareStatement(
					"update PREFERENCE_OBJECTS "
							+ " set OBJECT_VALUE = ? , OBJECT_BLOB_VALUE = null , IS_DEFAULT = ? ,"
							+ " LAST_MODIFIED = (select TS from UTC_TIME) " + " where CLASS_NAME = ? and "
							+ " OBJECT_NAME = ? and " + groupOrUser(principal) + " = ?");
			stmt.setString(1, EscapeUtil.escapeValue(preferenceObject.getValue()));
			stmt.setBoolean(2, preferenceObject.getDefault());
			PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
			stmt.setString(3, key.getClassName());
			stmt.setString(4, key.getName());
			stmt.setString(5, principal.getGuid().toString());

			stmt.executeUpdate();

			conn.commit();
		}
		catch (SQLException e) {
			String message = "Error updating preference object in database";
			s_log.error(message, e);
			rollback(conn);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}

	protected void addValue(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException {

		// New objects are routed by value length in the same way as preferences; both insert paths
		// are database-specific and left abstract.
		if (isBlobSized(preferenceObject.getValue())) {
			addValueAsBlob(principal, preferenceObject);
		}
		else {
			addValueAsString(principal, preferenceObject);
		}
	}

	/**
	 * Inserts a new object row holding the escaped value in the string column.
	 */
	protected abstract void addValueAsString(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException;

	/**
	 * Caches only full fetches (epoch 0) for ANONYMOUS principals in the group object cache, keyed
	 * by GUID. The null check is on the group preference cache, which the constructor creates or
	 * leaves null together with the object caches.
	 */
	@Override
	public PreferenceObjectEntry[] getModifiedGroupPreferenceObjects(UserPrincipalImpl principal, Date timestamp)
			throws PreferenceException {
		// Anonymous principals get their full group preference objects cached.
		if (m_groupPreferencesCache != null
				&& "ANONYMOUS".equals(principal.getDomainName())
				&& timestamp.equals(new Date(0))) {

			PreferenceObjectEntry[] result = m_groupPreferenceObjectsCache.get(principal.getGuid());
			if (result == null) {
				result = getModifiedGroupPreferenceObjectsCore(principal, timestamp);
				m_groupPreferenceObjectsCache.put(principal.getGuid(), result);
			}
			return result;
		}
		return getModifiedGroupPreferenceObjectsCore(principal, timestamp);
	}

	/**
	 * Supplies the group-owned objects changed after timestamp; each database subclass provides
	 * the query.
	 */
	protected abstract PreferenceObjectEntry[] getModifiedGroupPreferenceObjectsCore(UserPrincipalImpl principal, Date timestamp)
			throws PreferenceException;

	/**
	 * Same caching condition as the group variant, storing the result in the user object cache.
	 */
	@Override
	public PreferenceObjectEntry[] getModifiedUserPreferenceObjects(UserPrincipalImpl principal, Date timestamp)
			throws PreferenceException {
		// Anonymous principals get their full user preference objects cached.
		if (m_groupPreferencesCache != null
				&& "ANONYMOUS".equals(principal.getDomainName())
				&& timestamp.equals(new Date(0))) {

			PreferenceObjectEntry[] result = m_userPreferenceObjectsCache.get(principal.getGuid());
			if (result == null) {
				result = getModifiedUserPreferenceObjectsCore(principal, timestamp);
				m_userPreferenceObjectsCache.put(principal.getGuid(), result);
			}
			return result;
		}
		return getModifiedUserPreferenceObjectsCore(principal, timestamp);
	}

	/**
	 * Returns each object row owned directly by the user and changed strictly after timestamp;
	 * epoch 0 returns all of them. IS_DEFAULT is carried into each entry.
	 */
	private PreferenceObjectEntry[] getModifiedUserPreferenceObjectsCore(UserPrincipalImpl principal, Date timestamp)
			throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PreferenceObjectEntry> preferenceObjectList = new ArrayList<PreferenceObjectEntry>();
		try {
			// modified preference object ids for user preference objects
			conn = getConnection();

			stmt = conn
					.prepareStatement("select CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, OBJECT_BLOB_VALUE, IS_DEFAULT "
							+ " from PREFERENCE_OBJECTS where USER_ID = ? and LAST_MODIFIED > ?");

			stmt.setString(1, principal.getGuid().toString());
			stmt.setTimestamp(2, new Timestamp(timestamp.getTime()), t_cal.get());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// class name, object name tuplet is the PK of the row of the
				// pref object
				final PreferenceObjectKey key = new PreferenceObjectKey(rs.getString(1), rs.getString(2));
				final String escapedValue = rs.getString(3);
				// String column first, binary column as the fallback, as for preferences.
				final String unescapedValue = escapedValue != null ? EscapeUtil.unescapeValue(escapedValue)
						: blobToString(rs.getBlob(4));
				final PreferenceObjectEntry preferenceObject = new PreferenceObjectEntry(key, unescapedValue,
						rs.getBoolean(5));
				preferenceObjectList.add(preferenceObject);
			}
		}
		catch (SQLException e) {
			String message = "Error retrieving modified user preference objects from database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		// return all retrieved entries
		return preferenceObjectList.toArray(new PreferenceObjectEntry[preferenceObjectList.size()]);
	}

	/**
	 * DB-2 specific todo: test escaping with MySQL and Oracle
	 */
	protected void updateValueAsBlob(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// update blob parts
			conn = getConnection();
			// Resolved before the statement text is built, because the column name is part of the
			// SQL.
			final String groupOrUser = groupOrUser(principal);
			stmt = conn
					.prepareStatement("update PREFERENCE_OBJECTS "
							+ " set OBJECT_VALUE = null , OBJECT_BLOB_VALUE = ? ,  IS_DEFAULT = ? , LAST_MODIFIED = (select TS from UTC_TIME) "
							+ " where CLASS_NAME = ? and OBJECT_NAME = ? and " + groupOrUser
							+ " = ?");
			// ConnectionUtil binds the value as a binary stream, and the same statement nulls the
			// string column so readers fall back to the blob.
			ConnectionUtil.setBinaryStreamFromString(1, stmt, preferenceObject.getValue());
			stmt.setBoolean(2, preferenceObject.getDefault());

			PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
			stmt.setString(3, key.getClassName());
			stmt.setString(4, key.getName());
			stmt.setString(5, principal.getGuid().toString());

			stmt.executeUpdate();

			// commit the update
			conn.commit();
		}
		catch (SQLException e) {
			String message = "Error updating preference object as BLOB in database";
			s_log.error(message, e);
			rollback(conn);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}

	/**
	 * Inserts a new object row holding the value in binary form; addValue calls it for values over
	 * the threshold.
	 */
	protected abstract void addValueAsBlob(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException;

	protected Connection getConnection() throws SQLException {
		// Every connection comes back with auto-commit off, so writers must commit, and their
		// catch blocks roll back; read-only methods only close the connection.
		Connection con = m_dataSource.getConnection();
		con.setAutoCommit(false);
		return con;
	}

	@Override
	public void setPreferenceObject(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
			throws PreferenceException {

		// Chooses between update, refusal and insert: an object the principal already owns is
		// updated, a name held by another owner is refused, and otherwise a new row is inserted.
		// The checks and the write run on separate connections and transactions.
		PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
		if (s_log.isTraceEnabled()) {
			s_log.trace("Setting preference object " + preferenceObject + " for principal " + principal);
		}

		// for security audit - do not log value as this may contain secrets
		if (ActionLog.isCategoryEnabled("admin")) {
			ActionLog.logPreferenceOrPrefObj(principal, "pref_object", key.getClassName(),
					key.getName());

		}
		// check if the object exists and owned by same group or user
		if (isOwnedBy(principal, key)) {
			updateValue(principal, preferenceObject);
		}
		else {
			// not owned by the same group / user
			// check if it belongs to anyone else
			if (objectExists(key)) {
				final String message = "Illegal access to preference object with key " + key.getName()
						+ " attempted by principal " + principal;
				s_log.error(message);
				final PreferenceException e = new PreferenceException(message);
				// Error code 1, with the key and principal attached, marks an ownership clash and
				// keeps it apart from database failures, which carry no code.
				e.setErrorCode(1);
				e.setPreferenceObjectKey(key);
				e.setPrincipal(principal);

				throw e;
			}
			// Reached only when no row of this class and name exists for any owner.
			addValue(principal, preferenceObject);
		}

	}

	@Override
	public PreferenceObjectEntry[] getPreferenceObjects(TortenexPrincipalImpl principal)
			throws PreferenceException {

		final ArrayList<PreferenceObjectEntry> preferenceObjectList = new ArrayList<PreferenceObjectEntry>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Fetches all objects owned directly by the principal, with no timestamp filter; only
			// the principal's own column is matched.
			stmt = conn
					.prepareStatement("select CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, OBJECT_BLOB_VALUE, IS_DEFAULT "
							+ " from PREFERENCE_OBJECTS where " + groupOrUser(principal) + " = ?");
			stmt.setString(1, principal.getGuid().toString());
			rs = stmt.executeQuery();
			while (rs.next()) {
				final String className = rs.getString(1);
				final String objectName = rs.getString(2);
				final String escapedValue = rs.getString(3);
				final String unescapedValue = escapedValue != null ? EscapeUtil.unescapeValue(escapedValue)
						: blobToString(rs.getBlob(4));
				final boolean isDefault = rs.getBoolean(5);
				final PreferenceObjectKey preferenceObjectKey = new PreferenceObjectKey(className, objectName);
				final PreferenceObjectEntry preferenceObject = new PreferenceObjectEntry(preferenceObjectKey, unescapedValue, isDefault);
				preferenceObjectList.add(preferenceObject);
			}
		}
		catch (SQLException e) {
			final String message = "Error retrieving preference object from database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		return preferenceObjectList.toArray(new PreferenceObjectEntry[preferenceObjectList.size()]);
	}
}
