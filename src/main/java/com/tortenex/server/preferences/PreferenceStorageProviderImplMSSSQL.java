/*
 * Stores preferences and preference objects in SQL Server, filling in the database-specific hooks
 * of PreferenceStorageProviderImpl. Group lookups use a recursive common table expression: it
 * starts from the user's direct groups, adds the everyone group unless the user is anonymous, then
 * climbs to every group containing a group already found. Inserts take LAST_MODIFIED from the
 * UTC_TIME table and store a value either as escaped text or as binary data. Each method opens its
 * own connection and commits its own writes. It rolls back on failure and closes its resources in
 * finally.
 */
package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class PreferenceStorageProviderImplMSSSQL extends PreferenceStorageProviderImpl {

	/**
	 * Handed to the base class through getBlobThreshold.
	 */
	private static final int BLOB_THRESHOLD = 8000;
	
	/** The logger for this class. */
	private static final Logger s_log = LogManager.getLogger(PreferenceStorageProviderImplMSSSQL.class.getName());

	public PreferenceStorageProviderImplMSSSQL(DataSourceManager dataSource, ConfigurationProperties configurationProperties) throws PreferenceException {
		super(dataSource, configurationProperties);
	}
	
	@Override
	protected int getBlobThreshold() {
		return BLOB_THRESHOLD;
	}
	
	/**
	 * The CTE is joined to PREFERENCE_KEYS and PREFERENCE_VALUES, and all rows go to
	 * extractKeysAndValues together with lastSynchTime; the SQL itself has no time filter. Rows
	 * are sorted by category and name, then by group level, primary flag descending and group
	 * name. For one preference the nearest group therefore comes first, and within a level the
	 * primary group comes first.
	 */
	@Override
	public Preference[] getModifiedGroupPreferencesCore(UserPrincipalImpl principal, Date lastSynchTime) throws PreferenceException {
		s_log.debug("Retrieving all group preferences modified after timestamp " + lastSynchTime + " for user principal " + principal);

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = getConnection();

			// An anonymous principal gets no everyone-group branch, which also drops two bind
			// parameters and shifts the later indexes.
			boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());
			// Anchor rows are the groups the user belongs to directly, at LEVEL 1; ISPRIM is 1
			// when the group is the user's primary group according to USERS.
			String sql = new StringBuilder()
					.append(" with PARENT_GROUPS_4USER_CTE (GROUP_NAME, GROUP_ID, LEVEL, ISPRIM, PRIMARY_GROUP_ID)  as ")
					.append(" ( ")
					.append("    select g.GROUP_NAME, g.GROUP_ID, 1, ")
					.append("      case when ((select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("    from GROUP_MEMBERS gm, GROUPS g ")
					.append("      where gm.MEMBER_USER_ID = ? ")
					.append("      and g.GROUP_ID = gm.GROUP_ID ")
					.toString();
			if (!anonymousUser) {
				// The everyone group enters at LEVEL 999 so it sorts after directly joined groups
				// and their nearby parents; the groups above it continue from 1000.
				sql += new StringBuilder()
					.append("   union all select g.GROUP_NAME, g.GROUP_ID, 999, ")
					.append("      case when ((select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("   from GROUPS g ")
					.append("      where g.GROUP_ID = ? ")
					.toString();
			}
			// Recursive step: each group that contains a group already in the CTE is added one
			// level higher, and ISPRIM marks it when it is the child group's primary group.
			// Because this is union all, a group reachable by two paths appears once per path.
			sql += new StringBuilder()
					.append("    union all ")
					.append("    select g.GROUP_NAME, g.GROUP_ID, LEVEL + 1, ")
					.append("      case when (cte.PRIMARY_GROUP_ID = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("    from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte, GROUPS g ")
					.append("       where gm.MEMBER_GROUP_ID = cte.GROUP_ID ")
					.append("       and g.GROUP_ID = gm.GROUP_ID ")
					.append(" ) ")
					.append(" select pk.CATEGORY_NAME, pk.PREFERENCE_NAME, pk.CLASS_TYPE, ")
					.append("        pv.PREFERENCE_VALUE, pv.PREFERENCE_BLOB_VALUE, pv.LAST_MODIFIED from ")
					.append(" ( select GROUP_NAME, GROUP_ID, LEVEL, ISPRIM, PRIMARY_GROUP_ID from PARENT_GROUPS_4USER_CTE ")
					.append(" ) as x, PREFERENCE_KEYS pk, PREFERENCE_VALUES pv ")
					.append("   where pv.GROUP_ID = x.GROUP_ID and pv.PREFERENCE_ID = pk.PREFERENCE_ID ")
					.append("     order by pk.CATEGORY_NAME, pk.PREFERENCE_NAME, x.LEVEL, ISPRIM desc, x.GROUP_NAME ")
					.toString();
			stmt = conn.prepareStatement(sql);
			// Parameters 1 and 2 are the user GUID for the anchor. For a non-anonymous user, 3 is
			// the GUID again for the everyone row's ISPRIM test and 4 is the everyone group id.
			stmt.setString(1, principal.getGuid().toString());
			stmt.setString(2, principal.getGuid().toString());
			if (!anonymousUser) {
				stmt.setString(3, principal.getGuid().toString());
				stmt.setString(4, getEveryoneGUID());
			}

			rs = stmt.executeQuery();
			return extractKeysAndValues(rs, lastSynchTime);
		}
		catch (SQLException e) {
			String message = "Error retrieving group preferences modified after timestamp " + lastSynchTime +
					" for user principal " + principal;
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}

	/**
	 * This CTE carries only group ids, and the time filter is in SQL. Only objects whose
	 * LAST_MODIFIED is after timestamp and that belong to one of the user's groups are returned,
	 * in no defined order.
	 */
	@Override
	public PreferenceObjectEntry[] getModifiedGroupPreferenceObjectsCore(UserPrincipalImpl principal, Date timestamp) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<PreferenceObjectEntry> list = new ArrayList<PreferenceObjectEntry>();

		try {
			conn = getConnection();

			boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());
			String sql = " with PARENT_GROUPS_4USER_CTE (GROUP_ID)  as ( "
					+ "select gm.GROUP_ID "
					+ "    from GROUP_MEMBERS gm where gm.MEMBER_USER_ID = ? ";
			if (!anonymousUser) {
				// The bound everyone id is cast to char(36) so the union gets a fixed column type
				// for it.
				sql += " union all select cast(? as char(36)) ";
			}
			sql += "    union all "
					+ "    select gm.GROUP_ID "
					+ "    from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte "
					+ "       where gm.MEMBER_GROUP_ID = cte.GROUP_ID "
					+ " )" 
					+ " select CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, OBJECT_BLOB_VALUE, IS_DEFAULT "
					+ " from PREFERENCE_OBJECTS po where po.LAST_MODIFIED > ? and po.GROUP_ID in ( select GROUP_ID from PARENT_GROUPS_4USER_CTE ) ";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, principal.getGuid().toString());
			// Without the everyone parameter the timestamp moves from index 3 to 2; it is bound
			// through the calendar from t_cal.
			if (!anonymousUser) {
				stmt.setString(2, getEveryoneGUID());
				stmt.setTimestamp(3, new Timestamp(timestamp.getTime()), t_cal.get());
			} else {
				stmt.setTimestamp(2, new Timestamp(timestamp.getTime()), t_cal.get());
			}

			rs = stmt.executeQuery();
			PreferenceObjectKey key;
			String escapedValue;
			String unescapedValue;
			PreferenceObjectEntry preferenceObject;
			while (rs.next()) {
				key = new PreferenceObjectKey(rs.getString(1), rs.getString(2));
				escapedValue = rs.getString(3);
				//If there is a value, then get the str contents from the column, otherwise get the value of the blob
				unescapedValue = (escapedValue != null) ? EscapeUtil.unescapeValue(escapedValue) : blobToString(rs.getBlob(4));
				preferenceObject = new PreferenceObjectEntry(key, unescapedValue, rs.getBoolean(5));

				list.add(preferenceObject);
			}

		}
		catch (SQLException e) {
			String message = "Error retrieving modified group preference objects from database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}

		// When no rows match, the result is an empty array, not null.
		return list.toArray(new PreferenceObjectEntry[list.size()]);
	}

	/*
	 * @see com.tortenex.server.preferences.PreferenceStorageProvider#getDefaultGroupPreferenceObjectForUser(java.lang.String, com.tortenex.server.userdir.UserPrincipalImpl)
	 */
	@Override
	public String getDefaultGroupPreferenceObjectForUser(String className, UserPrincipalImpl principal) throws PreferenceException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();

			boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());
			// Builds the same group walk as getModifiedGroupPreferencesCore. It then keeps only
			// default objects of className that have text other than the '#null' marker or a blob
			// value. Ordering by level, primary flag and group name puts the nearest group's
			// default in the first row.
			String sql = new StringBuilder()
					.append(" with PARENT_GROUPS_4USER_CTE (GROUP_NAME, GROUP_ID, LEVEL, ISPRIM, PRIMARY_GROUP_ID)  as ")
					.append(" ( ")
					.append("    select g.GROUP_NAME, g.GROUP_ID, 1, ")
					.append("      case when ((select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("    from GROUP_MEMBERS gm, GROUPS g ")
					.append("      where gm.MEMBER_USER_ID = ? ")
					.append("      and g.GROUP_ID = gm.GROUP_ID ")
					.toString();
			if (!anonymousUser) {
				sql += new StringBuilder()
					.append("   union all select g.GROUP_NAME, g.GROUP_ID, 999, ")
					.append("      case when ((select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("   from GROUPS g ")
					.append("      where g.GROUP_ID = ? ")
					.toString();
			}
			sql += new StringBuilder()
					.append("    union all ")
					.append("    select g.GROUP_NAME, g.GROUP_ID, LEVEL + 1, ")
					.append("      case when (cte.PRIMARY_GROUP_ID = g.GROUP_ID) then 1 else 0 end ISPRIM, ")
					.append("      g.PRIMARY_GROUP_ID ")
					.append("    from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte, GROUPS g ")
					.append("       where gm.MEMBER_GROUP_ID = cte.GROUP_ID ")
					.append("       and g.GROUP_ID = gm.GROUP_ID ")
					.append(" ) ")
					.append(" select po.OBJECT_NAME from ")
					.append(" ( select GROUP_NAME, GROUP_ID, LEVEL, ISPRIM, PRIMARY_GROUP_ID from PARENT_GROUPS_4USER_CTE ")
					.append(" ) as x, PREFERENCE_OBJECTS po ")
					.append("   where po.GROUP_ID = x.GROUP_ID and po.CLASS_NAME = ? ")
					.append("     and po.IS_DEFAULT = \'1\' and (po.OBJECT_VALUE <> '#null' or po.OBJECT_BLOB_VALUE is not null) ")
					.append("     order by x.LEVEL, ISPRIM desc, x.GROUP_NAME ")
					.toString();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, principal.getGuid().toString());
			stmt.setString(2, principal.getGuid().toString());
			// Bind order matches the group preference query, with className added last: index 5
			// normally, index 3 for the anonymous user.
			if (!anonymousUser) {
				stmt.setString(3, principal.getGuid().toString());
				stmt.setString(4, getEveryoneGUID());
				stmt.setString(5, className);
			} else {
				stmt.setString(3, className);
			}

			rs = stmt.executeQuery();
			// Only the first, highest-priority row is read; with no matching default the result is
			// null.
			if (!rs.next()) {
				return null;
			}
			return rs.getString(1);
		}
		catch (SQLException e) {
			String message = "Error retrieving user preference objects from database";
			s_log.error(message, e);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}

	/**
	 * @param preferenceId
	 * @param principal
	 * @param preference
	 * @throws PreferenceException
	 */
	@Override
	protected void addValueAsString(String preferenceId, TortenexPrincipalImpl principal, Preference preference) throws PreferenceException {
		s_log.debug("Adding preference " + preference + " as string for principal " + principal);

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			// groupOrUser supplies the owner column name, which is concatenated into the column
			// list, while the principal's GUID is bound as the last parameter.
			String groupOrUser = groupOrUser(principal);

			// The insert-select reads the time from UTC_TIME in the same statement, so
			// LAST_MODIFIED comes from the database. The modified-since queries compare their
			// timestamp against that column.
			stmt = conn.prepareStatement(
					"insert into PREFERENCE_VALUES (PREFERENCE_ID, PREFERENCE_VALUE, LAST_MODIFIED, " + groupOrUser
							+ ") select ?, ?, (select TS from UTC_TIME), ?");
			stmt.setString(1, preferenceId);
			stmt.setString(2, EscapeUtil.escapeValue(preference.getValue()));
			stmt.setString(3, principal.getGuid().toString());
			stmt.executeUpdate();
			// Committed here; on SQLException the catch rolls back before finally closes the
			// connection.
			conn.commit();
		}
		catch (SQLException e) {
			rollback(conn);
			throw new PreferenceException("Error adding preference " + preference + " as string for principal " + principal, e);
		} finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}
	
	/**
	 * Writes the escaped text to OBJECT_VALUE and leaves OBJECT_BLOB_VALUE unset.
	 * getModifiedGroupPreferenceObjectsCore reads such a row back through
	 * EscapeUtil.unescapeValue.
	 */
	@Override
	protected void addValueAsString(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			String groupOrUser = groupOrUser(principal);

			stmt = conn
				.prepareStatement(
					new StringBuilder()
						.append("insert into PREFERENCE_OBJECTS ")
						.append(" (CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, IS_DEFAULT, LAST_MODIFIED, ")
							.append(groupOrUser).append(") ")
						.append(" select ?, ?, ?, ?, (select TS from UTC_TIME), ?")
						.toString()
				);
			PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
			stmt.setString(1, key.getClassName());
			stmt.setString(2, key.getName());
			stmt.setString(3, EscapeUtil.escapeValue(preferenceObject.getValue()));
			// This is the IS_DEFAULT column that getDefaultGroupPreferenceObjectForUser matches
			// against '1'.
			stmt.setBoolean(4, preferenceObject.getDefault());
			stmt.setString(5, principal.getGuid().toString());
			stmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			String message = "Error adding preference object to database";
			s_log.error(message, e);
			rollback(conn);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}

	/**
	 * Writes the value to OBJECT_BLOB_VALUE through ConnectionUtil.setBinaryStreamFromString and
	 * leaves OBJECT_VALUE unset. Readers that find OBJECT_VALUE null take the blob instead.
	 */
	@Override
	protected void addValueAsBlob(TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject) throws PreferenceException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			String groupOrUser = groupOrUser(principal);

			stmt = conn
				.prepareStatement(
					new StringBuilder()
						.append("insert into PREFERENCE_OBJECTS (CLASS_NAME, OBJECT_NAME, OBJECT_BLOB_VALUE, ")
						.append(" IS_DEFAULT, LAST_MODIFIED, ").append(groupOrUser).append(") ")
						.append("select ?, ?, ?, ?, (select TS from UTC_TIME), ?")
						.toString());
			
			PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
			stmt.setString(1, key.getClassName());
			stmt.setString(2, key.getName());
			ConnectionUtil.setBinaryStreamFromString(3, stmt, preferenceObject.getValue());
			stmt.setBoolean(4, preferenceObject.getDefault());
			stmt.setString(5, principal.getGuid().toString());
			stmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			String message = "Error adding preference object as BLOB to database";
			s_log.error(message, e);
			rollback(conn);
			throw new PreferenceException(message, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}

	/**
	 * Add a preference value as UTF-8 encoded binary data for a principal.
	 * 
	 * @param preferenceId
	 *            the id of the preference key
	 * @param principal
	 *            the principal the preference is for
	 * @param preference
	 *            the preference to set
	 * @throws PreferenceException
	 */
	@Override
	protected void addValueAsBlob(String preferenceId, TortenexPrincipalImpl principal, Preference preference) throws PreferenceException {
		// Guarded so the message is only built when trace logging is on.
		if (s_log.isTraceEnabled()) {
			s_log.trace("Adding preference " + preference + " as BLOB for principal " + principal);
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = getConnection();
			String groupOrUser = groupOrUser(principal);

			stmt = conn.prepareStatement(
					new StringBuilder().append("insert into PREFERENCE_VALUES  (PREFERENCE_ID, PREFERENCE_BLOB_VALUE, LAST_MODIFIED, ").append(
							groupOrUser).append(") ")
							.append(" select ?, ?, (select TS from UTC_TIME), ?")
							.toString());
			stmt.setString(1, preferenceId);
			// Stored as UTF-8 bytes; for example, "é" takes two bytes.
			stmt.setBytes(2, preference.getValue().getBytes("UTF-8"));
			stmt.setString(3, principal.getGuid().toString());
			stmt.executeUpdate();
			
			conn.commit();
		}
		catch (SQLException e) {
			rollback(conn);
			throw new PreferenceException("Error adding preference " + preference + " as BLOB for principal " + principal, e);
		}
		catch (UnsupportedEncodingException e) {
			rollback(conn);
			throw new PreferenceException("Error adding preference " + preference + " as BLOB for principal " + principal, e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, null);
		}
	}
}
