package com.tortenex.ws.library;

import com.tortenex.server.util.sql.ConnectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;

public class HypersonicStoredProcedures {
	private static final String CUSTOM_ITEM_ALREADY_EXISTS = "ERR-50001";
	private static final String CUSTOM_INSUFFICIENT_ACCESS = "ERR-50002";
	private static final String CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED = "ERR-50003";
	private static final String CUSTOM_ILLEGAL_ARGUMENT = "ERR-50004";
	private static final String CUSTOM_ITEM_DOES_NOT_EXIST = "ERR-50005";
	private static final String CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES = "ERR-50006";

	/**
	 * Every timestamp is written through a copy of this UTC calendar, so stored times do not depend on the
	 * server's default time zone.
	 */
	private static final Calendar CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	/**
	 * Copies the LIB_ITEMS row of an item and records the mapping from the original to the copy. The remaining data
	 * of the copied items is copied in finishCopy.
	 */
	public static void copyItem(Connection conn, String oldId, String newId, String parentId, String caller,
			String newTitle) throws SQLException {
		PreparedStatement pst = null;
		try {
			// Copy the LIB_ITEMS row.
			Date now = new Date();
			// A null title keeps the original title. Otherwise the copy gets newTitle.
			if (newTitle == null) {
				pst = conn
						.prepareStatement(
								// Let all fields come from the original except caller and now for MODIFIED_BY/MODIFIED
								// and the new IDs.
								" insert into LIB_ITEMS (ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION,  CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, CONTENT_SIZE, PARENT_ID, HIDDEN) select ? as ITEM_ID,  TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, CREATED_BY, CREATED, ? as MODIFIED_BY,  ? as MODIFIED, CONTENT_SIZE, ? as PARENT_ID, HIDDEN from LIB_ITEMS original where original.ITEM_ID = ? ");
				pst.setString(1, newId);
				pst.setString(2, caller);
				pst.setTimestamp(3, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
				pst.setString(4, parentId);
				pst.setString(5, oldId);
			} else {
				pst = conn
						.prepareStatement(
								// Let all fields come from the original except for new title, caller and now for
								// MODIFIED_BY/MODIFIED
								// and the new IDs.
								" insert into LIB_ITEMS (ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION,  CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, CONTENT_SIZE, PARENT_ID, HIDDEN) select ? as ITEM_ID,  ? as TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, CREATED_BY, CREATED, ? as MODIFIED_BY,  ? as MODIFIED, CONTENT_SIZE, ? as PARENT_ID, HIDDEN from LIB_ITEMS original where original.ITEM_ID = ? ");
				pst.setString(1, newId);
				pst.setString(2, newTitle);
				pst.setString(3, caller);
				pst.setTimestamp(4, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
				pst.setString(5, parentId);
				pst.setString(6, oldId);
			}
			pst.executeUpdate();

			// Save a mapping from the old id to the new id. The mapping is used in finishCopy to copy other properties of
			// the items.
			ConnectionUtil.close(null, pst, null);
			// finishCopy joins on LIB_COPY_MAPPING. Only items copied through this method before
			// finishCopy runs receive data, properties, access rights and dependencies.
			pst = conn.prepareStatement(" insert into LIB_COPY_MAPPING (ORIGINAL_ID, COPY_ID) values (?, ?) ");
			pst.setString(1, oldId);
			pst.setString(2, newId);
			pst.executeUpdate();
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Delete an item. Verify that the delete does not lead to unresolved dependencies, and that the caller has write
	 * permission on the item to delete and all of its descendants.
	 * 
	 * @param caller
	 *            The ID of the user that initiates the deletion.
	 */
	public static void deleteItem(Connection conn, String itemId, String caller, boolean verifyAccess,
			boolean administrationEnabled, boolean allowUnresolvedDependencies, boolean touchAllAncestors)
			throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Verify that the item exists.
			pst = conn.prepareStatement(" select 1 from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, itemId);
			rs = pst.executeQuery();
			// A missing item is not an error; deleting an already deleted item does nothing. The
			// recursive cascade deletes rely on this.
			if (!rs.next()) {
				return;
			}

			// Verify that we have write permissions on the item and all its descendants (folders or otherwise).
			if (verifyAccess) {
				verifyWriteAccessOnDescendants(conn, itemId, caller, administrationEnabled);
			}

			// Get parent of item to be deleted - its ancestors are touched after the delete.
			ConnectionUtil.close(null, pst, rs);
			// Only rows with a parent match. No row here means the item is a root, since its
			// existence was already checked above.
			pst = conn.prepareStatement(" select PARENT_ID from LIB_ITEMS where ITEM_ID = ? and PARENT_ID is not null ");
			pst.setString(1, itemId);
			rs = pst.executeQuery();
			String parentId = null;
			if (!rs.next()) {
				// An item with no parent is a root item. Root items can never be deleted.
				throw new SQLException(CUSTOM_ILLEGAL_ARGUMENT + " Cannot delete the root item");
			}
			parentId = rs.getString(1);

			// Compute the set of items that will be deleted.
			List<String> descendants = allDescendants(conn, itemId);

			// Every descendant is checked before anything is modified, so a refusal leaves the
			// tables unchanged.
			if (!allowUnresolvedDependencies) {
				// Verify that there are no resolved dependencies on the set of items
				// to be be deleted that do not have cascading delete.
				ConnectionUtil.close(null, pst, rs);
				pst = conn
						.prepareStatement(
								" select 1 from LIB_RESOLVED_DEPEND where CASCADING_DELETE = false "
										+ " and REQUIRED_ID = ? ");
				for (String descendant : descendants) {
					pst.setString(1, descendant);
					rs = pst.executeQuery();
					if (rs.next()) {
						throw new SQLException(CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES
								+ " Dependencies without cascading delete found");
					}
				}
			}

			// Dependencies without cascading delete on the items that will be deleted become
			// unresolved dependencies.
			ConnectionUtil.close(null, pst, rs);
			// This runs before the delete of the LIB_RESOLVED_DEPEND rows. If the order were
			// swapped, non-cascading dependencies would be lost instead of being parked as
			// unresolved.
			pst = conn.prepareStatement(" insert into LIB_UNRESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) (select DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID from LIB_RESOLVED_DEPEND " + " where CASCADING_DELETE = "
					+ "false and REQUIRED_ID = ?) ");
			for (String descendant : descendants) {
				pst.setString(1, descendant);
				pst.addBatch();
			}
			pst.executeBatch();

			// Get items that will be 'cascade deleted' and delete them.
			List<String> dependentItems = new ArrayList<String>();
			ConnectionUtil.close(null, pst, rs);
			// Dependents are collected before their LIB_RESOLVED_DEPEND rows are deleted, because
			// afterwards this query would find nothing.
			pst = conn.prepareStatement(" select DEPENDENT_ID from LIB_RESOLVED_DEPEND where CASCADING_DELETE = "
					+ "true  and REQUIRED_ID = ? ");
			for (String descendant : descendants) {
				pst.setString(1, descendant);
				rs = pst.executeQuery();
				while (rs.next()) {
					dependentItems.add(rs.getString(1));
				}
				rs.close();
			}
			for (String dependentItem : dependentItems) {
				// Each dependent is deleted with the same flags, so access and dependency checks
				// apply to it too. A dependent that has already been removed returns early at the
				// existence check.
				HypersonicStoredProcedures.deleteItem(conn, dependentItem, caller, verifyAccess,
						administrationEnabled, allowUnresolvedDependencies, touchAllAncestors);
			}

			// Remove the set of items from the LIB_RESOLVED_DEPEND table.
			ConnectionUtil.close(null, pst, null);
			// This removes both cascading and non-cascading rows for the deleted set. The
			// non-cascading ones were already copied to LIB_UNRESOLVED_DEPEND.
			pst = conn.prepareStatement(" delete from LIB_RESOLVED_DEPEND where REQUIRED_ID = ? ");
			for (String descendant : descendants) {
				pst.setString(1, descendant);
				pst.addBatch();
			}
			pst.executeBatch();

			// Delete the items
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement(" delete from LIB_ITEMS where ITEM_ID = ? ");
			for (String descendant : descendants) {
				pst.setString(1, descendant);
				pst.addBatch();
			}
			pst.executeBatch();

			// Update modified for the parent and all its ancestors
			List<String> ancestors = HypersonicStoredProcedures.allAncestors(conn, parentId);
			Date now = new Date();
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement(" update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = ? " + "where ITEM_ID = ? ");
			for (String ancestor : ancestors) {
				pst.setString(1, caller);
				pst.setTimestamp(2, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
				pst.setString(3, ancestor);
				pst.executeUpdate();
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	public static void finishDelete(Connection conn) throws SQLException {
		// Nothing to do.
	}

	/**
	 * Copies data, properties, permissions and dependencies of the items recorded in LIB_COPY_MAPPING by copyItem.
	 */
	public static void finishCopy(Connection conn) throws SQLException {
		PreparedStatement pst = null;
		try {
			// Copy binary data from the original items to the copies.
			pst = conn
					.prepareStatement("insert into LIB_DATA (ITEM_ID, CONTENT_TYPE, CONTENT_ENCODING, "
							+ " CHARACTER_ENCODING, DATA) select cm.COPY_ID as ITEM_ID, CONTENT_TYPE, CONTENT_ENCODING, "
							+ " CHARACTER_ENCODING, DATA from LIB_DATA original, LIB_COPY_MAPPING cm "
							+ " where original.ITEM_ID = cm.ORIGINAL_ID");
			// Only items with a row in LIB_COPY_MAPPING take part. An original without a LIB_DATA
			// row gives its copy none either.
			pst.executeUpdate();

			// Copy generic properties from the original items to the copies.
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement("insert into LIB_PROPERTIES (ITEM_ID, PROPERTY_NAME, PROPERTY_VALUE, "
					+ " PROPERTY_BLOB_VALUE) select cm.COPY_ID as ITEM_ID, PROPERTY_NAME, PROPERTY_VALUE, "
					+ " PROPERTY_BLOB_VALUE from LIB_PROPERTIES original, LIB_COPY_MAPPING cm "
					+ "where original.ITEM_ID = cm.ORIGINAL_ID");
			pst.executeUpdate();

			// Copy access rights from the original items to the copies.
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement("insert into LIB_ACCESS (ITEM_ID, USER_ID, GROUP_ID, PERMISSION) "
					+ " select cm.COPY_ID as ITEM_ID, USER_ID, GROUP_ID, PERMISSION from LIB_ACCESS original, "
					+ " LIB_COPY_MAPPING cm where original.ITEM_ID = cm.ORIGINAL_ID");
			pst.executeUpdate();

			// This is the 'bookkeeping' of the dependencies. Unresolved dependencies are copied first,
			// then resolved dependencies.
			// Former unresolved -> unresolved
			ConnectionUtil.close(null, pst, null);
			// An unresolved dependency of the original is copied unchanged apart from
			// DEPENDENT_ID. The copy still waits for the same REQUIRED_ID.
			pst = conn.prepareStatement("insert into LIB_UNRESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) select cm.COPY_ID as DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID from LIB_UNRESOLVED_DEPEND original, LIB_COPY_MAPPING cm "
					+ " where original.DEPENDENT_ID = cm.ORIGINAL_ID");
			pst.executeUpdate();

			// Former resolved -> resolved, for dependencies within the copied set without ORIGINAL_REQUIRED_ID.
			// The original REQUIRED_ID is kept as ORIGINAL_REQUIRED_ID of the copy.
			ConnectionUtil.close(null, pst, null);
			// Both ends were copied, so the copy depends on the copy of the required item. The
			// original REQUIRED_ID is kept as ORIGINAL_REQUIRED_ID. For example, if A depends on B
			// and both are copied to A2 and B2, the new row is (A2, B2, ..., B).
			pst = conn.prepareStatement("insert into LIB_RESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) select dep.COPY_ID as DEPENDENT_ID, req.COPY_ID as REQUIRED_ID, "
					+ " original.DESCRIPTION, original.CASCADING_DELETE, original.REQUIRED_ID from LIB_RESOLVED_DEPEND original, "
					+ " LIB_COPY_MAPPING dep, LIB_COPY_MAPPING req where original.DEPENDENT_ID = "
					+ "dep.ORIGINAL_ID and original.REQUIRED_ID = req.ORIGINAL_ID and ORIGINAL_REQUIRED_ID is null");
			pst.executeUpdate();

			// Former resolved -> resolved, for dependencies within the copied set with ORIGINAL_REQUIRED_ID set.
			ConnectionUtil.close(null, pst, null);
			// The row already carries an ORIGINAL_REQUIRED_ID, so that value is passed on rather
			// than the intermediate REQUIRED_ID. A chain of copies therefore keeps pointing back
			// to the first required item.
			pst = conn.prepareStatement("insert into LIB_RESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) select dep.COPY_ID as DEPENDENT_ID, "
					+ " req.COPY_ID as REQUIRED_ID, original.DESCRIPTION, original.CASCADING_DELETE, "
					+ " original.ORIGINAL_REQUIRED_ID from LIB_RESOLVED_DEPEND original, LIB_COPY_MAPPING dep, "
					+ " LIB_COPY_MAPPING req where original.DEPENDENT_ID = dep.ORIGINAL_ID "
					+ " and original.REQUIRED_ID = req.ORIGINAL_ID and ORIGINAL_REQUIRED_ID is not null");
			pst.executeUpdate();

			// Former resolved -> resolved, for required items outside the copied set. The copy keeps
			// depending on the original required item.
			ConnectionUtil.close(null, pst, null);
			// The not exists clause keeps this step apart from the two before it, which need a
			// mapping for REQUIRED_ID. Together the three steps give each resolved row of a copied
			// dependent exactly one copy.
			pst = conn.prepareStatement("insert into LIB_RESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
					+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) select dep.COPY_ID as DEPENDENT_ID, "
					+ " original.REQUIRED_ID, original.DESCRIPTION, original.CASCADING_DELETE, "
					+ " original.ORIGINAL_REQUIRED_ID from LIB_RESOLVED_DEPEND original, LIB_COPY_MAPPING dep "
					+ " where original.DEPENDENT_ID = dep.ORIGINAL_ID and not exists "
					+ " (select 1 from LIB_COPY_MAPPING where ORIGINAL_ID = original.REQUIRED_ID)");
			pst.executeUpdate();
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Inserts a new dependency. If the required item exists the dependency is resolved, otherwise it is unresolved.
	 */
	public static void insertDependency(Connection conn, String dependentId, String requiredId, String description,
			boolean cascadingDelete, String originalRequiredId) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement(" select 1 from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, requiredId);
			rs = pst.executeQuery();
			// Whether the required item exists decides the target table. insertItem later moves
			// the unresolved rows once the item is inserted.
			if (rs.next()) {
				// The required item exists, so the dependency is resolved.
				ConnectionUtil.close(null, pst, null);
				pst = conn
						.prepareStatement(" insert into LIB_RESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
								+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) values (?, ?, ?, ?, ?) ");
			} else {
				// The item does not exists so park the dependency in LIB_UNRESOLVED_DEPEND. It will be moved to
				// LIB_RESOLVED_DEPEND once the item is added.
				ConnectionUtil.close(null, pst, null);
				pst = conn
						.prepareStatement(" insert into LIB_UNRESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
								+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) values (?, ?, ?, ?, ?) ");
			}
			pst.setString(1, dependentId);
			pst.setString(2, requiredId);
			pst.setString(3, description);
			pst.setBoolean(4, cascadingDelete);
			pst.setString(5, originalRequiredId);
			pst.executeUpdate();
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Insert a new item. Verify that the caller has write permission on the parent. Unresolved dependencies on the new
	 * item are moved to resolved dependencies.
	 * 
	 * Title, type and parent must be defined. Set the rest of the properties to null or the specified value.
	 * 
	 * @throws SQLException
	 *             If the parent does not exist or is not a container, if there is already an item with the same id or
	 *             an item of the same type with the same title in the same folder, or if the maximum folder depth is
	 *             exceeded.
	 */
	public static void insertItem(Connection conn, String newItemId, String newTitle, String newDescription,
			String newItemType, String newFormatVersion, long newContentSize, String newParentId, boolean newHidden,
			String caller, boolean verifyAccess, boolean administrationEnabled) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Verify that the parent exists
			pst = conn.prepareStatement(" select it.IS_CONTAINER from LIB_ITEM_TYPES it, "
					+ "LIB_ITEMS i where i.ITEM_TYPE = it.TYPE_ID and i.ITEM_ID = ? ");
			pst.setString(1, newParentId);
			rs = pst.executeQuery();
			// The join with LIB_ITEM_TYPES means that a parent whose type has no row there is
			// reported as not existing.
			if (!rs.next()) {
				throw new SQLException(CUSTOM_ITEM_DOES_NOT_EXIST + " Item does not exist");
			}

			// Verify that the parent is a container
			if (!rs.getBoolean(1)) {
				throw new SQLException(CUSTOM_ILLEGAL_ARGUMENT + " Invalid parent item");
			}

			// Verify access to the parent
			if (verifyAccess) {
				// Access is checked before the duplicate checks. A caller without write access
				// gets ERR-50002 even when the id or title is already taken.
				HypersonicStoredProcedures.verifyAccess(conn, newParentId, caller, 'W', administrationEnabled);
			}

			// Verify that there is no other item with the same id
			ConnectionUtil.close(null, pst, rs);
			pst = conn.prepareStatement(" select 1 from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, newItemId);
			rs = pst.executeQuery();
			if (rs.next()) {
				throw new SQLException(CUSTOM_ITEM_ALREADY_EXISTS + " Item already exists");
			}

			// Verify that there is no item with the same title and type
			// in the folder.
			ConnectionUtil.close(null, pst, rs);
			pst = conn
					.prepareStatement(" select 1 from LIB_ITEMS where TITLE = ? and ITEM_TYPE = ? and PARENT_ID = ?");
			pst.setString(1, newTitle);
			pst.setString(2, newItemType);
			pst.setString(3, newParentId);
			rs = pst.executeQuery();
			if (rs.next()) {
				throw new SQLException(CUSTOM_ITEM_ALREADY_EXISTS + " Item already exists");
			}

			List<String> ancestors = HypersonicStoredProcedures.allAncestors(conn, newParentId);
			// The list holds the parent and all of its ancestors. A root parent gives size 1, so
			// the new item may sit at most 99 levels below the root. A parent list of size 100 is
			// refused.
			if (ancestors.size() > 99) {
				throw new SQLException(CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED + " Maximum folder depth exceeded");
			}

			// Insert the item into the database.
			Date now = new Date();
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement(" insert into LIB_ITEMS (ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, "
					+ " CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, CONTENT_SIZE, PARENT_ID, HIDDEN) "
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
			pst.setString(1, newItemId);
			pst.setString(2, newTitle);
			pst.setString(3, newDescription);
			if (newDescription == null) {
				pst.setNull(3, Types.CHAR);
			} else {
				pst.setString(3, newDescription);
			}
			pst.setString(4, newItemType);
			if (newFormatVersion == null) {
				pst.setNull(5, Types.CHAR);
			} else {
				pst.setString(5, newFormatVersion);
			}
			pst.setString(6, caller);
			pst.setTimestamp(7, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
			pst.setString(8, caller);
			pst.setTimestamp(9, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
			pst.setLong(10, newContentSize);
			pst.setString(11, newParentId);
			pst.setBoolean(12, newHidden);
			pst.executeUpdate();

			// Move unresolved dependencies to resolved dependencies, with correct REQUIRED_ID and ORIGINAL_REQUIRED_ID
			ConnectionUtil.close(null, pst, null);
			// Rows are copied to LIB_RESOLVED_DEPEND before they are deleted from
			// LIB_UNRESOLVED_DEPEND. The other order would drop them.
			pst = conn
					.prepareStatement(" insert into LIB_RESOLVED_DEPEND (DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
							+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID) (select DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, "
							+ " CASCADING_DELETE, ORIGINAL_REQUIRED_ID from LIB_UNRESOLVED_DEPEND where REQUIRED_ID = ?) ");
			pst.setString(1, newItemId);
			pst.executeUpdate();
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement(" delete from LIB_UNRESOLVED_DEPEND where REQUIRED_ID = ? ");
			pst.setString(1, newItemId);
			pst.executeUpdate();

		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Walks the resolved dependents of required transitively. The result is true when item depends
	 * on required directly or through other items.
	 */
	public static Boolean isDependent(Connection conn, String item, String required) throws SQLException {
		Set<String> requiredItems = new HashSet<String>();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement("select DEPENDENT_ID from LIB_RESOLVED_DEPEND where REQUIRED_ID = ?");
			Stack<String> stack = new Stack<String>();
			stack.add(required);
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				while (rs.next()) {
					String dependent = rs.getString(1);
					requiredItems.add(dependent);
					stack.add(dependent);
				}
				rs.close(); // Clean up the old open cursor.
			}
			return requiredItems.contains(item);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * This mirrors isDependent in the other direction. It is true when dependent needs item
	 * directly or through other items.
	 */
	public static Boolean isRequired(Connection conn, String item, String dependent) throws SQLException {
		Set<String> requiredItems = new HashSet<String>();
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = conn.prepareStatement("select REQUIRED_ID from LIB_RESOLVED_DEPEND where DEPENDENT_ID = ?");
			Stack<String> stack = new Stack<String>();
			stack.add(dependent);
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				while (rs.next()) {
					String required = rs.getString(1);
					requiredItems.add(required);
					stack.add(required);
				}
				rs.close(); // Clean up the old open cursor.
			}
			return requiredItems.contains(item);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	public static void moveItem(Connection conn, String itemId, String newParentId, String caller, String newTitle)
			throws SQLException {
		PreparedStatement pst = null;
		try {
			Date now = new Date();
			// A null title leaves TITLE unchanged. No existence, access, container or
			// duplicate-title checks are made here.
			if (newTitle == null) {
				pst = conn.prepareStatement(" update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = ?, PARENT_ID = ? "
						+ " where ITEM_ID = ? ");
				pst.setString(1, caller);
				pst.setTimestamp(2, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
				pst.setString(3, newParentId);
				pst.setString(4, itemId);
			} else {
				pst = conn.prepareStatement(" update LIB_ITEMS set TITLE = ?, MODIFIED_BY = ?, MODIFIED = ?, PARENT_ID = ? "
						+ " where ITEM_ID = ? ");
				pst.setString(1, newTitle);
				pst.setString(2, caller);
				pst.setTimestamp(3, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
				pst.setString(4, newParentId);
				pst.setString(5, itemId);
			}
			pst.executeUpdate();

		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Update an item in the library. The given size is ignored; the content size is computed from the stored data.
	 */
	public static void updateItemExternal(Connection conn, String itemId, String newTitle, String newDescription,
			String newFormatVersion, boolean newHidden, String caller, boolean verifyAccess,
			boolean administrationEnabled, Long size) throws SQLException {
		updateItem(conn, itemId, newTitle, newDescription, newFormatVersion, newHidden, caller, verifyAccess,
				administrationEnabled);
	}

	/**
	 * Update the title, description, format version and hidden flag of an item in the library.
	 */
	public static void updateItem(Connection conn, String itemId, String newTitle, String newDescription,
			String newFormatVersion, boolean newHidden, String caller, boolean verifyAccess,
			boolean administrationEnabled) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			String parentId = null;
			String itemType = null;
			int contentSize = 0;

			// Verify that the item exists.
			pst = conn.prepareStatement(" select PARENT_ID, ITEM_TYPE from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, itemId);
			rs = pst.executeQuery();
			Date now = new Date();
			if (!rs.next()) {
				throw new SQLException(CUSTOM_ITEM_DOES_NOT_EXIST + " Item does not exist");
			}
			parentId = rs.getString(1);
			itemType = rs.getString(2);
			ConnectionUtil.close(null, pst, rs);

			// Verify access to the parent of the item
			if (verifyAccess) {
				// Write access is checked on the parent of the item, not on the item itself.
				verifyAccess(conn, parentId, caller, 'W', administrationEnabled);
			}

			// Compute the content size by counting the bytes of the stored data.
			pst = conn.prepareStatement(" select DATA from LIB_DATA where ITEM_ID = ? ");
			pst.setString(1, itemId);
			rs = pst.executeQuery();
			// An item without a LIB_DATA row keeps contentSize 0. Otherwise every byte of the blob
			// is read one at a time to count it.
			if (rs.next()) {
				Blob blob = rs.getBlob(1);
				InputStream contentStream = null;
				try {
					contentStream = blob.getBinaryStream();
					while (contentStream.read() != -1) {
						contentSize++;
					}
				} catch (IOException ex) {
					throw new SQLException("Internal error", ex);
				} finally {
					if (contentStream != null) {
						try {
							contentStream.close();
						} catch (IOException ex) {
							throw new SQLException("Internal error", ex);
						}
					}
				}
			}

			ConnectionUtil.close(null, pst, rs);

			// Verify that there is no item with the same title and type
			// in the folder.
			pst = conn
					.prepareStatement(" select 1 from LIB_ITEMS where TITLE = ? and ITEM_TYPE = ? and PARENT_ID = ? "
							+ " and ITEM_ID != ? ");
			pst.setString(1, newTitle);
			pst.setString(2, itemType);
			pst.setString(3, parentId);
			pst.setString(4, itemId);
			rs = pst.executeQuery();
			if (rs.next()) {
				throw new SQLException(CUSTOM_ITEM_ALREADY_EXISTS + " Item already exists");
			}

			ConnectionUtil.close(null, pst, null);

			// Update the item
			pst = conn.prepareStatement(" update LIB_ITEMS set TITLE = ?, DESCRIPTION = ?, FORMAT_VERSION = ?, "
					+ " MODIFIED_BY = ?, MODIFIED = ?, CONTENT_SIZE = ?, HIDDEN = ? where ITEM_ID = ? ");
			pst.setString(1, newTitle);
			pst.setString(2, newDescription);
			pst.setString(3, newFormatVersion);
			pst.setString(4, caller);
			pst.setTimestamp(5, new Timestamp(now.getTime()), (Calendar) CALENDAR.clone());
			pst.setLong(6, contentSize);
			pst.setBoolean(7, newHidden);
			pst.setString(8, itemId);
			pst.executeUpdate();
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------
	// --------------------------- PRIVATE STUFF ----------------------------
	// ----------------------------------------------------------------------
	// ----------------------------------------------------------------------

	/**
	 * Return the ID of an item and all its ancestors.
	 */
	private static List<String> allAncestors(Connection con, String item) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select PARENT_ID from LIB_ITEMS where ITEM_ID = ? and PARENT_ID is not null");
			Stack<String> stack = new Stack<String>();
			List<String> ancestors = new ArrayList<String>();
			stack.add(item);
			// The list starts with the item itself, then its parent, and so on up to the root. The
			// stack never holds more than one id, because each item has at most one parent.
			ancestors.add(item);
			String parentGuid = null;
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				if (rs.next()) {
					parentGuid = rs.getString(1);
					ancestors.add(parentGuid);
					stack.add(parentGuid);
				}
			}
			return ancestors;
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	private static List<String> allDescendants(Connection conn, String item) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			List<String> descendants = new ArrayList<String>();
			// The item itself comes first, and a parent always comes before its children. The ids
			// are collected depth first.
			descendants.add(item);
			// Get all underlying items of the item.
			pst = conn.prepareStatement(" select ITEM_ID from LIB_ITEMS where PARENT_ID = ? ");
			Stack<String> stack = new Stack<String>();
			stack.push(item);
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				String childGuid = null;
				while (rs.next()) {
					childGuid = rs.getString(1);
					descendants.add(childGuid);
					stack.add(childGuid);
				}
			}
			return descendants;
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Calculate the set of groups for a user. The set of groups are the groups the user belongs to and also all groups
	 * the groups belong to.
	 */
	private static Set<String> getGroupsForUser(Connection conn, String caller) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			Stack<String> stack = new Stack<String>();
			Set<String> groups = new HashSet<String>();
			// Get the groups the user belongs to.
			pst = conn.prepareStatement(" select GROUP_ID from GROUP_MEMBERS where MEMBER_USER_ID = ? ");
			pst.setString(1, caller);
			rs = pst.executeQuery();
			while (rs.next()) {
				String group = rs.getString(1);
				groups.add(group);
				stack.add(group);
			}

			// Add the 'Everyone' group
			ConnectionUtil.close(null, pst, rs);
			pst = conn.prepareStatement(" select DOMAIN_NAME from USERS where USER_ID = ? ");
			pst.setString(1, caller);
			rs = pst.executeQuery();
			// If domain is anything other than "ANONYMOUS" the user is logged in
			if (rs.next() && !"ANONYMOUS".equals(rs.getString(1))) {
				ConnectionUtil.close(null, pst, rs);
				pst = conn.prepareStatement(" select GROUP_ID from GROUPS where GROUP_NAME = ? "
						+ "and DOMAIN_NAME = 'TORTENEX' ");
				pst.setString(1, "Everyone");
				rs = pst.executeQuery();
				if (!rs.next()) {
					throw new SQLException("The 'Everyone' group does not exist.");
				}
				String everyoneGroupId = rs.getString(1);
				groups.add(everyoneGroupId);
				// 'Everyone' is pushed on the stack so that groups containing it are also added
				// below.
				stack.add(everyoneGroupId);
			}

			// Get all groups the user belongs to because it's part of the group that he's a member of. DO THIS TILL
			// THERE IS NOTHING LEFT ON THE STACK!
			ConnectionUtil.close(null, pst, rs);
			pst = conn.prepareStatement(" select GROUP_ID from GROUP_MEMBERS where MEMBER_GROUP_ID = ? ");
			// This walks up the group nesting, so a user in group G also belongs to every group
			// that contains G.
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				while (rs.next()) {
					String group = rs.getString(1);
					groups.add(group);
					stack.add(group);
				}
				rs.close();
			}
			return groups;
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	private static void verifyAccess(Connection conn, String itemId, String caller, char requiredPermission,
			boolean administrationEnabled) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			Set<String> groups = getGroupsForUser(conn, caller);
			if (administrationEnabled) {
				// The administrator group is looked up by name in the TORTENEX domain. A member of
				// it passes every check without reading LIB_ACCESS.
				pst = conn.prepareStatement(" select GROUP_ID from GROUPS where GROUP_NAME = ? "
						+ "and DOMAIN_NAME = 'TORTENEX' ");
				pst.setString(1, "Library Administrator");
				rs = pst.executeQuery();
				if (!rs.next()) {
					throw new SQLException("The 'Library Administrator' group does not exist.");
				}
				String libraryAdministratorGroupId = rs.getString(1);
				if (groups.contains(libraryAdministratorGroupId)) {
					return;
				}
			}

			List<String> ancestors = HypersonicStoredProcedures.allAncestors(conn, itemId);
			ConnectionUtil.close(null, pst, null);
			pst = conn.prepareStatement(" select USER_ID, GROUP_ID, PERMISSION from LIB_ACCESS where "
					+ "ITEM_ID = ? ");
			// Go through entries for the selected nodes
			for (int i = 0; i < ancestors.size(); i++) {
				ConnectionUtil.close(null, null, rs);
				pst.setString(1, ancestors.get(i));
				rs = pst.executeQuery();
				// Enable us to see if nothing is found at a node
				boolean foundEntry = false;
				while (rs.next()) {
					foundEntry = true;
					// Get next access control entry for node
					String userId = rs.getString(1);
					String groupId = rs.getString(2);
					// Only the first character of PERMISSION is compared. User ids match
					// case-insensitively, while group ids must match exactly.
					char permission = rs.getString(3).charAt(0);
					// Check if our permission matches
					if (permission != requiredPermission) {
						continue;
					}
					// Check if the entry is for the user or a group of the user
					if ((groupId != null && groups.contains(groupId))
							|| (userId != null && userId.equalsIgnoreCase(caller))) {
						return;
					}
				}
				// If there are entries on this node but none of them grants access, access is denied even if the
				// permission could be defined further up. If nothing is found, continue with the parent.
				if (foundEntry) {
					throw new SQLException(CUSTOM_INSUFFICIENT_ACCESS + " Insufficient access");
				}
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Common code for verifying write access on an item and all its descendants. Descendants are verified by
	 * verification of access on the parent folder.
	 */
	private static void verifyWriteAccessOnDescendants(Connection conn, String itemId, String caller,
			boolean administrationEnabled) throws SQLException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Verify that the caller has write permission on the item and
			// all underlying items.
			List<String> descendants = allDescendants(conn, itemId);
			List<String> parentsOfDescendants = new ArrayList<String>();
			// Each descendant, the item included, is judged by the access rules of its parent. A
			// folder with n children is checked n times plus once for the item's own parent.
			pst = conn.prepareStatement(" select PARENT_ID from LIB_ITEMS where ITEM_ID = ? ");
			for (String descendant : descendants) {
				pst.setString(1, descendant);
				rs = pst.executeQuery();
				rs.next();
				parentsOfDescendants.add(rs.getString(1));
				rs.close();
			}
			for (String parentOfDescendant : parentsOfDescendants) {
				verifyAccess(conn, parentOfDescendant, caller, 'W', administrationEnabled);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}
}
