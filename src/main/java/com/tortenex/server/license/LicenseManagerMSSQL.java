/*
 * Answers license queries against the CUSTOMIZED_LICENSES, EXCLUDED_FUNCTIONS and
 * LICENSE_FUNCTIONS tables in SQL Server syntax. A customized license row ties a license name to
 * one group. A group therefore receives the licenses of itself and its ancestor groups, and a user
 * receives those of its groups and their ancestors. For users, up to 50 groups from
 * getGroupsForUser are bound as an explicit IN list; with more groups, or when that lookup returns
 * null, the recursive CTE in GROUPS_FOR_USER_1 and GROUPS_FOR_USER_2 resolves the hierarchy in the
 * database instead. Each method opens its own pooled connection, closes it with its statement and
 * result set in finally, and turns SQL errors into LicenseException through toException.
 */
package com.tortenex.server.license;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * License manager for MSSQL, using recursive common table expressions to
 * resolve the group hierarchy.
 */
public class LicenseManagerMSSQL extends LicenseManager {

	/**
	 * Vendor error codes compared in toException against SQLException.getErrorCode; any other code
	 * gets the generic message.
	 */
	private static final int VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY = 2627;
	private static final int INTEGRITY_CONSTRAINT_VIOLATION = 547;

	private static final Logger s_log = LogManager.getLogger(LicenseManagerMSSQL.class.getName());

	public LicenseManagerMSSQL(PoolingDataSource dataSource, UserDirectoryImpl userDirectory, ConfigurationProperties configurationProperties) {
		super(dataSource, userDirectory, configurationProperties);
	}

	/**
	 * Returns one pair per customization of licenseName on the group or any ancestor group: index
	 * 0 holds the customized license ID and index 1 the group ID. The CTE prefix takes the group
	 * ID as parameter 1, so the license name is parameter 2. When no row matches, the result is an
	 * empty list.
	 */
	@Override
	protected List<String[]> getCustomizedLicenseIDsForGroup(Guid groupID, String licenseName) throws LicenseException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String[]> results;
		results = new ArrayList<>();

