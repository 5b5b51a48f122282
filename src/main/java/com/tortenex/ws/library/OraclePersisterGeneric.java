/*
 * Maintains library items in an Oracle database. It walks item and dependency trees with
 * hierarchical `connect by` queries, and it writes item content into `LIB_DATA` BLOBs. When
 * external storage is configured, the BLOB gets empty content and the bytes go to that storage
 * instead. It also builds search SQL with an optional row limit, and it turns `ORA-` codes in
 * exception messages into `StorageException` faults. Content writes need the `LIB_DATA` row to
 * exist before `insertBlob` locks it with `select ... for update`, and all of this work runs on
 * the caller's connection.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.library.acl.OracleAccessControl;
import com.tortenex.ws.library.external.ExternalLibraryDataStorage;
import com.tortenex.ws.library.search.AsciiString;
import com.tortenex.ws.library.search.LibrarySearchExpression;
import com.tortenex.ws.library.search.OracleGenerateSQLVisitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.sql.BLOB;

import org.apache.logging.log4j.Logger;

/** Used to do the actual database-work necessary to maintain the library containers in Oracle.
 */
class OraclePersisterGeneric extends AbstractPersister {
	private static final Logger	s_log = LogManager.getLogger(OraclePersisterGeneric.class.getName());

	/**
	 * Largest copy buffer for BLOB writes; the real size is min(this, content length), or the
	 * driver's own buffer size when the BLOB is an `oracle.sql.BLOB`.
	 */
	private static final int	DEFAULT_BUFFER_SIZE = 32528;

	/**
	 * Each code is nine characters long and is compared with the nine characters that start at the
	 * first "ORA-" in an exception message; the 20001-20006 codes are in the range that database
	 * code raises itself for application errors.
	 */
	private static final String			PARENT_KEY_NOT_FOUND = "ORA-02291";
	private static final String			UNABLE_TO_EXTEND_LOB_SEGMENT = "ORA-01691";
	private static final String			UNIQUE_CONSTRAINT_VIOLATED = "ORA-00001";
	private static final String			CUSTOM_ITEM_ALREADY_EXISTS = "ORA-20001";
	private static final String			CUSTOM_INSUFFICIENT_ACCESS = "ORA-20002";
	private static final String			CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED = "ORA-20003";
	private static final String			CUSTOM_ILLEGAL_ARGUMENT = "ORA-20004";
	private static final String			CUSTOM_ITEM_DOES_NOT_EXIST = "ORA-20005";
	private static final String			CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES = "ORA-20006";

	/**
	 * Set once in the constructor; when non-null, `LIB_DATA.DATA` holds no bytes and item content
	 * is stored through this object instead.
	 */
	private final ExternalLibraryDataStorage m_externalStorage;

	/**
	 * Same as the four-argument constructor with no configuration properties.
	 */
	protected OraclePersisterGeneric( OracleAccessControl acl, AttachmentManager attachmentManager, Connection con ) throws StorageException {
		this( acl, attachmentManager, con,  null );
	}
	protected OraclePersisterGeneric( OracleAccessControl acl, AttachmentManager attachmentManager, Connection con, ConfigurationProperties configProps ) throws StorageException {
		super( acl, attachmentManager, con, configProps );

		// Finds items under parent ? whose title matches item ? ignoring case and whose type is
		// the same; the move variant also skips item ? itself, so an item is not counted as
		// conflicting with itself.
		m_copyConflictsSelectStmt = " select a.ITEM_ID, b.TITLE, a.ITEM_TYPE from LIB_ITEMS a, LIB_ITEMS b where upper(a.TITLE) = upper(b.TITLE) "
				+ " and a.ITEM_TYPE = b.ITEM_TYPE and a.PARENT_ID = ? and b.ITEM_ID = ? ";

		// Case-insensitive LIKE on titles of one type under one parent; the caller supplies the
		// pattern.
		m_nextFreeNameSelectStmt = " select TITLE from LIB_ITEMS where upper(TITLE) like upper(?) and ITEM_TYPE = ? and PARENT_ID = ? ";

		m_moveConflictsSelectStmt = " select a.ITEM_ID, a.ITEM_TYPE from LIB_ITEMS a, LIB_ITEMS b where upper(a.TITLE) = upper(b.TITLE) "
				+ " and a.ITEM_TYPE = b.ITEM_TYPE and a.PARENT_ID = ? and a.ITEM_ID != b.ITEM_ID and b.ITEM_ID = ? ";
		
		m_externalStorage = getExternalLibraryDataStorage();
	}

