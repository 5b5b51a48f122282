package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.jaas.dblogin.DBUserPrincipal;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.server.userdir.ldap.LdapAccount;
import com.tortenex.server.userdir.ldap.LdapDirectory;
import com.tortenex.server.userdir.ldap.LdapGroup;
import com.tortenex.server.userdir.ldap.LdapUser;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.timing.Timer;

import java.security.NoSuchAlgorithmException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/** The abstract database provider, with generic SQL. */
abstract class AbstractDatabaseProvider implements DatabaseProvider {
	private static final Logger s_log = LogManager.getLogger(AbstractDatabaseProvider.class.getName());

	/** The default update batch size. */
	private static final int DEFAULT_BATCH_SIZE = 100;

	/** UTC calendar */
	protected static final ThreadLocal<Calendar> t_cal = ThreadLocal.withInitial(() -> Calendar.getInstance(TimeZone.getTimeZone("UTC")));

	/** The set of fixed admins. */
	private HashSet<DBUserPrincipal> m_fixedAdminUsers;

	/** The name of the temporary table used to store LDAP users. */
	protected final String m_usersTempTable;

	/** The name of the temporary table used to store LDAP groups. */
	protected final String m_groupsTempTable;
	
	/** The name of the temporary table used to store LDAP group members. */
	protected final String m_groupMembersTempTable;

	/** Is user modification supported? */
	protected final boolean m_userModificationSupported;

	/** The pooling data source. */
	private final PoolingDataSource m_dataSource;

	/** The update batch size. */
	private final int m_batchSize;

	/** Whether domains are collapsed. */
	private final boolean m_collapseDomains;
	
	/** Whether safe synchronization is used. */
	private final boolean m_safeSynchronization;
	
	/** Whether to parse search expressions into a user name and a domain name. */
	private final boolean m_parseSearchExpressions;

	/**
	 * Creates an abstract database provider.
	 * 
	 * @param dataSource the pooling data source to use
	 * @param configProps the configuration properties
	 * @param usersTempTable the name of the temporary table to use for users
	 * @param groupsTempTable the name of the temporary table to use for groups
	 * @param groupMembersTempTable the name of the temporary table to use for group members
	 */
	protected AbstractDatabaseProvider(PoolingDataSource dataSource, ConfigurationProperties configProps,
			String usersTempTable, String groupsTempTable, String groupMembersTempTable) {

		m_dataSource = dataSource;
		// The batch size must be positive. Every batching loop tests size % m_batchSize, which
		// throws ArithmeticException for zero.
		m_batchSize = configProps.getInteger("user-directory.database.update-batch-size", DEFAULT_BATCH_SIZE);
		m_collapseDomains = configProps.getBoolean("user-directory.collapse-domains", false);
		m_safeSynchronization = configProps.getBoolean("user-directory.safe-synchronization", false);
		m_parseSearchExpressions = configProps.getBoolean("security.parse-user-and-domain-name", true);
		m_usersTempTable = usersTempTable;
		m_groupsTempTable = groupsTempTable;
		m_groupMembersTempTable = groupMembersTempTable;
		// User modification is supported only when the configured provider is DATABASE. This feeds
		// the fixed flag of every user that is read.
		m_userModificationSupported = configProps.getValue("user-directory.provider", UserDirectoryMode.class,
				UserDirectoryMode.DATABASE) == UserDirectoryMode.DATABASE;
		List<String> fixed = configProps.getValues("user-directory.fixed-admins.user", String.class);
		m_fixedAdminUsers = new HashSet<DBUserPrincipal>();
		String defaultDomainName = configProps.getString("security.default-domain", "TORTENEX");
		for (String userName : fixed) {
			// An entry without a parsable domain part is taken whole as the user name in the
			// default domain: "admin" becomes admin in TORTENEX unless another default is
			// configured.
			CompositeName compositeName = LdapDomainName.parseUserAndDomainName(userName);
			if (compositeName == null) {
				m_fixedAdminUsers.add(new DBUserPrincipal(userName, defaultDomainName));
			} else {
				m_fixedAdminUsers.add(new DBUserPrincipal(compositeName.getName(), compositeName.getDomainName()));
			}
		}
		if (s_log.isDebugEnabled()) {
			s_log.debug("The following fixed admins are defined: " + m_fixedAdminUsers);
		}
	}

