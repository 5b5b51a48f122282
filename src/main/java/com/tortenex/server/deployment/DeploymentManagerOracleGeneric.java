package com.tortenex.server.deployment;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Oracle Database implementation of DeploymentManager.
 */
public class DeploymentManagerOracleGeneric extends DeploymentManager {

	/**
	 * Hierarchical query with one bind parameter, the user id. It starts from every membership row
	 * where the user is the direct member, and from every row of the fixed group id when that
	 * user's DOMAIN_NAME is not ANONYMOUS. It then climbs to each group that contains an already
	 * found group, so nested groups are inherited.
	 */
	private static final String GROUPS_FOR_USER = " select gm.GROUP_ID "
			+ "  from GROUP_MEMBERS gm " + "  start with exists (select 1 from USERS where USER_ID = ? "
			+ "    and (USER_ID = gm.MEMBER_USER_ID "
			+ "    or (gm.GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215' and DOMAIN_NAME != N'ANONYMOUS')))" + "   connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";

	public DeploymentManagerOracleGeneric(PoolingDataSource dataSource, ConfigurationProperties configuration, File webappDir,
			boolean performFileSystemOps) {

		super(dataSource, configuration, webappDir, performFileSystemOps);

	}

	/**
	 * Create a new deployment area with <code>newAreaName</code>.
	 * 
	 * @throws DeploymentException if the name is invalid, the area already exists or the database update fails
	 */
	@Override
	public String createDeploymentArea(String newAreaName) throws DeploymentException {

		s_log.debug("Creating a new deployment area with name: " + newAreaName);

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {

			// Validate the name before any database work, so an invalid name never reaches the
			// insert.
			validateAreaName(newAreaName);

			Collection<DeploymentArea> depAreas = listDeploymentAreas();
			Collection<String> areas = depAreas.stream().map(a->a.getName()).collect(Collectors.toList());

			// Duplicates are matched ignoring case, because lookups, updates and deletes all
			// compare names with UPPER().
			if(CollectionUtil.containsIgnoreCase(areas, newAreaName)){
				// No connection has been opened yet, so conn is still null here.
				logAndThrowException("An area with the name '" + newAreaName + "' already exists.", false, conn);
			}

			conn = getConnection();

			// Create new DEP_AREAS_DEF row
			Guid guid = new Guid();
			pst = conn.prepareStatement("insert into DEP_AREAS_DEF (AREA_ID, DEP_AREA_NAME, IS_DEFAULT_AREA) values (?, ?, ?)");
			pst.setString(1, guid.toString());
			pst.setString(2, newAreaName);
			// A new area is never the default; only setDefaultDeploymentArea sets the flag to 1.
			pst.setInt(3, 0);
			pst.executeUpdate();
			// Commit explicitly; if the commit is not reached, the catch rolls the insert back.
			conn.commit();

			return newAreaName;

		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}
	}

