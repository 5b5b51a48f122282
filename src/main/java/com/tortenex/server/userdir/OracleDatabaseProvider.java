/*
 * Holds the Oracle-specific SQL behind the user directory: locking users, testing and listing
 * group membership, searching users and groups, and syncing external directory data through three
 * temp tables. Hierarchies are walked with CONNECT BY: upward from a member to every enclosing
 * group, or downward from a group to nested members. Searches wrap the query in a ROWNUM-limited
 * outer select when a positive limit is given, and most name comparisons go through upper() for
 * case-insensitive matching. Methods that receive a Connection use the caller's connection and
 * leave it open; the rest take one from getConnection and close it in their finally block.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Database provider for Oracle.
 *
 */
class OracleDatabaseProvider extends AbstractDatabaseProvider {
	private static final Logger s_log = LogManager.getLogger(OracleDatabaseProvider.class.getName());

	/**
	 * Used by rowAlreadyExists to find where the Oracle error code starts inside a driver message
	 * that may carry other text first.
	 */
	private static final String ORA_ERROR_MARKER = "ORA-";

	/**
	 * The three names passed up become m_usersTempTable, m_groupsTempTable and
	 * m_groupMembersTempTable, which the sync statements and cleanUpTemporaryTables below use.
	 */
	OracleDatabaseProvider(PoolingDataSource dataSource, ConfigurationProperties configProps) {
		super(dataSource, configProps, "USERS_TEMP", "GROUPS_TEMP", "GROUP_MEMBERS_TEMP");
	}