	@Override
	public Date getCurrentUtcTime( Connection con ) throws StorageException {
		// The base class keeps an offset to the database clock; only when it has none is the
		// database's UTC time queried, and storing the offset lets later calls skip the round
		// trip.
		Date time = super.getTimeByOffset();
		if( null == time ) {
			PreparedStatement	stmt = null;
			ResultSet			rs = null;
			try {
				stmt = con.prepareStatement( "select sys_extract_utc(systimestamp) from dual" );
				rs = stmt.executeQuery();
				// A query on dual should return one row; none at all is reported as
				// `DATABASE_ERROR`.
				if( !rs.next() ) {
					throw new StorageException( StorageException.Fault.DATABASE_ERROR, "Unable to retrieve the current date/time" );
				}
				time = super.setOffsetByTime( rs.getTimestamp( 1, t_cal.get() ) );
			} catch( SQLException ex ) {
				throw new StorageException(toExceptionFault(ex), ex);
			} finally {
				ConnectionUtil.close( null, stmt, rs );
			}
		}
		return time;
	}
	@Override
	String getRequiredContentStatement() {
		// Content of every item reachable from the given dependent by following `REQUIRED_ID`
		// links transitively; the outer joins keep data rows whose type or encoding id has no
		// match, giving null names for those.
		return "select contType.CONTENT_TYPE, contEnc.CONTENT_ENCODING, charEnc.CHARACTER_ENCODING, data.DATA, data.ITEM_ID" +
				" from LIB_DATA data" +
				" left outer join LIB_CONTENT_TYPES contType on data.CONTENT_TYPE = contType.TYPE_ID" +
				" left outer join LIB_CONTENT_ENCODINGS contEnc on data.CONTENT_ENCODING = contEnc.ENCODING_ID" +
				" left outer join LIB_CHARACTER_ENCODINGS charEnc on data.CHARACTER_ENCODING = charEnc.ENCODING_ID" +
				" where data.ITEM_ID in (select REQUIRED_ID from LIB_RESOLVED_DEPEND connect by prior REQUIRED_ID = DEPENDENT_ID start with DEPENDENT_ID = ?)";
	}
	@Override
	String getRequiredItemsStatement() {
		// Item rows for the same transitive dependency walk as the content statement.
		return "select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, CREATED_BY, CREATED, MODIFIED_BY, MODIFIED," +
				" ACCESSED, CONTENT_SIZE, PARENT_ID, HIDDEN" +
				" from LIB_ITEMS" +
				" where ITEM_ID in (select REQUIRED_ID from LIB_RESOLVED_DEPEND connect by prior REQUIRED_ID = DEPENDENT_ID start with DEPENDENT_ID = ?)";
	}
	@Override
	String getRequiredPropertiesStatement() {
		// Property rows for the same transitive dependency walk.
		return "select lp.ITEM_ID, lp.PROPERTY_NAME, lp.PROPERTY_VALUE, lp.PROPERTY_BLOB_VALUE"
				+ " from LIB_PROPERTIES lp"
				+ " where lp.ITEM_ID in (select REQUIRED_ID from LIB_RESOLVED_DEPEND connect by prior REQUIRED_ID = DEPENDENT_ID start with DEPENDENT_ID = ?)";
	}
	@Override
	public String guidToPath(Connection con, Guid guid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The root maps to "/" without a query.
			if (getRoot().getId().equals(guid)) {
				return "/";
			}
			// Walks from the item up the parent chain, drops the root (null `PARENT_ID`) and
			// orders by descending level so the topmost title comes first; e.g. root > Docs >
			// Report gives Report level 1 and Docs level 2, so the result is "/Docs/Report".
			pst = con.prepareStatement(" select TITLE from LIB_ITEMS where not  PARENT_ID is null connect by prior PARENT_ID = ITEM_ID"
					+ " start with ITEM_ID = ? order by " + "LEVEL" + " desc ");
			pst.setString(1, guid.toString());
			rs = pst.executeQuery();
			StringBuilder path = new StringBuilder();
			while (rs.next()) {
				path.append('/');
				path.append(rs.getNString(1));
			}
			// An unknown guid returns no rows and gives null rather than an exception.
			if (path.length() <= 0) {
				return null;
			} else {
				return path.toString();
			}
		}
		catch (SQLException ex) {
			StorageException.Fault fault = toExceptionFault( ex );
			if( fault == StorageException.Fault.ITEM_DOES_NOT_EXIST ) {
				throw new StorageException(fault, ex, guid );
			} else {
				throw new StorageException( fault, ex );
			}
		}
		finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}
	@Override
	public void insertContent(Connection con, Guid item, Attachment content) throws StorageException {
		PreparedStatement pst = null;
		InputStream is = null;
		try {
			s_log.trace("insertContent() - preparing statement");
			// Each non-null content attribute takes the next parameter index and the item id takes
			// the one after; with all three attributes null, the item id is parameter 1.
			pst = con.prepareStatement(createInsertContentQuery(content, true));

			int parameter = 1;
			String contentType = content.getContentType();
			if( contentType != null )
				pst.setString(parameter++, contentType);

			String contentEncoding = content.getContentEncoding();
			if( contentEncoding != null )
				pst.setString(parameter++, contentEncoding);

			String characterEncoding = content.getCharacterEncoding();
			if( characterEncoding != null )
				pst.setString(parameter++, characterEncoding);

			pst.setString(parameter, item.toString());
			
			s_log.trace("insertContent() - creating row");
			// The row must exist before `insertBlob` selects it for update; the statement is
			// closed and nulled here so the `finally` block does not close it again.
			pst.executeUpdate();
			ConnectionUtil.close(null, pst, null);
			pst = null;
			s_log.trace("insertContent() - done creating row");

			s_log.trace("insertContent() - retrieving input stream");
			is = content.getInputStream();
			s_log.trace("insertContent() - done retrieving input stream");
			
			// With external storage, the BLOB is written from an empty stream and the real stream
			// is passed on to that storage.
			if( null != m_externalStorage ) {
				InputStream emptyStream = new ByteArrayInputStream(new byte[0]);
				insertBlob(con, item, emptyStream, content.getContentLength());
				
				m_externalStorage.updateItem(con, item, is);
			} else	insertBlob(con, item, is, content.getContentLength());
		} catch( SQLException ex ) {
			StorageException.Fault fault = toExceptionFault( ex );
			if( fault == StorageException.Fault.ITEM_DOES_NOT_EXIST ) {
				throw new StorageException(fault, ex, item );
			} else {
				throw new StorageException( fault, ex );
			}
		}
		catch (IOException ex) {
			// An IOException whose message carries the LOB-segment code becomes `DATABASE_FULL`;
			// anything else becomes `IO_ERROR`.
			if (isStorageFull(ex)) {
				throw new StorageException(StorageException.Fault.DATABASE_FULL, ex);
			} else {
				throw new StorageException(StorageException.Fault.IO_ERROR, ex);
			}
		}
		finally {
			ConnectionUtil.close(null, pst, null);
			// The attachment stream is opened and closed here; `insertBlob` does not close the
			// input stream it reads.
			StreamUtil.close(is);
		}
	}
	@Override
	public void insertContent(Connection con, Guid item, InputStream content, long contentLength) throws StorageException {
	    PreparedStatement pst = null;
	    try {
	        // This overload sets no content type or encodings, only an empty BLOB for the item; it
	        // does not close `content`, which stays with the caller.
	        pst = con.prepareStatement(" insert into LIB_DATA (DATA, ITEM_ID) values (empty_blob(), ?) ");
	        pst.setString(1, item.toString());

	        pst.executeUpdate();
	        ConnectionUtil.close(null, pst, null);
	        pst = null;
	        
	        if( null != m_externalStorage ) {
				insertBlob(con, item, new ByteArrayInputStream(new byte[0]), 0);
				
				m_externalStorage.updateItem(con, item, content);
	        } else insertBlob(con, item, content, contentLength);
	    }
	    catch (SQLException ex) {
			StorageException.Fault fault = toExceptionFault( ex );
			if( fault == StorageException.Fault.ITEM_DOES_NOT_EXIST ) {
				throw new StorageException(fault, ex, item );
			} else {
				throw new StorageException( fault, ex );
			}
	    }
	    catch (IOException ex) {
	        // IOExceptions from `insertBlob` were already converted inside it; any that reach here
	        // are reported as `IO_ERROR` without the storage-full check.
	        throw new StorageException(StorageException.Fault.IO_ERROR, ex);
	    }
	    finally {
	        ConnectionUtil.close(null, pst, null);
	    }
	}
	private void insertBlob(Connection con, Guid item, InputStream is, long contentLength) throws StorageException {
    	ResultSet rs = null;
    	OutputStream os = null;
    	PreparedStatement pst = null;
    	try {
    	    s_log.trace("insertBlob() - selecting row for update");
    	    // Requires the row inserted by the caller; `for update` locks it so the BLOB locator
    	    // can be written. No row means `DATABASE_ERROR`.
    	    pst = con.prepareStatement("select DATA from LIB_DATA where ITEM_ID = ? for update");
    	    pst.setString(1, item.toString());

    	    rs = pst.executeQuery();
    	    s_log.trace("insertBlob() - done selecting row for update");
    	    if (!rs.next()) {
    	        throw new StorageException(StorageException.Fault.DATABASE_ERROR, "Insert content failed");
    	    }
    	    Blob blob = rs.getBlob(1);
    		// E.g. a length of 1000 gives a 1000-byte buffer and 100000 gives 32528; an Oracle
    		// driver BLOB replaces this with its own buffer size.
    		int bufferSize = (int)Math.min(DEFAULT_BUFFER_SIZE, contentLength);
    		if ("oracle.sql.BLOB".equals(blob.getClass().getName())) {
    			bufferSize = ((BLOB)blob).getBufferSize();
    		}

    	    // JDBC LOB positions start at 1; closing `os` in `finally` completes the write.
    	    os = blob.setBinaryStream(1L);
    	    s_log.trace("insertBlob() - writing to blob");
    	    byte buf[] = new byte[bufferSize];
    	    int len = 0;
    	    while ((len = is.read(buf)) != -1) {
    	    	os.write(buf, 0, len);
    	    }
    	    s_log.trace("insertBlob() - done writing to blob");
    	}
    	catch( SQLException ex ) {
    		throw new StorageException( toExceptionFault( ex ), ex );
    	}
    	catch( IOException ex ) {
    	    // Storage-full is detected from the message text, and `DATABASE_FULL` is thrown here
    	    // without the cause.
    	    if (isStorageFull(ex))
    	        throw new StorageException(StorageException.Fault.DATABASE_FULL);
    	    else
    	        throw new StorageException(StorageException.Fault.IO_ERROR, ex );
    	}
    	finally {
    	    ConnectionUtil.close(null, pst, rs);
    	    StreamUtil.close(os);
    	}
	}
	@Override
	public boolean isAncestor(Connection con, Guid parentGuid, Guid childGuid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Starts at the child and walks up through parents, so a row appears only when
			// `parentGuid` is on that chain; the chain includes the child itself, so an item
			// counts as its own ancestor.
			pst = con.prepareStatement("select ITEM_ID from LIB_ITEMS where ITEM_ID = ? start with ITEM_ID = ? connect by prior PARENT_ID = ITEM_ID");
			pst.setString(1, parentGuid.toString());

			pst.setString(2, childGuid.toString());

			rs = pst.executeQuery();
			return rs.next();
		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}
	@Override
	public Guid pathToGuid(Connection con, String path, StorageItemType itemType) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// "/" resolves to the root; otherwise the parent part of the path is resolved segment
			// by segment, then the last name is matched with the type.
			Guid parentGuid = getRoot().getId();
			if( "/".equals(path) ) {
				return parentGuid;
			}

			// E.g. "/a/b/c" tokenizes "/a/b" into "a" and "b", and "c" is looked up in each
			// candidate found for "a/b".
			StringTokenizer st = new StringTokenizer( Path.parentPath(path), "/" );

			pst = con.prepareStatement("select ITEM_ID from LIB_ITEMS where PARENT_ID = ? and upper(TITLE) = upper(?)");

			// Titles are compared ignoring case and without type, so a segment can match several
			// items; every match is kept as a candidate parent.
			List<String>	potentialParents = new ArrayList<String>();
			if( st.hasMoreTokens() )
				determinePotentialParents( pst, Arrays.asList( parentGuid.toString() ), st, potentialParents );
			else	potentialParents = Arrays.asList( parentGuid.toString() );
			// The segment statement is shared by the whole recursion and closed before the final
			// lookup statement replaces it.
			pst.close();

			
			pst = con.prepareStatement(" select ITEM_ID from LIB_ITEMS where PARENT_ID = ? and upper(TITLE) = upper(?) and ITEM_TYPE = ? ");

			// The first candidate parent holding a child with that name and type wins; null when
			// none does.
			for( String potentialParent : potentialParents ) {
				pst.setString( 1, potentialParent );
				pst.setNString( 2, Path.name(path) );
				pst.setString( 3, itemType.getId().toString() );
				rs = pst.executeQuery();
				if( rs.next() ) {
					return Guid.parseGuid(rs.getString(1));
				}
				rs.close();
				rs = null;
			}
			return null;
		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}
	/**
	 * Consumes one token per call and collects every child of every given parent whose title
	 * matches it ignoring case. An empty match leaves `result` untouched, meaning the path does
	 * not exist; otherwise it recurses on the next token, or adds the ids when the tokens are used
	 * up. Recursion depth equals the number of segments.
	 */
	private static void determinePotentialParents(PreparedStatement pst, List<String> parentIds, StringTokenizer path, List<String> result) throws SQLException {
		String	pathSegment;
		List<String>	ids;
		ResultSet	rs = null;

		try {
			pathSegment = path.nextToken();
			ids = new ArrayList<String>();
			for( String parentId : parentIds ) {
				pst.setString(1, parentId);
				pst.setNString(2, pathSegment);
				rs = pst.executeQuery();
				while( rs.next() ) {
					ids.add( rs.getString(1) );
				}
				rs.close();
				rs = null;
			}

			if( ids.isEmpty() ) {
				return;
			}

			if( path.hasMoreTokens() ) {
				determinePotentialParents( pst, ids, path, result );
			} else {
				result.addAll( ids );
			}
		} finally {
			ConnectionUtil.close(null, null, rs);
		}
	}
	@Override
	public void touchAncestors(Connection con, UserPrincipalImpl modifiedBy, Guid modifiedItem, Guid closestAncestor, boolean touchAllAncestors) throws StorageException {
		PreparedStatement pst = null;
		try {
			if( touchAllAncestors ) {
				pst = con.prepareStatement(
						"update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = " +
						" (select MODIFIED from LIB_ITEMS where ITEM_ID = ?)" +
						" where ITEM_ID in (select ITEM_ID from " +
						" LIB_ITEMS connect by prior PARENT_ID = ITEM_ID start with ITEM_ID = ?)");
			} else {			
				// This variant leaves out items of the literal type: the start subquery finds
				// nothing when `closestAncestor` has that type, and the `connect by` condition
				// stops the walk before any such parent.
				pst = con.prepareStatement(
						"update LIB_ITEMS set MODIFIED_BY = ?, MODIFIED = " +
						" (select MODIFIED from LIB_ITEMS where ITEM_ID = ?)" +
						" where ITEM_ID in (select ITEM_ID from " +
						" LIB_ITEMS connect by prior PARENT_ID = ITEM_ID " +
						" and ITEM_TYPE != '4f83cd47-71b5-11dd-050e-00100a64217d' start with ITEM_ID = " +
						" (select ITEM_ID from LIB_ITEMS where ITEM_TYPE != '4f83cd47-71b5-11dd-050e-00100a64217d' and ITEM_ID = ?))");
			}
			// Both statement variants take the same three parameters in the same order.
			pst.setString(1, modifiedBy.getGuid().toString());
			pst.setString(2, modifiedItem.toString());

			pst.setString(3, closestAncestor.toString());

			pst.executeUpdate();
		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			ConnectionUtil.close(null, pst, null);
		}
	}
	@Override
	public void updateContent(Connection con, Guid item, Attachment content) throws StorageException {
		ResultSet rs = null;
		InputStream is = null;
		OutputStream os = null;
		PreparedStatement pst = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append(" update LIB_DATA set ");
			
			appendUpdateContentInfo(query, content);
			query.append(" where ITEM_ID = ? ");
			
			// Always binds three attribute values (null ones as SQL NULL of integer type) and then
			// the item id as parameter 4, unlike the insert path, which skips nulls.
			pst = con.prepareStatement(query.toString());
			int parameter = 1;
			String contentType = content.getContentType();
			if( contentType == null ) {
				pst.setNull( parameter, Types.INTEGER );
			} else	pst.setString( parameter, contentType );
			parameter++;
			
			String contentEncoding = content.getContentEncoding();
			if( contentEncoding == null ) {
				pst.setNull( parameter, Types.INTEGER );
			} else	pst.setString( parameter, contentEncoding );
			parameter++;
			
			String characterEncoding = content.getCharacterEncoding();
			if( characterEncoding == null ) {
				pst.setNull( parameter, Types.INTEGER );
			} else	pst.setString( parameter, characterEncoding );
			parameter++;
			
			pst.setString( parameter, item.toString() );
			
			pst.executeUpdate();
			ConnectionUtil.close(null, pst, null);

			pst = con.prepareStatement(" select DATA from LIB_DATA where ITEM_ID = ? for update ");
			pst.setString(1, item.toString());

			rs = pst.executeQuery();
			// No data row for the item is reported as `ITEM_DOES_NOT_EXIST` with the guid.
			if (!rs.next()) {
				throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, item);
			}
			Blob blob = rs.getBlob(1);
            // Writing starts at position 1 and overwrites only as many bytes as it writes, so
            // shorter content needs a truncate; e.g. old 500 bytes and new 200 would otherwise
            // leave bytes 201-500 behind.
            if( blob.length() > content.getContentLength() ) {
                blob.truncate( content.getContentLength() );
            }
			int bufferSize = (int)Math.min( DEFAULT_BUFFER_SIZE, content.getContentLength() );
    		if ("oracle.sql.BLOB".equals(blob.getClass().getName())) {
    			bufferSize = ((BLOB)blob).getBufferSize();
    		}

            os = blob.setBinaryStream(1L);
            is = content.getInputStream();
            
            // With external storage, no bytes are pumped into the BLOB and the content stream is
            // handed to the external storage next.
            if( null != m_externalStorage ) {
                InputStream emptyStream = new ByteArrayInputStream(new byte[0]);
                StreamPumper.pump(emptyStream, os, 0);
            } else StreamPumper.pump(is, os, bufferSize);
            
            if( null != m_externalStorage )
                m_externalStorage.updateItem(con, item, is);
		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		catch (IOException ex) {
		    if (isStorageFull(ex))
		        throw new StorageException(StorageException.Fault.DATABASE_FULL);
		    else
		        throw new StorageException(StorageException.Fault.IO_ERROR, ex);
		}
		finally {
            // Both the content stream and the BLOB stream are owned and closed here.
            StreamUtil.close(is);
            StreamUtil.close(os);
			ConnectionUtil.close(null, pst, rs);
		}
	}
	@Override
	public List<StorageItem> loadAncestors(Connection con, Guid itemID) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Starts at the item's parent, so the item itself is excluded; ordering by level puts
			// the nearest parent first, e.g. root > Docs > Report returns Docs, then root.
			pst = con.prepareStatement(
							" select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE,  FORMAT_VERSION,"
							+ " CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, "
							+ " PARENT_ID, HIDDEN from LIB_ITEMS connect by prior PARENT_ID = ITEM_ID "
							+ " start with ITEM_ID = (select PARENT_ID from LIB_ITEMS where ITEM_ID = ?) order by " + "level");
			pst.setString(1, itemID.toString());

			rs = pst.executeQuery();
			ArrayList<StorageItem> items = new ArrayList<StorageItem>();
			while (rs.next()) {
				items.add(rowToStorageItem(rs));
			}

			return items;
		}
		catch (SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		}
		finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}
	@Override
	void constructSearchQuery(Connection con, SearchParameters searchParams, LibrarySearchExpression expression, StringBuilder clause, List<Object> parameters, boolean isLibraryAdministrator) throws StorageException {
		int							maxResults = searchParams.getMaximumNumberOfResults();

		if( isLibraryAdministrator && maxResults > 0 ) {
			clause.append(" select * from (");
		}

		clause.append("select a.ITEM_ID, a.TITLE, a.DESCRIPTION, a.ITEM_TYPE, a.FORMAT_VERSION, a.CREATED_BY,"
        + " a.CREATED, a.MODIFIED_BY, a.MODIFIED, a.ACCESSED, a.CONTENT_SIZE, a.PARENT_ID, a.HIDDEN from LIB_ITEMS a ");

		Set<Guid>		locations = searchParams.getLocations();
		// Location filtering is skipped when no locations are given or when the root is among
		// them, since the root's subtree is the whole tree.
		boolean			excludeHidden = !searchParams.getIncludeHiddenItems(),
						locationRestrictions = !locations.isEmpty() && !locations.contains(getRoot().getId()),
						otherRestrictions = !searchParams.getTypes().isEmpty() || expression != null;
		if (excludeHidden || locationRestrictions || otherRestrictions) {
			clause.append(" where ");
			if (excludeHidden) {
				clause.append("a.HIDDEN = ? ");
				// This branch runs only when hidden items are excluded, so the value bound is
				// false.
				parameters.add(searchParams.getIncludeHiddenItems());
				if (locationRestrictions || otherRestrictions) {
					clause.append(" and ");
				}
			}
			if (locationRestrictions) {
				// Selects each location and all its descendants; one location id is added per
				// placeholder, wrapped in `AsciiString`.
				clause.append("a.ITEM_ID in (select ITEM_ID from LIB_ITEMS connect by prior ITEM_ID = PARENT_ID start with ITEM_ID in ");
				appendParameterList(clause, locations.size());
				clause.append(')');
				for (Guid location : locations) {
					parameters.add( new AsciiString( location.toString() ) );
				}
				if (otherRestrictions) {
					clause.append(" and ");
				}
			}
			if (otherRestrictions) {
				// The visitor writes into the same clause and parameter list, keeping placeholders
				// and values aligned.
				OracleGenerateSQLVisitor visitor = new OracleGenerateSQLVisitor(clause, parameters);
				searchClause(searchParams.getTypes(), expression, visitor, clause, parameters);
			}
		}
		// The sort column and mode are appended as text, not bound as parameters.
		if (searchParams.getOrderBy() != PropertyName.NONE) {
			clause.append(" order by ");
			clause.append(searchParams.getOrderBy());
			clause.append(' ');
			clause.append(searchParams.getSortMode());
		}

		if( isLibraryAdministrator && maxResults > 0 ) {
			clause.append(") where rownum <= ");
			clause.append(maxResults);
		}
	}
	@Override
	boolean isStorageFull(IOException ex) {
	    String msg = ex.getMessage();
	    if (msg == null) {
	        return false;
	    }
	    // E.g. "...ORA-01691: unable to extend..." yields "ORA-01691", which counts as storage
	    // full; a message with no code gives false.
	    int s = msg.indexOf("ORA-");
	    if (s != -1) {
	        msg = msg.substring(s, s + 9);
	        if (msg.startsWith(UNABLE_TO_EXTEND_LOB_SEGMENT))
	            return true;
	    }
	    
	    return false;
	}
	@Override
	StorageException.Fault toExceptionFault(SQLException ex) 
	{
		String msg = ex.getMessage();

		StorageException.Fault fault = null;

		// Only the first "ORA-" code in the message is checked; e.g. "ORA-02291: integrity
		// constraint..." gives `ITEM_DOES_NOT_EXIST`, while unknown codes or messages with no code
		// give `DATABASE_ERROR`.
		int s = msg.indexOf("ORA-");
		if (s != -1) {
			msg = msg.substring(s, s + 9);
			if (msg.startsWith(CUSTOM_INSUFFICIENT_ACCESS)) {
				fault = StorageException.Fault.INSUFFICIENT_ACCESS;	
			} else if (msg.startsWith(CUSTOM_ITEM_ALREADY_EXISTS) || msg.startsWith(UNIQUE_CONSTRAINT_VIOLATED)) {
				fault = StorageException.Fault.ITEM_ALREADY_EXISTS;	
			} else if (msg.startsWith(CUSTOM_ITEM_DOES_NOT_EXIST) || msg.startsWith(PARENT_KEY_NOT_FOUND)) {
				fault = StorageException.Fault.ITEM_DOES_NOT_EXIST;
			} else if (msg.startsWith(UNABLE_TO_EXTEND_LOB_SEGMENT)) {
				fault = StorageException.Fault.DATABASE_FULL;
			} else if (msg.startsWith(CUSTOM_MAXIMUM_FOLDER_DEPTH_EXCEEDED)) {
				fault = StorageException.Fault.MAXIMUM_FOLDER_DEPTH_EXCEEDED;	
			} else if (msg.startsWith(CUSTOM_ILLEGAL_ARGUMENT)) {
				fault = StorageException.Fault.ILLEGAL_ARGUMENT;	
			} else if (msg.startsWith(CUSTOM_UNABLE_TO_DELETE_DEPENCENCIES)) {
				fault = StorageException.Fault.UNABLE_TO_DELETE_DEPENCENCIES;
			} else {
				fault = StorageException.Fault.DATABASE_ERROR;
			}
		} else {
			fault = StorageException.Fault.DATABASE_ERROR;
		}

		return fault;
	}
	@Override
	void finishDelete( Connection con ) throws StorageException {
		// Does nothing without external storage; otherwise it collects the ids of deleted items
		// from `usp_finishDelete` and deletes them from external storage in one batch.
		if( null != m_externalStorage ) {
			PreparedStatement pst = null;
			ResultSet rs = null;
			CallableStatement callableStmt = null;
			try {
				try {
					// On an Oracle driver connection, the procedure returns a cursor in an OUT
					// parameter; the cursor type constant is looked up by reflection, so these
					// driver classes are not needed at compile time.
					if( con.isWrapperFor( Class.forName("oracle.jdbc.OracleConnection") ) ) {
						callableStmt = con.prepareCall( " {call usp_finishDelete(?)} " );
						Field declaredField = Class.forName("oracle.jdbc.OracleTypes").getDeclaredField("CURSOR");
						// `CURSOR` is a static field, so the argument to `get` is ignored.
						int cursorConst = (Integer) declaredField.get( Integer.class );
						callableStmt.registerOutParameter(1, cursorConst);
						callableStmt.executeUpdate();
						rs = (ResultSet) callableStmt.getObject(1);
					}
				} catch( ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e ) {
					// Reflection failures are only traced, and the call falls through to the plain
					// form below.
					if (s_log.isTraceEnabled())
						s_log.trace("External storage calling usp_finishDelete, testing for Oracle driver class", e);
				}

				// `rs` is still null when the connection is not an Oracle driver connection or the
				// reflective call failed; the procedure is then run with no parameters as a query
				// returning rows.
				if( null == rs ) {
					pst = con.prepareStatement( " {call usp_finishDelete()} " );
					rs = pst.executeQuery();
				}
				
				ArrayList<Guid> deletedItems = new ArrayList<Guid>();
				while( rs.next() ) {
					// The first column of each row is the id of one deleted item.
					deletedItems.add( new Guid( rs.getString(1) ) );
				}
				
				try {
					m_externalStorage.deleteItems( deletedItems );
				} catch( IOException exc ) {
					// Wrapped as an SQLException so that the outer handler maps it through
					// `toExceptionFault`.
					throw new SQLException( exc );
				}
			} catch( SQLException exc ) {
				throw new StorageException( toExceptionFault( exc ), exc );
			} finally {
				// Both the prepared and the callable statement are closed, whichever one was used.
				ConnectionUtil.close( pst, rs );
				ConnectionUtil.close( callableStmt, null );
			}
		}
	}
}