	/**
	 * <p>Fetch all deployment areas that a given <code>user</code>'s member groups, including groups inherited through
	 * nested membership, are allowed to access.
	 * 
	 * <p>If the <code>showOnlyAreasWithPackages</code> parameter is <code>true</code>, this method will return just those
	 * deployment areas with a row in the <code>DEP_AREAS</code> table.
	 * 
	 * <p>If no area is found, the default deployment area is returned.
	 * 
	 * @param principal user which can be anything represented by {@link TortenexPrincipalImpl} i.e., user or group
	 * @param showOnlyAreasWithPackages if <code>true</code> only areas with a row in <code>DEP_AREAS</code> are included
	 * @return a collection of the names of deployment areas the user has access to
	 * @throws DeploymentException
	 */
	@Override
	public ArrayList<String> getDeploymentAreasForUser(TortenexPrincipalImpl principal, boolean showOnlyAreasWithPackages)
			throws DeploymentException {

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		ArrayList<String> deploymentAreas = new ArrayList<String>();
		try {
			try {

				conn = getConnection();

				// The extra join on DEP_AREAS drops areas with no row there. Distinct removes
				// repeats when several of the user's groups grant the same area.
				if (showOnlyAreasWithPackages) {
					s_log.debug("Using DeploymentManagerOracleGeneric to lookup deployment areas recursively (not showing empty deployment areas).");
					pst = conn
							.prepareStatement(" select distinct daf.DEP_AREA_NAME " + " from GROUPS g, DEP_AREAS_DEF daf, DEP_AREA_ALLOWED_GRP daag, DEP_AREAS da "
									+ " where g.GROUP_ID in  ( "
									+ GROUPS_FOR_USER
									+ " ) "
									+ " and g.GROUP_ID = daag.GROUP_ID "
									+ " and daf.AREA_ID = daag.AREA_ID "
									+ " and da.AREA_ID = daag.AREA_ID ");
				} else {
					s_log.debug("Using DeploymentManagerOracleGeneric to lookup deployment areas recursively.");
					pst = conn
							.prepareStatement(" select distinct daf.DEP_AREA_NAME " + " from GROUPS g, DEP_AREAS_DEF daf, DEP_AREA_ALLOWED_GRP daag "
									+ " where g.GROUP_ID in  ( "
									+ GROUPS_FOR_USER
									+ " ) "
									+ " and g.GROUP_ID = daag.GROUP_ID "
									+ " and daf.AREA_ID = daag.AREA_ID ");
				}

				String principalId = principal.getGuid().toString();

				// The only placeholder is the one inside GROUPS_FOR_USER.
				pst.setString(1, principalId);
				
				rs = pst.executeQuery();

				while (rs.next()) {
					deploymentAreas.add(rs.getString(1));
				}

				// The result is never empty: with no matching area the default area name is
				// returned instead.
				if (deploymentAreas.isEmpty()) {
					deploymentAreas.add(getDefaultDeploymentAreaName());
					s_log.debug("No primary deployment areas found for user '" + principal.getCompositeName()
							+ "'. Using default deployment area " + deploymentAreas + "'.");
				} else {
					s_log.debug("Deployment areas for user '" + principal.getCompositeName() + "' are " + deploymentAreas);
				}

				return deploymentAreas;

			} catch (SQLException e) {
				// Read-only work, so there is nothing to roll back here.
				throw new DeploymentException("Failed to load group membership associations from database", e);
			}
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}
	}

	/**
	 * Retrieve the GUID for the area specified by <code>areaName</code>.
	 * 
	 * @param areaName
	 *            name of a deployment area
	 * @return guid of <code>areaName</code>
	 * @throws DeploymentException if the area does not exist or the lookup fails
	 */
	@Override
	public Guid getAreaGuid(String areaName) throws DeploymentException {

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		String areaId = null;

		try {

			conn = getConnection();

			// Name match ignores case. Only the first returned row is used.
			pst = conn.prepareStatement(" select AREA_ID from DEP_AREAS_DEF where UPPER(DEP_AREA_NAME) = UPPER(?) ");
			pst.setString(1, areaName);

			rs = pst.executeQuery();

			if (!rs.next()) {
				String message = "No deployment area with name '" + areaName + "' found. Check database consistency.";
				s_log.warn(message);
				throw new DeploymentException(message);
			} else {
				areaId = rs.getString(1);
				Guid areaGuid = new Guid(areaId);
				return areaGuid;
			}

		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}
	}

