/*
 * Serves user and group directory data from Microsoft SQL Server tables USERS, GROUPS,
 * GROUP_MEMBERS and UTC_TIME, filling in the database-specific SQL that AbstractDatabaseProvider
 * calls. Read methods build one query each, bind parameters in placeholder order, and map each row
 * through the inherited getUserPrincipal/getGroupPrincipal helpers. Nested membership is resolved
 * in the database with recursive common table expressions prepended to a final select.
 * Synchronization relies on three session temp tables that must be created by
 * prepareTemporaryTables before the update, insert, disable and reset statements run against them,
 * and removed afterwards by cleanUpTemporaryTables. Methods taking a Connection use the caller's
 * connection and leave it open; the others get one from getConnection and close it in finally.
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
 * Class that provides directory service data (i.e. user/group information) from a Microsoft SQL
 * Server database.
 */
class MSSQLDatabaseProvider extends AbstractDatabaseProvider {
	/**
	 * Shared by all instances; the SQL logging in executeStatement, dropTable and rowAlreadyExists
	 * happens at trace level only.
	 */
	private static final Logger s_log = LogManager
			.getLogger(MSSQLDatabaseProvider.class.getName());

	/** The driver-specific violation of constraint duplicate key error code */
	private static final int VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY_ERROR_CODE = 2627;

	/**
	 * The driver-specific error code for inserting a duplicate key row into an object with a
	 * unique index.
	 */
	private static final int CANNOT_INSERT_DUPLICATE_KEY_ROW_ERROR_CODE = 2601;

	/**
	 * SQL fragment for use with database operations where a list of groups, transitively nested to
	 * any depth for the specified group, is required.
	 */
	private static final String GROUPS_FOR_GROUP = " with PARENT_GROUPS_4GRP_CTE (GROUP_ID) as ("
			+ "  select gm.GROUP_ID"
			+ "    from GROUP_MEMBERS gm"
			+ "    where gm.MEMBER_GROUP_ID = ?"
			+ "  union all"
			+ "  select gm.GROUP_ID"
			+ "    from GROUP_MEMBERS gm, PARENT_GROUPS_4GRP_CTE cte"
			+ "    where gm.MEMBER_GROUP_ID = cte.GROUP_ID and gm.MEMBER_USER_ID is null"
			+ "  ) ";

	/**
	 * SQL fragment for use with database operations where a list of groups, transitively nested to
	 * any depth, containing the specified user is required.
	 */
	private static final String GROUPS_FOR_USER = " with PARENT_GROUPS_4USER_CTE as "
			+ " ( "
			+ "  select gm.GROUP_ID from GROUP_MEMBERS gm "
			+ "    inner join USERS u on gm.MEMBER_USER_ID = u.USER_ID "
			+ "    where u.USER_ID = ? "
			+ "  union all "
			+ "  select gm.GROUP_ID from GROUP_MEMBERS gm "
			+ "    inner join USERS u on (gm.GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215' "
			+ "      and u.DOMAIN_NAME != N'ANONYMOUS' and u.USER_ID = ?) "
			+ "  union all "
			+ "  select gm.GROUP_ID from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte "
			+ "    where cte.GROUP_ID = gm.MEMBER_GROUP_ID "
			+ "  ) ";

	/**
	 * Builds the group tree for searchGroupsHierarchically with four placeholders in this order:
	 * TOP count, LIKE pattern, TOP count, LIKE pattern. The first anchor emits, for each
	 * membership whose member group is among the first matching groups, the parent id plus the
	 * member group's id and name. The second anchor emits the matching groups themselves with NULL
	 * member columns. The recursive part climbs from each collected GROUP_ID to the groups
	 * containing it. The search text is bound unchanged as the LIKE pattern against the
	 * lower-cased GROUP_NAME.
	 */
	private static final String HIERARCHICAL_GROUPS_FOR_GROUP = " with HIERARCHICAL_GROUPS_4GRP_CTE (GROUP_ID, MEMBER_GROUP_ID, MEMBER_GROUP_NAME) as ("
			+ " select gm.GROUP_ID, gm.MEMBER_GROUP_ID, g.GROUP_NAME "
			+ "   from GROUP_MEMBERS gm, GROUPS g "
			+ "   where gm.MEMBER_GROUP_ID IN "
			+ "    (select TOP (?) GROUP_ID from GROUPS where LOWER(GROUP_NAME) like (?)) "
			+ "        AND g.GROUP_ID = gm.MEMBER_GROUP_ID "
			+ " union all "
			+ " select TOP (?) g.GROUP_ID, NULL, NULL "
			+ "   from GROUPS g "
			+ "   where LOWER(GROUP_NAME) like (?) "
			+ " union all "
			+ " select gm.GROUP_ID, gm.MEMBER_GROUP_ID, g.GROUP_NAME "
			+ "   from GROUP_MEMBERS gm, HIERARCHICAL_GROUPS_4GRP_CTE cte, GROUPS g "
			+ "   where gm.MEMBER_GROUP_ID = cte.GROUP_ID "
			+ "     and gm.MEMBER_USER_ID is null "
			+ "       and g.GROUP_ID = gm.MEMBER_GROUP_ID " + " ) ";

