/*
 * Looks up the names of deployment areas a principal may use on SQL Server by walking group
 * membership with a recursive common table expression. The GROUPS_FOR_USER prefix builds the set
 * of the user's groups and all their ancestor groups. The method then appends a select that joins
 * those groups to the area tables, and if no area matches it returns the default deployment area
 * name from the superclass instead.
 */
package com.tortenex.server.deployment;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DeploymentManagerMSSQLGeneric extends DeploymentManager {

	/**
	 * A recursive CTE with two anchor parts and one recursive part. The anchors are the user's
	 * direct groups and the fixed group ID below, which is added for a user whose DOMAIN_NAME is
	 * not ANONYMOUS. The recursive part adds each group that contains a group already found. Both
	 * ? placeholders take the same user ID.
	 */
	private static final String GROUPS_FOR_USER =
		  " with PARENT_GROUPS_4USER_CTE as "
		+ " ( "
		+ "  select gm.GROUP_ID from GROUP_MEMBERS gm "
		+ "    inner join USERS u on gm.MEMBER_USER_ID = u.USER_ID "
		+ "    where u.USER_ID = ? "
		+ "  union all "
		+ "  select gm.GROUP_ID from GROUP_MEMBERS gm "
		+ "    inner join USERS u on (gm.GROUP_ID = '"
		+ "19e7e430-9997-11da-fbc4-0010ac110215"
		+ "' "
		+ "      and u.DOMAIN_NAME != N'ANONYMOUS' and u.USER_ID = ?) "
		+ "  union all "
		+ "  select gm.GROUP_ID from GROUP_MEMBERS gm, PARENT_GROUPS_4USER_CTE cte "
		+ "    where cte.GROUP_ID = gm.MEMBER_GROUP_ID "
		+ "  ) ";

	public DeploymentManagerMSSQLGeneric(PoolingDataSource dataSource,
			ConfigurationProperties configuration, File webappDir,
			boolean performFileSystemOps) {
		super(dataSource, configuration, webappDir, performFileSystemOps);
	}

	
	/**
	 * Return list of deployment area names for the given user.
	 * @param showOnlyAreasWithPackages whether to leave out deployment areas without packages
	 */
	@Override
	public ArrayList<String> getDeploymentAreasForUser(
			TortenexPrincipalImpl principal, boolean showOnlyAreasWithPackages) throws DeploymentException {
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<String> deploymentAreas = new ArrayList<String>();
		try {
			try {
				conn = this.getConnection();
				// With the flag set, the extra join on DEP_AREAS keeps only areas whose AREA_ID
				// also appears in that table; distinct drops duplicates that arise when several of
				// the user's groups grant the same area.
				if (showOnlyAreasWithPackages)
				{
					s_log.debug("Using DeploymentManagerMSSQLGeneric to lookup deployment areas recursively (not showing empty deployment areas)."); 
					pst = conn.prepareStatement(
							GROUPS_FOR_USER
							+ " select distinct daf.DEP_AREA_NAME "
							+ " from GROUPS g, DEP_AREAS_DEF daf, DEP_AREA_ALLOWED_GRP daag, DEP_AREAS da "
							+ " where g.GROUP_ID in "
							+ " ( select GROUP_ID from PARENT_GROUPS_4USER_CTE ) "
							+ " and g.GROUP_ID = daag.GROUP_ID "
							+ " and daf.AREA_ID = daag.AREA_ID "
							+ " and da.AREA_ID = daag.AREA_ID ");
				}
				else
				{
					s_log.debug("Using DeploymentManagerMSSQLGeneric to lookup deployment areas recursively.");
					pst = conn.prepareStatement(
							GROUPS_FOR_USER
							+ " select distinct daf.DEP_AREA_NAME "
							+ " from GROUPS g, DEP_AREAS_DEF daf, DEP_AREA_ALLOWED_GRP daag "
							+ " where g.GROUP_ID in "
							+ " ( select GROUP_ID from PARENT_GROUPS_4USER_CTE ) "
							+ " and g.GROUP_ID = daag.GROUP_ID "
							+ " and daf.AREA_ID = daag.AREA_ID ");
				}
				final String principalId = principal.getGuid().toString();
				pst.setString(1, principalId);
				pst.setString(2, principalId);
				rs = pst.executeQuery();
				while (rs.next()) {
					deploymentAreas.add(rs.getString(1));
				}
				
				// An empty result yields a one-element list holding the default area name, so a
				// successful call never returns an empty list.
				if (deploymentAreas.isEmpty()) {
					deploymentAreas.add(getDefaultDeploymentAreaName());
					s_log.debug("No primary deployment areas found for user '"
							+ principal.getCompositeName()
							+ "'. Using default deployment area "
							+ deploymentAreas + "'.");
				} else {
					s_log.debug("Deployment areas for user '" + principal.getCompositeName() + "' are " + deploymentAreas);
				}
			} catch (SQLException e) {
				// SQL failures are wrapped, and the finally block still releases the connection,
				// statement and result set.
				throw new DeploymentException(
						"Failed to load group membership associations from database",
						e);
			}
		} finally {
			ConnectionUtil.close(conn, pst, rs);
		}

		return deploymentAreas;
	}
}
