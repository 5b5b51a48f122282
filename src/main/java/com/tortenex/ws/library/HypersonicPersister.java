/*
 * Gives the library persister its Hypersonic (HSQLDB) behaviour: walking the item tree in
 * LIB_ITEMS, building search SQL, and mapping database error codes to storage faults. The query
 * methods take the caller's Connection, prepare their own statements and close them in finally
 * through ConnectionUtil. Any SQLException is turned into a StorageException whose fault comes
 * from toExceptionFault. Tree walks reuse one prepared statement and rebind its parameter for each
 * level, so each step up or down the tree costs one query. getRoot, getItemType, loadItem and
 * searchClause are inherited from AbstractPersister.
 */
package com.tortenex.ws.library;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.library.acl.HypersonicAccessControl;
import com.tortenex.ws.library.search.HypersonicGenerateSQLVisitor;
import com.tortenex.ws.library.search.LibrarySearchExpression;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Hypersonic-specific database persister.
 */
final class HypersonicPersister extends AbstractPersister {

	HypersonicPersister(HypersonicAccessControl acl, AttachmentManager attachmentManager, Connection con) throws StorageException {
		this(acl, attachmentManager, con, null);
	}

	HypersonicPersister(HypersonicAccessControl acl, AttachmentManager attachmentManager, Connection con, ConfigurationProperties config) throws StorageException {
		super(acl, attachmentManager, con, config);
	}

	@Override
	public Date getCurrentUtcTime(Connection con) throws StorageException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// SN_VERSION is used only as a one-row table to select the database clock; if it has
			// no row, DATABASE_ERROR is thrown.
			stmt = con.prepareStatement("select " + "CURRENT_TIMESTAMP " + "from SN_VERSION");

			rs = stmt.executeQuery();
			if (!rs.next())
				throw new StorageException(StorageException.Fault.DATABASE_ERROR, "Unable to retrieve the current date/time");
			return rs.getTimestamp(1, t_cal.get());

		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	@Override
	String getRequiredContentStatement() {
		// The three outer joins turn type and encoding ids into their names, and keep data rows
		// whose ids have no match with nulls. Rows are filtered by the database function
		// IS_REQUIRED with one bound parameter.
		return "select contType.CONTENT_TYPE, contEnc.CONTENT_ENCODING, charEnc.CHARACTER_ENCODING, data.DATA, data.ITEM_ID " + "from LIB_DATA data " + "left outer join LIB_CONTENT_TYPES contType on data.CONTENT_TYPE = contType.TYPE_ID " +
					"left outer join LIB_CONTENT_ENCODINGS contEnc on data.CONTENT_ENCODING = contEnc.ENCODING_ID " +
					"left outer join LIB_CHARACTER_ENCODINGS charEnc on data.CHARACTER_ENCODING = charEnc.ENCODING_ID " + "where IS_REQUIRED(data.ITEM_ID, ?)";
	}

	@Override
	String getRequiredItemsStatement() {
		return "select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, PARENT_ID, HIDDEN " +
					"from LIB_ITEMS where IS_REQUIRED(ITEM_ID, ?)";
	}

	@Override
	String getRequiredPropertiesStatement() {
		return "select ITEM_ID, PROPERTY_NAME, PROPERTY_VALUE, PROPERTY_BLOB_VALUE from LIB_PROPERTIES where IS_REQUIRED(ITEM_ID, ?)";
	}

