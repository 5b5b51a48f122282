/*
 * Implements the library persister for Microsoft SQL Server, turning the abstract storage
 * operations into T-SQL statements and stored-procedure calls run on the caller's connection. Item
 * trees are walked with recursive common table expressions, both up through PARENT_ID (paths,
 * ancestors, touching) and through LIB_RESOLVED_DEPEND (required items). Content goes in LIB_DATA,
 * or, when an external data store is configured, into that store while LIB_DATA keeps an empty
 * DATA value. Every SQLException passes through toExceptionFault so callers see a StorageException
 * fault rather than a vendor error number. Copy and delete run in phases: the prepare methods
 * create or empty a session temporary table before the matching finish procedure is called.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.library.StorageException.Fault;
import com.tortenex.ws.library.acl.MSSQLAccessControl;
import com.tortenex.ws.library.external.ExternalLibraryDataStorage;
import com.tortenex.ws.library.search.AsciiString;
import com.tortenex.ws.library.search.LibrarySearchExpression;
import com.tortenex.ws.library.search.MSSQLGenerateSQLVisitor;
import com.tortenex.ws.library.search.MSSQLPrePassVisitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * The Microsoft SQL Persister.
 */
class MSSQLPersisterGeneric extends AbstractPersister {

	/**
	 * Recursive CTE that binds one parameter, the dependent item id, and collects every item it
	 * requires directly or transitively; the starting item itself is not included. With union all,
	 * an item reached by two routes appears twice, which is harmless because callers only use it
	 * inside an IN list.
	 */
	private static final String REQUIRED_ITEMS_CTE = "with ALL_REQUIRED_ITEMS as ("
			+ "select REQUIRED_ID from LIB_RESOLVED_DEPEND where DEPENDENT_ID = ? union all "
			+ "select a.REQUIRED_ID from LIB_RESOLVED_DEPEND a, ALL_REQUIRED_ITEMS b "
			+ "where a.DEPENDENT_ID = b.REQUIRED_ID) ";

	/**
	 * Subquery that reads the CTE above, so it is only valid in a statement that begins with
	 * REQUIRED_ITEMS_CTE.
	 */
	private static final String USE_REQUIRED_ITEMS_CTE = "(select REQUIRED_ID from ALL_REQUIRED_ITEMS)";

	/**
	 * SQL Server error numbers compared with SQLException.getErrorCode() in toExceptionFault;
	 * 50000 is the number SQL Server reports for user-defined RAISERROR messages, whose text
	 * carries one of the ERR- codes below.
	 */
	private static final int VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY = 2627;
	private static final int INTEGRITY_CONSTRAINT_VIOLATION = 547;
	private static final int OTHER_ERROR = 50000;

	/**
	 * Each code is exactly nine characters, which toExceptionFault depends on when it cuts the
	 * code out of the message text.
	 */
	private static final String CUSTOM_ITEM_ALREADY_EXISTS = "ERR-50001";
	private static final String CUSTOM_INSUFFICIENT_ACCESS = "ERR-50002";
	private static final String CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED = "ERR-50003";
	private static final String CUSTOM_ILLEGAL_ARGUMENT = "ERR-50004";
	private static final String CUSTOM_ITEM_DOES_NOT_EXIST = "ERR-50005";
	private static final String CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES = "ERR-50006";

	private static final Logger s_log = LogManager.getLogger(MSSQLPersisterGeneric.class.getName());

	/**
	 * Null when no external store is configured, in which case content bytes are kept in
	 * LIB_DATA.DATA.
	 */
	private final ExternalLibraryDataStorage m_externalStorage;

	/**
	 * Same as the four-argument constructor with no configuration properties.
	 */
	MSSQLPersisterGeneric(MSSQLAccessControl acl, AttachmentManager attachmentManager, Connection con) throws StorageException {
		this(acl, attachmentManager, con, null);
	}