		try {
			conn = m_dataSource.getConnection();
			stmt = conn.prepareStatement(GROUPS_FOR_GROUP_1 + " select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " + " from CUSTOMIZED_LICENSES cl " + " where cl.GROUP_ID in ( " + GROUPS_FOR_GROUP_2 + " ) and " + " LICENSE_NAME = ? ");
			stmt.setString(1, groupID.toString());
			stmt.setString(2, licenseName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String clid = rs.getString(1); // customized_license_id
				String grpID = rs.getString(2); // group_id
				String[] res = new String[2];
				res[0] = clid;
				res[1] = grpID;
				results.add(res);
			}
		}
		catch (SQLException e) {
			throw toException(e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
		return results;
	}

	/**
	 * Groups the customization rows of the group and its ancestors by license name. The ORDER BY
	 * makes the rows of one license consecutive, and the loop relies on that, flushing the current
	 * entry whenever the name changes. For rows (A,g1), (A,g2), (B,g1) the result is A with
	 * {g1,g2}, then B with {g1}. A group with no customizations gets an empty list.
	 */
	@Override
	public List<LicenseNameGroupIDs> getLicensesForGroup(Guid groupID) throws LicenseException {
		List<LicenseNameGroupIDs> results;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The CTE here repeats the text of GROUPS_FOR_GROUP_1 inline; only parameter 1, the group
		// ID, is bound.
		final String query = " with " + "PARENT_GROUPS_4GRP_CTE (GROUP_ID) as " + " (" + "  select cast(? as char(36))" // Group
		                     + "  union all" + "  select gm.GROUP_ID" + "  from GROUP_MEMBERS gm, PARENT_GROUPS_4GRP_CTE cte" + "  where gm.MEMBER_GROUP_ID = cte.GROUP_ID and gm.MEMBER_USER_ID is null" + "  ) "
		+ " select cl.LICENSE_NAME, cl.GROUP_ID from "
		+ " CUSTOMIZED_LICENSES cl where cl.GROUP_ID in (" + "  select GROUP_ID from PARENT_GROUPS_4GRP_CTE " + ") " + " order by cl.LICENSE_NAME ";
		try {
			results = new ArrayList<>();

			conn = m_dataSource.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, groupID.toString());
			rs = stmt.executeQuery();
			LicenseNameGroupIDs lcngrpid = new LicenseNameGroupIDs();
			ArrayList<String> grps = new ArrayList<String>();
			while (rs.next()) {
				String licenseName = rs.getString(1); // license_name
				String groupIDres = rs.getString(2); // group_id
				if (lcngrpid.getLicenseName() == null) {
					// First record
					lcngrpid.setLicenseName(licenseName);
					grps = new ArrayList<String>();
					grps.add(groupIDres);
				} else if (!licenseName.equals(lcngrpid.getLicenseName())) {
					// next license: flush the previous and start the new one
					lcngrpid.setGroupIDs(grps.toArray(new String[grps.size()]));
					results.add(lcngrpid);
					lcngrpid = new LicenseNameGroupIDs();
					grps = new ArrayList<String>();
					lcngrpid.setLicenseName(licenseName);
					grps.add(groupIDres);
				} else {
					// same license
					grps.add(groupIDres);
				}
			}
			// Flushing otherwise happens only on a name change, so without this the last license
			// read would be dropped; a null name means no row was read.
			if (lcngrpid.getLicenseName() != null) {
				// Add the final result 
				lcngrpid.setGroupIDs(grps.toArray(new String[grps.size()]));
				results.add(lcngrpid);
			}
		}
		catch (SQLException e) {
			throw toException(e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
		return results;
	}

	/**
	 * Maps each license the user holds to the functions excluded for that user, using three
	 * queries on one connection. Step one marks every held license as undetermined (null). Step
	 * two gives an empty list to licenses that have an applicable customization with no excluded
	 * function, since such a customization excludes nothing. Step three fills the rest: a function
	 * is excluded only if every applicable customization with exclusions for that license excludes
	 * it. Licenses still null at the end get an empty list.
	 */
	@Override
	public Map<String, List<String>> getLicensesCore(Guid userID) throws LicenseException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, List<String>> result;

		result = new HashMap<>();
		try {
			conn = m_dataSource.getConnection();

			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);

			// First we retrieve all the licenses for the user.
			// With many groups the group hierarchy is resolved in the database.
			if (groups == null || groups.size() > 50) {
				// The CTE binds the user ID twice: parameter 1 for direct memberships and
				// parameter 2 for the implicit membership of non-anonymous users.
				stmt = conn.prepareStatement(GROUPS_FOR_USER_1 + " select distinct cl.LICENSE_NAME " + " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( " + GROUPS_FOR_USER_2 + " )");
				stmt.setString(1, userID.toString());
				stmt.setString(2, userID.toString());
			} else {
				StringBuilder query = new StringBuilder(" select distinct cl.LICENSE_NAME " + " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ");
				// Adds one placeholder per group; the loop below binds them in list order starting
				// at index 1.
				appendParameterList(query, groups.size());
				stmt = conn.prepareStatement(query.toString());
				for (int i = 0; i < groups.size(); i++) {
					GroupPrincipalImpl g = groups.get(i);
					stmt.setString(1 + i, g.getGuid().toString());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String licenseName = rs.getString(1);
				// excluded functions not yet determined
				result.put(licenseName, null);
			}
			// Close the statement but keep the connection open
			ConnectionUtil.close(null, stmt, rs);
			// Nulling the references means the finally block closes only what the next query
			// opens.
			stmt = null;
			rs = null;

			// Licenses with a customization that has no excluded functions
			// get an empty list of excluded functions
			if (groups == null || groups.size() > 50) {
				stmt = conn.prepareStatement(GROUPS_FOR_USER_1 + " select LICENSE_NAME from CUSTOMIZED_LICENSES cl where " + " cl.GROUP_ID in (" + GROUPS_FOR_USER_2 + ") and cl.CUSTOMIZED_LICENSE_ID not in " + " (select CUSTOMIZED_LICENSE_ID from EXCLUDED_FUNCTIONS ) ");
				stmt.setString(1, userID.toString());
				stmt.setString(2, userID.toString());
			} else {
				StringBuilder query = new StringBuilder(" select LICENSE_NAME from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ");
				appendParameterList(query, groups.size());
				query.append(" and cl.CUSTOMIZED_LICENSE_ID not in " + " (select CUSTOMIZED_LICENSE_ID from EXCLUDED_FUNCTIONS ) ");
				stmt = conn.prepareStatement(query.toString());
				for (int i = 0; i < groups.size(); i++) {
					GroupPrincipalImpl g = groups.get(i);
					stmt.setString(i + 1, g.getGuid().toString());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Replaces the null marker from step one; step three skips these licenses because
				// their value is no longer null.
				result.put(rs.getString(1), new ArrayList<String>());
			}
			// Close the statement but keep the connection open
			ConnectionUtil.close(null, stmt, rs);
			stmt = null;
			rs = null;

			// Gather the excluded functions per license. A function is
			// excluded only if it is excluded in every customization of
			// the license that applies to the user.
			if (groups == null || groups.size() > 50) {
				// Each row is one excluded function of one applicable customization, together with
				// the license it belongs to.
				stmt = conn.prepareStatement(GROUPS_FOR_USER_1 + " select lf.LICENSE_FUNCTION_NAME, ef.CUSTOMIZED_LICENSE_ID, lf.LICENSE_NAME " + "from EXCLUDED_FUNCTIONS ef,  LICENSE_FUNCTIONS lf "
				+ "where lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID and " + " ef.CUSTOMIZED_LICENSE_ID in ( "
				+ "select cl.CUSTOMIZED_LICENSE_ID from CUSTOMIZED_LICENSES cl where  cl.GROUP_ID in (" + GROUPS_FOR_USER_2 + ") )");
				stmt.setString(1, userID.toString());
				stmt.setString(2, userID.toString());
			} else {
				StringBuilder query = new StringBuilder(" select lf.LICENSE_FUNCTION_NAME, ef.CUSTOMIZED_LICENSE_ID, lf.LICENSE_NAME " + "from EXCLUDED_FUNCTIONS ef,  LICENSE_FUNCTIONS lf "
				+ "where lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID and " + " ef.CUSTOMIZED_LICENSE_ID in ( "
				+ "select cl.CUSTOMIZED_LICENSE_ID from CUSTOMIZED_LICENSES cl where  cl.GROUP_ID in ");
				appendParameterList(query, groups.size());
				query.append(" ) ");
				stmt = conn.prepareStatement(query.toString());
				for (int i = 0; i < groups.size(); i++) {
					GroupPrincipalImpl g = groups.get(i);
					stmt.setString(i + 1, g.getGuid().toString());

				}
			}
			rs = stmt.executeQuery();

			// Per license, how many applicable customizations exclude each function. Example:
			// customization C1 excludes f and g, and C2 excludes f, so the counts are f=2 and g=1.
			HashMap<String, HashMap<String, Integer>> totNumberOfOccurences = new HashMap<String, HashMap<String, Integer>>();
			// Per license, the distinct customizations seen with exclusions; in the example this
			// is {C1, C2}, size 2.
			HashMap<String, HashSet<String>> distinctCustomizedLicenseIDs = new HashMap<String, HashSet<String>>();
			while (rs.next()) {
				String lfn = rs.getString(1); // license_function_name
				String clid = rs.getString(2); // customized_license_id
				String lname = rs.getString(3); // license_name
				// Only licenses whose excluded functions are still undetermined
				if (result.get(lname) == null) {
					// Count the occurrences of this function for this license
					HashMap<String, Integer> map = totNumberOfOccurences.get(lname);
					if (map == null) {
						// first occurence of this license
						map = new HashMap<String, Integer>();
						totNumberOfOccurences.put(lname, map);
					}
					Integer counter = map.get(lfn);
					if (counter == null) {
						// First occurence of this function in this map
						map.put(lfn, 1);
					} else {
						// Add one more to the counter
						map.put(lfn, counter.intValue() + 1);
					}
					// Collect the distinct customized_license_ids for this
					// license. The number of occurences of a function in
					// totNumberOfOccurences must equal this number for the
					// function to be in the result set.
					HashSet<String> customizedForLicense = distinctCustomizedLicenseIDs.get(lname);
					if (customizedForLicense == null) {
						customizedForLicense = new HashSet<String>();
						distinctCustomizedLicenseIDs.put(lname, customizedForLicense);
					}
					customizedForLicense.add(clid);
				}
			}
			// Now we should scan all the entries in totNumberOfOccurences and
			// add the function to the result if its count equals that in the
			// distinctCustomizedLicenseIDs table
			for (Map.Entry<String, HashMap<String, Integer>> entry1 : totNumberOfOccurences.entrySet()) {
				String lname = entry1.getKey();
				// There is an entry in distinctCustomizedLicenseIDs as well for
				// this
				// license
				int exclusionNo = distinctCustomizedLicenseIDs.get(lname).size();
				// In the example only f reaches 2, so the excluded list for A becomes [f].
				for (Map.Entry<String, Integer> entry : entry1.getValue().entrySet()) {
					// If the count of this function for this license is equal
					// to the
					// number of exclusion entries
					if (exclusionNo == entry.getValue()) {
						// Finally put the function in the result set
						String lfn = entry.getKey();
						// Null on the first excluded function of a license, since only
						// undetermined licenses were counted; later functions append to the list
						// created then.
						List<String> excludedFunctions = result.get(lname);
						if (excludedFunctions == null) {
							excludedFunctions = new ArrayList<String>();
							result.put(lname, excludedFunctions);
						}
						excludedFunctions.add(lfn);
					}
				}
			}

			// Last: all results set as null (undetermined) should be resolved
			for (Map.Entry<String, List<String>> resEntry : result.entrySet()) {
				// A license whose counts never reached the total excludes nothing for this user.
				if (resEntry.getValue() == null) {
					resEntry.setValue(new ArrayList<String>());
				}
			}

		}
		catch (SQLException e) {
			throw toException(e);
		}
		catch (DirectoryException e) {
			// Directory failures while listing the user's groups are wrapped, so callers see only
			// LicenseException.
			throw new LicenseException("User Directory error", e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
		return result;
	}

	/**
	 * Returns the distinct license names from the user's applicable customizations. It uses the
	 * same choice between the IN list and the CTE as step one of getLicensesCore, but does not
	 * load excluded functions. With no applicable customization the result is an empty list.
	 */
	@Override
	public List<String> getLicensesForUser(Guid userID) throws LicenseException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result;

		result = new ArrayList<>();
		try {
			conn = m_dataSource.getConnection();

			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);

			// With many groups the group hierarchy is resolved in the database
			if (groups == null || groups.size() > 50) {
				stmt = conn.prepareStatement(GROUPS_FOR_USER_1 + " select distinct cl.LICENSE_NAME " + " from CUSTOMIZED_LICENSES cl " + " where cl.GROUP_ID in ( " + GROUPS_FOR_USER_2 + " )");
				stmt.setString(1, userID.toString());
				stmt.setString(2, userID.toString());
			} else {
				StringBuilder query = new StringBuilder(" select distinct cl.LICENSE_NAME " + " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ");
				appendParameterList(query, groups.size());
				stmt = conn.prepareStatement(query.toString());
				for (int i = 0; i < groups.size(); i++) {
					GroupPrincipalImpl g = groups.get(i);
					stmt.setString(1 + i, g.getGuid().toString());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String licenseName = rs.getString(1);
				result.add(licenseName);
			}
		}
		catch (SQLException e) {
			throw toException(e);
		}
		catch (DirectoryException e) {
			throw new LicenseException("User Directory error", e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
		return result;
	}

	/**
	 * Returns [customized license ID, group ID] pairs for licenseName over the user's groups.
	 * Parameter order differs by branch. The CTE form binds the user ID at 1 and 2 and the name at
	 * 3. The IN-list form binds the name at 1 and the group IDs from 2 on, so three groups use
	 * indexes 2, 3 and 4.
	 */
	@Override
	protected List<String[]> getCustomizedLicenseIDsForUser(Guid userID, String licenseName) throws LicenseException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String[]> results;
		results = new ArrayList<>();
		try {
			conn = m_dataSource.getConnection();
			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);
			// With many groups the group hierarchy is resolved in the database
			if (groups == null || groups.size() > 50) {
				stmt = conn.prepareStatement(GROUPS_FOR_USER_1 + " select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " + " from CUSTOMIZED_LICENSES cl " + " where cl.GROUP_ID in ( " + GROUPS_FOR_USER_2 + " ) and " + " LICENSE_NAME = ? ");
				stmt.setString(1, userID.toString());
				stmt.setString(2, userID.toString());
				stmt.setString(3, licenseName);
			} else {
				StringBuilder query = new StringBuilder(" select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " + " from CUSTOMIZED_LICENSES cl " + " where LICENSE_NAME = ? AND cl.GROUP_ID in ");
				appendParameterList(query, groups.size());
				stmt = conn.prepareStatement(query.toString());
				stmt.setString(1, licenseName);
				for (int i = 0; i < groups.size(); i++) {
					GroupPrincipalImpl g = groups.get(i);
					stmt.setString(2 + i, g.getGuid().toString());

				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String clid = rs.getString(1); // customized_license_id
				String grpID = rs.getString(2); // group_id
				String[] res = new String[2];
				res[0] = clid;
				res[1] = grpID;
				results.add(res);
			}
		}
		catch (SQLException e) {
			throw toException(e);
		}
		catch (DirectoryException e) {
			throw new LicenseException("User Directory error", e);
		}
		finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
		return results;
	}

	/**
	 * Logs the cause at debug level and wraps it. The error code chooses between the duplicate-key
	 * message, the constraint message and a generic one. The method only builds the exception;
	 * callers throw it.
	 */
	@Override
	protected LicenseException toException(SQLException ex) {
		if (s_log.isDebugEnabled()) {
			s_log.debug("Caught database exception", ex);
		}
		int code = ex.getErrorCode();
		LicenseException ret;
		switch (code) {
			case VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY:
				ret = new LicenseException("Item already exists", ex);
				break;
			case INTEGRITY_CONSTRAINT_VIOLATION:
				ret = new LicenseException("Item does not exists", ex);
				break;
			default:
				ret = new LicenseException("Database error", ex);
		}
		return ret;
	}

	// -----------------------------------------------------------------------

	private static final String GROUPS_FOR_USER_1 =
	" with " +
	"PARENT_GROUPS_4USER_CTE as " +
	" (" +
	"   select gm.GROUP_ID from GROUP_MEMBERS gm " +
	"    inner join USERS u on gm.MEMBER_USER_ID = u.USER_ID " +
	"    where u.USER_ID = ?" +
	"   union all" +
	"   select gm.GROUP_ID from GROUP_MEMBERS gm " +
	"    inner join USERS u on (gm.GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215' " +
	"      and u.DOMAIN_NAME != N'ANONYMOUS' and u.USER_ID = ?)" + // Implicit membership for all non-anonymous users
	"   union all" +
	"   select gm.GROUP_ID from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte " +
	"    where cte.GROUP_ID = gm.MEMBER_GROUP_ID" +
	"   ) ";

	/**
	 * Must follow GROUPS_FOR_USER_1, which defines the CTE: the user's direct groups, a fixed
	 * group for users whose domain is not ANONYMOUS, then repeatedly every parent of a group
	 * already found. UNION ALL can yield the same group more than once, which the surrounding IN
	 * ignores.
	 */
	private static final String GROUPS_FOR_USER_2 = " select GROUP_ID from PARENT_GROUPS_4USER_CTE ";

	/**
	 * The anchor is the given group ID cast to the 36-character column type. Each recursion step
	 * adds every group that has an already found group as a member, skipping rows with a member
	 * user so only group-to-group links are followed. The starting group itself is part of the
	 * result.
	 */
	private static final String GROUPS_FOR_GROUP_1 =
	" with " +
	"PARENT_GROUPS_4GRP_CTE (GROUP_ID) as " +
	" (" +
	"  select cast(? as char(36))" +
	// For groups
	"  union all" +
	"  select gm.GROUP_ID" +
	"  from GROUP_MEMBERS gm, PARENT_GROUPS_4GRP_CTE cte" +
	"  where gm.MEMBER_GROUP_ID = cte.GROUP_ID and gm.MEMBER_USER_ID is null" +
	"  ) ";

	/**
	 * Placed inside an IN clause of a statement that begins with GROUPS_FOR_GROUP_1.
	 */
	private static final String GROUPS_FOR_GROUP_2 = " select GROUP_ID from PARENT_GROUPS_4GRP_CTE ";
}