	/**
	 * Creates a new provider based on the specified database environment and configuration
	 * properties.
	 * 
	 * @param dataSource The pooling data source to use when getting connections to the database.
	 * @param configProps The configuration properties from which provider configuration information
	 *            may be read.
	 */
	MSSQLDatabaseProvider(PoolingDataSource dataSource, ConfigurationProperties configProps) {
		// The three names beginning with '#' become m_usersTempTable, m_groupsTempTable and
		// m_groupMembersTempTable, which every temp-table statement below builds on; in SQL Server
		// a '#' prefix makes them local temporary tables tied to the session.
		super(dataSource, configProps, "#USERS_TEMP", "#GROUPS_TEMP", "#GROUP_MEMBERS_TEMP");
	}

	/** {@inheritDoc} */
	@Override
	public void lockUser(UserPrincipalImpl user, int lockTime) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			// The lock end is computed on the server from UTC, not from the JVM clock: lockTime
			// 300 sets LOCKED_UNTIL five minutes past the current UTC time, and the search queries
			// later report LOCKED as 1 while that time is still ahead of UTC_TIME.TS.
			stmt = connection.prepareStatement(" update USERS set LOCKED_UNTIL = "
					+ " dateadd(second, ?, getutcdate())"
					+ " where USER_ID = ? ");
			stmt.setInt(1, lockTime);
			stmt.setString(2, user.getGuid().toString());
			stmt.executeUpdate();
			// The update runs on a connection obtained here, so it is committed here before the
			// connection is returned in finally.
			commitTransaction(connection);
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to update the locked_until timestamp for user "
					+ "principal " + user, e);
		}
		finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isGroupMember(Connection connection, GroupPrincipalImpl parentGroup,
			GroupPrincipalImpl group) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Both principals must have a GUID; its string form is what the ID columns are
			// compared with.
			String parentGroupId = parentGroup.getGuid().toString();
			String groupId = group.getGuid().toString();

			// The CTE starts from the groups that directly contain groupId and repeatedly adds the
			// groups containing those, following only group-to-group rows. For A containing B
			// containing C, asking whether C is in A yields B, then A, so the outer filter on A
			// finds a row.
			stmt = connection.prepareStatement(GROUPS_FOR_GROUP + " select 1 from "
					+ "PARENT_GROUPS_4GRP_CTE where GROUP_ID = ? ");
			// The first placeholder sits inside the CTE and takes the child group; the second
			// belongs to the appended outer where clause and takes the candidate parent. Swapping
			// them asks the reverse question.
			stmt.setString(1, groupId);
			stmt.setString(2, parentGroupId);

			rs = stmt.executeQuery();
			// Only the existence of a row matters; one row through any nesting path is enough for
			// true.
			return rs.next();
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from "
					+ "database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isUserMember(Connection connection, GroupPrincipalImpl parentGroup,
			UserPrincipalImpl user) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String parentGroupId = parentGroup.getGuid().toString();
			String userId = user.getGuid().toString();

			// The user CTE has three branches: groups listing the user directly, a fixed group id
			// joined in for any user whose DOMAIN_NAME is not N'ANONYMOUS', and a recursive step
			// climbing to the groups that contain each group already found. A membership in the
			// parent at any depth makes the query return a row.
			stmt = connection.prepareStatement(GROUPS_FOR_USER + " select 1 from "
					+ "PARENT_GROUPS_4USER_CTE where GROUP_ID = ? ");
			// The same user id fills both CTE placeholders, the direct-membership branch and the
			// fixed-group branch; the parent id goes last for the outer filter.
			stmt.setString(1, userId);
			stmt.setString(2, userId);
			stmt.setString(3, parentGroupId);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from "
					+ "database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<GroupPrincipalImpl> getParentGroupsRecursive(TortenexPrincipalImpl principal)
			throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();

			// Groups and other principals need different CTEs because a group's parents are found
			// through MEMBER_GROUP_ID and a user's through MEMBER_USER_ID plus the fixed-group
			// branch.
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(GROUPS_FOR_GROUP
						+ " select distinct "
						+ "g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, "
						+ " g.EXTERNAL_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED "
						+ " from GROUPS g "
						+ " where g.GROUP_ID in "
						+ " ( select GROUP_ID from PARENT_GROUPS_4GRP_CTE ) ");
			}
			else {
				// select distinct collapses groups reached by several paths: a user in B and C,
				// both inside A, gets A once.
				stmt = connection.prepareStatement(GROUPS_FOR_USER + " select distinct "
						+ "g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, "
						+ " g.EXTERNAL_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED " + " from GROUPS g "
						+ " where g.GROUP_ID in "
						+ " ( select GROUP_ID from PARENT_GROUPS_4USER_CTE ) ");
			}
			// The group query has one placeholder and the user query two, both taking the
			// principal's own id.
			String principalId = principal.getGuid().toString();
			stmt.setString(1, principalId);
			// Only a UserPrincipalImpl binds the second placeholder, which exists solely in the
			// user query's fixed-group branch.
			if (principal instanceof UserPrincipalImpl) {
				stmt.setString(2, principalId);
			}
			rs = stmt.executeQuery();
			// Rows come back in whatever order the database produces; an empty list means the
			// principal belongs to no group.
			ArrayList<GroupPrincipalImpl> groups = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				groups.add(getGroupPrincipal(rs));
			}
			return groups;
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from "
					+ "database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/**
	 * Returns each matching group and its ancestors as HierarchicalGroup rows, each pairing a
	 * group with a child group id and name; maxResults is passed to both TOP clauses in the CTE
	 * and does not cap the final list.
	 */
	@Override
	public List<HierarchicalGroup> searchGroupsHierarchically(String searchText, int maxResults)
			throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();

			// The first part returns the groups with their members from the CTE, the second part
			// adds the groups that are not members of any group with 'ROOT' as member group id
			stmt = connection.prepareStatement(HIERARCHICAL_GROUPS_FOR_GROUP
					+ " select distinct "
					+ "g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME,  g.EXTERNAL_ID, g.PRIMARY_GROUP_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED"
					+ ", hg.MEMBER_GROUP_ID, hg.MEMBER_GROUP_NAME" + "    from GROUPS g, "
					+ "HIERARCHICAL_GROUPS_4GRP_CTE hg "
					+ "   where g.GROUP_ID = hg.GROUP_ID "

					+ " UNION ALL " + " select distinct "
					+ "g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME,  g.EXTERNAL_ID, g.PRIMARY_GROUP_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED"
					+ ", 'ROOT', NULL" + "    from GROUPS g "
					+ "   where g.GROUP_ID IN "
					+ "     (select GROUP_ID from HIERARCHICAL_GROUPS_4GRP_CTE) "
					+ "     AND NOT EXISTS "
					+ "       (select MEMBER_GROUP_ID from GROUP_MEMBERS "
					+ "        where MEMBER_GROUP_ID = g.GROUP_ID) ");
			// Placeholders follow HIERARCHICAL_GROUPS_FOR_GROUP: TOP and pattern for the
			// membership anchor, then TOP and pattern again for the anchor listing the matching
			// groups themselves.
			stmt.setInt(1, maxResults);
			stmt.setString(2, searchText);
			stmt.setInt(3, maxResults);
			stmt.setString(4, searchText);
			rs = stmt.executeQuery();
			ArrayList<HierarchicalGroup> groups = new ArrayList<HierarchicalGroup>();
			while (rs.next()) {
				// Each row is mapped by getHierarchicalGroup; a group with several children
				// appears once per child, plus a 'ROOT' row when no group contains it.
				groups.add(getHierarchicalGroup(rs));
			}
			return groups;
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from "
					+ "database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void updateLastModifiedMembershipForGroupMembers(Connection connection,
			GroupPrincipalImpl principal) throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			// Walks downward from the given group through nested members and stamps every user
			// reached with the single timestamp in UTC_TIME. For G containing subgroup S
			// containing user U, the CTE yields S, then U, and U's LAST_MODIFIED_MEMBERSHIP
			// changes.
			stmt = connection
					.prepareStatement(" with CHILDREN_GROUPS_4GRP_CTE "
							+ "(MEMBER_GROUP_ID, MEMBER_USER_ID) "
							+ " as ("
							+ "  select gm.MEMBER_GROUP_ID, gm.MEMBER_USER_ID "
							+ " from GROUP_MEMBERS gm "
							+ " where gm.GROUP_ID = ? "
							+ " union all"
							+ "  select gm.MEMBER_GROUP_ID, gm.MEMBER_USER_ID "
							+ " from GROUP_MEMBERS gm, CHILDREN_GROUPS_4GRP_CTE cte "
							+ " where gm.GROUP_ID = cte.MEMBER_GROUP_ID "
							+ " ) "
							+ " update USERS "
							+ " set LAST_MODIFIED_MEMBERSHIP = "
							+ "(select TS from UTC_TIME) "
							+ " where USER_ID in "
							+ " ( select MEMBER_USER_ID from CHILDREN_GROUPS_4GRP_CTE ) ");

			stmt.setString(1, principal.getGuid().toString());
			// Runs on the caller's connection and neither commits nor closes it, so the stamp
			// becomes part of the caller's transaction.
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to update the last modified membership timestamp "
					+ "for group principal " + principal.toString(), e);
		}
		finally {
			ConnectionUtil.close(stmt);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void updateExternalInfoForExistingUsers(Connection connection)
			throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			// Matches stored users to temp rows by USER_NAME and DOMAIN_NAME and rewrites the
			// external attributes only where one differs. The explicit null tests exist because !=
			// against NULL is not true in SQL: a stored EMAIL of NULL and an incoming 'x' would
			// otherwise be skipped. EXTERNAL_ID only needs the stored-side null test because the
			// temp column is declared not null.
			stmt = connection
					.prepareStatement(new StringBuilder()
							.append(" update USERS ")
							.append(" set EXTERNAL_ID = ut.EXTERNAL_ID, ENABLED = ut.ENABLED, ")
							.append("     DISPLAY_NAME = ut.DISPLAY_NAME, EMAIL = ut.EMAIL ")
							.append(" from USERS u ")
							.append(" inner join ").append(m_usersTempTable).append(" ut ")
							.append(" on u.USER_NAME = ut.USER_NAME and u.DOMAIN_NAME = ut.DOMAIN_NAME ")
							.append(" where (u.EXTERNAL_ID != ut.EXTERNAL_ID ")
							.append("        or (u.EXTERNAL_ID is null and ut.EXTERNAL_ID is not null)) ")
							.append(" or u.ENABLED != ut.ENABLED ")
							.append(" or u.DISPLAY_NAME != ut.DISPLAY_NAME ")
							.append(" or (u.EMAIL != ut.EMAIL ")
							.append("     or u.EMAIL is not null and ut.EMAIL is null ")
							.append("     or u.EMAIL is null and ut.EMAIL is not null)")
							.toString());
			// The row count covers only users whose data changed, since unchanged rows are
			// filtered out by the where clause.
			int rowCount = stmt.executeUpdate();
			s_log.debug("Updated external info for #" + rowCount + " existing user principals");
		}
		catch (SQLException e) {
			throw new DirectoryException(
					"Error updating external info for existing user principals", e);
		}
		finally {
			ConnectionUtil.close(stmt);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void updateExternalInfoForExistingGroups(Connection connection)
			throws DirectoryException {
		PreparedStatement stmt = null;
		try {
			// Same scheme as the user update, keyed by GROUP_NAME and DOMAIN_NAME and carrying
			// CONNECTED instead of ENABLED.
			stmt = connection
					.prepareStatement(new StringBuilder()
							.append(" update GROUPS ")
							.append(" set EXTERNAL_ID = gt.EXTERNAL_ID, CONNECTED = gt.CONNECTED, ")
							.append("     DISPLAY_NAME = gt.DISPLAY_NAME, EMAIL = gt.EMAIL ")
							.append(" from GROUPS g ")
							.append(" inner join ").append(m_groupsTempTable).append(" gt ")
							.append(" on g.GROUP_NAME = gt.GROUP_NAME and g.DOMAIN_NAME = gt.DOMAIN_NAME ")
							.append(" where (g.EXTERNAL_ID != gt.EXTERNAL_ID ")
							.append("        or (g.EXTERNAL_ID is null and gt.EXTERNAL_ID is not null)) ")
							.append(" or g.CONNECTED != gt.CONNECTED ")
							.append(" or g.DISPLAY_NAME != gt.DISPLAY_NAME ")
							.append(" or (g.EMAIL != gt.EMAIL ")
							.append("     or g.EMAIL is not null and gt.EMAIL is null ")
							.append("     or g.EMAIL is null and gt.EMAIL is not null)")
							.toString());
			int rowCount = stmt.executeUpdate();
			s_log.debug("Updated external info for #" + rowCount + " existing group principals");
		}
		catch (SQLException e) {
			throw new DirectoryException(
					"Error updating external info for existing group principals", e);
		}
		finally {
			ConnectionUtil.close(stmt);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void prepareTemporaryTables(Connection connection) throws DirectoryException {
		Statement stmt = null;
		try {
			// One Statement is reused for every create; any failure raises DirectoryException and
			// the remaining creates are not attempted.
			stmt = connection.createStatement();

			String createErrorMessage = "Error creating table " + m_usersTempTable;
			// collate database_default gives the text columns the current database's collation
			// rather than tempdb's, so equality joins against USERS and GROUPS compare like
			// collations.
			String tableSql = new StringBuilder()
					.append(" create table \"").append(m_usersTempTable).append("\" ( ")
					.append(" \"USER_ID\" char(36) collate database_default not null, ")
					.append(" \"USER_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"DOMAIN_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"EXTERNAL_ID\" nvarchar(450) collate database_default not null, ")
					.append(" \"DISPLAY_NAME\" nvarchar(450) collate database_default not null, ")
					.append(" \"EMAIL\" nvarchar(450) collate database_default null, ")
					.append(" \"ENABLED\" smallint not null, ")
					.append(" primary key (\"USER_NAME\", \"DOMAIN_NAME\")) ").toString();
			// The primary key on name and domain matches the join key used by the update, insert
			// and disable statements, so a second temp row for the same user is rejected.
			executeStatement(connection, stmt, createErrorMessage, tableSql);

			String createExternalIdErrorMessage = "Error creating index USERS_TEMP_EXTERNAL_ID_INDEX on table "
					+ m_usersTempTable;
			// The unique index also rejects two users with the same EXTERNAL_ID; such an insert
			// fails with one of the duplicate-key codes that rowAlreadyExists recognises.
			String indexSql = " create unique index \"USERS_TEMP_EXTERNAL_ID_INDEX\" on  \""
					+ m_usersTempTable + "\" (\"EXTERNAL_ID\") ";
			executeStatement(connection, stmt, createExternalIdErrorMessage, indexSql);

			String createDomainErrorMessage = "Error creating index USERS_TEMP_DOMAIN_NAME_INDEX on table "
					+ m_usersTempTable;
			String domainIndexSql = " create index \"USERS_TEMP_DOMAIN_NAME_INDEX\" on  \""
					+ m_usersTempTable + "\" (\"DOMAIN_NAME\") ";
			executeStatement(connection, stmt, createDomainErrorMessage, domainIndexSql);

			String createEnabledErrorMessage = "Error creating index USERS_TEMP_ENABLED_INDEX on table "
					+ m_usersTempTable;
			String enabledIndexSql = " create index \"USERS_TEMP_ENABLED_INDEX\" on  \""
					+ m_usersTempTable + "\" (\"ENABLED\") ";
			executeStatement(connection, stmt, createEnabledErrorMessage, enabledIndexSql);

			String createGroupsTempTable = "Error creating table " + m_groupsTempTable;
			String groupTableSql = new StringBuilder()
					.append(" create table \"").append(m_groupsTempTable).append("\" ( ")
					.append(" \"GROUP_ID\" char(36) collate database_default not null, ")
					.append(" \"GROUP_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"DOMAIN_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"EXTERNAL_ID\" nvarchar(450) collate database_default not null, ")
					.append(" \"DISPLAY_NAME\" nvarchar(450) collate database_default not null, ")
					.append(" \"EMAIL\" nvarchar(450) collate database_default null, ")
					.append(" \"CONNECTED\" smallint not null, ")
					.append(" primary key (\"GROUP_NAME\", \"DOMAIN_NAME\")) ").toString();
			// Mirrors the users table, with CONNECTED in place of ENABLED and GROUP_NAME plus
			// DOMAIN_NAME as the key.
			executeStatement(connection, stmt, createGroupsTempTable, groupTableSql);

			String createExternalIdGroupErrorMessage = "Error creating index GROUPS_TEMP_EXTERNAL_ID_INDEX on table "
					+ m_groupsTempTable;
			String groupIndexSql = " create unique index \"GROUPS_TEMP_EXTERNAL_ID_INDEX\" on  \""
					+ m_groupsTempTable + "\" (\"EXTERNAL_ID\") ";
			executeStatement(connection, stmt, createExternalIdGroupErrorMessage, groupIndexSql);

			String createDomainErrorGroupMessage = "Error creating index GROUPS_TEMP_DOMAIN_NAME_INDEX on table "
					+ m_groupsTempTable;
			String domainIndexForGroupSql = " create index \"GROUPS_TEMP_DOMAIN_NAME_INDEX\" on  \""
					+ m_groupsTempTable + "\" (\"DOMAIN_NAME\") ";
			executeStatement(connection, stmt, createDomainErrorGroupMessage,
					domainIndexForGroupSql);

			String createGroupsErrorMessage = "Error creating index GROUPS_TEMP_CONNECTED_INDEX on table "
					+ m_groupsTempTable;
			String groupsIndexSql = " create index \"GROUPS_TEMP_CONNECTED_INDEX\" on  \""
					+ m_groupsTempTable + "\" (\"CONNECTED\") ";
			executeStatement(connection, stmt, createGroupsErrorMessage, groupsIndexSql);

			String createGroupMembersErrorMessage = "Error creating table "
					+ m_groupMembersTempTable;
			// Each row names a parent group and one member by name; MEMBER_USER_NAME and
			// MEMBER_GROUP_NAME are nullable, and getUpdateMembershipsStatement resolves a row as
			// a group member or a user member depending on which name matches an existing row.
			String groupMembersSql = new StringBuilder()
					.append(" create table \"").append(m_groupMembersTempTable).append("\" ( ")
					.append(" \"GROUP_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"GROUP_DOMAIN_NAME\" nvarchar(200) collate database_default not null, ")
					.append(" \"MEMBER_USER_NAME\" nvarchar(200) collate database_default null, ")
					.append(" \"MEMBER_GROUP_NAME\" nvarchar(200) collate database_default null, ")
					.append(" \"MEMBER_DOMAIN_NAME\" nvarchar(200) collate database_default not null) ")
					.toString();
			executeStatement(connection, stmt, createGroupMembersErrorMessage, groupMembersSql);

			String createGroupMembersIndexErrorMessage = "Error creating index GROUP_MEMBERS_TEMP_INDEX on table "
					+ m_groupMembersTempTable;
			// Covering all five columns makes an identical membership row a duplicate-key error,
			// which rowAlreadyExists can classify.
			String groupMembersIndexSql = new StringBuilder()
					.append(" create unique index \"GROUP_MEMBERS_TEMP_INDEX\" on \"")
					.append(m_groupMembersTempTable)
					.append("\" ")
					.append(" (\"GROUP_NAME\", \"GROUP_DOMAIN_NAME\", ")
					.append(" \"MEMBER_USER_NAME\", \"MEMBER_GROUP_NAME\" , \"MEMBER_DOMAIN_NAME\") ")
					.toString();
			executeStatement(connection, stmt, createGroupMembersIndexErrorMessage,
					groupMembersIndexSql);
		}
		catch (SQLException e) {
			throw new DirectoryException("Error creating statement", e);
		}
		finally {
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Logs the trimmed SQL at trace level, then executes it, replacing a SQLException with a
	 * DirectoryException carrying the caller's step-specific message.
	 */
	private void executeStatement(Connection connection, Statement stmt, String errorMessage,
			String command) throws DirectoryException {
		try {
			s_log.trace("Executing SQL statement on connection " + connection.toString() + ":\n"
					+ command.trim());
			stmt.execute(command);
		}
		catch (SQLException e) {
			throw new DirectoryException(errorMessage, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void cleanUpTemporaryTables(Connection connection) throws DirectoryException {
		s_log.trace("Dropping temporary tables for connection " + connection.toString());
		Statement stmt = null;
		try {
			// The tables are dropped users, groups, members; if one drop throws, the tables after
			// it are left in place.
			stmt = connection.createStatement();
			dropTable(connection, stmt, m_usersTempTable);
			dropTable(connection, stmt, m_groupsTempTable);
			dropTable(connection, stmt, m_groupMembersTempTable);
		}
		catch (SQLException e) {
			throw new DirectoryException("Error creating statement", e);
		}
		finally {
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Builds the command from the table name as held in the field and wraps any failure in a
	 * DirectoryException naming that table.
	 */
	private void dropTable(Connection connection, Statement stmt, String table)
			throws DirectoryException {
		try {
			s_log.trace("Executing SQL statement on connection " + connection.toString()
					+ ":\ndrop table " + table);
			stmt.execute("drop table " + table);
		}
		catch (SQLException e) {
			throw new DirectoryException("Error dropping table " + table, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean rowAlreadyExists(SQLException e) {
		// The message is read only for trace logging; the decision uses the error code alone.
		String msg = e.getMessage();
		int errorCode = e.getErrorCode();

		if (s_log.isTraceEnabled()) {
			s_log
					.trace("Determining whether a row already exists or not based on the following "
							+ "exception: "
							+ msg
							+ " and error code "
							+ errorCode);
		}

		// True for either duplicate-key code, so callers can treat an insert of an existing row as
		// already present rather than as a failure.
		return (errorCode == VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY_ERROR_CODE
				|| errorCode == CANNOT_INSERT_DUPLICATE_KEY_ROW_ERROR_CODE);
	}

	/** {@inheritDoc} */
	@Override
	protected List<UserPrincipalImpl> doSearchUsersByUsername(String nameSearchExpression,
			String domainSearchExpression, int limit, boolean excludeDisabled)
			throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			// A limit of zero or below means no top clause and no ordering; limit 50 produces
			// "select top 50 ..." and orders by USER_NAME, so the cap keeps the alphabetically
			// first names.
			boolean shouldLimit = limit > 0;
			boolean hasDomainExpression = domainSearchExpression != null;

			// LOCKED is computed per row by comparing LOCKED_UNTIL with UTC_TIME.TS, giving 1
			// while a lock set by lockUser is still running. The escape clause makes a backslash
			// in the bound expression match a literal '%' or '_'.
			stmt = connection
					.prepareStatement(new StringBuilder()
							.append(" select ")
							.append(shouldLimit ? ("top " + limit + " ") : "")
							.append("USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, ")
							.append(" DISPLAY_NAME, EMAIL, ENABLED, ")
							.append(" (case when ")
							.append("   (LOCKED_UNTIL > (select TS from UTC_TIME)) ")
							.append("  then 1 else 0 end) LOCKED, LAST_LOGIN ")
							.append(" from USERS where ")
							.append("USER_NAME like ? escape N'\\' ")
							.append(excludeDisabled ? " and ENABLED = 1" : "")
							.append(hasDomainExpression ? " and DOMAIN_NAME like ? escape N'\\' "
									: "")
							.append(shouldLimit ? " order by USER_NAME" : "").toString());

			// Name and domain are bound as national strings to match the nvarchar columns; the
			// domain placeholder exists only when a domain expression was given, so it is always
			// index 2.
			stmt.setNString(1, nameSearchExpression);
			if (hasDomainExpression) {
				stmt.setNString(2, domainSearchExpression);
			}

			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> users = new ArrayList<UserPrincipalImpl>();
			while (rs.next()) {
				// m_userModificationSupported is passed through to each built principal.
				users.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return users;
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<UserPrincipalImpl> doSearchUsersByDisplayName(String searchExpression,
			int limit, boolean excludeDisabled) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			boolean shouldLimit = limit > 0;

			// Same shape as the username search, filtering and ordering on DISPLAY_NAME with a
			// single placeholder.
			stmt = connection
					.prepareStatement(new StringBuilder()
							.append(" select ")
							.append(shouldLimit ? ("top " + limit + " ") : "")
							.append("USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, DISPLAY_NAME, EMAIL, ENABLED, ")
							.append(" (case when (LOCKED_UNTIL > (select TS from UTC_TIME)) then 1 else 0 end) LOCKED, LAST_LOGIN ")
							.append(" from USERS where DISPLAY_NAME like ? escape N'\\' ")
							.append(excludeDisabled ? " and ENABLED = 1" : "")
							.append(shouldLimit ? " order by DISPLAY_NAME" : "").toString());

			stmt.setNString(1, searchExpression);

			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> users = new ArrayList<UserPrincipalImpl>();
			while (rs.next()) {
				users.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return users;
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<GroupPrincipalImpl> getGroupPrincipals(String nameSearchExpression,
			String domainSearchExpression, int limit) throws DirectoryException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			boolean shouldLimit = limit > 0;
			boolean hasDomainExpression = domainSearchExpression != null;

			// Searches groups by name, and by domain when given, with the same limit and escape
			// rules as the user searches.
			stmt = connection
					.prepareStatement(new StringBuilder()
							.append(" select ")
							.append(shouldLimit ? ("top " + limit + " ") : "")
							.append("GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, ")
							.append(" DISPLAY_NAME, EMAIL, CONNECTED ")
							.append(" from GROUPS where GROUP_NAME like ? escape N'\\' ")
							.append(hasDomainExpression ? " and DOMAIN_NAME like ? escape N'\\' "
									: "")
							.append(shouldLimit ? " order by GROUP_NAME" : "").toString());

			stmt.setNString(1, nameSearchExpression);
			if (hasDomainExpression) {
				stmt.setNString(2, domainSearchExpression);
			}

			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> groups = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				groups.add(getGroupPrincipal(rs));
			}
			return groups;
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group principals from database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<? extends TortenexPrincipalImpl> getGroupMembersForGroup(Connection con,
			GroupPrincipalImpl group,
			String nameSearchExpr,
			String domainSearchExpr,
			int limit) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			boolean shouldLimit = limit > 0;
			boolean hasNameSearchExpr = nameSearchExpr != null;
			boolean hasDomainSearchExpr = domainSearchExpr != null;

			// Lists only the direct child groups of the given group; nested members are not
			// followed.
			stmt = con.prepareStatement(new StringBuilder()
					.append(" select ")
					.append(shouldLimit ? ("top " + limit + " ") : "")
					.append(" g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, g.EXTERNAL_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED ")
					.append(" from GROUPS g, GROUP_MEMBERS gm where gm.MEMBER_GROUP_ID = g.GROUP_ID and gm.GROUP_ID = ? ")
					.append(hasNameSearchExpr ? " and g.GROUP_NAME like ? escape N'\\' " : "")
					.append(hasDomainSearchExpr ? " and g.DOMAIN_NAME like ? escape N'\\' " : "")
					.append(shouldLimit ? " order by g.GROUP_NAME" : "").toString());
			// The counter keeps placeholders contiguous when filters are omitted: with no name
			// filter but a domain filter, the domain binds at 2 instead of 3.
			int index = 1;
			stmt.setString(index++, group.getGuid().toString());
			if (hasNameSearchExpr) {
				stmt.setNString(index++, nameSearchExpr);
			}

			if (hasDomainSearchExpr) {
				stmt.setNString(index++, domainSearchExpr);
			}

			rs = stmt.executeQuery();

			ArrayList<GroupPrincipalImpl> members = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				members.add(getGroupPrincipal(rs));
			}
			return members;
		}
		catch (SQLException e) {
			throw new DirectoryException(
					"Failed to load group membership associations from the database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<? extends TortenexPrincipalImpl> getUserMembersForGroup(Connection con,
			GroupPrincipalImpl group,
			String nameSearchExpr,
			String domainSearchExpr,
			int limit) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			boolean shouldLimit = limit > 0;
			boolean hasNameSearchExpr = nameSearchExpr != null;
			boolean hasDomainSearchExpr = domainSearchExpr != null;

			// Returns only users listed directly in the group, in the same column order as the
			// other user queries, including the computed lock flag.
			stmt = con.prepareStatement(new StringBuilder()
					.append(" select ")
					.append(shouldLimit ? ("top " + limit + " ") : "")
					.append(" u.USER_ID, u.USER_NAME, u.DOMAIN_NAME, u.EXTERNAL_ID, ")
					.append("u.DISPLAY_NAME, u.EMAIL, u.ENABLED, ")
					.append(" (case when (u.LOCKED_UNTIL > (select TS from UTC_TIME)) ")
					.append("then 1 else 0 end), u.LAST_LOGIN ")
					.append(" from GROUP_MEMBERS gm, USERS u ")
					.append("where gm.MEMBER_USER_ID = u.USER_ID and gm.GROUP_ID = ? ")
					.append(hasNameSearchExpr ? " and u.USER_NAME like ? escape N'\\' " : "")
					.append(hasDomainSearchExpr ? " and u.DOMAIN_NAME like ? escape N'\\' " : "")
					.append(shouldLimit ? " order by u.USER_NAME" : "").toString());

			// Group id first, then the optional name and domain filters at the next free
			// positions.
			int index = 1;
			stmt.setString(index++, group.getGuid().toString());
			if (hasNameSearchExpr) {
				stmt.setNString(index++, nameSearchExpr);
			}
			if (hasDomainSearchExpr) {
				stmt.setNString(index++, domainSearchExpr);
			}
			rs = stmt.executeQuery();

			ArrayList<UserPrincipalImpl> members = new ArrayList<UserPrincipalImpl>();
			while (rs.next()) {
				members.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return members;
		}
		catch (SQLException e) {
			throw new DirectoryException(
					"Failed to load group membership associations from the database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected UserPrincipalImpl getUserPrincipal(Connection connection, String name,
			String domainName) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Exact lookup by name and domain, no wildcard handling.
			stmt = connection
					.prepareStatement(" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
							+ "DISPLAY_NAME, EMAIL, ENABLED,  (case when "
							+ "   (LOCKED_UNTIL > (select TS from UTC_TIME)) "
							+ "  then 1 else 0 end) LOCKED, LAST_LOGIN "
							+ " from USERS where USER_NAME = ? and DOMAIN_NAME = ? ");

			stmt.setNString(1, name);
			stmt.setNString(2, domainName);
			rs = stmt.executeQuery();

			// No matching row gives null rather than an exception; if several rows match, only the
			// first is used.
			if (!rs.next()) {
				return null;
			}

			return getUserPrincipal(rs, m_userModificationSupported);
		}
		catch (SQLException e) {
			// LdapDomainName.format combines name and domain for the error text only.
			throw new DirectoryException("Failed to load user principal '"
					+ LdapDomainName.format(name, domainName) + "' from the database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected GroupPrincipalImpl getGroupPrincipal(Connection connection, String name,
			String domainName) throws DirectoryException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Exact lookup for a group, returning null when absent and the first row otherwise.
			stmt = connection
					.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, "
							+ " DISPLAY_NAME, EMAIL, CONNECTED "
							+ " from GROUPS where GROUP_NAME = ? and DOMAIN_NAME = ? ");

			stmt.setNString(1, name);
			stmt.setNString(2, domainName);
			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return getGroupPrincipal(rs);
		}
		catch (SQLException e) {
			throw new DirectoryException("Failed to load group principal '"
					+ LdapDomainName.format(name, domainName) + "' from the database", e);
		}
		finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Get the statement for inserting new groups into the groups table.
	 * 
	 * @return The database-specific statement for inserting new groups into the groups table.
	 */
	@Override
	protected String getInsertNewGroupsStatement() {
		// Copies temp-table groups whose name and domain pair is not yet in GROUPS, keeping the
		// GROUP_ID prepared in the temp row; existing groups are left to
		// updateExternalInfoForExistingGroups.
		return new StringBuilder()
				.append(" insert into GROUPS ")
				.append(" (GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, ")
				.append(" DISPLAY_NAME, EMAIL, CONNECTED) ")
				.append(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, ")
				.append(" DISPLAY_NAME, EMAIL, CONNECTED ")
				.append(" from ").append(m_groupsTempTable).append(" gt ")
				.append(" where not exists ")
				.append(" (select 1 from GROUPS g ")
				.append(" where g.GROUP_NAME = gt.GROUP_NAME and g.DOMAIN_NAME = gt.DOMAIN_NAME) ")
				.toString();
	}

	/**
	 * Get the statement for inserting new users into the users table.
	 * 
	 * @return The database-specific statement for inserting new users into the users table.
	 */
	@Override
	protected String getInsertNewUsersStatement() {
		// New users keep the temp table's USER_ID and start with null primary group, membership
		// timestamp, password and last login.
		return new StringBuilder()
				.append(" insert into USERS ")
				.append(" (USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, PRIMARY_GROUP_ID, ")
				.append(" LAST_MODIFIED_MEMBERSHIP, PASSWORD, LAST_LOGIN, DISPLAY_NAME, EMAIL, ")
				.append(" ENABLED) ")
				.append(" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, null, ")
				.append(" null, null, null, DISPLAY_NAME, EMAIL, ENABLED ")
				.append(" from ").append(m_usersTempTable).append(" ut ")
				.append(" where not exists ")
				.append(" (select 1 from USERS u ")
				.append(" where u.USER_NAME = ut.USER_NAME and u.DOMAIN_NAME = ut.DOMAIN_NAME) ")
				.toString();
	}

	/**
	 * Get the statement for updating the group membership table.
	 * 
	 * @return The database-specific statement for updating the group membership table.
	 */
	@Override
	protected String getUpdateMembershipsStatement() {
		// Turns name-based temp rows into id-based GROUP_MEMBERS rows: the first branch joins the
		// member name against GROUPS for group-in-group rows, the second against USERS for user
		// rows. A row whose names match no existing principal produces nothing, and union removes
		// duplicates between the branches.
		return new StringBuilder()
				.append(" insert into GROUP_MEMBERS (GROUP_ID, MEMBER_GROUP_ID, MEMBER_USER_ID) ")
				.append("   (select g1.GROUP_ID, g2.GROUP_ID, null from GROUPS g1, GROUPS g2, ")
				.append(m_groupMembersTempTable)
				.append(" gmt ")
				.append("    where g1.GROUP_NAME = gmt.GROUP_NAME and g1.DOMAIN_NAME = gmt.GROUP_DOMAIN_NAME ")
				.append("    and gmt.MEMBER_GROUP_NAME = g2.GROUP_NAME and gmt.MEMBER_DOMAIN_NAME = g2.DOMAIN_NAME ")
				.append(" union")
				.append("   select g1.GROUP_ID, null, u.USER_ID from GROUPS g1, USERS u, ")
				.append(m_groupMembersTempTable)
				.append(" gmt ")
				.append("   where g1.GROUP_NAME = gmt.GROUP_NAME and g1.DOMAIN_NAME = gmt.GROUP_DOMAIN_NAME ")
				.append("   and gmt.MEMBER_USER_NAME = u.USER_NAME and gmt.MEMBER_DOMAIN_NAME = u.DOMAIN_NAME) ")
				.toString();
	}

	@Override
	protected String getDisableMissingUsersStatement(String domainNameVariables) {
		// Disables users still enabled in the listed domains who are missing from the temp table;
		// users of other domains are untouched. The argument is inserted verbatim inside in ( ),
		// so any placeholders it holds must be bound by the caller.
		return new StringBuilder().append(" update USERS ")
				.append(" set ENABLED = 0 ")
				.append(" where DOMAIN_NAME in ( ").append(domainNameVariables).append(" ) ")
				.append(" and ENABLED = 1 ")
				.append(" and not exists ")
				.append(" (select 1 from ").append(m_usersTempTable).append(" ut ")
				.append("  where ut.USER_NAME = USERS.USER_NAME ")
				.append("  and ut.DOMAIN_NAME = USERS.DOMAIN_NAME) ")
				.toString();
	}

	@Override
	protected String getDisconnectMissingGroupsStatement(String domainNameVariables) {
		// Marks groups as not connected when they are connected in the listed domains but absent
		// from the temp table, with the same verbatim handling of the domain list.
		return new StringBuilder().append(" update GROUPS ")
				.append(" set CONNECTED = 0 ")
				.append(" where DOMAIN_NAME in ( ").append(domainNameVariables).append(" ) ")
				.append(" and CONNECTED = 1 ")
				.append(" and not exists ")
				.append(" (select 1 from ").append(m_groupsTempTable).append(" gt ")
				.append("  where gt.GROUP_NAME = GROUPS.GROUP_NAME ")
				.append("  and gt.DOMAIN_NAME = GROUPS.DOMAIN_NAME) ")
				.toString();
	}

	@Override
	protected String getResetOldMembershipsStatement() {
		// Removes every membership row whose parent is a group present in the temp table with
		// CONNECTED = '1'; rows where such a group is only the member are kept.
		return new StringBuilder()
				.append(" delete from GROUP_MEMBERS where GROUP_ID in ")
				.append(" (select distinct g.GROUP_ID from GROUPS g, ").append(m_groupsTempTable)
				.append(" gt ")
				.append("  where g.GROUP_NAME = gt.GROUP_NAME ")
				.append("  and g.DOMAIN_NAME = gt.DOMAIN_NAME ")
				.append("  and gt.CONNECTED = '1') ")
				.toString();
	}
}