	/**
	 * Runs a collation probe on the given connection and resolves the external data store; any
	 * SQLException here fails construction with a mapped fault.
	 */
	MSSQLPersisterGeneric(MSSQLAccessControl acl, AttachmentManager attachmentManager, Connection con, ConfigurationProperties configProps)
			throws StorageException {
		super(acl, attachmentManager, con, configProps);

		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.createStatement();

			rs = stmt.executeQuery("select 1 from SN_VERSION where 'A' = 'a'");

			if (!rs.next()) {
				// The case of the letter "A" is different in the query and a case insensitive database will return one (1) row,
				// while a case sensitive database will return zero (0) rows.
				s_log.error("The database is, incorrectly, set up to use a case sensitive collation. The library may not function as expected.");
			}

			// Assigned inside the try so the final field is set only when the probe query
			// succeeded.
			m_externalStorage = getExternalLibraryDataStorage();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	@Override
	public Date getCurrentUtcTime(Connection con) throws StorageException {
		// Uses the offset cached in the superclass when one exists, so the database is queried
		// only the first time.
		Date time = super.getTimeByOffset();
		if (null == time) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.prepareStatement("select getutcdate()");
				rs = stmt.executeQuery();

				if (!rs.next()) {
					throw new StorageException(Fault.DATABASE_ERROR, "Unable to retrieve the current date/time");
				}

				// The timestamp is read with the calendar from t_cal, and the superclass stores
				// the offset it implies for later calls.
				time = super.setOffsetByTime(rs.getTimestamp(1, t_cal.get()));
			} catch (SQLException ex) {
				throw new StorageException(toExceptionFault(ex), ex);
			} finally {
				ConnectionUtil.close(null, stmt, rs);
			}
		}
		return time;
	}

	@Override
	@SuppressWarnings("nls")
	String getRequiredContentStatement() {
		// Result columns 1 to 4 are in the order rowToAttachment reads them, with ITEM_ID as
		// column 5; the left joins keep rows whose type or encoding id has no match, giving null
		// names.
		return REQUIRED_ITEMS_CTE +
				"select contType.CONTENT_TYPE, contEnc.CONTENT_ENCODING, charEnc.CHARACTER_ENCODING, data.DATA, data.ITEM_ID " +
				"from LIB_DATA data " +
				"left outer join LIB_CONTENT_TYPES contType on data.CONTENT_TYPE = contType.TYPE_ID " +
				"left outer join LIB_CONTENT_ENCODINGS contEnc on data.CONTENT_ENCODING = contEnc.ENCODING_ID " +
				"left outer join LIB_CHARACTER_ENCODINGS charEnc on data.CHARACTER_ENCODING = charEnc.ENCODING_ID " +
				"where data.ITEM_ID in " + USE_REQUIRED_ITEMS_CTE;
	}

	@Override
	@SuppressWarnings("nls")
	String getRequiredItemsStatement() {
		// Selects the same thirteen item columns as loadAncestors and the search query, presumably
		// in the layout rowToStorageItem expects.
		return REQUIRED_ITEMS_CTE +
				"select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, " +
				"CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, PARENT_ID, HIDDEN " +
				"from LIB_ITEMS where ITEM_ID in " + USE_REQUIRED_ITEMS_CTE;
	}

	@Override
	@SuppressWarnings("nls")
	String getRequiredPropertiesStatement() {
		return REQUIRED_ITEMS_CTE +
				"select lp.ITEM_ID, lp.PROPERTY_NAME, lp.PROPERTY_VALUE, lp.PROPERTY_BLOB_VALUE from LIB_PROPERTIES lp where lp.ITEM_ID in " +
				USE_REQUIRED_ITEMS_CTE;
	}

	/**
	 * Builds the slash-separated path by walking from the item up to the root, then dropping the
	 * root row (the only one with a null PARENT_ID) and ordering by level descending. Example:
	 * item "b" in folder "a" under the root gives rows b(0), a(1), root(2); the root is filtered
	 * out and the rest read a then b, giving "/a/b". Returns null when the item is not found.
	 */
	@Override
	@SuppressWarnings("nls")
	public String guidToPath(Connection con, Guid guid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			if (getRoot().getId().equals(guid))
				return "/";

			pst = con.prepareStatement(
					"with CTE as "
							+ "( select TITLE, PARENT_ID, 0 as LVL from LIB_ITEMS where ITEM_ID = ? union all "
							+ "select parent.TITLE, parent.PARENT_ID, child.LVL+1 from LIB_ITEMS parent, CTE child where parent.ITEM_ID = child.PARENT_ID)"
							+ " select TITLE from CTE where not PARENT_ID is null order by LVL desc");

			pst.setString(1, guid.toString());

			rs = pst.executeQuery();

			StringBuilder path = new StringBuilder();
			while (rs.next()) {
				path.append('/');
				path.append(rs.getString(1));
			}

			if (path.length() <= 0) return null;

			return path.toString();
		} catch (SQLException ex) {
			Fault fault = toExceptionFault(ex);

			// Only the not-exists fault carries the guid so the exception can name the missing
			// item.
			if (fault == Fault.ITEM_DOES_NOT_EXIST)
				throw new StorageException(fault, ex, guid);
			else
				throw new StorageException(fault, ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	public void insertContent(Connection con, Guid item, Attachment content) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		InputStream is = null;

		try {
			int contentType = 0;
			if (content.getContentType() != null) {
				pst = con.prepareStatement(" select TYPE_ID from LIB_CONTENT_TYPES where CONTENT_TYPE = ? ");
				pst.setString(1, content.getContentType());
				rs = pst.executeQuery();
				if (rs.next()) {
					contentType = rs.getInt(1);
				}
				// The lookup statement is closed here because pst and rs are reused for the next
				// lookup and the final insert.
				ConnectionUtil.close(null, pst, rs);
			}

			int contentEncoding = 0;
			if (content.getContentEncoding() != null) {
				pst = con.prepareStatement(" select ENCODING_ID from LIB_CONTENT_ENCODINGS where CONTENT_ENCODING = ? ");
				pst.setString(1, content.getContentEncoding());
				rs = pst.executeQuery();
				if (rs.next()) {
					contentEncoding = rs.getInt(1);
				}
				ConnectionUtil.close(null, pst, rs);
			}

			int characterEncoding = 0;
			if (content.getCharacterEncoding() != null) {
				pst = con.prepareStatement(" select ENCODING_ID from LIB_CHARACTER_ENCODINGS where CHARACTER_ENCODING = ? ");
				pst.setString(1, content.getCharacterEncoding());
				rs = pst.executeQuery();
				if (rs.next()) {
					characterEncoding = rs.getInt(1);
				}
				ConnectionUtil.close(null, pst, rs);
			}

			StringBuilder query = new StringBuilder();
			query.append("insert into LIB_DATA (");
			if (content.getContentType() != null) {
				query.append("CONTENT_TYPE, ");
			}
			if (content.getContentEncoding() != null) {
				query.append("CONTENT_ENCODING, ");
			}
			if (content.getCharacterEncoding() != null) {
				query.append("CHARACTER_ENCODING, ");
			}
			query.append("DATA, ITEM_ID) values (");
			if (content.getContentType() != null) {
				query.append("?, ");
			}
			if (content.getContentEncoding() != null) {
				query.append("?, ");
			}
			if (content.getCharacterEncoding() != null) {
				query.append("?, ");
			}
			query.append("?, ?)");

			pst = con.prepareStatement(query.toString());

			int parameter = 1;
			if (content.getContentType() != null) {
				pst.setInt(parameter++, contentType);
			}
			if (content.getContentEncoding() != null) {
				pst.setInt(parameter++, contentEncoding);
			}
			if (content.getCharacterEncoding() != null) {
				pst.setInt(parameter++, characterEncoding);
			}
			// With an external store the bytes are written there before the row is inserted, and
			// DATA receives an empty stream; length -1 leaves the length unspecified to the
			// driver.
			if (m_externalStorage != null) {
				is = content.getInputStream();
				m_externalStorage.updateItem(con, item, is);
				pst.setBinaryStream(parameter++, new ByteArrayInputStream(new byte[0]), -1);
			} else {
				is = content.getInputStream();
				pst.setBinaryStream(parameter++, is, content.getContentLength());
			}

			pst.setString(parameter, item.toString());
			pst.executeUpdate();
		} catch (SQLException ex) {
			Fault fault = toExceptionFault(ex);
			if (fault == Fault.ITEM_DOES_NOT_EXIST)
				throw new StorageException(fault, ex, item);
			else
				throw new StorageException(fault, ex);
		} catch (IOException ex) {
			// isStorageFull always returns false in this class, so IO failures here end as
			// IO_ERROR.
			if (isStorageFull(ex)) {
				throw new StorageException(Fault.DATABASE_FULL, ex);
			} else {
				throw new StorageException(Fault.IO_ERROR, ex);
			}
		} finally {
			StreamUtil.close(is);
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	@SuppressWarnings("nls")
	public boolean isAncestor(Connection con, Guid parentGuid, Guid childGuid) throws StorageException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement("with CTE as (" +
					"select ITEM_ID, PARENT_ID from LIB_ITEMS where ITEM_ID = ? " +
					"union all " +
					"select parent.ITEM_ID, parent.PARENT_ID from LIB_ITEMS parent, CTE child " +
					"where parent.ITEM_ID = child.PARENT_ID) " +
					"select ITEM_ID from CTE where ITEM_ID = ?");

			stmt.setString(1, childGuid.toString());
			stmt.setString(2, parentGuid.toString());

			rs = stmt.executeQuery();

			return rs.next();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	@Override
	public Guid pathToGuid(Connection con, String path, StorageItemType itemType) throws StorageException {
		CallableStatement cstmt = null;
		ResultSet rs = null;

		StorageItem root = getRoot();

		if ("/".equalsIgnoreCase(path)) return root.getId();

		try {
			cstmt = con.prepareCall("{call pathToGuid(?, ?, ?)}");
			cstmt.setNString(1, Path.pushLeft(root.getTitle(), path));
			cstmt.setString(2, itemType.getId().toString());
			cstmt.setString(3, root.getId().toString());

			rs = cstmt.executeQuery();

			if (!rs.next()) return null;

			return Guid.parseGuid(rs.getString(1));
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, cstmt, rs);
		}
	}

	@Override
	@SuppressWarnings("nls")
	public void touchAncestors(Connection con,
			UserPrincipalImpl modifiedBy,
			Guid modifiedItem,
			Guid closestAncestor,
			boolean touchAllAncestors) throws StorageException {
		PreparedStatement pst = null;

		try {
			if (touchAllAncestors) {
				pst = con.prepareStatement(
						"with ANCESTORS (ITEM_ID, PARENT_ID) as ("
								+ "select ITEM_ID, PARENT_ID from LIB_ITEMS "
								+ "where ITEM_ID = ? union all "
								+ "select item.ITEM_ID, item.PARENT_ID from LIB_ITEMS item, ANCESTORS "
								+ "child where item.ITEM_ID = child.PARENT_ID) "
								+ "update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = "
								+ "(select MODIFIED from LIB_ITEMS where ITEM_ID = ?) " +
								"where ITEM_ID in (select ITEM_ID from ANCESTORS)");
			} else {
				// Here the walk excludes items of the listed type: such an item is not touched,
				// and since recursion continues only from rows already in ANCESTORS, nothing above
				// it is touched either.
				pst = con.prepareStatement(
						"with ANCESTORS (ITEM_ID, PARENT_ID) as ("
								+ "select ITEM_ID, PARENT_ID from LIB_ITEMS "
								+ "where ITEM_ID = ? and ITEM_TYPE != '4f83cd47-71b5-11dd-050e-00100a64217d' union all "
								+ "select item.ITEM_ID, item.PARENT_ID from LIB_ITEMS item, ANCESTORS "
								+ "child where item.ITEM_ID = child.PARENT_ID and item.ITEM_TYPE != '4f83cd47-71b5-11dd-050e-00100a64217d') "
								+ "update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = "
								+ "(select MODIFIED from LIB_ITEMS where ITEM_ID = ?) " +
								"where ITEM_ID in (select ITEM_ID from ANCESTORS)");
			}

			// Parameter order follows the placeholders: the CTE start, then the user id, then the
			// item whose MODIFIED value is copied.
			pst.setString(1, closestAncestor.toString());
			pst.setString(2, modifiedBy.getGuid().toString());
			pst.setString(3, modifiedItem.toString());

			pst.executeUpdate();
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	@Override
	@SuppressWarnings("nls")
	public void updateContent(Connection con, Guid item, Attachment content) throws StorageException {
		InputStream is = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			int contentType = 0;
			if (content.getContentType() != null) {
				pst = con.prepareStatement(" select TYPE_ID from LIB_CONTENT_TYPES where CONTENT_TYPE = ? ");
				pst.setString(1, content.getContentType());
				rs = pst.executeQuery();
				if (rs.next()) {
					contentType = rs.getInt(1);
				}
				ConnectionUtil.close(null, pst, rs);
			}

			int contentEncoding = 0;
			if (content.getContentEncoding() != null) {
				pst = con.prepareStatement(" select ENCODING_ID from LIB_CONTENT_ENCODINGS where CONTENT_ENCODING = ? ");
				pst.setString(1, content.getContentEncoding());
				rs = pst.executeQuery();
				if (rs.next()) {
					contentEncoding = rs.getInt(1);
				}
				ConnectionUtil.close(null, pst, rs);
			}

			int characterEncoding = 0;
			if (content.getCharacterEncoding() != null) {
				pst = con.prepareStatement(" select ENCODING_ID from LIB_CHARACTER_ENCODINGS where CHARACTER_ENCODING = ? ");
				pst.setString(1, content.getCharacterEncoding());
				rs = pst.executeQuery();
				if (rs.next()) {
					characterEncoding = rs.getInt(1);
				}
				ConnectionUtil.close(null, pst, rs);
			}

			pst = con.prepareStatement("update LIB_DATA set CONTENT_TYPE = ?, CONTENT_ENCODING = ?, CHARACTER_ENCODING = ?, "
					+ " DATA = ? where ITEM_ID = ? ");
			if (content.getContentType() == null) {
				pst.setNull(1, Types.INTEGER);
			} else {
				pst.setInt(1, contentType);
			}
			if (content.getContentEncoding() == null) {
				pst.setNull(2, Types.INTEGER);
			} else {
				pst.setInt(2, contentEncoding);
			}
			if (content.getCharacterEncoding() == null) {
				pst.setNull(3, Types.INTEGER);
			} else {
				pst.setInt(3, characterEncoding);
			}

			is = content.getInputStream();

			// With an external store DATA is cleared to an empty stream and the content is written
			// to the store only after the row update has succeeded.
			if (m_externalStorage != null) {
				pst.setBinaryStream(4, new ByteArrayInputStream(new byte[0]), -1);
			} else {
				pst.setBinaryStream(4, is, content.getContentLength());
			}
			pst.setString(5, item.toString());

			pst.executeUpdate();

			// The same stream obtained above is handed over here; it was not given to the
			// statement in this branch, so it is still unread.
			if (m_externalStorage != null) {
				m_externalStorage.updateItem(con, item, is);
			}
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch (IOException ex) {
			if (isStorageFull(ex)) {
				throw new StorageException(Fault.DATABASE_FULL, ex);
			} else {
				throw new StorageException(Fault.IO_ERROR, ex);
			}
		} finally {
			StreamUtil.close(is);
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	@SuppressWarnings("nls")
	public void loadContent(Connection con, Guid item, OutputStream stream) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		InputStream contentStream = null;

		try {
			pst = con.prepareStatement(" select DATA from LIB_DATA where ITEM_ID = ? ");
			pst.setString(1, item.toString());
			rs = pst.executeQuery();
			if (!rs.next()) {
				throw new StorageException(Fault.CONTENT_MISSING, item);
			}

			if (m_externalStorage != null) {
				contentStream = m_externalStorage.loadContent(item);
			} else {
				contentStream = rs.getBinaryStream(1);
			}

			byte[] buf = new byte[32 * 1024];

			int len = 0;
			while ((len = contentStream.read(buf)) != -1) {
				stream.write(buf, 0, len);
			}
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch (IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
			StreamUtil.close(contentStream);
		}
	}

	@Override
	@SuppressWarnings("nls")
	public List<StorageItem> loadAncestors(Connection con, Guid itemID) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			try {
				pst = con.prepareStatement(
						"with ANCESTORS (ITEM_ID, PARENT_ID, LVL) as  " +
								"(select ITEM_ID, PARENT_ID, 0 as LVL  " +
								"from LIB_ITEMS where ITEM_ID = (select PARENT_ID from LIB_ITEMS where ITEM_ID = ?)  " +
								"union all " +
								"select item.ITEM_ID, item.PARENT_ID, child.LVL + 1 as LVL  " +
								"from LIB_ITEMS item, ANCESTORS child where item.ITEM_ID = child.PARENT_ID)  " +
								"select li.ITEM_ID, li.TITLE, li.DESCRIPTION, li.ITEM_TYPE, li.FORMAT_VERSION, li.CREATED_BY,  " +
								"li.CREATED, li.MODIFIED_BY, li.MODIFIED, li.ACCESSED, li.CONTENT_SIZE, li.PARENT_ID, li.HIDDEN  " +
								"from LIB_ITEMS li, ANCESTORS anc where li.ITEM_ID = anc.ITEM_ID order by anc.LVL");

				pst.setString(1, itemID.toString());

				rs = pst.executeQuery();

				ArrayList<StorageItem> items = new ArrayList<>();

				while (rs.next()) {
					items.add(rowToStorageItem(rs));
				}

				return items;
			} catch (SQLException ex) {
				throw new StorageException(toExceptionFault(ex), ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@SuppressWarnings("nls")
	@Override
	void constructSearchQuery(Connection con,
			SearchParameters searchParams,
			LibrarySearchExpression expression,
			StringBuilder clause,
			List<Object> parameters,
			boolean isLibraryAdministrator) throws StorageException {
		Set<Guid> locations = searchParams.getLocations();

		boolean excludeHidden = !searchParams.getIncludeHiddenItems();
		// A location set that contains the root needs no restriction, because every item is below
		// the root.
		boolean locationRestrictions = !locations.isEmpty() && !locations.contains(getRoot().getId());
		boolean otherRestrictions = !searchParams.getTypes().isEmpty() || expression != null;

		boolean hasRelationshipClause = false;

		// The prepass visitor may already have written a with clause for relationship terms, which
		// decides whether DESCENDANTS is joined with a comma or opens its own with.
		if (expression != null) {
			MSSQLPrePassVisitor visitor = new MSSQLPrePassVisitor(clause, parameters);
			expression.accept(visitor);
			hasRelationshipClause = visitor.hasRelationshipClause();
		}

		// Restrict the query to search only within given locations.
		if (locationRestrictions) {
			if (hasRelationshipClause) {
				clause.append(',');
			} else {
				clause.append(" with");
			}

			// DESCENDANTS starts at the given locations and walks down through PARENT_ID, so the
			// locations themselves also match.
			clause.append(" DESCENDANTS (ITEM_ID, PARENT_ID) as (select ITEM_ID, PARENT_ID from LIB_ITEMS where ITEM_ID in ");
			appendParameterList(clause, locations.size());
			clause.append(" union all select item.ITEM_ID, item.PARENT_ID from LIB_ITEMS item, ");
			clause.append(" DESCENDANTS parent where item.PARENT_ID = parent.ITEM_ID) ");

			for (Guid location : locations) {
				parameters.add(new AsciiString(location.toString()));
			}
		}

		clause.append(" select ");

		int maxResults = searchParams.getMaximumNumberOfResults();
		// The top limit is only written for library administrators; for other users the result is
		// not capped in SQL.
		if (isLibraryAdministrator && maxResults > 0) {
			clause.append(" top ");
			clause.append(maxResults);
		}

		clause.append(" a.ITEM_ID, a.TITLE, a.DESCRIPTION, a.ITEM_TYPE, a.FORMAT_VERSION, a.CREATED_BY,");
		clause.append(" a.CREATED, a.MODIFIED_BY, a.MODIFIED, a.ACCESSED, a.CONTENT_SIZE, a.PARENT_ID, a.HIDDEN");
		clause.append(" from LIB_ITEMS a  ");

		// Each following part adds and only if a later part is also present, so the where clause
		// never ends in a dangling and.
		if (excludeHidden || locationRestrictions || otherRestrictions) {
			clause.append(" where ");

			if (excludeHidden) {
				clause.append("a.HIDDEN = ? ");
				// excludeHidden is only true when getIncludeHiddenItems() is false, so this binds
				// false and only non-hidden rows match.
				parameters.add(searchParams.getIncludeHiddenItems());

				if (locationRestrictions || otherRestrictions) {
					clause.append(" and ");
				}
			}

			if (locationRestrictions) {
				clause.append(" a.ITEM_ID in (select ITEM_ID from DESCENDANTS)");

				if (otherRestrictions) {
					clause.append(" and ");
				}
			}

			if (otherRestrictions) {
				// Generate the rest of the search clause.
				MSSQLGenerateSQLVisitor visitor = new MSSQLGenerateSQLVisitor(clause, parameters);
				searchClause(searchParams.getTypes(), expression, visitor, clause, parameters);
			}
		}

		// The order property and sort mode are written straight into the SQL text rather than
		// bound as parameters.
		if (searchParams.getOrderBy() != PropertyName.NONE) {
			clause.append(" order by ");
			clause.append(searchParams.getOrderBy());
			clause.append(' ');
			clause.append(searchParams.getSortMode());
		}
	}

	@Override
	boolean isStorageFull(IOException ioEx) {
		return false;
	}

	@Override
	@SuppressWarnings("nls")
	StorageException.Fault toExceptionFault(SQLException ex) {
		int code = ex.getErrorCode();
		StorageException.Fault fault = null;

		switch (code) {
			case VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY:
				fault = Fault.ITEM_ALREADY_EXISTS;
				break;
			case INTEGRITY_CONSTRAINT_VIOLATION:
				fault = Fault.ITEM_DOES_NOT_EXIST;
				break;
			case OTHER_ERROR:
				String message = ex.getMessage();
				int startIndex = message.indexOf("ERR-");
				int endIndex = startIndex + 9;

				if (startIndex < 0 || message.length() < endIndex) {
					fault = Fault.DATABASE_ERROR;
				} else {
					// We have been thrown a custom exception code from one of the SQL stored procedures.
					String customCode = message.substring(startIndex, endIndex);
					if (customCode.equals(CUSTOM_ITEM_ALREADY_EXISTS)) {
						fault = Fault.ITEM_ALREADY_EXISTS;
					} else if (customCode.equals(CUSTOM_ITEM_DOES_NOT_EXIST)) {
						fault = Fault.ITEM_DOES_NOT_EXIST;
					} else if (customCode.equals(CUSTOM_INSUFFICIENT_ACCESS)) {
						fault = Fault.INSUFFICIENT_ACCESS;
					} else if (customCode.equals(CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED)) {
						fault = Fault.MAXIMUM_FOLDER_DEPTH_EXCEEDED;
					} else if (customCode.equals(CUSTOM_ILLEGAL_ARGUMENT)) {
						fault = Fault.ILLEGAL_ARGUMENT;
					} else if (customCode.equals(CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES)) {
						fault = Fault.UNABLE_TO_DELETE_DEPENCENCIES;
					} else {
						fault = Fault.DATABASE_ERROR;
					}
				}
				break;
			default:
				fault = Fault.DATABASE_ERROR;
				break;
		}

		return fault;
	}

	@SuppressWarnings("nls")
	@Override
	protected Map<StorageItemType, List<StorageItem>> finishCopy(Connection con) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			try {
				pst = con.prepareStatement("{call usp_finishCopy ()}");
				rs = pst.executeQuery();

				HashMap<StorageItemType, List<StorageItem>> result = new HashMap<>();

				while (rs.next()) {
					StorageItem item = rowToStorageItem(rs);
					// One list is created per item type the first time that type is seen, then
					// reused for later rows.
					List<StorageItem> apa = result.get(item.getItemType());

					if (apa == null) {
						apa = new ArrayList<>();
						result.put(item.getItemType(), apa);
					}

					apa.add(item);
				}

				return result;
			} catch (SQLException ex) {
				throw new StorageException(toExceptionFault(ex), ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	@SuppressWarnings("nls")
	protected void prepareCopy(Connection con) throws StorageException {
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			stmt.execute("IF OBJECT_ID('tempdb.dbo.#LIB_COPY_MAPPING', 'U') IS NOT NULL " +
					" truncate table #LIB_COPY_MAPPING " +
					" else " +
					" create table #LIB_COPY_MAPPING (ORIGINAL_ID char(36) collate database_default, " +
					" COPY_ID char(36) collate database_default, primary key (ORIGINAL_ID))");
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, null);
		}
	}

	@Override
	@SuppressWarnings("nls")
	protected void prepareDelete(Connection con) throws StorageException {
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			stmt.execute(" IF OBJECT_ID('tempdb.dbo.#descendants', 'U') IS NOT NULL " +
					" truncate table #descendants " +
					" else " +
					" create table #descendants (DESCENDANT_ID char(36)) ");
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, null);
		}
	}

	@Override
	protected Attachment rowToAttachment(ResultSet rs) throws StorageException {
		InputStream contentStream = null;
		AttachmentOutputStream aos = null;

		try {
			// content_type, content_encoding, character_encoding, data
			contentStream = rs.getBinaryStream(4);

			aos = m_attachmentManager.createOutputStream();

			aos.readAll(contentStream);

			aos.setContentType(rs.getString(1));
			aos.setContentEncoding(rs.getString(2));
			aos.setCharacterEncoding(rs.getString(3));

			Attachment attachment = aos.toAttachment();

			return attachment;
		} catch (IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			StreamUtil.close(contentStream);
			StreamUtil.close(aos);
		}
	}

	@Override
	void finishDelete(Connection con) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		@SuppressWarnings("nls")
		final String query = " {call usp_finishDelete()} ";

		try {
			pst = con.prepareStatement(query);

			if (m_externalStorage != null) {
				rs = pst.executeQuery();

				ArrayList<Guid> deletedItems = new ArrayList<>();

				while (rs.next()) {
					deletedItems.add(new Guid(rs.getString(1)));
				}

				try {
					m_externalStorage.deleteItems(deletedItems);
				} catch (IOException exc) {
					// Wrapping the IOException in a SQLException sends it through the same handler
					// below; its error code is 0, so toExceptionFault reports DATABASE_ERROR.
					throw new SQLException(exc);
				}
			} else {
				pst.execute();
			}
		} catch (SQLException exc) {
			throw new StorageException(toExceptionFault(exc), exc);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}
}
