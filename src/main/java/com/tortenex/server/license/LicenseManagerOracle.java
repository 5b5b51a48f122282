/*
 * Looks up which customized licenses apply to a user or a group in an Oracle database, following
 * group nesting in GROUP_MEMBERS with hierarchical CONNECT BY queries. The user methods first ask
 * the user directory for the user's groups through getGroupsForUser. When that returns a list of
 * at most MAX_USER_GROUPS entries, each group id is bound into an IN list built by
 * appendParameterList; otherwise the SQL expands the group tree itself, starting from the user id.
 * Each query method takes its own pooled connection, turns SQLException into LicenseException
 * through toException, and closes connection, statement and result set in finally.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Manages custom license information using an Oracle database.
 * 
 */
public class LicenseManagerOracle extends LicenseManager
{
	private static final String CLASS = LicenseManagerOracle.class.getName();

	private static final Logger s_log = LogManager.getLogger(CLASS);
	
	/**
	 * Group id that GROUPS_FOR_USER also uses as a starting point for any user whose DOMAIN_NAME
	 * is not ANONYMOUS, even when the user has no GROUP_MEMBERS row of their own.
	 */
	private static final String REAL_USERS_GUID = "19e7e430-9997-11da-fbc4-0010ac110215";
	/**
	 * Largest group count bound as separate IN-list placeholders. For example, 50 groups give 50
	 * placeholders, while 51 groups, or a null list, switch to the GROUPS_FOR_USER subquery.
	 */
	private static final int MAX_USER_GROUPS = 50;
	
	/**
	 * Takes one parameter, the user id. The walk starts at rows where the user is a direct member,
	 * or at rows of the REAL_USERS_GUID group for a non-anonymous user. Each CONNECT BY step moves
	 * from a row for group g to rows where g is itself a member group, so the result holds every
	 * ancestor group. A group reached by two paths can appear twice, which is harmless inside an
	 * IN.
	 */
	private static final String GROUPS_FOR_USER = 
		  " select gm.GROUP_ID " +
		  "  from GROUP_MEMBERS gm " +
		  "  start with exists (select 1 from USERS where USER_ID = ? " +
		  "    and (USER_ID = gm.MEMBER_USER_ID " +
		  "    or (gm.GROUP_ID = '" + REAL_USERS_GUID + "' and DOMAIN_NAME != N'ANONYMOUS'))) " +
		  "  connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID "
		;
	
	/**
	 * Binds the group id twice. The first branch returns the group itself through dual, and the
	 * second starts from rows where it is a member group and climbs to every ancestor.
	 */
	private static final String GROUPS_FOR_GROUP =
	      " select ? from dual " +
	      " union all " +
	      " select gm.GROUP_ID " +
	      " from GROUP_MEMBERS gm " +
	      " start with gm.MEMBER_GROUP_ID = ? " +
	      " connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID "
	    ;
	
	/**
	 * Creates a new license manager instance.
	 * 
	 * @param dataSource data source to use
	 * @param userDirectory user directory
	 * @param configurationProperties to read properties from
	 */
	public LicenseManagerOracle(PoolingDataSource dataSource, UserDirectoryImpl userDirectory, ConfigurationProperties configurationProperties)
	{
		super(dataSource, userDirectory, configurationProperties);
	}

	/**
	 * Cuts the message down to the nine characters starting at "ORA-", so "... ORA-00001: unique
	 * constraint ..." becomes "ORA-00001", and then maps three codes to their own messages. If
	 * "ORA-" is absent, none of the prefixes can match and the result is "Database error".
	 */
	@Override
	protected LicenseException toException(SQLException ex)
	{
		String msg = ex.getMessage();
		if (s_log.isDebugEnabled())
			s_log.debug("Caught database exception", ex);

		LicenseException ret = null;

		/* remove everything except the Oracle error number */
		int s = msg.indexOf("ORA-");
		if (s != -1)
			msg = msg.substring(s, s + 9);

		if (msg.startsWith("ORA-00001"))
			// ex.errorcode == 1
			ret = new LicenseException("Item already exists", ex);
		
		else if (msg.startsWith("ORA-01691")) 
			// db error 1691
			ret = new LicenseException("Database full", ex);
		
		else if (msg.startsWith("ORA-02291"))
			ret = new LicenseException("Item does not exists", ex);
		
		else
			ret = new LicenseException("Database error", ex);

		return ret;
	}
	