	@Override
	public TortenexPrincipalImpl getPrincipal(Guid guid) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			// Users are looked up first. Only a GUID with no USERS row is then tried in GROUPS, on
			// the same connection.
			UserPrincipalImpl user = getUserPrincipal(connection, guid);
			return (user != null ? user : getGroupPrincipal(connection, guid));
		} finally {
			close(connection);
		}
	}

	@Override
	public UserPrincipalImpl getUserPrincipal(Guid guid) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getUserPrincipal(connection, guid);
		} finally {
			close(connection);
		}
	}

	@Override
	public GroupPrincipalImpl getGroupPrincipal(Guid guid) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getGroupPrincipal(connection, guid);
		} finally {
			close(connection);
		}
	}

	@Override
	public UserPrincipalImpl getUserPrincipal(String name, String domainName) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getUserPrincipal(connection, name, domainName);
		} finally {
			close(connection);
		}
	}

	@Override
	public GroupPrincipalImpl getGroupPrincipal(String name, String domainName) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getGroupPrincipal(connection, name, domainName);
		} finally {
			close(connection);
		}
	}

	/**
	 * Returns the user principal with the specified name and domain name.
	 * 
	 * @param connection the database connection to use
	 * @param name the name of the principal to return
	 * @param domainName the domain name of the principal to return
	 * @return the user principal with the specified name and domain name
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract UserPrincipalImpl getUserPrincipal(Connection connection, String name, String domainName)
			throws DirectoryException;

	/**
	 * Returns the user principal with the specified GUID.
	 * 
	 * @param connection the database connection to use
	 * @param guid the GUID of the principal to return
	 * @return the user principal with the specified GUID
	 * @throws DirectoryException if something goes wrong
	 */
	private UserPrincipalImpl getUserPrincipal(Connection connection, Guid guid) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// LOCKED is 1 only while LOCKED_UNTIL lies after UTC_TIME. A NULL LOCKED_UNTIL
			// compares as unknown and gives 0, which is how unlockUser unlocks.
			stmt = connection.prepareStatement(" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, ENABLED,  (case when " + "   (LOCKED_UNTIL > (select TS from UTC_TIME))" + "   then 1 else 0 end) LOCKED, LAST_LOGIN  "
					+ "from USERS where USER_ID = ? ");
			stmt.setString(1, guid.toString());
			rs = stmt.executeQuery();
			if (!rs.next()) {	// Not found
				return null;
			}
			return getUserPrincipal(rs, m_userModificationSupported);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principal '" + guid + "' from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Returns the group principal with the specified name and domain name.
	 * 
	 * @param connection the database connection to use
	 * @param name the name of the principal to return
	 * @param domainName the domain name of the principal to return
	 * @return the group principal with the specified name and domain name
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract GroupPrincipalImpl getGroupPrincipal(Connection connection, String name, String domainName)
			throws DirectoryException;

	/**
	 * Returns the group principal with the specified GUID.
	 * 
	 * @param connection the database connection to use
	 * @param guid the GUID of the principal to return
	 * @return the group principal with the specified GUID
	 * @throws DirectoryException if something goes wrong
	 */
	private GroupPrincipalImpl getGroupPrincipal(Connection connection, Guid guid) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, CONNECTED  from GROUPS where GROUP_ID = ? ");
			stmt.setString(1, guid.toString());
			rs = stmt.executeQuery();
			if (!rs.next()) {	// Not found
				return null;
			}
			return getGroupPrincipal(rs);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group principal '" + guid + "' from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public List<UserPrincipalImpl> getUserPrincipals(boolean excludeAnonymousUsers) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			String query = " select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, ENABLED,  (case when " + "   (LOCKED_UNTIL > (select TS from UTC_TIME))" + "   then 1 else 0 end) LOCKED, LAST_LOGIN  "
					+ "from USERS ";
			// SQL != never matches NULL, so rows with a NULL DOMAIN_NAME are left out as well as
			// ANONYMOUS ones.
			if (excludeAnonymousUsers) {
				query += " where DOMAIN_NAME != ? ";
			}
			stmt = connection.prepareStatement(query);
			if (excludeAnonymousUsers) {
				stmt.setString(1, "ANONYMOUS");
			}
			rs = stmt.executeQuery();
			ArrayList<UserPrincipalImpl> users = new ArrayList<UserPrincipalImpl>();
			while (rs.next()) {
				users.add(getUserPrincipal(rs, m_userModificationSupported));
			}
			return users;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	@Override
	public List<GroupPrincipalImpl> getGroupPrincipals() throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, CONNECTED  from GROUPS ");
			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> groups = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				groups.add(getGroupPrincipal(rs));
			}
			return groups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group principals from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
			close(connection);
		}
	}

	@Override
	public List<UserPrincipalImpl> searchUsersByUsername(String searchExpression, int limit, boolean excludeDisabled)
			throws DirectoryException {

		CompositeName parsedExpression = null;
		// When parsing is off or the expression has no domain part, the whole expression matches
		// user names and null is passed as the domain expression.
		if (m_parseSearchExpressions) {
			parsedExpression = LdapDomainName.parseUserAndDomainNameUsingCurrentStyle(searchExpression);
		}
		if (parsedExpression == null) {
			return doSearchUsersByUsername(convertToDatabaseExpression(searchExpression), null, limit, excludeDisabled);
		} else {
			return doSearchUsersByUsername(convertToDatabaseExpression(parsedExpression.getName()),
					convertToDatabaseExpression(parsedExpression.getDomainName()), limit, excludeDisabled);
		}
	}

	@Override
	public List<UserPrincipalImpl> searchUsersByDisplayName(String searchExpression, int limit, boolean excludeDisabled)
			throws DirectoryException {

		return doSearchUsersByDisplayName(convertToDatabaseExpression(searchExpression), limit, excludeDisabled);
	}

	/**
	 * Searches user accounts matching the specified search expression and returns a list of matching user
	 * accounts.
	 * 
	 * @param name the search expression matching name of user accounts
	 * @param domainName the domain name matching expression of user accounts
	 * @param limit the maximum number of user accounts to find
	 * @param excludeDisabled <code>true</code> if disabled user accounts should be excluded from the search
	 * @return the list of user accounts matching the specified search expression
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract List<UserPrincipalImpl> doSearchUsersByUsername(String name, String domainName, int limit,
			boolean excludeDisabled) throws DirectoryException;

	/**
	 * Searches user accounts matching the specified search expression and returns a list of matching user
	 * accounts.
	 * 
	 * @param displayName the search expression matching display name of user accounts
	 * @param limit the maximum number of user accounts to find
	 * @param excludeDisabled <code>true</code> if disabled user accounts should be excluded from the search
	 * @return the list of user accounts matching the specified search expression
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract List<UserPrincipalImpl> doSearchUsersByDisplayName(String displayName, int limit,
			boolean excludeDisabled) throws DirectoryException;

	@Override
	public List<GroupPrincipalImpl> getGroupPrincipals(String searchExpression, int limit)
			throws DirectoryException {

		CompositeName parsedExpression = null;
		if (m_parseSearchExpressions) {
			parsedExpression = LdapDomainName.parseUserAndDomainNameUsingCurrentStyle(searchExpression);
		}
		if (parsedExpression == null) {
			return getGroupPrincipals(convertToDatabaseExpression(searchExpression), null, limit);
		} else {
			return getGroupPrincipals(convertToDatabaseExpression(parsedExpression.getName()),
					convertToDatabaseExpression(parsedExpression.getDomainName()), limit);
		}
	}

	/**
	 * Returns all groups matching the specified name and domain name up to the specified limit.
	 * 
	 * @param name The name to find groups with.
	 * @param domainName The domain name to find groups with.
	 * @param limit The maximum number of groups to return.
	 * @return The groups.
	 * @throws DirectoryException If something goes wrong.
	 */
	protected abstract List<GroupPrincipalImpl> getGroupPrincipals(String name, String domainName, int limit)
			throws DirectoryException;

	/*
	 * Converts the expression to a form suitable for querying the database. The backslash '\' escapes the '%' and
	 * '_' literals and is used as an escape character itself. The '*' and '?' literals lose their meaning and
	 * becomes the '%' and '_' literals instead.
	 */
	private static String convertToDatabaseExpression(String searchExpression) {

		// Order matters here. Backslashes are doubled first; otherwise the backslashes added to
		// escape '%' and '_' would be doubled again. Examples: "a_b*" becomes "a\_b%", "50%?"
		// becomes "50\%_", and "c:\x*" becomes "c:\\x%". A null expression throws
		// NullPointerException, and getMembers only converts non-empty expressions.
		String databaseExpr = searchExpression;
		databaseExpr = databaseExpr.replace("\\", "\\\\");
		databaseExpr = databaseExpr.replace("%", "\\%").replace("_", "\\_");
		// Wildcards are translated last, after escaping, so the '%' and '_' they produce stay
		// unescaped and act as LIKE wildcards.
		databaseExpr = databaseExpr.replace('*', '%').replace('?', '_');
		s_log.debug("Converted search expression '" + searchExpression + "' to database expression '"
				+ databaseExpr + "'");
		return databaseExpr;
	}

	@Override
	public List<GroupPrincipalImpl> getConnectedGroups() throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getConnectedGroups(connection);
		} finally {
			close(connection);
		}
	}

	private List<GroupPrincipalImpl> getConnectedGroups(Connection connection) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, CONNECTED from GROUPS where CONNECTED = 1 ");
			rs = stmt.executeQuery();
			List<GroupPrincipalImpl> connectedGroups = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				connectedGroups.add(getGroupPrincipal(rs));
			}
			return connectedGroups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load connected group principals from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public List<GroupPrincipalImpl> getParentGroups(TortenexPrincipalImpl principal) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, principal);
			return getParentGroups(connection, principal);
		} finally {
			close(connection);
		}
	}

	private List<GroupPrincipalImpl> getParentGroups(Connection connection, TortenexPrincipalImpl principal)
			throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(" select g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, g.EXTERNAL_ID,  "
						+ "g.DISPLAY_NAME, g.EMAIL, g.CONNECTED  from GROUPS g, GROUP_MEMBERS gm  "
						+ "where gm.MEMBER_GROUP_ID = ? and g.GROUP_ID = gm.GROUP_ID ");
			} else {
				stmt = connection.prepareStatement(" select g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, g.EXTERNAL_ID,  "
						+ "g.DISPLAY_NAME, g.EMAIL, g.CONNECTED  from GROUPS g, GROUP_MEMBERS gm  "
						+ "where gm.MEMBER_USER_ID = ? and g.GROUP_ID = gm.GROUP_ID ");
			}
			stmt.setString(1, principal.getGuid().toString());
			rs = stmt.executeQuery();
			ArrayList<GroupPrincipalImpl> parents = new ArrayList<GroupPrincipalImpl>();
			while (rs.next()) {
				parents.add(getGroupPrincipal(rs));
			}
			return parents;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public abstract List<GroupPrincipalImpl> getParentGroupsRecursive(TortenexPrincipalImpl principal)
			throws DirectoryException;

	@Override
	public abstract List<HierarchicalGroup> searchGroupsHierarchically(String searchExpression, int limit)
			throws DirectoryException;

	@Override
	public List<? extends TortenexPrincipalImpl> getMembers(GroupPrincipalImpl group, String searchExpression,
			int limit) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, group);

			String nameSearchExpr = null;
			String domainSearchExpr = null;
			// A null or empty expression leaves both patterns null instead of being converted.
			if (!StringUtil.isEmpty(searchExpression)) {
				CompositeName parsedExpression = null;
				if (m_parseSearchExpressions) {
					parsedExpression = LdapDomainName.parseUserAndDomainNameUsingCurrentStyle(searchExpression);
				}
				if (parsedExpression == null) {
					nameSearchExpr = convertToDatabaseExpression(searchExpression);
				} else {
					nameSearchExpr = convertToDatabaseExpression(parsedExpression.getName());
					domainSearchExpr = convertToDatabaseExpression(parsedExpression.getDomainName());
				}
			}
			return getMembers(connection, group, nameSearchExpr, domainSearchExpr, limit);
		} finally {
			close(connection);
		}
	}

	/**
	 * Returns members (up to the specified limit) of the specified group matching search expressions. First
	 * searches in groups only and if the limit is not reached searches in users also.
	 * 
	 * @param connection the database connection to use
	 * @param group the group whose members should be returned
	 * @param nameSearchExpr the search expression matching names of principals that should be returned
	 * @param domainSearchExpr the search expression matching domains of principals that should be returned
	 * @param limit the maximum number of principals to return
	 * @return members of the specified group
	 * @throws DirectoryException if something goes wrong
	 */
	private ArrayList<? extends TortenexPrincipalImpl> getMembers(Connection connection, GroupPrincipalImpl group,
			String nameSearchExpr, String domainSearchExpr, int limit) throws DirectoryException {

		// Groups fill the limit first and users get what is left. Example: a limit of 10 with 4
		// matching member groups asks for at most 6 users, and 10 member groups skip the user
		// query. A limit of 0 never counts as reached.
		ArrayList<TortenexPrincipalImpl> members = new ArrayList<TortenexPrincipalImpl>();

		members.addAll(getGroupMembersForGroup(connection, group, nameSearchExpr, domainSearchExpr, limit));
		int remainingLimit = limit - members.size();
		if (limit > 0 && remainingLimit == 0) {
			// The limit is reached by searching for group members alone
			s_log.trace("getMembers - limit reached just by retrieving member groups");
		} else {
			members.addAll(getUserMembersForGroup(connection, group, nameSearchExpr, domainSearchExpr,
					remainingLimit));
		}
		return members;
	}

	/**
	 * Returns groups (up to the specified limit) that are members of the specified parent group and match
	 * search expressions.
	 * 
	 * @param connection the database connection to use
	 * @param parentGroup the parent group whose group members should be returned
	 * @param nameSearchExpr the search expression matching names of group that should be returned
	 * @param domainSearchExpr the search expression matching domains of group that should be returned
	 * @param limit the maximum number of group members to return
	 * @return groups that are members of the specified parent group and match search expressions
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract List<? extends TortenexPrincipalImpl> getGroupMembersForGroup(Connection connection,
			GroupPrincipalImpl parentGroup, String nameSearchExpr, String domainSearchExpr, int limit)
			throws DirectoryException;

	/**
	 * Returns users (up to the specified limit) that are members of the specified parent group and match
	 * search expressions.
	 * 
	 * @param connection the database connection to use
	 * @param parentGroup the parent group whose user members should be returned
	 * @param nameSearchExpr the search expression matching names of user that should be returned
	 * @param domainSearchExpr the search expression matching domains of user that should be returned
	 * @param limit the maximum number of user members to return
	 * @return users that are members of the specified parent group and match search expressions
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract List<? extends TortenexPrincipalImpl> getUserMembersForGroup(Connection connection,
			GroupPrincipalImpl parentGroup, String nameSearchExpr, String domainSearchExpr, int limit)
			throws DirectoryException;

	@Override
	public boolean isMember(GroupPrincipalImpl parentGroup, TortenexPrincipalImpl principal)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, parentGroup);
			throwIfNoSuchPrincipalExists(connection, principal);
			if (principal instanceof GroupPrincipalImpl) {
				// A group counts as a member of itself; isImmediateMember applies the same rule.
				if (parentGroup != null && parentGroup.equals(principal)) {
					// A group is regarded as a member of itself
					s_log.trace("Group " + principal + " is a member of group " + parentGroup);
					return true;
				}
				boolean isMember = isGroupMember(connection, parentGroup, (GroupPrincipalImpl) principal);
				s_log.trace("Group " + principal + " is " + (isMember ? "" : "not ") + "a member of group "
						+ parentGroup);
				return isMember;
			}
			boolean isMember = isUserMember(connection, parentGroup, (UserPrincipalImpl) principal);
			s_log.trace("User " + principal + " is " + (isMember ? "" : "not ") + "a member of group "
					+ parentGroup);
			return isMember;
		} finally {
			close(connection);
		}
	}

	@Override
	public boolean isImmediateMember(GroupPrincipalImpl parentGroup, TortenexPrincipalImpl principal)
			throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, parentGroup);
			throwIfNoSuchPrincipalExists(connection, principal);
			String parentGroupId = parentGroup.getGuid().toString();
			String principalId = principal.getGuid().toString();
			boolean isGroupPrincipal = principal instanceof GroupPrincipalImpl;
			if (isGroupPrincipal) {
				if (parentGroup.equals(principal)) {
					// A group is regarded as a member of itself
					s_log.trace("Group " + principal + " is a member of group " + parentGroup);
					return true;
				}
				stmt = connection.prepareStatement(" select 1  from GROUP_MEMBERS  where GROUP_ID = ? and "
						+ "MEMBER_GROUP_ID = ? ");
			} else {
				stmt = connection.prepareStatement(" select 1  from GROUP_MEMBERS  where GROUP_ID = ? and "
						+ "MEMBER_USER_ID = ? ");
			}
			stmt.setString(1, parentGroupId);
			stmt.setString(2, principalId);
			rs = stmt.executeQuery();
			boolean isMember = rs.next();
			s_log.trace((isGroupPrincipal ? "Group '" : "User '") + principal + "' is " + (isMember ? "" : "not ")
					+ "an immediate member of group " + parentGroup);
			return isMember;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group membership associations for principal "
					+ principal + " from database", e);
		} finally {
			ConnectionUtil.close(connection, stmt, rs);
		}
	}

	/**
	 * Determines whether the specified group is a member of the specified parent group.
	 * 
	 * @param connection the database connection to use
	 * @param parentGroup the parent group whose membership is checked
	 * @param group the group to determine membership of
	 * @return <code>true</code> if the group is a member of the parent group
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract boolean isGroupMember(Connection connection, GroupPrincipalImpl parentGroup,
			GroupPrincipalImpl group) throws DirectoryException;

	/**
	 * Determines whether the specified user is a member of the specified parent group.
	 * 
	 * @param connection the database connection to use
	 * @param parentGroup the parent group whose membership is checked
	 * @param user the user to determine membership of
	 * @return <code>true</code> if the user is a member of the parent group
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract boolean isUserMember(Connection connection, GroupPrincipalImpl parentGroup,
			UserPrincipalImpl user) throws DirectoryException;

	@Override
	public void addMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			String groupingId = null;
			// A grouping ID is made only when admin logging is on and more than one principal is
			// added, so single changes are logged without one.
			if (ActionLog.isCategoryEnabled("admin") && principals.size() > 1) {
				groupingId = new Guid().toString();
			}
			for (TortenexPrincipalImpl principal : principals) {
				addPrincipalToGroup(connection, group, principal);
				ActionLog.logAddMemberToGroup(true, principal, group, groupingId);
			}
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	@Override
	public void removeMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, group);
			String groupingId = null;
			if (ActionLog.isCategoryEnabled("admin") && principals.size() > 1) {
				groupingId = new Guid().toString();
			}
			for (TortenexPrincipalImpl principal : principals) {
				throwIfNoSuchPrincipalExists(connection, principal);
				// The primary group is read before the membership row goes away. It is cleared
				// afterwards so it does not point at a group the principal has left.
				boolean clearPrimaryGroup = group.equals(getPrimaryGroup(connection, principal));
				removePrincipalFromGroup(connection, group, principal);
				ActionLog.logRemoveMemberFromGroup(true, principal, group, groupingId);
				if (clearPrimaryGroup) {
					setPrimaryGroup(connection, principal, null);
				}
			}
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	@Override
	public void setMembers(GroupPrincipalImpl group, List<? extends TortenexPrincipalImpl> principals)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, group);
			throwIfNoSuchPrincipalExists(connection, principals);
			ArrayList<TortenexPrincipalImpl> membersToRemove = new ArrayList<TortenexPrincipalImpl>();
			ArrayList<TortenexPrincipalImpl> primaryGroupsToClear = new ArrayList<TortenexPrincipalImpl>();
			// A limit of 0 with no expressions fetches every current member, because getMembers
			// does not treat 0 as a reached limit.
			ArrayList<? extends TortenexPrincipalImpl> existingMembers = getMembers(connection, group, null, null, 0);
			for (TortenexPrincipalImpl existingMember : existingMembers) {
				if (!principals.contains(existingMember)) {
					membersToRemove.add(existingMember);
					if (group.equals(getPrimaryGroup(connection, existingMember))) {
						primaryGroupsToClear.add(existingMember);
					}
				}
			}
			ArrayList<TortenexPrincipalImpl> membersToAddList = new ArrayList<TortenexPrincipalImpl>();
			for (TortenexPrincipalImpl newMember : principals) {
				// A principal listed twice is added only once.
				if (!existingMembers.contains(newMember) && !membersToAddList.contains(newMember)) {
					membersToAddList.add(newMember);
				}
			}
			String groupingId = null;
			if (ActionLog.isCategoryEnabled("admin") && membersToRemove.size() > 1) {
				groupingId = new Guid().toString();
			}
			// Removals and primary-group clearing come before additions, and all of it commits
			// together.
			for (TortenexPrincipalImpl oldMember : membersToRemove) {
				removePrincipalFromGroup(connection, group, oldMember);
				ActionLog.logRemoveMemberFromGroup(true, oldMember, group, groupingId);
			}
			for (TortenexPrincipalImpl principal : primaryGroupsToClear) {
				setPrimaryGroup(connection, principal, null);
			}
			for (TortenexPrincipalImpl principal : membersToAddList) {
				addPrincipalToGroup(connection, group, principal);
				ActionLog.logAddMemberToGroup(true, principal, group, groupingId);
			}

			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	@Override
	public void setGroups(TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			throwIfNoSuchPrincipalExists(connection, principal);
			throwIfNoSuchPrincipalExists(connection, groups);
			boolean clearPrimaryGroup = false;
			List<GroupPrincipalImpl> parentGroupsToRemove = new ArrayList<GroupPrincipalImpl>();
			List<GroupPrincipalImpl> currentParentGroups = getParentGroups(connection, principal);
			for (GroupPrincipalImpl currentParentGroup : currentParentGroups) {
				if (!groups.contains(currentParentGroup)) {
					parentGroupsToRemove.add(currentParentGroup);
					// The flag is set when any dropped parent is the current primary group.
					if (currentParentGroup.equals(getPrimaryGroup(connection, principal))) {
						clearPrimaryGroup = true;
					}
				}
			}
			List<GroupPrincipalImpl> parentGroupsToAdd = new ArrayList<GroupPrincipalImpl>();
			for (GroupPrincipalImpl group : groups) {
				if (!currentParentGroups.contains(group) && !parentGroupsToAdd.contains(group)) {
					parentGroupsToAdd.add(group);
				}
			}
			String groupingId = null;
			if (ActionLog.isCategoryEnabled("admin") && groups.size() > 1) {
				groupingId = new Guid().toString();
			}
			for (GroupPrincipalImpl group : parentGroupsToRemove) {
				removePrincipalFromGroup(connection, group, principal);
				ActionLog.logRemoveMemberFromGroup(true, principal, group, groupingId);
			}
			if (clearPrimaryGroup) {
				setPrimaryGroup(connection, principal, null);
			}
			for (GroupPrincipalImpl group : parentGroupsToAdd) {
				addPrincipalToGroup(connection, group, principal);
				ActionLog.logAddMemberToGroup(true, principal, group, groupingId);
			}
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	/**
	 * Adds the specified principal as a member to the specified group.
	 * 
	 * @param connection the database connection to use
	 * @param groupPrincipal the group to add the principal to
	 * @param principal the principal that should be added as group member
	 * @throws DirectoryException if something goes wrong
	 */
	private void addPrincipalToGroup(Connection connection, GroupPrincipalImpl groupPrincipal,
			TortenexPrincipalImpl principal) throws DirectoryException {

		if (s_log.isTraceEnabled()) {
			s_log.trace("Adding principal " + principal + " to group " + groupPrincipal);
		}

		int alteredRows = 0;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" insert into GROUP_MEMBERS  (GROUP_ID, "
					+ userOrGroupMember(principal) + ") values (?, ?) ");
			stmt.setString(1, groupPrincipal.getGuid().toString());
			stmt.setString(2, principal.getGuid().toString());
			alteredRows = stmt.executeUpdate();
		} catch (SQLException e) {
			// An existing membership is not an error. alteredRows then stays 0, so the membership
			// timestamp is left unchanged.
			if (!rowAlreadyExists(e)) {
				throw new DirectoryException("Failed to add principal " + principal + " to group "
						+ groupPrincipal, e);
			}
		} finally {
			ConnectionUtil.close(stmt);
		}
		if (alteredRows == 1) {
			updateLastModifiedMembership(connection, principal);
		}
	}

	/**
	 * Removes the specified principal as a member from the specified group.
	 * 
	 * @param connection the database connection to use
	 * @param groupPrincipal the group to remove the principal from
	 * @param principal the principal that should be removed as group member
	 * @throws DirectoryException if something goes wrong
	 */
	private void removePrincipalFromGroup(Connection connection, GroupPrincipalImpl groupPrincipal,
			TortenexPrincipalImpl principal) throws DirectoryException {

		if (s_log.isTraceEnabled()) {
			s_log.trace("Removing principal " + principal + " from group " + groupPrincipal);
		}

		// A configured fixed admin can never be removed from the administrator group. The check
		// runs before the delete, so a refusal changes nothing.
		if (PrincipalConstants.isAdministratorGroup(groupPrincipal)) {
			if (isFixedAdminUser(principal.getName(), principal.getDomainName())) {
				throw new DirectoryException("Principal " + principal + " is a fixed administrator");
			}
		}

		int alteredRows = 0;
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" delete from GROUP_MEMBERS  where GROUP_ID = ? and "
					+ userOrGroupMember(principal) + " = ? ");
			stmt.setString(1, groupPrincipal.getGuid().toString());
			stmt.setString(2, principal.getGuid().toString());
			alteredRows = stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to remove principal " + principal + " from group "
					+ groupPrincipal, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
		// Timestamps change only when a membership row was actually deleted.
		if (alteredRows == 1) {
			updateLastModifiedMembership(connection, principal);
		}
	}

	@Override
	public GroupPrincipalImpl getPrimaryGroup(TortenexPrincipalImpl principal) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getPrimaryGroup(connection, principal);
		} finally {
			close(connection);
		}
	}

	private GroupPrincipalImpl getPrimaryGroup(Connection connection, TortenexPrincipalImpl principal)
			throws DirectoryException {

		throwIfNoSuchPrincipalExists(connection, principal);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
						+ "DISPLAY_NAME, EMAIL, CONNECTED  from GROUPS  where GROUP_ID =  "
						+ "(select PRIMARY_GROUP_ID from GROUPS where GROUP_ID = ?) ");
			} else {
				stmt = connection.prepareStatement(" select GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
						+ "DISPLAY_NAME, EMAIL, CONNECTED  from GROUPS  where GROUP_ID =  "
						+ "(select PRIMARY_GROUP_ID from USERS where USER_ID = ?) ");
			}
			stmt.setString(1, principal.getGuid().toString());
			rs = stmt.executeQuery();
			// No row also comes back when PRIMARY_GROUP_ID is NULL, because GROUP_ID never equals
			// NULL. So null means no primary group.
			if (!rs.next()) {	// Not found
				return null;
			}
			return getGroupPrincipal(rs);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load the primary group for principal " + principal, e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public void setPrimaryGroup(TortenexPrincipalImpl principal, GroupPrincipalImpl primaryGroup)
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			setPrimaryGroup(connection, principal, primaryGroup);
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	private void setPrimaryGroup(Connection connection, TortenexPrincipalImpl principal,
			GroupPrincipalImpl primaryGroup) throws DirectoryException {

		throwIfNoSuchPrincipalExists(connection, principal);
		// A null primary group clears the setting without checks. A non-null one needs a direct
		// GROUP_MEMBERS row; nested membership does not count.
		if (primaryGroup != null) {
			throwIfNoSuchPrincipalExists(connection, primaryGroup);
			if (!isDirectMember(connection, primaryGroup, principal)) {
				throw new InvalidPrimaryGroupDirectoryException("Invalid primary group", principal,
						primaryGroup);
			}
		}
		PreparedStatement stmt = null;
		try {
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(" update GROUPS "
						+ "set PRIMARY_GROUP_ID = ? "
						+ "where GROUP_ID = ? ");
			} else {
				stmt = connection.prepareStatement(" update USERS "
						+ "set PRIMARY_GROUP_ID = ? "
						+ "where USER_ID = ? ");
			}
			String primaryGroupGuid = (primaryGroup != null ? primaryGroup.getGuid().toString() : null);
			stmt.setString(1, primaryGroupGuid);
			stmt.setString(2, principal.getGuid().toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to set primary group to " + primaryGroup + " for principal "
					+ principal, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Determines whether the specified principal is a direct member of the specified group.
	 * 
	 * @param connection the database connection to use
	 * @param parentGroup the parent group whose membership is checked
	 * @param principal the principal to determine membership of
	 * @return <code>true</code> if the principal is a direct member of the specified group
	 * @throws DirectoryException if something goes wrong
	 */
	private boolean isDirectMember(Connection connection, GroupPrincipalImpl parentGroup,
			TortenexPrincipalImpl principal) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select * from GROUP_MEMBERS  where GROUP_ID = ? and "
					+ userOrGroupMember(principal) + " = ? ");
			stmt.setString(1, parentGroup.getGuid().toString());
			stmt.setString(2, principal.getGuid().toString());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to determine if " + principal
					+ " is a direct member of " + parentGroup, e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Returns the appropriate group member column name for the specified principal.
	 * 
	 * @param principal the principal to return column name for
	 * @return the appropriate group member column name
	 */
	private static String userOrGroupMember(TortenexPrincipalImpl principal) {

		if (principal instanceof GroupPrincipalImpl) {
			return "MEMBER_GROUP_ID";
		}
		return "MEMBER_USER_ID";
	}

	/**
	 * Updates the timestamp when group membership last was modified for the specified principal and its child
	 * group members.
	 * 
	 * @param connection the database connection to use
	 * @param principal the principal whose last updated membership information should be updated
	 * @throws DirectoryException if something goes wrong
	 */
	private void updateLastModifiedMembership(Connection connection, TortenexPrincipalImpl principal)
			throws DirectoryException {

		// Groups are handed to the subclass, which also covers the group's child members. Users
		// get only their own LAST_MODIFIED_MEMBERSHIP set.
		if (principal instanceof GroupPrincipalImpl) {
			updateLastModifiedMembershipForGroupMembers(connection, (GroupPrincipalImpl) principal);
		} else {
			updateLastModifiedMembershipForUser(connection, (UserPrincipalImpl) principal);
		}
	}

	/**
	 * Updates the timestamp when group membership has been modified for the specified group and its child
	 * group members.
	 * 
	 * @param connection the database connection to use
	 * @param group the group whose last updated membership information should be updated
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract void updateLastModifiedMembershipForGroupMembers(Connection connection, GroupPrincipalImpl group)
			throws DirectoryException;

	/**
	 * Updates the timestamp when group membership information was last modified for the specified user
	 * principal.
	 * 
	 * @param connection the database connection to use
	 * @param principal the user principal whose last updated membership information should be updated
	 * @throws DirectoryException if something goes wrong
	 */
	private void updateLastModifiedMembershipForUser(Connection connection, UserPrincipalImpl principal)
			throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" update USERS "
					+ "set LAST_MODIFIED_MEMBERSHIP = (select TS from UTC_TIME) where USER_ID = ? ");
			stmt.setString(1, principal.getGuid().toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the last modified membership timestamp "
					+ "for user principal " + principal, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	public void updateLastLoginTime(UserPrincipalImpl user) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set LAST_LOGIN = (select TS from UTC_TIME) "
					+ "where USER_ID = ? ");
			stmt.setString(1, user.getGuid().toString());
			stmt.executeUpdate();
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the last login timestamp for user "
					+ "principal " + user, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public abstract void lockUser(UserPrincipalImpl user, int duration) throws DirectoryException;

	@Override
	public void unlockUser(UserPrincipalImpl principal) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set LOCKED_UNTIL = NULL where USER_ID = ? ");
			stmt.setString(1, principal.getGuid().toString());
			stmt.executeUpdate();
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to unlock user " + principal.getGuid().toString(), e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public UserPrincipalImpl createUserPrincipal(String name, String domainName, String password,
			String displayName, String email) throws DirectoryException {

		Guid guid = new Guid();
		// New users are enabled and unlocked, with no external ID or last login, and are not
		// fixed.
		UserPrincipalImpl user = new UserPrincipalImpl(guid, name, domainName, null, displayName, email, true,
				false, null, false);
		Connection connection = null;
		try {
			connection = getConnection();
			importUser(connection, user, hashPassword(user, password));
			commitTransaction(connection);
			return user;
		} finally {
			close(connection);
		}
	}

	@Override
	public void setPassword(UserPrincipalImpl user, String password) throws DirectoryException {

		String hashedPassword = hashPassword(user, password);
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set PASSWORD = ? where USER_ID = ? ");
			stmt.setString(1, hashedPassword);
			stmt.setString(2, user.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			// The DirectoryException from throwNoSuchPrincipal is not caught by the SQLException
			// handler below, so it reaches the caller as it is. close() then rolls back.
			if (alteredRows != 1) {
				throwNoSuchPrincipal(user);
			}
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to set password for user principal " + user, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public void setDisplayName(TortenexPrincipalImpl principal, String displayName) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(" update GROUPS set DISPLAY_NAME = ? where GROUP_ID = ? ");
			} else {
				stmt = connection.prepareStatement(" update USERS set DISPLAY_NAME = ? where USER_ID = ? ");
			}
			stmt.setNString(1, displayName);
			stmt.setString(2, principal.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(principal);
			}
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to set display name for principal " + principal, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public void setEmailAddress(TortenexPrincipalImpl principal, String email) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			if (principal instanceof GroupPrincipalImpl) {
				stmt = connection.prepareStatement(" update GROUPS set EMAIL = ? where GROUP_ID = ? ");
			} else {
				stmt = connection.prepareStatement(" update USERS set EMAIL = ? where USER_ID = ? ");
			}
			stmt.setNString(1, email);
			stmt.setString(2, principal.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(principal);
			}
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to set email for principal " + principal, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	/*
	 * Creates a password hash for the specified user.
	 */
	private String hashPassword(UserPrincipalImpl userPrincipal, String password) throws DirectoryException {

		// A null password stores a null hash. LDAP imports always store null.
		if (password == null) {
			return null;
		}
		try {
			return PasswordUtil.createStoredHash(password);
		} catch (NoSuchAlgorithmException e) {
			throw new DirectoryException("Failed to create a password hash for user principal "
					+ userPrincipal, e);
		}
	}

	@Override
	public GroupPrincipalImpl createGroupPrincipal(String name, String displayName, String email)
			throws DirectoryException {

		Guid guid = new Guid();
		// Groups created here always go into the TORTENEX domain and are neither immutable nor
		// fixed.
		GroupPrincipalImpl group = new GroupPrincipalImpl(guid, name, "TORTENEX", null, displayName, email,
				false, false);
		Connection connection = null;
		try {
			connection = getConnection();
			addGroupPrincipal(connection, group);
			commitTransaction(connection);
			return group;
		} finally {
			close(connection);
		}
	}

	@Override
	public GroupPrincipalImpl createChildGroupPrincipal(GroupPrincipalImpl parentGroup, String name,
			String displayName, String email) throws DirectoryException {

		Guid guid = new Guid();
		GroupPrincipalImpl group = new GroupPrincipalImpl(guid, name, "TORTENEX", null, displayName, email,
				false, false);
		Connection connection = null;
		try {
			connection = getConnection();
			// Checked before anything is written, so a refused child group is never created.
			if (parentGroup.isImmutable()) {
				throw new DirectoryException("Cannot add group " + group + " as a member to immutable group "
						+ parentGroup);
			}
			addGroupPrincipal(connection, group);
			addPrincipalToGroup(connection, parentGroup, group);
			ActionLog.logAddMemberToGroup(true, group, parentGroup, null);
			commitTransaction(connection);
			return group;
		} finally {
			close(connection);
		}
	}

	/*
	 * Creates a group principal.
	 */
	private void addGroupPrincipal(Connection connection, GroupPrincipalImpl group) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" insert into GROUPS  (GROUP_ID, GROUP_NAME, DOMAIN_NAME, "
					+ "EXTERNAL_ID,  DISPLAY_NAME, EMAIL, CONNECTED) "
					+ " values (?, ?, ?, ?, ?, ?, ?) ");
			stmt.setString(1, group.getGuid().toString());
			stmt.setNString(2, group.getName());
			stmt.setNString(3, group.getDomainName());
			stmt.setNString(4, group.getExternalId());
			stmt.setNString(5, group.getDisplayName());
			stmt.setNString(6, group.getEmail());
			// The CONNECTED column is written from isImmutable(). LDAP-imported groups pass their
			// connected flag for both values.
			stmt.setBoolean(7, group.isImmutable());
			stmt.executeUpdate();
		} catch (SQLException e) {
			if (rowAlreadyExists(e)) {
				throw new PrincipalAlreadyExistsDirectoryException("Cannot create group principal "
						+ "with name " + LdapDomainName.format(group.getName(), group.getDomainName())
						+ "': another group with that name already exist", group);
			}
			throw new DirectoryException("Failed to add group principal " + group, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	public void removeUserPrincipal(UserPrincipalImpl user) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
        PreparedStatement nodeEventStmt = null;
		try {
			connection = getConnection();
            // The user's NODE_EVENT_BUS references are cleared before the USERS row is deleted. If
            // the delete then finds no row, the exception leaves both changes to be rolled back by
            // close().
            nodeEventStmt = connection.prepareStatement(" update NODE_EVENT_BUS SET USER_ID = null where USER_ID = ?");
            nodeEventStmt.setString(1, user.getGuid().toString());
            nodeEventStmt.executeUpdate();
			stmt = connection.prepareStatement(" delete from USERS where USER_ID = ? ");
			stmt.setString(1, user.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(user);
			}
			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to remove user principal " + user, e);
		} finally {
			ConnectionUtil.close(nodeEventStmt);
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public void removeGroupPrincipal(GroupPrincipalImpl group) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			removeGroupPrincipal(connection, group);
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	/*
	 * Removes a group principal.
	 */
	private void removeGroupPrincipal(Connection connection, GroupPrincipalImpl group) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			// Existence is checked first because the delete's row count is not checked. Membership
			// timestamps are updated before the delete, while the group is still present.
			throwIfNoSuchPrincipalExists(connection, group);
			updateLastModifiedMembership(connection, group);
			stmt = connection.prepareStatement(" delete from GROUPS where GROUP_ID = ? ");
			stmt.setString(1, group.getGuid().toString());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to remove group principal " + group, e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	public void removePrincipals(List<? extends TortenexPrincipalImpl> principals) throws DirectoryException {

		s_log.debug("Preparing to batch remove #" + principals.size() + " principals from the database, "
				+ "using a batch size of " + m_batchSize);
		Connection connection = null;
		PreparedStatement removeGroupStmt = null;
		PreparedStatement removeUserStmt = null;
		PreparedStatement removeEventBusStmt = null;
		try {
			Timer timer = new Timer();
			timer.start();
			connection = getConnection();
			// There is one statement per kind, but users need two: their NODE_EVENT_BUS references
			// are set to null before the USERS row is deleted.
			removeEventBusStmt = connection.prepareStatement(" update NODE_EVENT_BUS set USER_ID = null where USER_ID = ? ");
			removeGroupStmt = connection.prepareStatement(" delete from GROUPS where GROUP_ID = ? ");
			removeUserStmt = connection.prepareStatement(" delete from USERS where USER_ID = ? ");
			int removedGroups = 0;
			int removedUsers = 0;
			List<GroupPrincipalImpl> groupsInBatch = new ArrayList<GroupPrincipalImpl>();
			List<UserPrincipalImpl> usersInBatch = new ArrayList<UserPrincipalImpl>();
			for (TortenexPrincipalImpl principal : principals) {
				if (principal instanceof GroupPrincipalImpl) {
					GroupPrincipalImpl group = (GroupPrincipalImpl) principal;
					// Membership timestamps are updated right away, before the group's delete is
					// even batched, so the update still sees the group.
					updateLastModifiedMembership(connection, group);
					s_log.trace("Adding group " + group + " to batch of removals");
					removeGroupStmt.setString(1, group.getGuid().toString());
					removeGroupStmt.addBatch();
					groupsInBatch.add(group);
					if (groupsInBatch.size() % m_batchSize == 0) {
						removedGroups += executeRemovePrincipalsBatch(removeGroupStmt, groupsInBatch);
					}
				} else {
					UserPrincipalImpl user = (UserPrincipalImpl) principal;
					s_log.trace("Adding user " + user + " to batch of removals");
					// For the same users, the event bus batch runs before the user delete batch,
					// both in the flush inside the loop and in the one after it.
					removeEventBusStmt.setString(1, user.getGuid().toString());
					removeEventBusStmt.addBatch();
					removeUserStmt.setString(1, user.getGuid().toString());
					removeUserStmt.addBatch();
					usersInBatch.add(user);
					if (usersInBatch.size() % m_batchSize == 0) {
						executeRemovePrincipalsBatch(removeEventBusStmt, usersInBatch);
						removedUsers += executeRemovePrincipalsBatch(removeUserStmt, usersInBatch);
					}
				}
			}
			// Flushes what remains of each kind; groups and users fill their batches
			// independently.
			if (groupsInBatch.size() > 0) {
				removedGroups += executeRemovePrincipalsBatch(removeGroupStmt, groupsInBatch);
			}
			if (usersInBatch.size() > 0) {
				executeRemovePrincipalsBatch(removeEventBusStmt, usersInBatch);
				removedUsers += executeRemovePrincipalsBatch(removeUserStmt, usersInBatch);
			}
			// Everything, including retried single statements, commits in one transaction.
			commitTransaction(connection);
			if (s_log.isDebugEnabled()) {
				timer.stop();
				s_log.debug("Removed #" + removedUsers + " users and #" + removedGroups + " groups in "
						+ timer.getTime() + " ms");
			}
		} catch (SQLException e) {
			throw new DirectoryException("Error in batch removal of principals, giving up", e);
		} finally {
			ConnectionUtil.close(removeEventBusStmt);
			ConnectionUtil.close(removeUserStmt);
			ConnectionUtil.close(removeGroupStmt);
			close(connection);
		}
	}

	/*
	 * Removes batch of principals from the database.
	 */
	private int executeRemovePrincipalsBatch(PreparedStatement stmt,
			List<? extends TortenexPrincipalImpl> principalsInBatch) throws SQLException {

		Connection connection = stmt.getConnection();
		Savepoint savepoint = null;
		int removedPrincipals;
		try {
			s_log.trace("Executing batch with #" + principalsInBatch.size() + " removals");
			// The savepoint lets a batch where every entry failed be undone without losing earlier
			// batches or other work in the same transaction.
			savepoint = connection.setSavepoint();
			stmt.executeBatch();
			removedPrincipals = principalsInBatch.size();
		} catch (BatchUpdateException e) {
			s_log.trace("Error when batch removing principals from the database", e);
			// The value -3 is Statement.EXECUTE_FAILED. There are three cases. If the update-count
			// array is shorter than the batch, the driver stopped at the failing entry, and
			// everything from that index on, the failing entry included, is retried singly. If
			// every entry failed, the batch is rolled back to the savepoint and retried in full.
			// Otherwise only the entries marked -3 are retried.
			int[] updateCounts = e.getUpdateCounts();
			List<TortenexPrincipalImpl> failedPrincipals;
			if (updateCounts.length < principalsInBatch.size()) {
				// The batch stopped at the failed statement, retry the remaining ones one by one
				s_log.trace("Executing remaining batched removals");
				// Example: a batch of 5 that returns 2 update counts counts the first 2 as done
				// and retries entries 2 to 4 one by one.
				removedPrincipals = updateCounts.length;
				failedPrincipals = new ArrayList<TortenexPrincipalImpl>(
						principalsInBatch.subList(updateCounts.length, principalsInBatch.size()));
			} else if (isRollbackNecessary(updateCounts)) {
				s_log.trace("Rolling back the current batch and re-executing all removals one by one");
				// Example: counts [-3, -3, -3] for a batch of 3 roll back to the savepoint and
				// retry all three.
				connection.rollback(savepoint);
				removedPrincipals = 0;
				failedPrincipals = new ArrayList<TortenexPrincipalImpl>(principalsInBatch);
			} else {
				s_log.trace("Re-executing all failed batched removals");
				removedPrincipals = 0;
				failedPrincipals = new ArrayList<TortenexPrincipalImpl>();
				// Example: counts [1, -3, 1] count two entries as done and retry only the middle
				// one.
				for (int i = 0; i < updateCounts.length; i++) {
					if (updateCounts[i] == -3) {
						failedPrincipals.add(principalsInBatch.get(i));
					} else {
						TortenexPrincipalImpl principal = principalsInBatch.get(i);
						if (principal instanceof UserPrincipalImpl) {
							s_log.trace("User " + principal + " is already successfully removed from the database");
						} else {
							s_log.trace("Group " + principal + " is already successfully removed from the database");
						}
						removedPrincipals++;
					}
				}
			}
			// Single retries that fail are logged and skipped rather than thrown, so one bad
			// principal does not abort the whole removal.
			removedPrincipals += removePrincipals(stmt, failedPrincipals);
		}
		// The caller's list is cleared so it can collect the next batch. The statement's own batch
		// is already reset to empty once executeBatch returns.
		principalsInBatch.clear();
		return removedPrincipals;
	}

	/*
	 * Removes the specified list of principals from the database. Invalid principals are skipped.
	 */
	private int removePrincipals(PreparedStatement stmt, List<? extends TortenexPrincipalImpl> principals) {

		// Each principal runs as its own update. A failure is logged and skipped, and the count
		// includes updates that succeeded even when no row matched.
		int removedPrincipals = 0;
		for (TortenexPrincipalImpl principal : principals) {
			try {
				stmt.setString(1, principal.getGuid().toString());
				stmt.executeUpdate();
				removedPrincipals++;
				if (principal instanceof UserPrincipalImpl) {
					s_log.trace("Successfully removed user " + principal + " from the database");
				} else {
					s_log.trace("Successfully removed group " + principal + " from the database");
				}
			} catch (SQLException e) {
				if (principal instanceof UserPrincipalImpl) {
					s_log.warn("Error removing user " + principal + " from the database (skipping user)", e);
				} else {
					s_log.warn("Error removing group " + principal + " from the database (skipping group)", e);
				}
			}
		}
		return removedPrincipals;
	}

	@Override
	public GroupPrincipalImpl renameGroupPrincipal(GroupPrincipalImpl group, String name)
			throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update GROUPS set GROUP_NAME = ?, DISPLAY_NAME = ? "
					+ "where GROUP_ID = ? ");
			stmt.setNString(1, name);
			// The display name follows the rename only when it equaled the old name.
			// "sales"/"sales" renamed to "east" gives "east"/"east", but the display name "Sales
			// Team" is kept.
			String displayName = group.getName().equals(group.getDisplayName()) ? name : group.getDisplayName();
			stmt.setNString(2, displayName);
			stmt.setString(3, group.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(group);
			}
			// The row is read again on the same connection before the commit, so the returned
			// principal carries the stored values.
			GroupPrincipalImpl renamedGroup = getGroupPrincipal(connection, group.getGuid());
			commitTransaction(connection);
			return renamedGroup;
		} catch (SQLException e) {
			// A name clash reports a principal with the requested name and the original's other
			// fields.
			if (rowAlreadyExists(e)) {
				throw new PrincipalAlreadyExistsDirectoryException("Failed to rename group principal " + group
						+ " to " + name + ": another group with that name already exists",
						new GroupPrincipalImpl(group.getGuid(), name, group.getDomainName(), group.getExternalId(),
								group.getDisplayName(), group.getEmail(), group.isImmutable(), group.isFixed()));
			}
			throw new DirectoryException("Failed to rename group principal " + group + " to " + name, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public UserPrincipalImpl renameUserPrincipal(UserPrincipalImpl user, String name) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set USER_NAME = ?, DISPLAY_NAME = ? "
					+ "where USER_ID = ? ");
			stmt.setNString(1, name);
			String displayName = user.getName().equals(user.getDisplayName()) ? name : user.getDisplayName();
			stmt.setNString(2, displayName);
			stmt.setString(3, user.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(user);
			}
			UserPrincipalImpl renamedUser = getUserPrincipal(connection, user.getGuid());
			commitTransaction(connection);
			return renamedUser;
		} catch (SQLException e) {
			if (rowAlreadyExists(e)) {
				throw new PrincipalAlreadyExistsDirectoryException("Failed to rename user principal " + user
						+ " to " + name + ": another user with that name already exists",
						new UserPrincipalImpl(user.getGuid(), name, user.getDomainName(), user.getExternalId(),
								user.getDisplayName(), user.getEmail(), user.isEnabled(), user.isLocked(),
								user.getLastLogin(), user.isFixed()));
			}
			throw new DirectoryException("Failed to rename user principal " + user + " to " + name, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public UserPrincipalImpl enableUserPrincipal(UserPrincipalImpl user, boolean enabled)
			throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set ENABLED = ? where USER_ID = ? ");
			stmt.setBoolean(1, enabled);
			stmt.setString(2, user.getGuid().toString());
			int alteredRows = stmt.executeUpdate();
			if (alteredRows != 1) {
				throwNoSuchPrincipal(user);
			}
			UserPrincipalImpl updatedUser = getUserPrincipal(connection, user.getGuid());
			commitTransaction(connection);
			return updatedUser;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the enabled status of the user principal " + user, e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public int enableAllUserPrincipals(boolean enabled) throws DirectoryException {

		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(" update USERS set ENABLED = ? ");
			stmt.setBoolean(1, enabled);
			int alteredRows = stmt.executeUpdate();
			if (alteredRows < 1) {
				s_log.debug("No users got their enabed status updated.");
			}
			commitTransaction(connection);
			return alteredRows;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update the enabled status of all the user principals.", e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	@Override
	public Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> getGroupHierarchy() throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getGroupHierarchy(connection);
		} finally {
			close(connection);
		}
	}

	private Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> getGroupHierarchy(Connection connection)
			throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Columns 1-7 are the parent group, 8-14 a member group and 15-23 a member user. The
			// second branch returns groups with no members, padded with 16 nulls so both branches
			// have 23 columns. The ORDER BY uses the first branch's column names.
			stmt = connection.prepareStatement(
				" select "
				+ "           gp.GROUP_ID, gp.GROUP_NAME, gp.DOMAIN_NAME, gp.EXTERNAL_ID, "
				+ "             gp.DISPLAY_NAME, gp.EMAIL, gp.CONNECTED, "
				+ "           gc.GROUP_ID as MEMBER_GROUP_ID, gc.GROUP_NAME as MEMBER_GROUP_NAME, "
				+ "             gc.DOMAIN_NAME as MEMBER_GROUP_DOMAIN_NAME, gc.EXTERNAL_ID as MEMBER_GROUP_EXTERNAL_ID, "
				+ "             gc.DISPLAY_NAME as MEMBER_GROUP_DISPLAY_NAME, gc.EMAIL as MEMBER_GROUP_EMAIL, "
				+ "             gc.CONNECTED as MEMBER_GROUP_CONNECTED, "
				+ "           u.USER_ID as MEMBER_USER_ID, u.USER_NAME as MEMBER_USER_NAME, "
				+ "             u.DOMAIN_NAME as MEMBER_USER_DOMAIN_NAME, u.EXTERNAL_ID as MEMBER_USER_EXTERNAL_ID, "
				+ "             u.DISPLAY_NAME as MEMBER_USER_DISPLAY_NAME, u.EMAIL as MEMBER_USER_EMAIL, "
				+ "             u.ENABLED as MEMBER_USER_ENABLED, (case when " + "   (u.LOCKED_UNTIL > (select TS from UTC_TIME))"
				+ "             then 1 else 0 end) as MEMBER_USER_LOCKED, u.LAST_LOGIN as MEMBER_USER_LAST_LOGIN "
				+ "      from GROUPS gp join GROUP_MEMBERS gm on gp.GROUP_ID = gm.GROUP_ID "
				+ "      left outer join GROUPS gc on gm.MEMBER_GROUP_ID = gc.GROUP_ID "
				+ "      left outer join USERS u on gm.MEMBER_USER_ID = u.USER_ID " + "    union "
				+ "    select g.GROUP_ID, g.GROUP_NAME, g.DOMAIN_NAME, g.EXTERNAL_ID, g.DISPLAY_NAME, g.EMAIL, g.CONNECTED, "
				+ "           null, null, null, null, null, null, null, "
				+ "           null, null, null, null, null, null, null, null, null "
				+ "      from GROUPS g " + "      where not exists (select 1 from GROUP_MEMBERS where GROUP_ID = g.GROUP_ID) "
				+ " order by GROUP_NAME, DOMAIN_NAME, " + "          MEMBER_GROUP_NAME, MEMBER_GROUP_DOMAIN_NAME, "
				+ "          MEMBER_USER_NAME, MEMBER_USER_DOMAIN_NAME ");
			rs = stmt.executeQuery();
			Map<GroupPrincipalImpl, List<TortenexPrincipalImpl>> groups = new HashMap<GroupPrincipalImpl, List<TortenexPrincipalImpl>>();
			while (rs.next()) {
				GroupPrincipalImpl groupPrincipal = getGroupPrincipal(rs);
				// Immutable groups are left out entirely as parents, but they can still appear as
				// members of other groups.
				if (!groupPrincipal.isImmutable()) {
					List<TortenexPrincipalImpl> members = null;
					// A parent repeats on one row per member, and rows for the same group append
					// to one list.
					if (groups.containsKey(groupPrincipal)) {
						members = groups.get(groupPrincipal);
					} else {
						members = new ArrayList<TortenexPrincipalImpl>();
						groups.put(groupPrincipal, members);
					}
					// With offset 7, column 1 of offsetRS is result column 8, MEMBER_GROUP_ID, so
					// getGroupPrincipal reads columns 8-14. The second offset adds 7 more, so
					// column 1 is MEMBER_USER_ID at 15 and getUserPrincipal reads 15-23.
					OffsetResultSet offsetRS = new OffsetResultSet(rs, 7);
					String memberGroupId = offsetRS.getString(1);
					// A null member group ID marks either a user membership or a group with no
					// members. Such a group still gets an (empty) member list.
					if (memberGroupId != null) {
						GroupPrincipalImpl memberGroupPrincipal = getGroupPrincipal(offsetRS);
						members.add(memberGroupPrincipal);
					}
					offsetRS = new OffsetResultSet(offsetRS, 7);
					String memberUserId = offsetRS.getString(1);
					if (memberUserId != null) {
						UserPrincipalImpl memberUserPrincipal = getUserPrincipal(offsetRS, m_userModificationSupported);
						members.add(memberUserPrincipal);
					}
				}
			}
			return groups;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load group hierarchy from the database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public List<Pair<UserPrincipalImpl, String>> getUserPrincipalsAndPasswordHashes()
			throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			return getUserPrincipalsAndPasswordHashes(connection);
		} finally {
			close(connection);
		}
	}

	/*
	 * Returns all user principals and their password hashes.
	 */
	private List<Pair<UserPrincipalImpl, String>> getUserPrincipalsAndPasswordHashes(Connection connection)
			throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID,  "
					+ "DISPLAY_NAME, EMAIL, ENABLED,  (case when " + "   (LOCKED_UNTIL > (select TS from UTC_TIME))"
					+ "   then 1 else 0 end) LOCKED, LAST_LOGIN, PASSWORD  from USERS order by USER_NAME ");
			rs = stmt.executeQuery();
			List<Pair<UserPrincipalImpl, String>> users = new ArrayList<Pair<UserPrincipalImpl, String>>();
			while (rs.next()) {
				UserPrincipalImpl userPrincipal = getUserPrincipal(rs, m_userModificationSupported);
				// PASSWORD is column 10, directly after the nine columns getUserPrincipal reads.
				// The hash may be null.
				String passwordHash = rs.getString(10);
				users.add(new Pair<UserPrincipalImpl, String>(userPrincipal, passwordHash));
			}
			return users;
		} catch (SQLException e) {
			throw new DirectoryException("Failed to load user principals from database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	@Override
	public List<UserPrincipalImpl> importUsers(Map<UserPrincipalImpl, String> usersAndPasswordHashes,
			StringBuilder reportBuilder) throws DirectoryException {

		s_log.debug("Preparing to batch insert #" + usersAndPasswordHashes.keySet().size()
				+ " users into the database, using a batch size of " + m_batchSize);
		Connection connection = null;
		PreparedStatement stmt = null;
		try {
			Timer timer = new Timer();
			timer.start();
			connection = getConnection();
			stmt = connection.prepareStatement(" insert into USERS  (USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID, "
					+ " DISPLAY_NAME, EMAIL, ENABLED, PASSWORD) "
					+ " values (?, ?, ?, ?, ?, ?, ?, ?) ");
			List<UserPrincipalImpl> importedUsers = new ArrayList<UserPrincipalImpl>();
			List<UserPrincipalImpl> usersInBatch = new ArrayList<UserPrincipalImpl>();
			for (Map.Entry<UserPrincipalImpl, String> entry : usersAndPasswordHashes.entrySet()) {
				UserPrincipalImpl user = entry.getKey();
				String passwordHash = entry.getValue();
				// Users in the ANONYMOUS and SPOTFIRESYSTEM domains are skipped with a warning.
				// They still count toward failedImports, which is the map size minus the number
				// imported.
				if ("ANONYMOUS".equals(user.getDomainName())) {
					s_log.warn("Users may not be created in the ANONYMOUS domain");
					continue;
				}
				if ("SPOTFIRESYSTEM".equals(user.getDomainName())) {
					s_log.warn("Users may not be created in the SPOTFIRESYSTEM domain");
					continue;
				}
				stmt.setString(1, user.getGuid().toString());
				stmt.setNString(2, user.getName());
				stmt.setNString(3, user.getDomainName());
				stmt.setNString(4, user.getExternalId());
				stmt.setNString(5, user.getDisplayName());
				stmt.setNString(6, user.getEmail());
				stmt.setBoolean(7, user.isEnabled());
				stmt.setString(8, passwordHash);
				s_log.trace("Adding user " + user + " to batch of inserts into the database");
				stmt.addBatch();
				usersInBatch.add(user);
				if (usersInBatch.size() % m_batchSize == 0) {
					importedUsers.addAll(executeInsertUsersBatch(stmt, usersInBatch, usersAndPasswordHashes, reportBuilder));
				}
			}
			// Flushes the last partial batch. After a full batch the list is empty, so no batch
			// runs twice.
			if (usersInBatch.size() > 0) {
				importedUsers.addAll(executeInsertUsersBatch(stmt, usersInBatch, usersAndPasswordHashes, reportBuilder));
			}
			// Commits once after all batches. A SQLException that escapes the retries leaves
			// everything to be rolled back by close().
			commitTransaction(connection);
			timer.stop();
			int successfulImports = importedUsers.size();
			// Example: 10 entries with 2 in the ANONYMOUS domain and 1 duplicate give 7 imported
			// and 3 failed.
			int failedImports = usersAndPasswordHashes.size() - successfulImports;
			s_log.debug("Inserted #" + successfulImports + " users into the database in " + timer.getTime()
					+ " ms");
			s_log.debug("Failed to insert #" + failedImports + " users into the database");
			if (reportBuilder != null) {
				reportBuilder.append(System.getProperty("line.separator"));
				reportBuilder.append("Successfully imported #").append(successfulImports).append(" users");
				reportBuilder.append(System.getProperty("line.separator"));
				reportBuilder.append("Failed to import #").append(failedImports).append(" users");
				reportBuilder.append(System.getProperty("line.separator"));
			}
			return importedUsers;
		} catch (SQLException e) {
			s_log.debug("Error in batch insertion of users into the database, giving up", e);
			throw new DirectoryException("Error importing users into the database", e);
		} finally {
			ConnectionUtil.close(stmt);
			close(connection);
		}
	}

	/*
	 * Inserts batch of users into the database.
	 */
	private List<UserPrincipalImpl> executeInsertUsersBatch(PreparedStatement stmt,
			List<UserPrincipalImpl> usersInBatch, Map<UserPrincipalImpl, String> usersAndPasswordHashes,
			StringBuilder reportBuilder) throws SQLException {

		Connection connection = stmt.getConnection();
		Savepoint savepoint = null;
		List<UserPrincipalImpl> insertedUsers = new ArrayList<UserPrincipalImpl>();
		try {
			s_log.trace("Executing batch with #" + usersInBatch.size() + " inserts");
			savepoint = connection.setSavepoint();
			stmt.executeBatch();
			insertedUsers.addAll(usersInBatch);
			if (reportBuilder != null) {
				for (UserPrincipalImpl user : usersInBatch) {
					reportBuilder.append("Successfully imported user ").append(user.getName());
					reportBuilder.append(" with GUID ").append(user.getGuid().toString());
					reportBuilder.append(System.getProperty("line.separator"));
				}
			}
		} catch (BatchUpdateException e) {
			s_log.trace("Error when batch inserting users into the database", e);
			// Report lines are written here only for entries the driver did not mark -3. Entries
			// retried later get their line from insertUsers.
			int[] updateCounts = e.getUpdateCounts();
			if (reportBuilder != null) {
				for (int i = 0; i < updateCounts.length; i++) {
					if (updateCounts[i] != -3) {
						UserPrincipalImpl user = usersInBatch.get(i);
						reportBuilder.append("Successfully imported user ").append(user.getName());
						reportBuilder.append(" with GUID ").append(user.getGuid().toString());
						reportBuilder.append(System.getProperty("line.separator"));
					}
				}
			}
			List<UserPrincipalImpl> failedUsers;
			if (updateCounts.length < usersInBatch.size()) {
				// The batch stopped at the failed statement, retry the remaining ones one by one
				s_log.trace("Executing remaining batched inserts");
				insertedUsers.addAll(usersInBatch.subList(0, updateCounts.length));
				failedUsers = new ArrayList<UserPrincipalImpl>(
						usersInBatch.subList(updateCounts.length, usersInBatch.size()));
			} else if (isRollbackNecessary(updateCounts)) {
				s_log.trace("Rolling back the current batch and re-executing all inserts one by one");
				// After the rollback nothing from this batch is stored, so every user is retried.
				connection.rollback(savepoint);
				failedUsers = new ArrayList<UserPrincipalImpl>(usersInBatch);
			} else {
				s_log.trace("Re-executing all failed batched inserts");
				failedUsers = new ArrayList<UserPrincipalImpl>();
				for (int i = 0; i < updateCounts.length; i++) {
					if (updateCounts[i] == -3) {
						failedUsers.add(usersInBatch.get(i));
					} else {
						UserPrincipalImpl user = usersInBatch.get(i);
						insertedUsers.add(user);
						s_log.trace("User " + user + " is already successfully inserted into the database");
					}
				}
			}
			insertedUsers.addAll(insertUsers(stmt, failedUsers, usersAndPasswordHashes, reportBuilder));
		}
		usersInBatch.clear();
		return insertedUsers;
	}

	/*
	 * Inserts the specified list of users into the database. Invalid user principals are skipped.
	 */
	private List<UserPrincipalImpl> insertUsers(PreparedStatement stmt, List<UserPrincipalImpl> users,
			Map<UserPrincipalImpl, String> usersAndPasswordHashes, StringBuilder reportBuilder) {

		List<UserPrincipalImpl> insertedUsers = new ArrayList<UserPrincipalImpl>();
		for (UserPrincipalImpl user : users) {
			try {
				stmt.setString(1, user.getGuid().toString());
				stmt.setNString(2, user.getName());
				stmt.setNString(3, user.getDomainName());
				stmt.setNString(4, user.getExternalId());
				stmt.setNString(5, user.getDisplayName());
				stmt.setNString(6, user.getEmail());
				stmt.setBoolean(7, user.isEnabled());
				// The hash is looked up in the map again because the batched parameter values are
				// gone after executeBatch.
				stmt.setString(8, usersAndPasswordHashes.get(user));
				stmt.executeUpdate();
				insertedUsers.add(user);
				s_log.trace("Successfully inserted user " + user + " into a temporary table");
				if (reportBuilder != null) {
					reportBuilder.append("Successfully imported user ").append(user.getName());
					reportBuilder.append(" with GUID ").append(user.getGuid().toString());
					reportBuilder.append(System.getProperty("line.separator"));
				}
			} catch (SQLException e) {
				s_log.trace("Error inserting user " + user + " into the database (skipping user)", e);
				if (reportBuilder != null) {
					reportBuilder.append("Error importing user ").append(user.getName());
					reportBuilder.append(" with GUID ").append(user.getGuid().toString()).append(": ");
					if (rowAlreadyExists(e)) {
						reportBuilder.append("user already exists");
					} else {
						reportBuilder.append(e.getMessage());
					}
					reportBuilder.append(" (user skipped)");
					reportBuilder.append(System.getProperty("line.separator"));
				}
			}
		}
		return insertedUsers;
	}

	/*
	 * Creates a user principal.
	 */
	private void importUser(Connection connection, UserPrincipalImpl user, String passwordHash)
			throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(" insert into USERS  (USER_ID, USER_NAME, DOMAIN_NAME, "
					+ "EXTERNAL_ID,  DISPLAY_NAME, EMAIL, ENABLED, PASSWORD) "
					+ " values (?, ?, ?, ?, ?, ?, ?, ?) ");
			stmt.setString(1, user.getGuid().toString());
			stmt.setNString(2, user.getName());
			stmt.setNString(3, user.getDomainName());
			stmt.setNString(4, user.getExternalId());
			stmt.setNString(5, user.getDisplayName());
			stmt.setNString(6, user.getEmail());
			stmt.setBoolean(7, user.isEnabled());
			stmt.setString(8, passwordHash);
			int rowCount = stmt.executeUpdate();
			if (rowCount == 0) {
				throw new DirectoryException("Failed to import new user");
			}
		} catch (SQLException e) {
			if (rowAlreadyExists(e)) {
				throw new PrincipalAlreadyExistsDirectoryException("Failed to create new user with name "
						+ LdapDomainName.format(user.getName(), user.getDomainName())
						+ "': another user with that name already exist", user, e);
			}
			throw new DirectoryException("Failed to create new user with name "
					+ LdapDomainName.format(user.getName(), user.getDomainName()), e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Returns the user principal from the specified result set.
	 */
	protected UserPrincipalImpl getUserPrincipal(ResultSet rs, boolean userModificationSupported) throws SQLException {

		// Expects columns 1-9 in this order: USER_ID, USER_NAME, DOMAIN_NAME, EXTERNAL_ID,
		// DISPLAY_NAME, EMAIL, ENABLED, LOCKED, LAST_LOGIN. Every user query here selects them in
		// that order.
		int id = 1;
		Guid userId = new Guid(rs.getString(id++));
		String userName = rs.getNString(id++);
		String domainName = rs.getNString(id++);
		String externalId = rs.getNString(id++);
		String displayName = rs.getNString(id++);
		String email = rs.getNString(id++);
		boolean enabled = rs.getBoolean(id++);
		boolean locked = rs.getBoolean(id++);
		// LAST_LOGIN is read with the thread's own UTC calendar, so the timestamps written from
		// UTC_TIME are not shifted into the local zone.
		Date lastLogin = rs.getTimestamp(id++, t_cal.get());
		// A user is fixed when modification is off, when it has an external ID and is enabled,
		// when it is in the ANONYMOUS or SPOTFIRESYSTEM domain, or when it is a configured fixed
		// admin. A disabled user with an external ID is not fixed by the second rule.
		boolean fixed = (!userModificationSupported
				|| (externalId != null && enabled)
				|| "ANONYMOUS".equals(domainName)
				|| "SPOTFIRESYSTEM".equals(domainName)
				|| isFixedAdminUser(userName, domainName));
		return new UserPrincipalImpl(userId, userName, domainName, externalId, displayName, email, enabled,
				locked, lastLogin, fixed);
	}

	/**
	 * Check whether the given user is in the set of fixed admins
	 * 
	 * @param userName - the user's name
	 * @param domainName - the user's domainName
	 * @return <code>true</code> if the user is a fixed admin
	 */
	private boolean isFixedAdminUser(String userName, String domainName) {
		boolean isFixedAdmin = m_fixedAdminUsers.contains(new DBUserPrincipal(userName, domainName));
		if (isFixedAdmin && s_log.isDebugEnabled()) {
			s_log.debug("The user: " + userName + " in the domain: " + domainName + " is a fixed admin");
		}
		return isFixedAdmin;
	}

	/*
	 * Returns the group principal from the specified result set. It is assumed that the columns are in specific
	 * order.
	 */
	protected GroupPrincipalImpl getGroupPrincipal(ResultSet rs) throws SQLException {

		// Expects columns 1-7: GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, DISPLAY_NAME,
		// EMAIL, CONNECTED.
		int id = 1;
		Guid groupId = new Guid(rs.getString(id++));
		String groupName = rs.getNString(id++);
		String domainName = rs.getNString(id++);
		String externalId = rs.getNString(id++);
		String displayName = rs.getNString(id++);
		String email = rs.getNString(id++);
		boolean connected = rs.getBoolean(id++);
		// Connected groups and the Everyone, anonymous user and system account groups are
		// immutable. Connected and predefined groups are fixed. A predefined group that is none of
		// those three is fixed but still mutable.
		boolean immutable = (connected || PrincipalConstants.isEveryoneGroup(groupName, domainName)
				|| PrincipalConstants.isAnonymousUserGroup(groupName, domainName) || PrincipalConstants
				.isSystemAccountGroup(groupName, domainName));
		boolean fixed = (connected || PrincipalConstants.isPredefinedGroup(groupName, domainName));
		return new GroupPrincipalImpl(groupId, groupName, domainName, externalId, displayName, email, immutable,
				fixed);
	}

	/*
	 * Returns the hierarchical group from the specified result set. It is assumed that the columns are in
	 * specific order.
	 */
	protected HierarchicalGroup getHierarchicalGroup(ResultSet rs) throws SQLException {

		// The layout differs from getGroupPrincipal. PRIMARY_GROUP_ID sits at column 5, between
		// EXTERNAL_ID and DISPLAY_NAME, followed by CONNECTED at 8, the hierarchy at 9 and a
		// member group name at 10.
		int id = 1;
		Guid groupId = new Guid(rs.getString(id++));
		String groupName = rs.getNString(id++);
		String domainName = rs.getNString(id++);
		String externalId = rs.getNString(id++);
		String primaryGroupId = rs.getString(id++);
		String displayName = rs.getNString(id++);
		String email = rs.getNString(id++);
		boolean connected = rs.getBoolean(id++);
		String hierarchy = rs.getString(id++);
		String memberGroupName = rs.getNString(id++);
		boolean immutable = (connected || PrincipalConstants.isEveryoneGroup(groupName, domainName)
				|| PrincipalConstants.isAnonymousUserGroup(groupName, domainName) || PrincipalConstants
				.isSystemAccountGroup(groupName, domainName));
		boolean fixed = (connected || PrincipalConstants.isPredefinedGroup(groupName, domainName));
		GroupPrincipalImpl group = new GroupPrincipalImpl(groupId, groupName, domainName, externalId,
				displayName, email, immutable, fixed);
		return new HierarchicalGroup(group, primaryGroupId, connected, hierarchy, memberGroupName);
	}

	/*
	 * Checks if the specified principal exists.
	 */
	private boolean principalExists(Connection connection, TortenexPrincipalImpl principal)
			throws DirectoryException {

		if (principal instanceof GroupPrincipalImpl) {
			return groupExists(connection, (GroupPrincipalImpl) principal);
		}
		return userExists(connection, (UserPrincipalImpl) principal);
	}

	/*
	 * Checks if the specified user exists.
	 */
	private boolean userExists(Connection connection, UserPrincipalImpl principal) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select 1 from USERS where USER_ID = ? ");
			stmt.setString(1, principal.getGuid().toString());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to check user principal in database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/*
	 * Checks if the specified group exists.
	 */
	private boolean groupExists(Connection connection, GroupPrincipalImpl principal) throws DirectoryException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.prepareStatement(" select 1 from GROUPS where GROUP_ID = ? ");
			stmt.setString(1, principal.getGuid().toString());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new DirectoryException("Failed to check group principal in database", e);
		} finally {
			ConnectionUtil.close(stmt, rs);
		}
	}

	/*
	 * Throws if the specified principal does not exist.
	 */
	private void throwIfNoSuchPrincipalExists(Connection connection, TortenexPrincipalImpl principal)
			throws DirectoryException {

		if (principal != null && !principalExists(connection, principal)) {
			throwNoSuchPrincipal(principal);
		}
	}

	/*
	 * Throws if any of the specified principals does not exist.
	 */
	private void throwIfNoSuchPrincipalExists(Connection connection, List<? extends
			TortenexPrincipalImpl> principals) throws DirectoryException {

		for (TortenexPrincipalImpl principal : principals) {
			throwIfNoSuchPrincipalExists(connection, principal);
		}
	}

	/*
	 * Throws a DirectoryException indicating that the specified principal does not exist.
	 */
	private void throwNoSuchPrincipal(TortenexPrincipalImpl principal) throws DirectoryException {

		if (principal instanceof GroupPrincipalImpl) {
			throw new NoSuchPrincipalDirectoryException("The group " + principal + " does not exist",
					principal);
		}
		throw new NoSuchPrincipalDirectoryException("The user " + principal + " does not exist", principal);
	}

	// ****************************************************************************************************
	// ******************** Methods for importing users and updating LDAP directory ***********************
	// ****************************************************************************************************

	@Override
	public UserPrincipalImpl importUser(LdapUser ldapUser) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			UserPrincipalImpl user = new UserPrincipalImpl(new Guid(), ldapUser.getAccountName(),
					ldapUser.getDomainName(), ldapUser.getExternalId(), ldapUser.getDisplayName(),
					ldapUser.getEmailAddress(), ldapUser.isEnabled(), false, null, false);
			importUser(connection, user, null);
			Set<LdapGroup> ldapGroups = ldapUser.getGroups();
			if (!CollectionUtil.isEmpty(ldapGroups)) {
				for (LdapGroup ldapGroup : ldapGroups) {
					// Each LDAP group of the user is looked up by name and domain and created when
					// missing. The user, the groups and the memberships commit together.
					GroupPrincipalImpl group = getGroupPrincipal(connection, ldapGroup.getAccountName(),
							ldapGroup.getDomainName());
					if (group == null) {
						group = new GroupPrincipalImpl(new Guid(), ldapGroup.getAccountName(),
								ldapGroup.getDomainName(), ldapGroup.getExternalId(), ldapGroup.getDisplayName(),
								ldapGroup.getEmailAddress(), ldapGroup.isConnected(), ldapGroup.isConnected());
						addGroupPrincipal(connection, group);
					}
					addPrincipalToGroup(connection, group, user);
				}
			}
			commitTransaction(connection);
			return user;
		} finally {
			close(connection);
		}
	}

	@Override
	public void importGroup(GroupPrincipalImpl group) throws DirectoryException {

		Connection connection = null;
		try {
			connection = getConnection();
			addGroupPrincipal(connection, group);
			commitTransaction(connection);
		} finally {
			close(connection);
		}
	}

	@Override
	public void switchDomainNameStyle(List<LdapDomainName> domainNames, DomainNameStyle newDomainNameStyle)
			throws DirectoryException {

		boolean updatingToNetBIOS = (newDomainNameStyle == DomainNameStyle.NETBIOS);
		Connection connection = null;
		PreparedStatement pst = null;
		try {
			connection = getConnection();

			// Users
			s_log.trace("Updating domain names for users");
			pst = connection.prepareStatement("update USERS set DOMAIN_NAME = ? where DOMAIN_NAME = ?");
			for (LdapDomainName domainName : domainNames) {
				// Toward NetBIOS, the DNS name is the old value and the NetBIOS name the new one;
				// the other direction is the reverse. Users and groups get the same mapping in one
				// transaction.
				String oldDomainName = updatingToNetBIOS ? domainName.getDnsName() : domainName.getNetbiosName();
				String newDomainName = updatingToNetBIOS ? domainName.getNetbiosName() : domainName.getDnsName();
				pst.setNString(1, newDomainName);
				pst.setNString(2, oldDomainName);
				int updated = pst.executeUpdate();
				s_log.debug("The domain of " + updated + " users updated from " + oldDomainName + " to "
						+ newDomainName);
			}

			// Groups
			s_log.trace("Updating domain names for groups");
			// The users statement is closed before the variable is reused, so only the groups
			// statement is left for the finally block.
			ConnectionUtil.close(pst);
			pst = connection.prepareStatement("update GROUPS set DOMAIN_NAME = ? where DOMAIN_NAME = ?");
			for (LdapDomainName domainName : domainNames) {
				String oldDomainName = updatingToNetBIOS ? domainName.getDnsName() : domainName.getNetbiosName();
				String newDomainName = updatingToNetBIOS ? domainName.getNetbiosName() : domainName.getDnsName();
				pst.setNString(1, newDomainName);
				pst.setNString(2, oldDomainName);
				int updated = pst.executeUpdate();
				s_log.debug("The domain of " + updated + " groups updated from " + oldDomainName + " to "
						+ newDomainName);
			}

			commitTransaction(connection);
		} catch (SQLException e) {
			throw new DirectoryException("Failed to update domain names", e);
		} finally {
			ConnectionUtil.close(pst);
			close(connection);
		}
	}

	/**
	 * Calls on one provider are serialized; they all share the same temporary table names.
	 */
	@Override
	public synchronized void updateLdapDirectory(LdapDirectory directory) throws DirectoryException {

		if (s_log.isDebugEnabled()) {
			int userCount = directory.getUserPrincipals().size();
			Map<LdapGroup, ? extends Set<LdapAccount>> groupMap = directory.getGroupPrincipalMap();
			if (CollectionUtil.isEmpty(groupMap)) {
				s_log.debug("Updating the User Directory with external principals: #" + userCount + " users");
			} else {
				int groupCount = groupMap.keySet().size();
				s_log.debug("Updating the User Directory with external principals: #" + userCount + " users and #"
						+ groupCount + " groups");
			}
		}

		Connection connection = null;
		try {
			connection = getConnection();
			// The temporary tables are filled and then compared with the permanent ones. The whole
			// update commits as one transaction.
			prepareTemporaryTables(connection);

			// Users
			List<String> domainNames = directory.getDomainNames();
			boolean synchronizingUsersInMultipleLdapConfigs = directory.isSynchronizingUsersInMultipleLdapConfigs();
			Set<LdapUser> users = directory.getUserPrincipals();
			// With no users, nothing is staged and only the disabling step runs. By that
			// statement's contract, this can disable every user with an external ID in the listed
			// domains, unless safe synchronization or domain collapsing stops it.
			if (!CollectionUtil.isEmpty(users)) {
				updateUsers(connection, domainNames, directory.getUserPrincipals(),
						synchronizingUsersInMultipleLdapConfigs);
			} else {
				disableMissingUsers(connection, domainNames, synchronizingUsersInMultipleLdapConfigs);
			}

			// Groups
			boolean synchronizingGroupsInMultipleLdapConfigs = directory.isSynchronizingGroupsInMultipleLdapConfigs();
			Map<LdapGroup, ? extends Set<LdapAccount>> groupMap = directory.getGroupPrincipalMap();
			// Groups are written before memberships, so membership rows can refer to GROUPS rows
			// added in this run.
			if (!CollectionUtil.isEmpty(groupMap)) {
				updateGroups(connection, domainNames, groupMap.keySet(),
						synchronizingGroupsInMultipleLdapConfigs);
				updateGroupMemberships(connection, groupMap);
			} else {
				// With no groups, only the disconnect step runs, and memberships are left
				// unchanged.
				disconnectMissingGroups(connection, domainNames, synchronizingGroupsInMultipleLdapConfigs);
			}

			// Update complete
			commitTransaction(connection);
			s_log.debug("Successfully updated the User Directory with external principals");
		} finally {
			try {
				// A null connection means getConnection failed and there is nothing to clean up.
				// Cleanup runs whether or not the update succeeded. Its errors are logged, not
				// thrown, so they cannot replace an exception from the update.
				if (connection != null) {
					cleanUpTemporaryTables(connection);
					commitTransaction(connection);
				}
			} catch (DirectoryException e) {
				s_log.error("Error cleaning up temporary tables", e);
			}
			close(connection);
			s_log.debug("...done updating the User Directory with external principals");
		}
	}

	/*
	 * Updates LDAP users.
	 */
	private void updateUsers(Connection connection, List<String> domainNames, Set<LdapUser> users,
			boolean synchronizingUsersInMultipleLdapConfigs) throws DirectoryException {

		// Order matters: the temporary table is filled first because the disable, update and
		// insert statements compare USERS against it.
		batchInsertLdapUsers(connection, users);
		disableMissingUsers(connection, domainNames, synchronizingUsersInMultipleLdapConfigs);
		updateExternalInfoForExistingUsers(connection);
		insertNewUsers(connection);
	}

	/*
	 * Inserts LDAP users into a temporary table.
	 */
	private void batchInsertLdapUsers(Connection connection, Set<LdapUser> users) throws DirectoryException {

		s_log.debug("Preparing to batch insert #" + users.size() + " users into a temporary table, "
				+ "using a batch size of " + m_batchSize);
		PreparedStatement stmt = null;
		try {
			Timer timer = new Timer();
			timer.start();
			stmt = connection.prepareStatement(" insert into " + m_usersTempTable + " (USER_ID, USER_NAME, "
					+ "DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, ENABLED) "
					+ " values (?, ?, ?, ?, ?, ?, ?) ");
			int insertedUsers = 0;
			ArrayList<LdapUser> usersInBatch = new ArrayList<LdapUser>();
			for (LdapUser user : users) {
				// Each staged row gets a fresh random UUID, so its ID never equals an existing
				// USER_ID.
				stmt.setString(1, UUID.randomUUID().toString());
				stmt.setNString(2, user.getAccountName());
				stmt.setNString(3, user.getDomainName());
				stmt.setNString(4, user.getExternalId());
				stmt.setNString(5, user.getDisplayName());
				stmt.setNString(6, user.getEmailAddress());
				stmt.setBoolean(7, user.isEnabled());
				s_log.trace("Adding user " + user + " to batch of inserts into a temporary table");
				stmt.addBatch();
				usersInBatch.add(user);
				if (usersInBatch.size() % m_batchSize == 0) {
					insertedUsers += executeInsertPrincipalsBatch(stmt, usersInBatch);
				}
			}
			if (usersInBatch.size() > 0) {
				insertedUsers += executeInsertPrincipalsBatch(stmt, usersInBatch);
			}
			timer.stop();
			s_log.debug("Inserted #" + insertedUsers + " users into the temporary table in " + timer.getTime()
					+ " ms");
		} catch (SQLException e) {
			throw new DirectoryException("Error in batch insertion of LDAP user principals into database, "
					+ "giving up", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Inserts batch of principals into a temporary table.
	 */
	private int executeInsertPrincipalsBatch(PreparedStatement stmt, List<? extends LdapAccount> principalsInBatch)
			throws SQLException {

		Connection connection = stmt.getConnection();
		Savepoint savepoint = null;
		int insertedPrincipals;
		try {
			s_log.trace("Executing batch with #" + principalsInBatch.size() + " inserts");
			savepoint = connection.setSavepoint();
			stmt.executeBatch();
			insertedPrincipals = principalsInBatch.size();
		} catch (BatchUpdateException e) {
			s_log.trace("Error when batch inserting principals into a temporary table", e);
			int[] updateCounts = e.getUpdateCounts();
			List<LdapAccount> failedPrincipals;
			if (updateCounts.length < principalsInBatch.size()) {
				// The batch stopped at the failed statement, retry the remaining ones one by one
				s_log.trace("Executing remaining batched inserts");
				insertedPrincipals = updateCounts.length;
				failedPrincipals = new ArrayList<LdapAccount>(
					principalsInBatch.subList(updateCounts.length, principalsInBatch.size()));
			} else if (isRollbackNecessary(updateCounts)) {
				s_log.trace("Rolling back the current batch and re-executing all inserts one by one");
				connection.rollback(savepoint);
				insertedPrincipals = 0;
				failedPrincipals = new ArrayList<LdapAccount>(principalsInBatch);
			} else {
				s_log.trace("Re-executing all failed batched inserts");
				insertedPrincipals = 0;
				failedPrincipals = new ArrayList<LdapAccount>();
				for (int i = 0; i < updateCounts.length; i++) {
					if (updateCounts[i] == -3) {
						failedPrincipals.add(principalsInBatch.get(i));
					} else {
						LdapAccount principal = principalsInBatch.get(i);
						if (principal instanceof LdapUser) {
							s_log.trace("User " + principal
								+ " is already successfully inserted into a temporary table");
						} else {
							s_log.trace("Group " + principal
								+ " is already successfully inserted into a temporary table");
						}
						insertedPrincipals++;
					}
				}
			}
			// Retries rebind every parameter from the LdapAccount, because the batched parameter
			// sets are gone after executeBatch.
			insertedPrincipals += insertPrincipals(stmt, failedPrincipals);
		}
		principalsInBatch.clear();
		return insertedPrincipals;
	}

	/*
	 * A rollback is needed when every statement in the batch failed.
	 */
	private static boolean isRollbackNecessary(int[] updateCounts) {

		// Returns true only when every count is -3. An empty array also returns true.
		for (int i = 0; i < updateCounts.length; i++) {
			if (updateCounts[i] != -3) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Inserts the specified list of principals into the database. Invalid principals are skipped.
	 */
	private int insertPrincipals(PreparedStatement stmt, List<? extends LdapAccount> principals) {

		int insertedPrincipals = 0;
		for (LdapAccount principal : principals) {
			try {
				// Users and groups share this method because both temporary tables take the same
				// seven columns. For groups, column 7 holds the connected flag.
				if (principal instanceof LdapUser) {
					LdapUser user = (LdapUser) principal;
					stmt.setString(1, UUID.randomUUID().toString());
					stmt.setNString(2, user.getAccountName());
					stmt.setNString(3, user.getDomainName());
					stmt.setNString(4, user.getExternalId());
					stmt.setNString(5, user.getDisplayName());
					stmt.setNString(6, user.getEmailAddress());
					stmt.setBoolean(7, user.isEnabled());
				} else {
					LdapGroup group = (LdapGroup) principal;
					stmt.setString(1, UUID.randomUUID().toString());
					stmt.setNString(2, group.getAccountName());
					stmt.setNString(3, group.getDomainName());
					stmt.setNString(4, group.getExternalId());
					stmt.setNString(5, group.getDisplayName());
					stmt.setNString(6, group.getEmailAddress());
					stmt.setBoolean(7, group.isConnected());
				}
				stmt.executeUpdate();
				insertedPrincipals++;
				if (principal instanceof LdapUser) {
					s_log.trace("Successfully inserted user " + principal + " into a temporary table");
				} else {
					s_log.trace("Successfully inserted group " + principal + " into a temporary table");
				}
			} catch (SQLException e) {
				String principalType = principal.getType();
				// Duplicates are skipped with a warning. The stack trace is attached only when
				// debug logging is on.
				if (rowAlreadyExists(e)) {
					String message = "Duplicate " + principalType + " " + principal + " found (skipping "
							+ principalType + ")";
					if (s_log.isDebugEnabled()) {
						s_log.warn(message, e);
					} else {
						s_log.warn(message);
					}
				} else {
					s_log.warn("Error inserting " + principalType + " " + principal + " into a temporary "
							+ "table (skipping " + principalType + ")", e);
				}
			}
		}
		return insertedPrincipals;
	}

	/*
	 * Disables all users in the USERS table who were not found in the LDAP directory.
	 */
	private void disableMissingUsers(Connection connection, List<String> domainNames,
			boolean synchronizingUsersInMultipleLdapConfigs) throws DirectoryException {

		// Safe synchronization disables nobody. Collapsed domains combined with users from several
		// LDAP configurations disable nobody either. Only otherwise does the statement run.
		if (m_safeSynchronization) {
			s_log.debug("Safe synchronization is enabled, no missing users will be disabled");
		} else if (m_collapseDomains && synchronizingUsersInMultipleLdapConfigs) {
			s_log.debug("We're collapsing the domains and synchronizing users from multiple LDAP configuration, "
					+ "no missing users will be disabled");
		} else {
			disableMissingUsers(connection, domainNames);
		}
	}

	/*
	 * Disables all users in the USERS table who were not found in the LDAP directory.
	 */
	private void disableMissingUsers(Connection connection, List<String> domainNames) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			// Builds one placeholder per domain name: three names give "?,?,?" and an empty list
			// gives an empty string.
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= domainNames.size(); i++) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append('?');
			}
			stmt = connection.prepareStatement(getDisableMissingUsersStatement(sb.toString()));
			for (int i = 1; i <= domainNames.size(); i++) {
				// JDBC parameters are 1-based, hence the list index i - 1.
				stmt.setNString(i, domainNames.get(i - 1));
			}
			int rowCount = stmt.executeUpdate();
			s_log.debug("Disabled #" + rowCount + " missing user principals");
		} catch (SQLException e) {
			throw new DirectoryException("Error updating enabled flag for missing user principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Updates external info for users that already existed in the USERS table.
	 */
	protected abstract void updateExternalInfoForExistingUsers(Connection connection) throws DirectoryException;

	/*
	 * Inserts new users that were not already present in the USERS table.
	 */
	private void insertNewUsers(Connection connection) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(getInsertNewUsersStatement());
			int rowCount = stmt.executeUpdate();
			s_log.debug("Added #" + rowCount + " new users");
		} catch (SQLException e) {
			throw new DirectoryException("Error inserting new user principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Updates LDAP groups.
	 */
	private void updateGroups(Connection connection, List<String> domainNames, Set<LdapGroup> groups,
			boolean synchronizingGroupsInMultipleLdapConfigs) throws DirectoryException {

		// Same order as for users: stage the groups, then disconnect, update and insert against
		// the staged rows.
		batchInsertLdapGroups(connection, groups);
		disconnectMissingGroups(connection, domainNames, synchronizingGroupsInMultipleLdapConfigs);
		updateExternalInfoForExistingGroups(connection);
		insertNewGroups(connection);
	}

	/*
	 * Inserts LDAP groups into a temporary table.
	 */
	private void batchInsertLdapGroups(Connection connection, Set<LdapGroup> groups) throws DirectoryException {

		s_log.debug("Preparing to batch insert #" + groups.size() + " groups into a temporary table, "
				+ "using batch size " + m_batchSize);

		PreparedStatement stmt = null;
		try {
			Timer timer = new Timer();
			timer.start();
			stmt = connection.prepareStatement(" insert into " + m_groupsTempTable
					+ " (GROUP_ID, GROUP_NAME, DOMAIN_NAME, EXTERNAL_ID, " + " DISPLAY_NAME, EMAIL, "
					+ "CONNECTED) " + " values (?, ?, ?, ?, ?, ?, ?) ");
			int insertedGroups = 0;
			ArrayList<LdapGroup> groupsInBatch = new ArrayList<LdapGroup>();
			for (LdapGroup group : groups) {
				stmt.setString(1, UUID.randomUUID().toString());
				stmt.setNString(2, group.getAccountName());
				stmt.setNString(3, group.getDomainName());
				stmt.setNString(4, group.getExternalId());
				stmt.setNString(5, group.getDisplayName());
				stmt.setNString(6, group.getEmailAddress());
				stmt.setBoolean(7, group.isConnected());
				s_log.trace("Adding group " + group + " to batch of inserts into a temporary table");
				stmt.addBatch();
				groupsInBatch.add(group);
				if (groupsInBatch.size() % m_batchSize == 0) {
					insertedGroups += executeInsertPrincipalsBatch(stmt, groupsInBatch);
				}
			}
			// This is the same as size > 0. Each full batch clears the list, so the size here is
			// always below m_batchSize.
			if (groupsInBatch.size() % m_batchSize > 0) {
				insertedGroups += executeInsertPrincipalsBatch(stmt, groupsInBatch);
			}
			timer.stop();
			s_log.debug("Inserted #" + insertedGroups + " groups into the temporary table in " + timer.getTime()
					+ " ms");
		} catch (SQLException e) {
			throw new DirectoryException("Error in batch insertion of LDAP group principals into database, "
					+ "giving up", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Disconnects all groups in the GROUPS table who were not found in the LDAP directory.
	 */
	private void disconnectMissingGroups(Connection connection, List<String> domainNames,
			boolean synchronizingGroupsInMultipleLdapConfigs) throws DirectoryException {

		// Unlike users, groups are still disconnected under safe synchronization. Only collapsed
		// domains with several LDAP configurations skip this step.
		if (m_collapseDomains && synchronizingGroupsInMultipleLdapConfigs) {
			s_log.debug("We're collapsing the domains and synchronizing users from multiple LDAP configuration, "
					+ "no missing groups will be disconnected");
		} else {
			disconnectMissingGroups(connection, domainNames);
		}
	}

	/*
	 * Disconnects all groups in the GROUPS table who were not found in the LDAP directory.
	 */
	private void disconnectMissingGroups(Connection connection, List<String> domainNames)
			throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= domainNames.size(); i++) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append('?');
			}
			stmt = connection.prepareStatement(getDisconnectMissingGroupsStatement(sb.toString()));
			for (int i = 1; i <= domainNames.size(); i++) {
				stmt.setNString(i, domainNames.get(i - 1));
			}
			int rowCount = stmt.executeUpdate();
			s_log.debug("Disconnected #" + rowCount + " missing group principals");
		} catch (SQLException e) {
			throw new DirectoryException("Error updating connected flag for missing group principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Updates external info for groups that already existed in the GROUPS table.
	 */
	protected abstract void updateExternalInfoForExistingGroups(Connection connection) throws DirectoryException;

	/*
	 * Inserts new groups that were not already present in the GROUPS table.
	 */
	private void insertNewGroups(Connection connection) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(getInsertNewGroupsStatement());
			int rowCount = stmt.executeUpdate();
			s_log.debug("Inserted #" + rowCount + " new groups");
		} catch (SQLException e) {
			throw new DirectoryException("Error inserting new group principals", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Updates memberships in the GROUP_MEMBERS table.
	 */
	private void updateGroupMemberships(Connection connection,
			Map<LdapGroup, ? extends Set<LdapAccount>> groupMap) throws DirectoryException {

		// Memberships are staged before old associations are reset and new ones applied, because
		// both steps work from the staged rows.
		batchInsertMemberships(connection, groupMap);
		resetOldMemberships(connection);
		updateMemberships(connection);
	}

	/*
	 * Inserts group memberships into a temporary table.
	 */
	private void batchInsertMemberships(Connection connection, Map<LdapGroup, ? extends Set<LdapAccount>> groupMap)
			throws DirectoryException {

		// The logged count is the number of groups, not of memberships.
		s_log.debug("Preparing to batch insert #" + groupMap.keySet().size()
				+ " group memberships into a temporary table, using a batch size of " + m_batchSize);
		PreparedStatement stmt = null;
		try {
			Timer timer = new Timer();
			timer.start();
			stmt = connection.prepareStatement(" insert into " + m_groupMembersTempTable
					+ " (GROUP_NAME, GROUP_DOMAIN_NAME, " + " MEMBER_USER_NAME, MEMBER_GROUP_NAME, "
					+ "MEMBER_DOMAIN_NAME) " + " values (?, ?, ?, ?, ?) ");
			int insertedMemberships = 0;
			ArrayList<Membership> membershipsInBatch = new ArrayList<Membership>();
			for (Map.Entry<LdapGroup, ? extends Set<LdapAccount>> entry : groupMap.entrySet()) {
				LdapGroup group = entry.getKey();
				Set<LdapAccount> members = entry.getValue();
				for (LdapAccount member : members) {
					stmt.setNString(1, group.getAccountName());
					stmt.setNString(2, group.getDomainName());
					// Exactly one of the two name columns is set, depending on the member type.
					// The member's domain goes into the shared MEMBER_DOMAIN_NAME column.
					stmt.setNString(3, (member instanceof LdapUser) ? member.getAccountName() : null);
					stmt.setNString(4, (member instanceof LdapGroup) ? member.getAccountName() : null);
					stmt.setNString(5, member.getDomainName());
					s_log.trace("Adding membership for principal " + member + " in group " + group
							+ " to batch of inserts into a temporary table");
					stmt.addBatch();
					membershipsInBatch.add(new Membership(group, member));
					if (membershipsInBatch.size() % m_batchSize == 0) {
						insertedMemberships += executeInsertMembershipsBatch(stmt, membershipsInBatch);
					}
				}
			}
			if (membershipsInBatch.size() > 0) {
				insertedMemberships += executeInsertMembershipsBatch(stmt, membershipsInBatch);
			}
			timer.stop();
			s_log.debug("Inserted #" + insertedMemberships
					+ " group membership associations into the temporary table in " + timer.getTime() + " ms");
		} catch (SQLException e) {
			throw new DirectoryException("Error in batch insertion of LDAP group membership associations "
					+ "into database, giving up", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Inserts batch of memberships into the database.
	 */
	private int executeInsertMembershipsBatch(PreparedStatement stmt, List<Membership> membershipsInBatch)
			throws SQLException {

		Connection connection = stmt.getConnection();
		Savepoint savepoint = null;
		int insertedMemberships;
		try {
			s_log.trace("Executing batch with #" + membershipsInBatch.size() + " inserts");
			savepoint = connection.setSavepoint();
			stmt.executeBatch();
			insertedMemberships = membershipsInBatch.size();
		} catch (BatchUpdateException e) {
			s_log.trace("Error when batch inserting principals into a temporary table", e);
			// Same recovery rules as executeRemovePrincipalsBatch, applied to staged memberships.
			int[] updateCounts = e.getUpdateCounts();
			List<Membership> failedMemberships;
			if (updateCounts.length < membershipsInBatch.size()) {
				// The batch stopped at the failed statement, retry the remaining ones one by one
				s_log.trace("Executing remaining batched inserts");
				insertedMemberships = updateCounts.length;
				failedMemberships = new ArrayList<Membership>(
					membershipsInBatch.subList(updateCounts.length, membershipsInBatch.size()));
			} else if (isRollbackNecessary(updateCounts)) {
				s_log.trace("Rolling back the current batch and re-executing all inserts one by one");
				connection.rollback(savepoint);
				insertedMemberships = 0;
				failedMemberships = new ArrayList<Membership>(membershipsInBatch);
			} else {
				s_log.trace("Re-executing all failed batched inserts");
				insertedMemberships = 0;
				failedMemberships = new ArrayList<Membership>();
				for (int i = 0; i < updateCounts.length; i++) {
					if (updateCounts[i] == -3) {
						failedMemberships.add(membershipsInBatch.get(i));
					} else {
						Membership membership = membershipsInBatch.get(i);
						s_log.trace("Membership for principal " + membership.getMember()
								+ " in group " + membership.getGroup()
								+ " is already successfully inserted into a temporary table");
						insertedMemberships++;
					}
				}
			}
			insertedMemberships += insertMemberships(stmt, failedMemberships);
		}
		membershipsInBatch.clear();
		return insertedMemberships;
	}

	/*
	 * Inserts the specified list of membership associations into a temporary table. Invalid membership
	 * associations are skipped.
	 */
	private int insertMemberships(PreparedStatement stmt, List<Membership> memberships) {

		int insertedMemberships = 0;
		for (Membership membership : memberships) {
			try {
				LdapGroup group = membership.getGroup();
				LdapAccount member = membership.getMember();
				stmt.setNString(1, group.getAccountName());
				stmt.setNString(2, group.getDomainName());
				stmt.setNString(3, (member instanceof LdapUser) ? member.getAccountName() : null);
				stmt.setNString(4, (member instanceof LdapGroup) ? member.getAccountName() : null);
				stmt.setNString(5, member.getDomainName());
				stmt.executeUpdate();
				insertedMemberships++;
				s_log.trace("Successfully inserted membership for principal " + member + " in group " + group
						+ " into a temporary table");
			} catch (SQLException e) {
				String message = "Error inserting membership for principal " + membership.getMember()
						+ " in group " + membership.getGroup()
						+ " into a temporary table (skipping membership)";
				if (s_log.isDebugEnabled()) {
					s_log.warn(message, e);
				} else {
					s_log.warn(message);
				}
			}
		}
		return insertedMemberships;
	}

	/*
	 * Internal representation of a group membership.
	 */
	private static class Membership {
		/**
		 * Pairs a group with a member so that a failed batch entry can be rebound and retried on
		 * its own.
		 */
		private final LdapGroup m_group;
		private final LdapAccount m_member;

		Membership(LdapGroup group, LdapAccount member) {
			m_group = group;
			m_member = member;
		}

		public LdapGroup getGroup() {
			return m_group;
		}

		public LdapAccount getMember() {
			return m_member;
		}
	}

	/*
	 * Removes old membership associations from the GROUP_MEMBERS table.
	 */
	private void resetOldMemberships(Connection connection) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(getResetOldMembershipsStatement());
			int rowCount = stmt.executeUpdate();
			s_log.debug("Removed #" + rowCount + " old membership associations");
		} catch (SQLException e) {
			throw new DirectoryException("Error resetting old membership associations", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	/*
	 * Updates group memberships in the GROUP_MEMBERS table.
	 */
	private void updateMemberships(Connection connection) throws DirectoryException {

		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(getUpdateMembershipsStatement());
			int rowCount = stmt.executeUpdate();
			s_log.debug("Updated #" + rowCount + " membership associations");
		} catch (SQLException e) {
			throw new DirectoryException("Error updating membership associations", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}

	// ****************************************************************************************************
	// ****************************************** Utility methods *****************************************
	// ****************************************************************************************************

	/*
	 * Returns a connection to the database.
	 */
	protected Connection getConnection() throws DirectoryException {

		// A connection already bound to the current thread is reused as it is. Its auto-commit
		// mode is not changed, and close() will neither roll it back nor close it.
		Connection connection = ConnectionUtil.getThreadLocalConnection();
		if (connection != null) {
			s_log.trace("Acquired a database connection from the current thread");
			return connection;
		}

		try {
			connection = m_dataSource.getConnection();
			s_log.trace("Acquired a database connection from the data source, " + "starting a new transaction");
			// Auto-commit is switched off on pooled connections, so every write in this class
			// stays pending until commitTransaction runs. Without that call, close() discards it.
			connection.setAutoCommit(false);
			return connection;
		} catch (SQLException e) {
			if (connection != null) {
				ConnectionUtil.close(connection, null, null);
			}
			// SQLState HYT00 gets its own exception type, so callers can tell a connection timeout
			// apart from other failures to get a connection.
			if ("HYT00".equals(e.getSQLState())) {
				throw new ConnectionTimeoutDirectoryException(e.getMessage(), e);
			}
			throw new DirectoryException("Failed to acquire a database connection from the data source", e);
		}
	}

	/*
	 * Commits a transaction.
	 */
	protected void commitTransaction(Connection connection) throws DirectoryException {

		s_log.trace("Committing transaction on connection " + connection.toString());
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new DirectoryException("Error committing database transaction", e);
		}
	}

	/*
	 * Closes the connection.
	 */
	protected static void close(Connection connection) {

		if (connection != null) {
			// Only connections taken from the data source here are rolled back and closed. A
			// connection bound to the current thread is left to whoever bound it.
			if (!connection.equals(ConnectionUtil.getThreadLocalConnection())) {
				s_log.trace("Closing connection " + connection.toString());
				try {
					s_log.trace("Rollbacking transaction");
					// Rolling back before closing throws away any work the caller did not commit,
					// including work done before an exception. So every write path must call
					// commitTransaction before it reaches its finally block.
					connection.rollback();
				} catch (SQLException ignore) {
					s_log.debug("Unable to rollback while cleaning up connection.", ignore);
				}
				try {
					connection.close();
				} catch (SQLException e) {
					s_log.error("Unable to close connection", e);
				}
			}
		}
	}

	// ****************************************************************************************************
	// ********************************************** Abstract Methods ************************************
	// ****************************************************************************************************

	/**
	 * Prepares temporary tables for update of external principals (users and groups). Intended for internal
	 * use only.
	 * 
	 * @param connection the database connection to use
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract void prepareTemporaryTables(Connection connection) throws DirectoryException;

	/**
	 * Cleans up temporary tables that were prepared for update of external principals (users and groups).
	 * Intended for internal use only.
	 * 
	 * @param connection the database connection to use
	 * @throws DirectoryException if something goes wrong
	 */
	protected abstract void cleanUpTemporaryTables(Connection connection) throws DirectoryException;

	/**
	 * Checks whether a <code>SQLException</code> has been caught because of a row that already exists in the
	 * database. Intended for internal use only.
	 * 
	 * @param e the caught <code>SQLException</code>
	 * @return <code>true</code> if a row already exists in the database
	 */
	protected abstract boolean rowAlreadyExists(SQLException e);

	/**
	 * Returns the statement for inserting new groups from the LDAP temporary table into the GROUPS table.
	 * Intended for internal use only.
	 * 
	 * @return the statement for inserting new groups
	 */
	protected abstract String getInsertNewGroupsStatement();

	/**
	 * Returns the statement for inserting new users from the LDAP temporary table into the USERS table.
	 * Intended for internal use only.
	 * 
	 * @return the statement for inserting new users
	 */
	protected abstract String getInsertNewUsersStatement();
	
	/**
	 * Returns the statement for updating group memberships in GROUP_MEMBERS based on group and user entries in
	 * the LDAP temporary table. Intended for internal use only.
	 * 
	 * @return the statement for inserting memberships
	 */
	protected abstract String getUpdateMembershipsStatement();

	/**
	 * Returns the statement for disabling missing users in the USERS table (i.e. users with external IDs that
	 * were not found in the LDAP temporary table). Intended for internal use only.
	 * 
	 * @param placeholdersForDomainNames the placeholders for domain names in the modified query
	 * @return the statement for disabling missing users
	 */
	protected abstract String getDisableMissingUsersStatement(String placeholdersForDomainNames);

	/**
	 * Returns the statement for disconnecting missing groups in the GROUPS table (i.e. groups with external IDs
	 * that were not found in the LDAP temporary table). Intended for internal use only.
	 * 
	 * @param placeholdersForDomainNames the placeholders for domain names in the modified query
	 * @return the statement for disconnecting missing groups
	 */
	protected abstract String getDisconnectMissingGroupsStatement(String placeholdersForDomainNames);

	/**
	 * Returns the statement for resetting old memberships in the GROUP_MEMBERS table, i.e. group members whose
	 * old group membership associations were removed. Intended for internal use only.
	 * 
	 * @return the statement for resetting old memberships
	 */
	protected abstract String getResetOldMembershipsStatement();
}