	/**
	 * Set <code>defaultArea</code> as the default deployment area, unsetting any earlier default.
	 * 
	 * <p>The update fails if <code>defaultArea</code> does not exist, or if the result would not leave exactly one default area.
	 * 
	 * @param defaultArea the new default deployment area
	 * @return the value of <code>defaultArea</code> if the transaction succeeded
	 * @throws DeploymentException
	 */
	@Override
	public String setDefaultDeploymentArea(String defaultArea) throws DeploymentException {

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		String oldDefaultDeploymentArea = null;
		int affectedRows = 0;
		try {
			// Read the old default before changing anything. If this lookup fails, the old value
			// stays null and the unset step below is skipped.
			oldDefaultDeploymentArea = getDefaultDeploymentAreaName();
			if(defaultArea!=null && defaultArea.equalsIgnoreCase(oldDefaultDeploymentArea)){
				s_log.debug("Default deployment area is already set to '" + defaultArea + "'.");
				return defaultArea;
			}
		} catch (DeploymentException e) {
		}

		// Steps run in one transaction: set the new default, unset the old one, then check the
		// total before commit. For example, with A as default, setting B gives a total of 2, and
		// unsetting A brings it back to 1.
		try {

			conn = getConnection();

			//Set new default area
			pst = conn.prepareStatement(" update DEP_AREAS_DEF set IS_DEFAULT_AREA = 1 where UPPER(DEP_AREA_NAME) = UPPER(?) ");
			pst.setString(1, defaultArea);
			affectedRows = pst.executeUpdate();

			// 0 rows means no area has this name; more than 1 means several names are equal
			// ignoring case. Both fail.
			if (affectedRows == 1) {
				s_log.debug("Setting default area to '" + defaultArea + "'.");
			} else {
				logAndThrowException("The default deployment area could not be set. Deployment area '" + defaultArea + "' does not exist. Check database consistency.", true, conn);
			}

			//Unset old default area
			if (oldDefaultDeploymentArea != null) {
				// Close the previous statement before reusing the variable; finally closes only
				// the last one.
				ConnectionUtil.close(pst);
				pst = null;
				pst = conn.prepareStatement(" update DEP_AREAS_DEF set IS_DEFAULT_AREA = 0 where UPPER(DEP_AREA_NAME) = UPPER(?) ");
				pst.setString(1, oldDefaultDeploymentArea);
				affectedRows = pst.executeUpdate();
				if (affectedRows == 1) {
					s_log.debug("Removed '" + oldDefaultDeploymentArea + "' as default deployment area.");
				} else {
					logAndThrowException(
							"The old default deployment area could not be unset. Rolling back transaction. Check database consistency.", true, conn);
				}
			}
			//Check that the sum of all default areas == 1
			ConnectionUtil.close(pst);
			pst = null;
			// An aggregate with no GROUP BY always returns one row. On an empty table the sum is
			// NULL, getInt gives 0, and the check fails.
			pst = conn.prepareStatement(" select sum(IS_DEFAULT_AREA) sum_default_areas from DEP_AREAS_DEF ");
			rs = pst.executeQuery();
			if (rs.next()) {
				int numberOfDefaultAreas = rs.getInt(1);
				if (numberOfDefaultAreas != 1) {
					logAndThrowException("Number of default deployment areas is '" + numberOfDefaultAreas + "'. Rolling back to earlier state.", true, conn);
				}
			} else {
				logAndThrowException("Could not calculate sum from IS_DEFAULT_AREA. Check database consistency.", false, conn);
			}

			conn.commit();

			return defaultArea;

		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}
	}

	@Override
	public int deleteDeploymentArea(String area) throws DeploymentException {

		s_log.debug("Deleting deployment area with name: " + area);

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {

			// The default area is refused before any connection is opened.
			if (isDefaultArea(area)) {
				throw new DeploymentException("The area '" + area + "' is default area. " + "This area cannot be removed.");
			}

			conn = getConnection();

			pst = conn.prepareStatement("delete from DEP_AREAS_DEF where UPPER(DEP_AREA_NAME) = UPPER(?) ");
			pst.setString(1, area);
			int deletedSuccessfullyDepAreasDef = pst.executeUpdate();

			// A missing area is only logged; the caller gets 0 back instead of an exception.
			if (deletedSuccessfullyDepAreasDef < 1) {
				s_log.warn("Deployment area '" + area + "' not deleted in DEP_AREAS_DEF table. Area not found.");
			}

			conn.commit();

			s_log.debug("Deployment area '" + area + "' deleted successfully.");

			return deletedSuccessfullyDepAreasDef;
		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}
	}
}