	@Override
	public List<String> getLicensesForUser(Guid userID) throws LicenseException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<String> res = new ArrayList<String>();
		
		try
		{
			conn = m_dataSource.getConnection();
			
			// If we are over the in-limit use a join instead to find the customized licenses
			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);
			// A small group list is bound directly. Otherwise the membership walk runs inside the
			// database, so the statement needs only the user id.
			if (groups != null && groups.size() <= MAX_USER_GROUPS)
			{
				String inquery = " select distinct cl.LICENSE_NAME " 
					+ " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ";
				StringBuilder query = new StringBuilder(inquery);
				appendParameterList(query, groups.size());
				
				stmt = conn.prepareStatement(query.toString());
				
				for (int i = 0; i < groups.size(); i++)
				{
					// JDBC parameters are 1-based, so group i fills placeholder i + 1.
					stmt.setString(i + 1, groups.get(i).getGuid().toString());
				}
			}
			else
			{
				String sql = "select distinct cl.LICENSE_NAME "
				 + " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( "
				 + GROUPS_FOR_USER
				 + " )";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, userID.toString());
			}
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				String licenseName = rs.getString(1);
				res.add(licenseName);
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		catch (DirectoryException e)
		{
			throw new LicenseException("User Directory error", e);
		}
		finally
		{
			ConnectionUtil.close(conn, stmt, rs);
		}
		
		return res;
	}

	
	/**
	 * Returns {CUSTOMIZED_LICENSE_ID, GROUP_ID} pairs for licenseName that are held by the group
	 * itself or by any group above it.
	 */
	@Override
	protected ArrayList<String[]> getCustomizedLicenseIDsForGroup(Guid groupID, String licenseName) throws LicenseException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<String[]> res = new ArrayList<String[]>();
		
		try
		{
			conn = m_dataSource.getConnection();
			stmt = conn.prepareStatement(
					"select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " +
					" from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( " +
					GROUPS_FOR_GROUP + " ) " +
					"and LICENSE_NAME = ? ");
			// The placeholders appear in text order: the two group ids inside GROUPS_FOR_GROUP,
			// then LICENSE_NAME.
			stmt.setString(1, groupID.toString());
			stmt.setString(2, groupID.toString());
			stmt.setString(3, licenseName);
			
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String clid = rs.getString(1);
				String grpID = rs.getString(2);

				res.add(new String[]{clid, grpID});
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		finally
		{
			ConnectionUtil.close(conn, stmt, rs);
		}
		
		return res;
	}


	/**
	 * Builds a map from license name to the functions the user is denied, using three queries on
	 * one connection. Pass 1 adds every reachable license with a null value. Pass 2 gives an empty
	 * list to each license that has at least one customized license with no excluded functions.
	 * Pass 3 denies a function only when every customized license of that name excludes it.
	 */
	@Override
	public Map<String, List<String>> getLicensesCore(Guid userID) throws LicenseException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<String, List<String>> result = new HashMap<String, List<String>>();
		
		try
		{
			conn = m_dataSource.getConnection();
			
			// 1. find all licenses that the user has access to
			// If we are over the in-limit use a join instead to find the customized licenses
			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);

			if (groups != null && groups.size() <= MAX_USER_GROUPS)
			{
				String inquery = " select distinct cl.LICENSE_NAME " 
					+ " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ";
				StringBuilder query = new StringBuilder(inquery);
				appendParameterList(query, groups.size());
				
				stmt = conn.prepareStatement(query.toString());
				
				for (int i = 0; i < groups.size(); i++)
				{
					stmt.setString(i + 1, groups.get(i).getGuid().toString());
				}
			}
			else
			{
				String sql = "select distinct cl.LICENSE_NAME "
				 + " from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( "
				 + GROUPS_FOR_USER
				 + " )";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, userID.toString());
			}
			
			rs = stmt.executeQuery();

			while (rs.next())
			{
				String licenseName = rs.getString(1);
				// Initialize with null, meaning no functions are excluded and
				// save the list
				// later with the function as being excluded, if exists in EXCLUDED_FUNCTIONS
				result.put(licenseName, null);
			}

			// 2. then find the ones that have empty EXCLUDED_FUNCTIONS list
			// If we are over the in-limit use a join instead to find the customized licenses
			ConnectionUtil.close(null, stmt, rs);
			// The statement and result set were closed while the connection stays open for the
			// next query. Setting them to null stops finally from closing them a second time.
			stmt = null;
			rs = null;
			
			if (groups != null && groups.size() <= MAX_USER_GROUPS)
			{
				String inquery = " select LICENSE_NAME from CUSTOMIZED_LICENSES cl "
					 + "where cl.GROUP_ID in ";
				StringBuilder query = new StringBuilder(inquery);
    			appendParameterList(query, groups.size());
    			query.append(" and cl.CUSTOMIZED_LICENSE_ID not in "
  					  + " (select CUSTOMIZED_LICENSE_ID from EXCLUDED_FUNCTIONS ) ");
    			stmt = conn.prepareStatement(query.toString());

    			for (int i = 0; i < groups.size(); i++)
    			{
    				stmt.setString(i + 1, groups.get(i).getGuid().toString());
    			}
			}
			else
			{
  			String sql =	
	   					"select cl.LICENSE_NAME from CUSTOMIZED_LICENSES cl "
	   					+ "where  cl.GROUP_ID in (" + GROUPS_FOR_USER + ") "
	   					+ "and cl.CUSTOMIZED_LICENSE_ID not in "
	   					+ " (select CUSTOMIZED_LICENSE_ID from EXCLUDED_FUNCTIONS ) ";
	   			stmt = conn.prepareStatement(sql);
	   			stmt.setString(1, userID.toString());
			}
			rs = stmt.executeQuery();

			// One customized license without exclusions is enough to clear a license name, so the
			// name gets an empty list. Pass 3 then skips it.
			while (rs.next())
				result.put(rs.getString(1), new ArrayList<String>());

			// 3. for the denied functions find if the same function is
			// excluded by all customized licenses with this name
			// If we are over the in-limit use a join instead to find the customized licenses
			ConnectionUtil.close(null, stmt, rs);
			stmt = null;
			rs = null;
			
			if (groups != null && groups.size() <= MAX_USER_GROUPS)
			{
				String inquery = " select lf.LICENSE_FUNCTION_NAME, ef.CUSTOMIZED_LICENSE_ID, lf.LICENSE_NAME"
					 + " from EXCLUDED_FUNCTIONS ef, "
					 + " LICENSE_FUNCTIONS lf"
					 + " where lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID "
					 + "and  ef.CUSTOMIZED_LICENSE_ID in (" 
					 + " select cl.CUSTOMIZED_LICENSE_ID from CUSTOMIZED_LICENSES cl "
					 + "where  cl.GROUP_ID in ";
	
				StringBuilder query = new StringBuilder(inquery);
    			appendParameterList(query, groups.size());
    			query.append(" ) ");
    			
	 		 	stmt = conn.prepareStatement(query.toString()); 
	 		 	for (int i = 0; i < groups.size(); i++)
	 		 	{
	 		 	    stmt.setString(i + 1, groups.get(i).getGuid().toString());
	 		 	} 
			}
			else
			{
  			String sql =	
	 					" select lf.LICENSE_FUNCTION_NAME, ef.CUSTOMIZED_LICENSE_ID, lf.LICENSE_NAME from "
	 					+ " EXCLUDED_FUNCTIONS ef, LICENSE_FUNCTIONS lf where lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID "
	 					+ "and  ef.CUSTOMIZED_LICENSE_ID in ("
	 					+ " select cl.CUSTOMIZED_LICENSE_ID from CUSTOMIZED_LICENSES cl "
	 					+ "where  cl.GROUP_ID in (" + GROUPS_FOR_USER + ") )";
	 				
	 		 	stmt = conn.prepareStatement(sql); 
	 		 	stmt.setString(1, userID.toString());
			}
				
			rs = stmt.executeQuery();
			
			// Per license name, how many customized licenses exclude each function.
			HashMap<String,HashMap<String,Integer>> totNumberOfOccurences = new HashMap<String,HashMap<String,Integer>>();
			// The list to find the complete list of customized licenses with this name. 
			HashMap<String, HashSet<String>> distinctCustomizedLicenseIDs = new HashMap<String, HashSet<String>>();
 
			// Counts, for each still-null license name, how many rows exclude each function, and
			// collects the distinct customized license ids that exclude anything. For example, if
			// c1 excludes f and g and c2 excludes f, the counts are f=2 and g=1, with two distinct
			// ids.
			while(rs.next())
			{
				String lfn = rs.getString(1);
				String clid = rs.getString(2);
				String lname = rs.getString(3);
				
				// Only the ones that have not already passed the test can be denied  
				if (result.get(lname) == null) 
				{
					HashMap<String, Integer> map = totNumberOfOccurences.get(lname);
					if (map == null)
					{
						map = new HashMap<String, Integer>();
						totNumberOfOccurences.put(lname, map);
					}
					
					Integer i = map.get(lfn);
					if (i == null)
			   		{
						map.put(lfn, 1);
			   		}
			   		else
			   		{
			   			map.put(lfn, i + 1);
			   		}
					
					HashSet<String> customizedForLicense = distinctCustomizedLicenseIDs.get(lname);
					if (customizedForLicense == null)
					{
						customizedForLicense = new HashSet<String>();
						distinctCustomizedLicenseIDs.put(lname, customizedForLicense);
					}
					customizedForLicense.add(clid);
				}
			}
			
			Iterator<Map.Entry<String, HashMap<String, Integer>>> it1 = totNumberOfOccurences.entrySet().iterator();
			
			while(it1.hasNext())
			{
				Map.Entry<String, HashMap<String, Integer>> entry1 = it1.next();
				String lname = entry1.getKey();
				// Every customized license of a still-null name has at least one exclusion,
				// otherwise pass 2 would have cleared the name. So this set size equals the total
				// number of customized licenses with that name. In the example it is 2, so only f,
				// counted twice, is denied.
				int exclusionNo = distinctCustomizedLicenseIDs.get(lname).size();
				
				Iterator<Map.Entry<String, Integer>> it = entry1.getValue().entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, Integer> entry = it.next();
					// Need to check whether all customized licenses with the licensename exclude the function.
					if (exclusionNo == entry.getValue())
					{
						String lfn = entry.getKey();
						List<String> excludedFunctions = result.get(lname);
						if (excludedFunctions == null)
						{
							excludedFunctions = new ArrayList<String>();
							result.put(lname, excludedFunctions);
						}
						excludedFunctions.add(lfn);
					}
				}
			}
			
			Iterator<Map.Entry<String, List<String>>> it2 = result.entrySet().iterator();
			
			while (it2.hasNext())
			{
				Map.Entry<String, List<String>> resEntry = it2.next(); 
				// A name stays null when its customized licenses share no excluded function, for
				// example c1 excluding f and c2 excluding g. It gets an empty list, so the
				// returned map never holds null values.
				if (resEntry.getValue() == null)
					resEntry.setValue(new ArrayList<String>());
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		catch (DirectoryException e)
		{
			throw new LicenseException("User Directory error", e);
		}
		finally
		{
			ConnectionUtil.close(conn, stmt, rs);
		}
		
		return result;
	}


	/**
	 * Returns {CUSTOMIZED_LICENSE_ID, GROUP_ID} pairs for licenseName across all groups the user
	 * belongs to, directly or through nesting.
	 */
	@Override
	protected ArrayList<String[]> getCustomizedLicenseIDsForUser(Guid userID, String licenseName) throws LicenseException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<String[]> res = new ArrayList<String[]>();
		
		try
		{
			conn = m_dataSource.getConnection();
			
			List<GroupPrincipalImpl> groups = getGroupsForUser(userID);
			
			if (groups != null && groups.size() <= MAX_USER_GROUPS)
			{
				StringBuilder query = new StringBuilder(" select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " +
				" from CUSTOMIZED_LICENSES cl where LICENSE_NAME = ? " 
				+ "AND cl.GROUP_ID in ");

				appendParameterList(query, groups.size());

				stmt = conn.prepareStatement(query.toString());

				// In this branch LICENSE_NAME comes before the IN list, so the groups start at
				// placeholder 2. The fallback branch binds the user id first and the license name
				// second.
				stmt.setString(1, licenseName);
				
				for (int i = 0; i < groups.size(); i++)
				{
					stmt.setString(i + 2, groups.get(i).getGuid().toString());
				}
			}
			else
			{
				stmt = conn.prepareStatement(
						"select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID " +
						" from CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( " +
							GROUPS_FOR_USER + " ) " +
						"and LICENSE_NAME = ? ");
				stmt.setString(1, userID.toString());
				stmt.setString(2, licenseName);
			}
			
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String clid = rs.getString(1);
				String grpID = rs.getString(2);

				res.add(new String[]{clid, grpID});
			}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		catch (DirectoryException e)
		{
			throw new LicenseException("User Directory error", e);
		}
		finally
		{
			ConnectionUtil.close(conn, stmt, rs);
		}
		
		return res;
	}
	
	/**
	 * Groups the rows for the group and its ancestors into one LicenseNameGroupIDs per license
	 * name, each holding the ids of the groups that carry that license. Rows with the same name
	 * are only contiguous because of the ORDER BY, so without it a name could be split across
	 * entries.
	 */
	@Override
	public List<LicenseNameGroupIDs> getLicensesForGroup (Guid groupID) throws LicenseException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<LicenseNameGroupIDs> results = new ArrayList<LicenseNameGroupIDs>();
		
		try 
		{
			conn = m_dataSource.getConnection();
			stmt = conn.prepareStatement(" select cl.LICENSE_NAME, cl.GROUP_ID from "
				+ " CUSTOMIZED_LICENSES cl where cl.GROUP_ID in ( "
				+ " select ? from dual "
				+ " union all " 
	            + " select gm.GROUP_ID " 
	            + " from GROUP_MEMBERS gm "
	            + " start with gm.MEMBER_GROUP_ID = ? "
	            + " connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID )"
	            + " order by cl.LICENSE_NAME "
	        ); 
			
	 		stmt.setString(1, groupID.toString()); 
	 		stmt.setString(2, groupID.toString());	
	 		rs = stmt.executeQuery();
	 		LicenseNameGroupIDs lcngrpid = new LicenseNameGroupIDs();
    		ArrayList<String> grps = new ArrayList<String>();
    		
	 		while (rs.next())
	 		{
	 			String licenseName = rs.getString(1);
	 			String groupIDres = rs.getString(2);
	 			
	 			// The first row starts the first entry. Each later change of name stores the
	 			// finished entry and starts a new one.
	 			if (lcngrpid.getLicenseName() == null)
	 			{
	 				lcngrpid.setLicenseName(licenseName);
	 				grps = new ArrayList<String>();
	 				grps.add(groupIDres);
	 			}
	 			else if (!(licenseName.equals(lcngrpid.getLicenseName())))
	 			{
	 				// Copies the collected group ids into an array before the entry is added to
	 				// the results.
	 				lcngrpid.setGroupIDs(grps.toArray(new String[grps.size()]));
	 				results.add(lcngrpid);
	 				lcngrpid = new LicenseNameGroupIDs();
	 				grps = new ArrayList<String>();
	 				lcngrpid.setLicenseName(licenseName);
	 				grps.add(groupIDres);
	 			}
	 			else
	 				grps.add(groupIDres);
	 		}
	 		
	 		// The last one should also be added.
	 		if (lcngrpid.getLicenseName() != null)
	 		{
	 			// Stores the entry that was still being filled when the rows ran out.
	 			lcngrpid.setGroupIDs(grps.toArray(new String[grps.size()]));
 				results.add(lcngrpid);
	 		}
		}
		catch (SQLException e)
		{
			throw toException(e);
		}
		finally
		{
			ConnectionUtil.close(conn, stmt, rs);
		}
		
		return results;
	}
	
}