	@Override
	public String guidToPath(Connection con, Guid guid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The root gets "/" at once because its row has a null PARENT_ID and so adds no
			// segment in the loop below.
			if (getRoot().getId().equals(guid))
				return "/";

			pst = con.prepareStatement("select PARENT_ID, TITLE from LIB_ITEMS where ITEM_ID = ?");
			pst.setString(1, guid.toString());

			rs = pst.executeQuery();

			String parentGuid = null;
			StringBuilder path = new StringBuilder();
			// Each row prepends "/TITLE" and re-runs the query for the parent. For item c under b
			// under the root, this gives "/b" + "/c" = "/b/c". When the root's row is reached its
			// null parent adds nothing, and the loop ends on that result set.
			while (rs.next()) {
				parentGuid = rs.getString(1);
				if (parentGuid != null) {
					path.insert(0, rs.getString(2));
					path.insert(0, '/');
					ConnectionUtil.close(null, null, rs);
					pst.setString(1, parentGuid);
					rs = pst.executeQuery();
				}
			}

			// An empty path means the id matched no row, or a row without a parent other than the
			// root, so null is returned.
			if (path.length() > 0)
				return path.toString();
			else
				return null;

		} catch (SQLException ex) {
			StorageException.Fault fault = toExceptionFault(ex);
			if (fault == StorageException.Fault.ITEM_DOES_NOT_EXIST)
				throw new StorageException(fault, ex, guid);
			else
				throw new StorageException(fault, ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	public boolean isAncestor(Connection con, Guid parentGuid, Guid childGuid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select PARENT_ID from LIB_ITEMS where ITEM_ID = ?");
			pst.setString(1, childGuid.toString());

			rs = pst.executeQuery();

			String parentID = parentGuid.toString();
			String ancestor = null;
			// Walks upward one parent per query. At the top, PARENT_ID is null, the rebound query
			// matches no row and the loop ends with false; the child itself is never compared with
			// parentGuid.
			while (rs.next()) {
				ancestor = rs.getString(1);
				if (parentID.equals(ancestor))
					return true;

				pst.setString(1, ancestor);
				rs = pst.executeQuery();
			}

			return false;

		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	public Guid pathToGuid(Connection con, String path, StorageItemType itemType) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			Guid parentGuid = getRoot().getId();
			if ("/".equalsIgnoreCase(path))
				return parentGuid;

			// Each segment of the parent path is resolved by title under the previous id, ignoring
			// type. Only the final name is matched by type. If the parent path gives no tokens,
			// the root stays the parent.
			StringTokenizer st = new StringTokenizer(Path.parentPath(path), "/");
			pst = con.prepareStatement("select ITEM_ID from LIB_ITEMS where PARENT_ID = ? and TITLE = ?");
			if (st.hasMoreTokens()) {
				pst.setString(1, parentGuid.toString());
				pst.setString(2, st.nextToken());
				rs = pst.executeQuery();

				// For "/a/b/x", the first query finds a under the root and the loop then queries b
				// under a. The check below reads b's id, or returns null if a segment has no row
				// or tokens remain.
				while (st.hasMoreTokens() && rs.next()) {
					pst.setString(1, rs.getString(1));
					pst.setString(2, st.nextToken());
					rs.close();
					rs = pst.executeQuery();
				}

				if (st.hasMoreTokens() || !rs.next())
					return null;

				parentGuid = new Guid(rs.getString(1));
				rs.close();
			}
			pst.close();
			// The last segment must match parent, type id and title together, so a folder and a
			// file with the same name resolve separately.
			pst = con.prepareStatement(" select ITEM_ID " + "from LIB_ITEMS " + "where PARENT_ID = ? " + "and ITEM_TYPE = ? " + "and TITLE = ? ");

			pst.setString(1, parentGuid.toString());
			pst.setString(2, itemType.getId().toString());
			pst.setString(3, Path.name(path));
			rs = pst.executeQuery();

			if (!rs.next())
				return null;
			else
				return Guid.parseGuid(rs.getString(1));

		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	public void touchAncestors(Connection con, UserPrincipalImpl modifiedBy, Guid modifiedItem, Guid closestAncestor, boolean touchAllAncestors) throws StorageException {
		PreparedStatement pst = null;

		try {
			// Each ancestor gets the acting user as MODIFIED_BY and a copy of the modified item's
			// own MODIFIED value, so the ancestors' timestamps match the item. All updates go in
			// one batch.
			pst = con.prepareStatement(" update LIB_ITEMS " + "set MODIFIED_BY = ?, " + "MODIFIED =  " + "(select MODIFIED from LIB_ITEMS where ITEM_ID = ?) " + "where ITEM_ID = ? ");

			// Both lists start with closestAncestor itself. The nearest-analysis variant stops
			// below the first item of the fixed type and never includes the root.
			ArrayList<Guid> ancestors = (touchAllAncestors) ? allAncestors(con, closestAncestor) : ancestorsUpToNearestAnalysis(con, closestAncestor);

			for (Guid ancestor : ancestors) {
				pst.setString(1, modifiedBy.getGuid().toString());
				pst.setString(2, modifiedItem.toString());
				pst.setString(3, ancestor.toString());
				pst.addBatch();
			}
			pst.executeBatch();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Add all descendants of the provided items to the provided query buffer.
	 * 
	 * @param con the connection to use
	 * @param query the query buffer
	 * @param guids the locations to search
	 * @throws StorageException if there is a problem loading information
	 */
	private void addAllDescendants(Connection con, StringBuilder query, Set<Guid> guids) throws StorageException {
		// Appends a literal SQL list such as ('g1', 'g2', 'c1') rather than bound parameters.
		// Callers must pass at least one id, because the final trim removes the last two
		// characters, the trailing ", ".
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select ITEM_ID, ITEM_TYPE " + "from LIB_ITEMS " + "where PARENT_ID = ?");

			Stack<String> stack = new Stack<String>();
			query.append('(');
			for (Guid guid : guids) {
				stack.push(guid.toString());
				query.append('\'').append(guid.toString()).append("', ");
			}

			// Depth-first traversal from the given ids. Every child is listed, but only children
			// whose type is a container are pushed to have their own children read.
			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				rs = pst.executeQuery();
				String childGuid = null;
				while (rs.next()) {
					childGuid = rs.getString(1);
					query.append('\'').append(childGuid).append("', ");
					if (getItemType(Guid.parseGuid(rs.getString(2))).isContainer())
						stack.add(childGuid);
				}
			}

			query.delete(query.length() - 2, query.length()).append(')');
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns item first, then each parent up to the root. For c under b under root r this is [c,
	 * b, r]. The root is added as b's parent, and its own row stops the walk because its PARENT_ID
	 * is null. The stack never holds more than one id.
	 */
	private ArrayList<Guid> allAncestors(Connection con, Guid item) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select PARENT_ID from LIB_ITEMS where ITEM_ID = ? and PARENT_ID is not null");

			Stack<Guid> stack = new Stack<Guid>();
			ArrayList<Guid> ancestors = new ArrayList<Guid>();
			stack.add(item);
			ancestors.add(item);
			Guid parentGuid = null;

			while (!stack.isEmpty()) {
				pst.setString(1, stack.pop().toString());
				rs = pst.executeQuery();

				if (rs.next()) {
					parentGuid = Guid.parseGuid(rs.getString(1));
					ancestors.add(parentGuid);
					stack.add(parentGuid);
				}
			}
			return ancestors;
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Go up ancestors of given item to and not including the nearest analysis
	 * 
	 * @throws StorageException
	 */
	private ArrayList<Guid> ancestorsUpToNearestAnalysis(Connection con, Guid item) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select ITEM_TYPE, PARENT_ID from LIB_ITEMS where ITEM_ID = ? and PARENT_ID is not null");

			// For c (folder) under a (fixed type) under the root, c is added, then a's type
			// matches and the walk stops, giving [c]. An item without a parent is never added.
			Stack<String> stack = new Stack<String>();
			stack.add(item.toString());
			ArrayList<Guid> ancestors = new ArrayList<Guid>();

			while (!stack.isEmpty()) {
				String currentItem = stack.pop();
				pst.setString(1, currentItem);
				rs = pst.executeQuery();
				if (rs.next() && !rs.getString(1).equals("4f83cd47-71b5-11dd-050e-00100a64217d")) {
					String parentGuid = rs.getString(2);
					ancestors.add(Guid.parseGuid(currentItem));
					stack.add(parentGuid);
				}
			}
			return ancestors;
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	void constructSearchQuery(Connection con, SearchParameters searchParams, LibrarySearchExpression expression, StringBuilder clause, List<Object> parameters, boolean isLibraryAdministrator)
				throws StorageException {

		clause.append(" select ");

		int maxResults = searchParams.getMaximumNumberOfResults();
		// A "top" limit is emitted only for library administrators with a positive maximum. Other
		// callers get every matching row here, and any limit must be applied elsewhere.
		if (isLibraryAdministrator && maxResults > 0)
			clause.append(" top ").append(maxResults);

		// @formatter:off
		clause.append(" a.ITEM_ID, a.TITLE, a.DESCRIPTION, a.ITEM_TYPE, a.FORMAT_VERSION, a.CREATED_BY, a.CREATED, a.MODIFIED_BY, a.MODIFIED, a.ACCESSED, a.CONTENT_SIZE, a.PARENT_ID, a.HIDDEN " +
					"from LIB_ITEMS a ");
		// @formatter:on

		Set<Guid> locations = searchParams.getLocations();
		// A location list that contains the root means the whole library, so no ITEM_ID
		// restriction is added.
		boolean locationRestrictions = (!locations.isEmpty() && !locations.contains(getRoot().getId()));
		boolean excludeHidden = !searchParams.getIncludeHiddenItems();
		boolean otherRestrictions = !searchParams.getTypes().isEmpty() || (expression != null);

		if (excludeHidden || locationRestrictions || otherRestrictions) {
			clause.append(" where ");

			// The bound value is getIncludeHiddenItems(), which is false in this branch, so the
			// clause keeps only rows whose HIDDEN is false. Each following part is joined with "
			// and " only when another restriction follows.
			if (excludeHidden) {
				clause.append("a.HIDDEN = ? ");
				parameters.add(searchParams.getIncludeHiddenItems());
				if (locationRestrictions || otherRestrictions)
					clause.append(" and ");
			}

			if (locationRestrictions) {
				clause.append("a.ITEM_ID in ");
				// Expands the locations into every descendant id before the query runs, so the IN
				// list grows with the size of the subtree.
				addAllDescendants(con, clause, locations);
				if (otherRestrictions)
					clause.append(" and ");
			}

			if (otherRestrictions) {
				HypersonicGenerateSQLVisitor visitor = new HypersonicGenerateSQLVisitor(clause, parameters);

				searchClause(searchParams.getTypes(), expression, visitor, clause, parameters);
			}
		}

		// The order column comes from the PropertyName value's string form and is appended
		// directly into the SQL.
		if (searchParams.getOrderBy() != PropertyName.NONE) {
			clause.append(" order by ").append(searchParams.getOrderBy()).append(' ').append(searchParams.getSortMode());
		}
	}

	@Override
	boolean isStorageFull(IOException ioEx) {
		// Hypersonic I/O errors are never reported as a full storage, so callers get their general
		// fault path.
		return false;
	}

	/**
	 * Vendor error codes handled in toExceptionFault: -6000 marks an exception thrown from Java
	 * code run by the database, and the other two map directly to a fault.
	 */
	private static final int JAVA_EXECUTION = -6000;
	private static final int VIOLATION_OF_UNIQUE_CONSTRAINT = -104;
	private static final int INTEGRITY_CONSTRAINT_VIOLATION_NOPARENT = -177;

	/**
	 * Codes that database-side functions put in their messages. All six have the same length,
	 * which toExceptionFault uses to cut the code out of the message.
	 */
	private static final String CUSTOM_ITEM_ALREADY_EXISTS = "ERR-50001";
	private static final String CUSTOM_INSUFFICIENT_ACCESS = "ERR-50002";
	private static final String CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED = "ERR-50003";
	private static final String CUSTOM_ILLEGAL_ARGUMENT = "ERR-50004";
	private static final String CUSTOM_ITEM_DOES_NOT_EXIST = "ERR-50005";
	private static final String CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES = "ERR-50006";

	@Override
	StorageException.Fault toExceptionFault(SQLException ex) {
		StorageException.Fault fault = null;
		switch (ex.getErrorCode()) {
		case JAVA_EXECUTION:
			SQLException originalException = extractOriginalException(ex);
			if (originalException == null)
				fault = StorageException.Fault.DATABASE_ERROR;
			else {
				String message = originalException.getMessage();

				// The code is taken as the nine characters starting at the first "ERR-". For a
				// message "... ERR-50005 ..." this yields ITEM_DOES_NOT_EXIST. A message that is
				// too short or has no "ERR-" gives DATABASE_ERROR.
				int startIndex = message.indexOf("ERR-");
				int endIndex = startIndex + CUSTOM_ITEM_ALREADY_EXISTS.length();
				if (startIndex < 0 || message.length() < endIndex)
					fault = StorageException.Fault.DATABASE_ERROR;
				else {
					String customCode = message.substring(startIndex, endIndex);
					if (customCode.equals(CUSTOM_ITEM_ALREADY_EXISTS))
						fault = StorageException.Fault.ITEM_ALREADY_EXISTS;
					else if (customCode.equals(CUSTOM_ITEM_DOES_NOT_EXIST))
						fault = StorageException.Fault.ITEM_DOES_NOT_EXIST;
					else if (customCode.equals(CUSTOM_INSUFFICIENT_ACCESS))
						fault = StorageException.Fault.INSUFFICIENT_ACCESS;
					else if (customCode.equals(CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED))
						fault = StorageException.Fault.MAXIMUM_FOLDER_DEPTH_EXCEEDED;
					else if (customCode.equals(CUSTOM_ILLEGAL_ARGUMENT))
						fault = StorageException.Fault.ILLEGAL_ARGUMENT;
					else if (customCode.equals(CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES))
						fault = StorageException.Fault.UNABLE_TO_DELETE_DEPENCENCIES;
					else
						fault = StorageException.Fault.DATABASE_ERROR;
				}
			}
			break;

		case INTEGRITY_CONSTRAINT_VIOLATION_NOPARENT:
		// Error code 0 is treated the same as a missing parent, which makes guidToPath attach the
		// guid to the fault.
		case 0:
			fault = StorageException.Fault.ITEM_DOES_NOT_EXIST;
			break;
		case VIOLATION_OF_UNIQUE_CONSTRAINT:
			fault = StorageException.Fault.ITEM_ALREADY_EXISTS;
			break;
		default:
			fault = StorageException.Fault.DATABASE_ERROR;
			break;
		}
		return fault;
	}

	/**
	 * Extracts the original exception from a high-level SQLException.
	 * 
	 * Removes layers of wrapping exceptions until it reaches the original SQLException that the
	 * stored procedure or function threw. In other words, this method unwraps the object in
	 * <code>ex.getCause().getCause().getTargetException()</code>.
	 * 
	 * @param ex the SQLException to unwrap.
	 * @return the original SQLException; or null if unable to unwrap.
	 */
	private static SQLException extractOriginalException(SQLException ex) {

		// Get the first wrapped exception
		Throwable cause = ex.getCause();
		if (cause == null)
			return null;

		// Get the next wrapped exception
		cause = cause.getCause();
		if (cause == null)
			return null;

		// Make sure the next layer of wrapping matches what our code expects
		if (!(cause instanceof InvocationTargetException))
			return null;
		cause = ((InvocationTargetException) cause).getTargetException();

		// Make sure the final exception is actually a SQLException
		if (!(cause instanceof SQLException))
			return null;

		return (SQLException) cause;
	}

	@Override
	public List<StorageItem> loadAncestors(Connection con, Guid itemID) throws StorageException {
		// Because allAncestors lists the item before its parents, the result begins with the item
		// itself and ends with the root, at one loadItem call per level.
		ArrayList<Guid> ancestorIDs = allAncestors(con, itemID);
		ArrayList<StorageItem> ancestors = new ArrayList<>();

		for (Guid ancestorID : ancestorIDs)
			ancestors.add(loadItem(con, ancestorID));

		return ancestors;
	}

	@Override
	void finishDelete(Connection con) throws StorageException {
		// nothing to do
	}
}