	@Override
	public void lockUser(UserPrincipalImpl user, int lockTime) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = this.getConnection();
			// LOCKED_UNTIL is set to the current UTC time plus lockTime seconds. For example,
			// lockTime 300 locks the user for five minutes, and the search queries report LOCKED =
			// 1 until LOCKED_UNTIL falls behind UTC_TIME.TS.
			stmt = connection.prepareStatement(
					" update USERS set LOCKED_UNTIL =  sys_extract_utc(systimestamp) + NUMTODSINTERVAL(?, 'second' ) where USER_ID = ? ");
			stmt.setInt(1, lockTime);
			stmt.setString(2, user.getGuid().toString());
			stmt.executeUpdate();
			// The connection is committed here because this method owns it, unlike the membership
			// helpers that work on a caller's connection.
			this.commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the locked_until timestamp for user principal " + user, e);
		} finally {
			ConnectionUtil.close(stmt);
			AbstractDatabaseProvider.close(connection);
		}
	}

	/**
	 * Answers whether group lies anywhere below parentGroup, directly or through nested groups, by
	 * listing every ancestor of group and scanning for the parent's id. The caller's connection is
	 * left open.
	 */
	@Override
	protected boolean isGroupMember(Connection connection, GroupPrincipalImpl parentGroup, GroupPrincipalImpl group)
			throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String parentGroupId = parentGroup.getGuid().toString();
			final String groupId = group.getGuid().toString();

			// The query starts from the rows where group is a member and climbs through each
			// enclosing group, so indirect parents are returned as well as direct ones.
			stmt = connection.prepareStatement(GROUPS_FOR_GROUP_EXCLUDING_SELF_AND_EVERYONE);
			stmt.setString(1, groupId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Stops at the first matching ancestor; if none of the rows match, including when
				// group belongs to no group at all, the method falls through to false.
				if (parentGroupId.equals(rs.getString(1))) {
					return true;
				}
			}
		} catch (final SQLException e) {
			throw new DirectoryException("Failed to load group membership associations for group " + group + " from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
		return false;
	}

	/**
	 * Works like isGroupMember but starts from a user, so the ancestor list also includes the
	 * fixed group that GROUPS_FOR_USER adds for users outside the ANONYMOUS domain.
	 */
	@Override
	protected boolean isUserMember(Connection connection, GroupPrincipalImpl parentGroup, UserPrincipalImpl user)
			throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String parentGroupId = parentGroup.getGuid().toString();
			final String userId = user.getGuid().toString();

			stmt = connection.prepareStatement(GROUPS_FOR_USER);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (parentGroupId.equals(rs.getString(1))) {
					return true;
				}
			}
		} catch (final SQLException e) {
			throw new DirectoryException("Failed to load group membership associations for user " + user + " from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
		return false;
	}

	@Override
	public List<GroupPrincipalImpl> getParentGroupsRecursive(TortenexPrincipalImpl principal) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			// Groups start the walk from rows where they are a member group, while any other
			// principal goes through GROUPS_FOR_USER. Each variant has exactly one placeholder,
			// which the shared setString below fills.
			if (principal instanceof GroupPrincipalImpl) {
				// The distinct collapses a group reached through several membership paths into one
				// row.
				stmt = connection.prepareStatement(" select distinct GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED " +
						" from GROUPS " + " where GROUP_ID in " +
						" ( " + " select gm.GROUP_ID " + " from GROUP_MEMBERS gm" + " start with gm.MEMBER_GROUP_ID = ? " +
						" connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID " + " ) ");
			} else {
				stmt = connection.prepareStatement(" select distinct GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED " +
						" from GROUPS " + " where GROUP_ID in " +
						" ( " + GROUPS_FOR_USER + " ) ");
			}
			final String principalId = principal.getGuid().toString();
			stmt.setString(1, principalId);
			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> groups = new ArrayList<>();
			while (rs.next()) {
				groups.add(getGroupPrincipal(rs));
			}
			return groups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	@Override
	public List<HierarchicalGroup> searchGroupsHierarchically(String searchText, int maxResults) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			// The second branch uses UNION ALL, so one group can appear both as a link in a chain
			// and as a 'ROOT' row; the NOT EXISTS keeps only groups with no parent.
			stmt = connection.prepareStatement(" select distinct g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, " +
					" g.EXTERNAL_ID, g.PRIMARY_GROUP_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED, pg.MEMBER_GROUP_ID, pg.MEMBER_GROUP_NAME " +
					"   from GROUPS g, (" + HIERARCHICAL_GROUPS_FOR_GROUP + ") pg " +
					"   where g.GROUP_ID = pg.GROUP_ID " +
					" UNION ALL " +
					" select distinct g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, " +
					" g.EXTERNAL_ID, g.PRIMARY_GROUP_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED, 'ROOT', NULL " +
					"   from GROUPS g " +
					"   where g.GROUP_ID IN " +
					"     (select GROUP_ID from (" + HIERARCHICAL_GROUPS_FOR_GROUP + ")) " +
					"     AND NOT EXISTS " +
					"       (select MEMBER_GROUP_ID from GROUP_MEMBERS " +
					"      where MEMBER_GROUP_ID = g.GROUP_ID) ");

			// HIERARCHICAL_GROUPS_FOR_GROUP has four placeholders (text, limit, text, limit) and
			// is embedded twice, giving eight. The ROWNUM limits cap each inner branch, not the
			// combined result.
			stmt.setNString(1, searchText);
			stmt.setInt(2, maxResults);
			stmt.setNString(3, searchText);
			stmt.setInt(4, maxResults);
			stmt.setNString(5, searchText);
			stmt.setInt(6, maxResults);
			stmt.setNString(7, searchText);
			stmt.setInt(8, maxResults);

			rs = stmt.executeQuery();

			ArrayList<HierarchicalGroup> groups = new ArrayList<>();
			while (rs.next()) {
				groups.add(getHierarchicalGroup(rs));
			}
			return groups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/**
	 * Stamps LAST_MODIFIED_MEMBERSHIP with the current UTC time for every user inside the group,
	 * directly or through nested groups. The update is not committed here; that is left to the
	 * owner of the connection.
	 */
	@Override
	protected void updateLastModifiedMembershipForGroupMembers(Connection connection, GroupPrincipalImpl principal)
			throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			// This walk runs downward: "prior MEMBER_GROUP_ID = GROUP_ID" moves from a group row
			// to that member group's own rows, collecting their MEMBER_USER_IDs along the way.
			stmt = connection.prepareStatement(
					" update USERS " + " set LAST_MODIFIED_MEMBERSHIP = (select TS from UTC_TIME) " + " where USER_ID in " + " (select MEMBER_USER_ID from GROUP_MEMBERS " +
							"  start with GROUP_ID = ? " + "  connect by prior MEMBER_GROUP_ID = GROUP_ID" + ") ");
			stmt.setString(1, principal.getGuid().toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the last modified membership timestamp for group principal " + principal.toString(), e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Copies external id, enabled flag, display name and email from USERS_TEMP onto existing
	 * users, matching on user and domain name regardless of case.
	 */
	@Override
	protected void updateExternalInfoForExistingUsers(Connection connection) throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			// In SQL a != comparison with NULL is never true, so the explicit IS NULL tests are
			// what catch a value appearing or, for EMAIL, disappearing. Rows where nothing changed
			// are left untouched, so rowCount counts only real updates.
			stmt = connection.prepareStatement(" merge " +
					" into USERS u " + " using USERS_TEMP ut " + " on (upper(u.USER_NAME) = upper(ut.USER_NAME) " +
					"     and upper(u.DOMAIN_NAME) = upper(ut.DOMAIN_NAME)) " + " when matched then " +
					" update set u.EXTERNAL_ID = ut.EXTERNAL_ID, u.ENABLED = ut.ENABLED, " + "            u.DISPLAY_NAME = ut.DISPLAY_NAME, u.EMAIL = ut.EMAIL " +
					" where (u.EXTERNAL_ID != ut.EXTERNAL_ID " + "        or u.EXTERNAL_ID is null and ut.EXTERNAL_ID is not null) " +
					" or u.ENABLED != ut.ENABLED " + " or u.DISPLAY_NAME != ut.DISPLAY_NAME " + " or (u.EMAIL != ut.EMAIL " +
					"     or u.EMAIL is null and ut.EMAIL is not null " + "     or u.EMAIL is not null and ut.EMAIL is null)");
			int rowCount = stmt.executeUpdate();
			s_log.debug("Updated external info for #" + rowCount + " existing user principals");
		} catch (SQLException e) {
			throw new DirectoryException("Error updating external info for existing user principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Does for GROUPS from GROUPS_TEMP what updateExternalInfoForExistingUsers does for users,
	 * with CONNECTED in place of ENABLED.
	 */
	@Override
	protected void updateExternalInfoForExistingGroups(Connection connection) throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" merge " +
					" into GROUPS g " + " using GROUPS_TEMP gt " + " on (upper(g.GROUP_NAME) = upper(gt.GROUP_NAME) " +
					"     and upper(g.DOMAIN_NAME) = upper(gt.DOMAIN_NAME)) " + " when matched then " +
					" update set g.EXTERNAL_ID = gt.EXTERNAL_ID, g.CONNECTED = gt.CONNECTED, " + "            g.DISPLAY_NAME = gt.DISPLAY_NAME, g.EMAIL = gt.EMAIL " +
					" where (g.EXTERNAL_ID != gt.EXTERNAL_ID " + "        or g.EXTERNAL_ID is null and gt.EXTERNAL_ID is not null) " +
					" or g.CONNECTED != gt.CONNECTED " + " or g.DISPLAY_NAME != gt.DISPLAY_NAME " + " or (g.EMAIL != gt.EMAIL " +
					"     or g.EMAIL is null and gt.EMAIL is not null " + "     or g.EMAIL is not null and gt.EMAIL is null)");
			int rowCount = stmt.executeUpdate();
			s_log.debug("Updated external info for #" + rowCount + " existing group principals");
		} catch (SQLException e) {
			throw new DirectoryException("Error updating external info for existing group principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	protected void prepareTemporaryTables(Connection connection) {
		// No preparation needed.
	}

	/**
	 * TRUNCATE is DDL in Oracle and commits implicitly, so any work still pending on this
	 * connection is committed as well.
	 */
	@Override
	protected void cleanUpTemporaryTables(Connection connection) throws DirectoryException {
		truncateTable(connection, m_usersTempTable);
		truncateTable(connection, m_groupsTempTable);
		truncateTable(connection, m_groupMembersTempTable);
	}

	private void truncateTable(Connection connection, String table) throws DirectoryException {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// The table name is concatenated because identifiers cannot be bound as parameters. It
			// only ever comes from the three temp table names given to the constructor.
			stmt.execute("truncate table " + table);
		} catch (SQLException e) {
			throw new DirectoryException("Error truncating table " + table, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	protected boolean rowAlreadyExists(SQLException e) {
		String msg = e.getMessage();

		if (s_log.isTraceEnabled()) {
			s_log.trace("Determining whether a row already exists or not based on the following exception: " + msg);
		}

		int s = msg.indexOf(OracleDatabaseProvider.ORA_ERROR_MARKER);

		// When the marker is absent, the whole message is tested, so only a message that itself
		// begins with the code counts.
		if (s >= 0) {
			msg = msg.substring(s, s + 9);
		}

		return msg.startsWith("ORA-00001");
	}

	@Override
	protected List<UserPrincipalImpl> doSearchUsersByUsername(String nameSearchExpression, String domainSearchExpression, int limit, boolean excludeDisabled)
			throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = this.getConnection();

			// A limit of zero or less disables both the ROWNUM cap and the ordering, so results
			// come back unlimited and in no fixed order.
			final boolean shouldLimit = limit > 0;
			final boolean hasDomainExpression = domainSearchExpression != null;

			// Use upper for case insensitive String comparisons.
			String query = (shouldLimit ? " select * from (" : "") + " select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, ENABLED, " +
					" (case when " + "   (LOCKED_UNTIL > (select TS from UTC_TIME)) " + "  then 1 else 0 end) LOCKED, LAST_LOGIN " + " from USERS" +
					" where upper(USER_NAME) like upper(?) escape N'\\' " + (excludeDisabled ? " and ENABLED = 1" : "") +
					(hasDomainExpression ? " and upper(DOMAIN_NAME) like upper(?) escape N'\\' " : "") +
					(shouldLimit ? " order by upper(USER_NAME)) where rownum <= ? " : "");

			stmt = connection.prepareStatement(query);
			// Placeholder positions shift with the optional clauses. With a domain expression and
			// limit 10, for example, index 1 holds the name, 2 the domain and 3 the limit; without
			// a domain the limit moves to index 2.
			int index = 1;
			stmt.setNString(index++, nameSearchExpression);
			if (hasDomainExpression) {
				stmt.setNString(index++, domainSearchExpression);
			}
			if (shouldLimit) {
				stmt.setInt(index++, limit);
			}

			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> users = new ArrayList<>();
			while (rs.next()) {
				users.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return users;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			AbstractDatabaseProvider.close(connection);
		}
	}

	/**
	 * Same limit and escape handling as doSearchUsersByUsername, but matches and sorts on
	 * DISPLAY_NAME and has no domain filter.
	 */
	@Override
	protected List<UserPrincipalImpl> doSearchUsersByDisplayName(String searchExpression, int limit, boolean excludeDisabled) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = this.getConnection();

			final boolean shouldLimit = limit > 0;

			// Use upper for case insensitive String comparisons.
			String query = (shouldLimit ? " select * from (" : "") +
					" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, DISPLAY_NAME, EMAIL, ENABLED, " +
					" (case when (LOCKED_UNTIL > (select TS from UTC_TIME)) then 1 else 0 end) LOCKED, LAST_LOGIN " +
					" from USERS" +
					" where upper(DISPLAY_NAME) like upper(?) escape N'\\' " +
					(excludeDisabled ? " and ENABLED = 1" : "") +
					(shouldLimit ? " order by upper(DISPLAY_NAME)) where rownum <= ? " : "");

			stmt = connection.prepareStatement(query);
			int index = 1;
			stmt.setNString(index++, searchExpression);
			if (shouldLimit) {
				stmt.setInt(index++, limit);
			}

			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> users = new ArrayList<>();
			while (rs.next()) {
				users.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return users;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			AbstractDatabaseProvider.close(connection);
		}
	}

	/**
	 * Searches groups by name and optional domain, with the same ROWNUM wrapping and placeholder
	 * numbering as the user search.
	 */
	@Override
	protected List<GroupPrincipalImpl> getGroupPrincipals(String nameSearchExpression, String domainSearchExpression, int limit) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = this.getConnection();

			final boolean shouldLimit = limit > 0;
			final boolean hasDomainExpression = domainSearchExpression != null;

			// Use upper for case insensitive String comparisons.
			String query = (shouldLimit ? " select * from (" : "") + " select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED " +
					" from GROUPS" + " where upper(GROUP_NAME) like upper(?) escape N'\\' " +
					(hasDomainExpression ? " and upper(DOMAIN_NAME) like upper(?) escape N'\\' " : "") +
					(shouldLimit ? " order by upper(GROUP_NAME)) where rownum <= ? " : "");

			stmt = connection.prepareStatement(query);
			int index = 1;
			stmt.setNString(index++, nameSearchExpression);
			if (hasDomainExpression) {
				stmt.setNString(index++, domainSearchExpression);
			}
			if (shouldLimit) {
				stmt.setInt(index++, limit);
			}

			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> groups = new ArrayList<>();
			while (rs.next()) {
				groups.add(getGroupPrincipal(rs));
			}

			return groups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group principals from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			AbstractDatabaseProvider.close(connection);
		}
	}

	/**
	 * Lists only the direct member groups of group; no CONNECT BY is used here. A null name or
	 * domain expression drops that filter, and the caller's connection stays open.
	 */
	@Override
	protected List<? extends TortenexPrincipalImpl> getGroupMembersForGroup(Connection con, GroupPrincipalImpl group, String nameSearchExpr,
			String domainSearchExpr, int limit) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final boolean shouldLimit = limit > 0;
			final boolean hasNameSearchExpr = nameSearchExpr != null;
			final boolean hasDomainSearchExpr = domainSearchExpr != null;

			final String query = (shouldLimit ? " select * from (" : "") + " select g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, g.EXTERNAL_ID, "
					+ " g.DISPLAY_NAME, g.EMAIL, g.CONNECTED" + " from GROUPS g, GROUP_MEMBERS gm " + " where gm.MEMBER_GROUP_ID = g.GROUP_ID and gm.GROUP_ID = ? "
					+ (hasNameSearchExpr ? " and upper(g.GROUP_NAME) like upper(?) escape N'\\' " : "")
					+ (hasDomainSearchExpr ? " and upper(g.DOMAIN_NAME) like upper(?) escape N'\\' " : "")
					+ (shouldLimit ? " order by upper(g.GROUP_NAME)) where rownum <= ? " : "");

			stmt = con.prepareStatement(query);
			int index = 1;
			// The group id always takes index 1, so the optional name, domain and limit parameters
			// start at index 2.
			stmt.setString(index++, group.getGuid().toString());
			if (hasNameSearchExpr) {
				stmt.setNString(index++, nameSearchExpr);
			}
			if (hasDomainSearchExpr) {
				stmt.setNString(index++, domainSearchExpr);
			}
			if (shouldLimit) {
				stmt.setInt(index++, limit);
			}

			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> members = new ArrayList<>();
			while (rs.next()) {
				members.add(getGroupPrincipal(rs));
			}

			return members;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Lists the direct member users of group, filtered and limited in the same way as
	 * getGroupMembersForGroup.
	 */
	@Override
	protected List<? extends TortenexPrincipalImpl> getUserMembersForGroup(Connection con, GroupPrincipalImpl group, String nameSearchExpr, String domainSearchExpr,
			int limit) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final boolean shouldLimit = limit > 0;
			final boolean hasNameSearchExpr = nameSearchExpr != null;
			final boolean hasDomainSearchExpr = domainSearchExpr != null;

			// Use upper for case insensitive String comparisons.
			final String query = (shouldLimit ? " select * from (" : "") + " select u.USER_ID, u.USER_NAME, u.DOMAIN_NAME, u.EXTERNAL_ID, "
					+ " u.DISPLAY_NAME, u.EMAIL, u.ENABLED, " + " (case when (u.LOCKED_UNTIL > (select TS from UTC_TIME)) "
					+ " then 1 else 0 end), u.LAST_LOGIN " + " from GROUP_MEMBERS gm, USERS u " + " where gm.MEMBER_USER_ID = u.USER_ID and gm.GROUP_ID = ? "
					+ (hasNameSearchExpr ? " and upper(u.USER_NAME) like upper(?) escape N'\\' " : "")
					+ (hasDomainSearchExpr ? " and upper(u.DOMAIN_NAME) like upper(?) escape N'\\' " : "")
					+ (shouldLimit ? " order by upper(u.USER_NAME)) where rownum <= ? " : "");

			stmt = con.prepareStatement(query);
			int index = 1;
			stmt.setString(index++, group.getGuid().toString());
			if (hasNameSearchExpr) {
				stmt.setNString(index++, nameSearchExpr);
			}
			if (hasDomainSearchExpr) {
				stmt.setNString(index++, domainSearchExpr);
			}
			if (shouldLimit) {
				stmt.setInt(index++, limit);
			}

			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> members = new ArrayList<>();
			while (rs.next()) {
				members.add(getUserPrincipal(rs, m_userModificationSupported));
			}

			return members;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Returns the user whose name and domain match ignoring case, or null when none does. If
	 * case-insensitive matching finds several rows, the first one the database returns is used.
	 */
	@Override
	protected UserPrincipalImpl getUserPrincipal(Connection connection, String name, String domainName) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Use upper for case insensitive String comparisons.
			stmt = connection.prepareStatement(" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, ENABLED, " +
					" (case when " + "   (LOCKED_UNTIL > (select TS from UTC_TIME)) " + "  then 1 else 0 end) LOCKED, LAST_LOGIN " + " from USERS" +
					" where upper(USER_NAME) = upper(?) " + " and upper(DOMAIN_NAME) = upper(?) ");

			stmt.setNString(1, name);
			stmt.setNString(2, domainName);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			return getUserPrincipal(rs, m_userModificationSupported);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principal '" + LdapDomainName.format(name, domainName) + "' from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Group counterpart of the user lookup above, returning null when no group matches.
	 */
	@Override
	protected GroupPrincipalImpl getGroupPrincipal(Connection connection, String name, String domainName) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Use upper for case insensitive String comparisons.
			stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED " + " from GROUPS" +
					" where upper(GROUP_NAME) = upper(?) " + " and upper(DOMAIN_NAME) = upper(?) ");

			stmt.setNString(1, name);
			stmt.setNString(2, domainName);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			return getGroupPrincipal(rs);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group principal '" + LdapDomainName.format(name, domainName) + "' from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Inserts groups from the temp table that have no case-insensitive name and domain match in
	 * GROUPS, keeping the GROUP_ID supplied in the temp row.
	 */
	@Override
	protected String getInsertNewGroupsStatement() {
		return "" + " insert into GROUPS " + " (GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED) " +
				" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, CONNECTED " + " from " + m_groupsTempTable + " gt " +
				" where not exists " + " (select 1 from GROUPS g " +
				" where upper(g.GROUP_NAME) = upper(gt.GROUP_NAME) and upper(g.DOMAIN_NAME) = upper(gt.DOMAIN_NAME)) ";
	}

	@Override
	protected String getInsertNewUsersStatement() {
		// New users get null PRIMARY_GROUP_ID, LAST_MODIFIED_MEMBERSHIP, PASSWORD and LAST_LOGIN;
		// only the externally known columns are copied.
		return "" + " insert into USERS " +
				" (USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, PRIMARY_GROUP_ID, " + " LAST_MODIFIED_MEMBERSHIP, PASSWORD, LAST_LOGIN, DISPLAY_NAME, EMAIL, " +
				" ENABLED) " + " select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, null, " + " null, null, null, DISPLAY_NAME, EMAIL, ENABLED " + " from " +
				m_usersTempTable + " ut " + " where not exists " + " (select 1 from USERS u " +
				" where upper(u.USER_NAME) = upper(ut.USER_NAME) and upper(u.DOMAIN_NAME) = upper(ut.DOMAIN_NAME)) ";
	}

	@Override
	protected String getUpdateMembershipsStatement() {
		// Turns the name-based rows of the member temp table into id-based GROUP_MEMBERS rows. The
		// first branch resolves member groups and the second member users, so each inserted row
		// has exactly one of MEMBER_GROUP_ID and MEMBER_USER_ID set. Rows whose names match no
		// existing group or user drop out of the joins, and UNION removes duplicates.
		return "" +
				" insert into GROUP_MEMBERS (GROUP_ID, MEMBER_GROUP_ID, MEMBER_USER_ID) " + "   (select g1.GROUP_ID, g2.GROUP_ID, null from GROUPS g1, GROUPS g2, " +
				m_groupMembersTempTable + " gmt " + "    where upper(g1.GROUP_NAME) = upper(gmt.GROUP_NAME) " +
				"    and upper(g1.DOMAIN_NAME) = upper(gmt.GROUP_DOMAIN_NAME) " +
				"    and upper(gmt.MEMBER_GROUP_NAME) = upper(g2.GROUP_NAME) " +
				"    and upper(gmt.MEMBER_DOMAIN_NAME) = upper(g2.DOMAIN_NAME) " + " union" +
				"   select g1.GROUP_ID, null, u.USER_ID from GROUPS g1, USERS u, " + m_groupMembersTempTable + " gmt " +
				"   where upper(g1.GROUP_NAME) = upper(gmt.GROUP_NAME) " +
				"   and upper(g1.DOMAIN_NAME) = upper(gmt.GROUP_DOMAIN_NAME) " +
				"   and upper(gmt.MEMBER_USER_NAME) = upper(u.USER_NAME) " +
				"   and upper(gmt.MEMBER_DOMAIN_NAME) = upper(u.DOMAIN_NAME)) ";
	}

	@Override
	protected String getDisableMissingUsersStatement(String domainNameVariables) {
		// domainNameVariables is spliced verbatim into the IN list, so the caller must bind any
		// placeholders it contains. The domain test here is case-sensitive, unlike the
		// case-insensitive check against the temp table. Only enabled users are touched.
		return "" + " update USERS " + " set ENABLED = 0 " + " where DOMAIN_NAME in ( " + domainNameVariables + " ) " + " and ENABLED = 1 " +
				" and not exists " + " (select 1 from " + m_usersTempTable + " ut " + "  where upper(ut.USER_NAME) = upper(USERS.USER_NAME) " +
				"  and upper(ut.DOMAIN_NAME) = upper(USERS.DOMAIN_NAME)) ";
	}

	@Override
	protected String getDisconnectMissingGroupsStatement(String domainNameVariables) {
		// Marks connected groups in the listed domains as disconnected when the temp table no
		// longer holds them, splicing domainNameVariables in the same way as
		// getDisableMissingUsersStatement.
		return "" + " update GROUPS " + " set CONNECTED = 0 " + " where DOMAIN_NAME in ( " + domainNameVariables + " ) " + " and CONNECTED = 1 " +
				" and not exists " + " (select 1 from " + m_groupsTempTable + " gt " + "  where upper(gt.GROUP_NAME) = upper(GROUPS.GROUP_NAME) " +
				"  and upper(gt.DOMAIN_NAME) = upper(GROUPS.DOMAIN_NAME)) ";
	}

	@Override
	protected String getResetOldMembershipsStatement() {
		// Deletes every membership row owned by a group that appears in the temp table as
		// connected ('1'), leaving those groups empty so that getUpdateMembershipsStatement can
		// rebuild their rows.
		return "" + " delete from GROUP_MEMBERS where GROUP_ID in " + " (select distinct g.GROUP_ID from GROUPS g, " + m_groupsTempTable + " gt " +
				"  where upper(g.GROUP_NAME) = upper(gt.GROUP_NAME) " + "  and upper(g.DOMAIN_NAME) = upper(gt.DOMAIN_NAME) " + "  and gt.CONNECTED = '1') ";
	}

	/**
	 * Takes one placeholder, the member group id. Starting from rows where that group is a member
	 * and following each parent's own rows upward, it yields every enclosing group id, possibly
	 * more than once when paths overlap.
	 */
	private static final String GROUPS_FOR_GROUP_EXCLUDING_SELF_AND_EVERYONE = " select gm.GROUP_ID " + " from GROUP_MEMBERS gm" +
			" start with gm.MEMBER_GROUP_ID = ? " + " connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";

	// 19e7e430-9997-11da-fbc4-0010ac110215 ServiceType.Anonymous
	private static final String GROUPS_FOR_USER = " select gm.GROUP_ID" +
			"   from GROUP_MEMBERS gm" +
			"   start with exists (select 1 from USERS where USER_ID = ?" +
			"     and (USER_ID = gm.MEMBER_USER_ID" +
			"     or (gm.GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215' and DOMAIN_NAME != N'ANONYMOUS')" +
			"))" +
			"   connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";

	/**
	 * Takes four placeholders: a lower-case LIKE pattern and a row cap for the directly matched
	 * groups, then the same pair for the start set of the upward walk. Each walk row carries the
	 * group reached plus the id and name of the member group it came through.
	 */
	private static final String HIERARCHICAL_GROUPS_FOR_GROUP =
			" select g.GROUP_ID, NULL MEMBER_GROUP_ID, NULL MEMBER_GROUP_NAME" +
					"   from GROUPS g" +
					"   where LOWER(GROUP_NAME) like ?" +
					"     and ROWNUM <= ? " +
					" union all " +
					" select gm.GROUP_ID, gm.MEMBER_GROUP_ID MEMBER_GROUP_ID, g.GROUP_NAME MEMBER_GROUP_NAME" +
					"    from GROUP_MEMBERS gm, groups g where gm.MEMBER_GROUP_ID = g.GROUP_ID" +
					"      start with gm.MEMBER_GROUP_ID IN" +
					"      (select GROUP_ID from GROUPS where LOWER(GROUP_NAME) like ?" +
					"       and ROWNUM <= ?)" +
					"      connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";
}
