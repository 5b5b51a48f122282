/*
 * Deletes and reads access-control entries for the LIB_ITEMS tree with hierarchical CONNECT BY
 * queries against LIB_ACCESS, and maps errors to storage faults by parsing the ORA- code from the
 * exception message. For effective permissions, the rows of every ancestor with entries come back
 * ordered by distance, and Java code keeps only the nearest level, groups its permissions per
 * principal and passes the map with the source item id to the base class. The public lookup
 * methods share one private builder whose flag starts the walk at the item or at its parent. The
 * connection is the caller's; only statements and result sets are given to cleanup.
 */
package com.tortenex.ws.library.acl;

import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.StorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

public final class OracleAccessControl extends AbstractAccessControl {
	
	/**
	 * Matched against the nine-character error code cut out of the message in toExceptionFault.
	 */
	private static final String PARENT_KEY_NOT_FOUND = "ORA-02291";

	public OracleAccessControl(DataSource dataSource, UserDirectoryImpl userDirectory, RoleManager roleManager) {
		super(dataSource, userDirectory, roleManager);
	}
	
	@Override
	void clearAllPermissions(Connection con, Guid item, boolean recursive) throws StorageException {
		PreparedStatement pst = null;
		try {
			if (recursive) {
				// START WITH picks the item and CONNECT BY prior ITEM_ID = PARENT_ID walks down to
				// its children, so the item's whole subtree is cleared.
				pst = con.prepareStatement(" delete from LIB_ACCESS where ITEM_ID in ( " +
						"select ITEM_ID from LIB_ITEMS " + 
						" start with ITEM_ID = ?" +
						" connect by prior ITEM_ID = PARENT_ID ) ");
			}
			else {
				pst = con.prepareStatement(" delete from LIB_ACCESS where ITEM_ID = ? ");
			}
			// Each variant has a single placeholder for the start item id.
			pst.setString(1, item.toString());
			pst.executeUpdate();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			cleanup(null, pst, null);
		}
	}


	@Override
	protected List<AccessControlEntry> doGetEffectivePermissions(Connection con, Guid item, TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists) throws StorageException {
		return doGetEffectivePermissions(con, item, principal, groups, verifyItemExists, false);
	}

	@Override
	protected List<AccessControlEntry> doGetEffectivePermissionsForParent(Connection con, Guid item, TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists) throws StorageException {
		return doGetEffectivePermissions(con, item, principal, groups, verifyItemExists, true);
	}

	private List<AccessControlEntry> doGetEffectivePermissions(Connection con, Guid item, TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists, boolean forParent) throws StorageException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (verifyItemExists && !itemExists(con, item)) {
				throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, item);
			}

			/*
			  LEVEL is the position in the hierarchy counted from the start item
			  upwards: the start item has level 1, and each step to the parent
			  increments it by one. Rows are ordered by level so that only the
			  permissions of the nearest ancestor that has any are used.
			*/
			String firstPart = "select ancestors.LVL, acl.ITEM_ID, acl.USER_ID," +
			" acl.GROUP_ID, acl.PERMISSION" +
			" from " + 
			" (select item.ITEM_ID, LEVEL as LVL from LIB_ITEMS item" +
			" start with item.ITEM_ID = ";
			// With forParent the walk starts at the item's parent, so the result reflects what the
			// item would inherit.
			String startClause = forParent ? " (select PARENT_ID from LIB_ITEMS where ITEM_ID = ?) " : " ? ";
			// Walking by prior PARENT_ID = ITEM_ID goes upward; filtering on non-null PERMISSION
			// drops ancestors without entries, and ordering by LVL puts the nearest one first.
			String lastPart = " connect by prior item.PARENT_ID = item.ITEM_ID) ancestors" +
			" left join LIB_ACCESS acl " +
			" on ancestors.ITEM_ID = acl.ITEM_ID" +
			" where PERMISSION is not null" +
			" order by ancestors.LVL";


			String query = firstPart + startClause + lastPart;
			
			stmt = con.prepareStatement(query);
			stmt.setString(1, item.toString());
			rs = stmt.executeQuery();

			// Keyed by user id or group id; each value collects every permission that principal
			// holds at the chosen level.
			HashMap<String, EnumSet<Permission>> permissionsMap = new HashMap<String, EnumSet<Permission>>();

			// -1 marks that no row has been read yet.
			int previous = -1;
			String inheritedFromString = null;

			while (rs.next()) {	
				int level = rs.getInt(1);

				// The first row's level belongs to the nearest item with entries; later levels are
				// ignored, e.g. rows at levels 2, 2, 3 use the two level-2 rows and stop at 3.
				if (previous > -1 && level > previous) {
					break;
				}

				previous = level;
				// An upward chain has one item per level, so every row kept carries the same
				// ITEM_ID, recorded as the source of the permissions.
				inheritedFromString = rs.getString(2);
				String userId = rs.getString(3);
				String groupId = rs.getString(4);

				// A row names either a user or a group; a null user id falls back to the group id,
				// so both share one key space.
				String principalId = userId == null ? groupId : userId;
				EnumSet<Permission> permissions = permissionsMap.get(principalId);
				if (permissions == null) {
					permissions = EnumSet.noneOf(Permission.class);
					permissionsMap.put(principalId, permissions);
				}

				String permissionString = rs.getString(5);

				// Only the first character is decoded, case-insensitively; a character Permission
				// does not know raises AssertionError.
				permissions.add(Permission.valueOf(permissionString.charAt(0)));
			}
			return extractEffectivePermissons(permissionsMap, Guid.parseGuid(inheritedFromString), item, principal, groups);

		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			cleanup(null, stmt, rs);
		}
	}




	@Override
	StorageException.Fault toExceptionFault(SQLException ex) {
		String msg = ex.getMessage();
		StorageException.Fault fault = null;

		// Locates the ORA- code inside the driver message; without one the fault is
		// DATABASE_ERROR.
		int s = msg.indexOf("ORA-");

		if (s != -1) {
			// Nine characters cover "ORA-" plus five digits, e.g. exactly "ORA-02291".
			msg = msg.substring(s, s + 9);
			if (msg.startsWith(PARENT_KEY_NOT_FOUND)) {
				fault = StorageException.Fault.ITEM_DOES_NOT_EXIST;
			}
			else {
				fault = StorageException.Fault.DATABASE_ERROR;
			}
		}
		else {
			fault = StorageException.Fault.DATABASE_ERROR;
		}
		return fault;
	}


}
