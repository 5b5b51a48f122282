/*
 * Deletes and reads access-control entries in the LIB_ACCESS table for items arranged as a
 * parent/child tree in LIB_ITEMS, using recursive common table expressions, and turns SQL errors
 * into storage faults. The data source, user directory and role manager go to the base class,
 * which also supplies itemExists, cleanup and extractEffectivePermissons. Each method works on a
 * connection the caller supplies and hands only its own statement and result set to cleanup. The
 * two public lookups share one private query builder, and a flag picks whether the walk starts at
 * the item or at its parent.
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
import java.util.List;

import javax.sql.DataSource;

public final class MSSQLAccessControl extends AbstractAccessControl {
	
	/**
	 * Compared with the vendor code from SQLException.getErrorCode in toExceptionFault; a match is
	 * reported as ITEM_DOES_NOT_EXIST.
	 */
	private static final int INTEGRITY_CONSTRAINT_VIOLATION = 547;

	public MSSQLAccessControl(DataSource dataSource, UserDirectoryImpl userDirectory, RoleManager roleManager) {
		super(dataSource, userDirectory, roleManager);
	}
	
	@Override
	void clearAllPermissions(Connection con, Guid item, boolean recursive) throws StorageException {
		PreparedStatement pst = null;
		try {
			/*
			 Recursively delete permissions for the item and all its descendants
			 from the LIB_ACCESS table, using a common table expression to walk
			 the item hierarchy.
			 */
			if (recursive) {
				// The anchor row is the item itself; each recursion adds rows whose PARENT_ID is
				// an already collected ITEM_ID, so the delete covers the whole subtree, e.g.
				// starting at A with A→B→C removes the entries of A, B and C.
				pst = con.prepareStatement(" with DESCENDANTS (ITEM_ID, PARENT_ID)" +
						" as (select ITEM_ID, PARENT_ID from LIB_ITEMS" +
						" where  ITEM_ID = ?" +
						" union all select item.ITEM_ID, item.PARENT_ID " +
						" from LIB_ITEMS item, DESCENDANTS parent" +
						" where  item.PARENT_ID = parent.ITEM_ID)" +
						" delete from LIB_ACCESS where ITEM_ID in" +
						" (select ITEM_ID from  DESCENDANTS) ");
			}
			else {
				pst = con.prepareStatement(" delete from LIB_ACCESS where ITEM_ID = ? ");
			}
			// Both statement variants have exactly one placeholder, the start item id, so a single
			// binding serves either branch.
			pst.setString(1, item.toString());
			pst.executeUpdate();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			// Only the statement is handed to cleanup; the connection belongs to the caller.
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
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Checking first makes a missing item raise ITEM_DOES_NOT_EXIST instead of yielding an
			// empty entry list.
			if (verifyItemExists && !itemExists(con, item)) {
				throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, item);
			}
			
			/*
			 Walk up the ancestors of the start item with a common table expression,
			 stopping at the first item that has explicit permissions, and select
			 the permissions of the items found.
			 */
			String firstPart = " with CTE (ITEM_ID, PARENT_ID) as (select ITEM_ID, PARENT_ID from LIB_ITEMS ";
			// With forParent the anchor is the item's parent; if the item has no parent the
			// subquery yields NULL, no row matches and the query returns nothing.
			String startClause = forParent ? " where ITEM_ID = (select PARENT_ID from LIB_ITEMS where ITEM_ID = ?) " : " where ITEM_ID = ? ";
			// The recursion adds a row's parent only while that row has no LIB_ACCESS entries, so
			// the walk stops at the first item with explicit entries; e.g. for C (none) → B (has
			// entries) → A, the CTE holds C and B and the join returns only B's rows.
			String lastPart = " union all select item.ITEM_ID, item.PARENT_ID from LIB_ITEMS item,  CTE descendant where item.ITEM_ID = descendant.PARENT_ID and not exists " +
			" (select ITEM_ID from LIB_ACCESS where ITEM_ID = descendant.ITEM_ID)) " +
			" select a.ITEM_ID, a.USER_ID, a.GROUP_ID, a.PERMISSION from " +
			" LIB_ACCESS a, CTE b where a.ITEM_ID = b.ITEM_ID";

			String query = firstPart + startClause + lastPart;

			pst = con.prepareStatement(query);
			// Both start clauses contain one placeholder, so the item id is bound at index 1 in
			// either case.
			pst.setString(1, item.toString());
			rs = pst.executeQuery();
			
			return extractEffectivePermissons(item, principal, groups, rs);
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			cleanup(null, pst, rs);
		}
	}


	

	@Override
	StorageException.Fault toExceptionFault(SQLException ex) {
		// The vendor-specific error code decides the fault; any code other than the constraint
		// violation becomes DATABASE_ERROR.
		int code = ex.getErrorCode();
		StorageException.Fault fault = null;

		switch (code) {
		case INTEGRITY_CONSTRAINT_VIOLATION:
			fault = StorageException.Fault.ITEM_DOES_NOT_EXIST;
			break;

		default:
			fault = StorageException.Fault.DATABASE_ERROR;
			break;
		}
		return fault;
	}


}
