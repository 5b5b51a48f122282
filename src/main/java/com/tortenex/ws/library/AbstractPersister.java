/*
 * Stores library items for a server in a relational database over JDBC. Item rows live in
 * LIB_ITEMS, binary content in LIB_DATA (or in an external store, with only an empty blob kept in
 * the row), multi-valued properties in LIB_PROPERTIES, search words in LIB_WORDS, and dependencies
 * in the resolved and unresolved dependency tables. The constructor caches every item type and the
 * root item, then reads the external-storage and administration settings that later calls consult.
 * Every method works on the caller's Connection and none commits, so a multi-step operation such
 * as delete-then-insert is only atomic inside the caller's transaction. Long id lists are split
 * into chunks and bound through IN lists built by appendParameterList. Copying is staged:
 * prepareCopy, then conflict-aware copying of each item through batched usp_copyItem calls, then
 * finishCopy, whose result is handed to the copy listeners; subclasses supply the dialect-specific
 * SQL, the fault mapping and the search query.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.library.ExternalLibraryDataStorageConfiguration;
import com.tortenex.server.library.ExternalLibraryDataStorageType;
import com.tortenex.server.library.ExternalStorageException;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.GuidUtil;
import com.tortenex.server.util.SQLUtil;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.library.StorageException.Fault;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;
import com.tortenex.ws.library.external.ExternalLibraryDataStorage;
import com.tortenex.ws.library.external.LibraryFileStorage;
import com.tortenex.ws.library.search.AsciiString;
import com.tortenex.ws.library.search.LibrarySearchExpression;
import com.tortenex.ws.library.search.LibrarySearchExpressionParser;
import com.tortenex.ws.library.search.LibrarySearchExpressionVisitor;
import com.tortenex.ws.library.search.ValidationVisitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.sql.BLOB;

import org.apache.logging.log4j.Logger;
import org.jdom.Comment;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public abstract class AbstractPersister implements Persister {
	/**
	 * Upper bound on ids bound into one IN list by listDependentItems, loadContent for a list,
	 * loadProperties, tryLoadItems and updateAccessed; larger inputs are split, so 120 ids are
	 * sent as chunks of 50, 50 and 20.
	 */
	private static final int MAX_PARAMETERS = 50;

    /**
     * The name of the file inside an analysis attachment that keeps track of remapped item ids.
     */
    private static final String REMAPPED_DEPENDENCIES_FILENAME = "RemappedDependencies.xml";

	/**
	 * Index words longer than this are cut to this many characters in splitAndUnifyWord before
	 * they are upper-cased.
	 */
	private static final int MAX_WORD_LENGTH = 256;

	/**
	 * Id strings of folders that checkForReadOnlyFolders refuses to delete; the comparison is
	 * against Guid.toString(), so the letter case and hyphen layout of these constants must match
	 * that output exactly.
	 */
	private static final String RELATED_ITEMS_FOLDER_ITEM = "4dad81b0-4e2b-44ff-9a6d-ff7b5c862649";
    private static final String TASKS_FOLDER_ITEM = "6fdbc6a1-a719-465b-b6ef-94261459a497";
	private static final String ANALYSIS_STATES_FOLDER_ITEM = "864d749e-794c-477f-87ea-03be54fded87";

	protected static final String DXP_ITEM_TYPE_GUID = "4f83cd47-71b5-11dd-050e-00100a64217d";

	/**
	 * Charset name used when blobToString decodes a property blob; insertProperties encodes with
	 * StandardCharsets.UTF_8, so both directions use the same encoding.
	 */
	private static final String UTF8 = "UTF8";

	// longer property values are also stored in full as a blob
	private static final int MAXIMUM_PROPERTY_LENGTH = 256;

    /**
     * Selects the tables doListDependencies reads: RESOLVED reads LIB_RESOLVED_DEPEND, UNRESOLVED
     * reads LIB_UNRESOLVED_DEPEND, and ALL joins both with union all, which binds the item ids
     * twice.
     */
    private enum Dependencies {
        RESOLVED,
        UNRESOLVED,
        ALL
    }

    /**
     * Milliseconds added to the local clock by getTimeByOffset; Long.MIN_VALUE marks that
     * setOffsetByTime has not been called yet, and getTimeByOffset then returns null.
     */
    private long serverClientTimeOffset = Long.MIN_VALUE;
    /**
     * Number of getTimeByOffset calls that may still use the recorded offset; setOffsetByTime
     * resets it to 200 and each use decrements it.
     */
    private int updateServerClientTimeOffsetCounter;
    /**
     * Lock for the offset and its counter together, so a decrement-and-read in getTimeByOffset
     * cannot interleave with a reset in setOffsetByTime.
     */
    private final Object timeLock = new Object();
    /**
     * Builds the Attachment objects returned from blobs and streams; also handed out through
     * getAttachmentManager.
     */
    protected final AttachmentManager m_attachmentManager;

	/**
	 * Reads a property value stored in a blob and decodes it as UTF-8.
	 */
	private static String blobToString(Blob b) throws StorageException {

		// 1) Read the entire blob
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The whole blob is buffered before decoding, so a multi-byte UTF-8 character split across
		// two stream reads still decodes correctly; I/O failures become IO_ERROR and driver
		// failures DATABASE_ERROR.
		try {
			StreamPumper.pumpAndClose(b.getBinaryStream(), bos);
		} catch(IOException e) {
			throw new StorageException(Fault.IO_ERROR, "Could not read blob", e);
		} catch(SQLException e) {
			throw new StorageException(Fault.DATABASE_ERROR, "Could not read blob", e);
		}

		// 2) Use UTF8 decoder to transform the blob back into the original
		// string.
		try {
			// UTF-8 is a charset every Java platform must support and "UTF8" is one of its
			// aliases, so the catch below is not reached in practice.
			return bos.toString(UTF8);
		} catch(UnsupportedEncodingException ex) {
			throw new StorageException(Fault.INTERNAL_ERROR, ex);
		}
	}

	/**
	 * Lists sibling titles shaped like "title (…)" with the same type under one parent;
	 * getNextFreeName binds a LIKE pattern whose % matches the suffix. These three statements are
	 * protected and not final, so a subclass can assign dialect-specific SQL.
	 */
	protected String m_nextFreeNameSelectStmt = " select TITLE from LIB_ITEMS where TITLE like ? and ITEM_TYPE = ? and PARENT_ID = ? ";
	/**
	 * Returns an item in the destination (first parameter) with the same title and type as the
	 * moved item (second parameter); a.ITEM_ID != b.ITEM_ID stops an item moved into its own
	 * folder from conflicting with itself.
	 */
	protected String m_moveConflictsSelectStmt = " select a.ITEM_ID, a.ITEM_TYPE from LIB_ITEMS a, LIB_ITEMS b where a.TITLE = b.TITLE and a.ITEM_TYPE = b.ITEM_TYPE and a.PARENT_ID = ? and a.ITEM_ID != b.ITEM_ID and b.ITEM_ID = ? ";
	/**
	 * Same self-join for copying but without excluding the item itself, because a copy into the
	 * source's own folder does collide with the source; it returns the conflicting id plus the
	 * source's title and type id.
	 */
	protected String m_copyConflictsSelectStmt = " select a.ITEM_ID, b.TITLE, b.ITEM_TYPE from LIB_ITEMS a, LIB_ITEMS b where a.TITLE = b.TITLE and a.ITEM_TYPE = b.ITEM_TYPE and a.PARENT_ID = ? and b.ITEM_ID = ? ";

	private static final Logger s_log = LogManager.getLogger(AbstractPersister.class.getName());
	/**
	 * One UTC calendar per thread is passed to every timestamp read and write, so stored times are
	 * interpreted as UTC whatever the server's default zone; it is per thread because Calendar is
	 * mutable and drivers may change its fields while converting.
	 */
	protected static final ThreadLocal<Calendar> t_cal = new ThreadLocal<Calendar>() {
		@Override
		protected synchronized Calendar initialValue() {
			return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
	};

	/**
	 * Statements queued with addBatch before executeBatch is forced in insertProperties,
	 * setRequiredItems, updateSearchIndex and doCopyItems; 2500 rows are sent as 1000, 1000 and a
	 * final batch of 500.
	 */
	private static final int MAX_BATCH_SIZE = 1000;

	/**
	 * Keyed by prefixed label; getItemType(String) lower-cases its argument before the lookup, so
	 * a type is found by label only if its stored prefixed label is lower case.
	 */
	private final HashMap<String, StorageItemType> m_labelToTypeMap = new HashMap<String, StorageItemType>();
	/**
	 * Keyed by type id and filled only in the constructor, so a type added to LIB_ITEM_TYPES
	 * afterwards stays unknown to this instance and rows of that type fail in rowToStorageItem.
	 */
	private final HashMap<Guid, StorageItemType> m_idToTypeMap = new HashMap<Guid, StorageItemType>();
	private final AccessControl m_acl;
	/**
	 * The row with a null PARENT_ID, loaded once; its id also initialises the access-control
	 * subsystem.
	 */
	private final StorageItem m_root;
	/**
	 * When non-null, content bytes go to and come from this store, while LIB_DATA.DATA only
	 * receives an empty blob; it is assigned only during construction.
	 */
	private ExternalLibraryDataStorage m_externalLibraryDataStorage = null;
	/**
	 * Forwarded to usp_deleteItem, usp_insertItem and usp_updateItem; it is true when no
	 * configuration is given or the key is absent.
	 */
	private boolean m_administrationEnabled;

	/**
	 * Order matters: types are loaded first because rowToStorageItem resolves the root's type
	 * through the cache, and the ACL needs the root id before anything else uses it. A missing
	 * root row aborts construction with INITIALIZATION_ERROR.
	 */
	AbstractPersister(final AccessControl acl, final AttachmentManager attachmentManager, final Connection con, final ConfigurationProperties configProps) throws StorageException {
		m_acl = acl;
		m_attachmentManager = attachmentManager;

		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			// Load item types
			pst = con.prepareStatement(" select TYPE_ID, LABEL, LABEL_PREFIX, DISPLAY_NAME, IS_CONTAINER, " + "FILE_SUFFIX, MIME_TYPE from LIB_ITEM_TYPES ");

			rs = pst.executeQuery();
			while(rs.next()) {
				final StorageItemType type = new StorageItemType(Guid.parseGuid(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getString(4), rs.getBoolean(5), rs.getString(6), rs
						.getString(7));

				if(s_log.isDebugEnabled()) {
					s_log.debug("Item type " + type.toString() + " added to the cache");
				}

				m_labelToTypeMap.put(type.getPrefixedLabel(), type);
				m_idToTypeMap.put(type.getId(), type);
			}

			// Closes the type query before pst and rs are reused; the finally block closes
			// whatever the second query leaves open.
			ConnectionUtil.close(null, pst, rs);

			// Load the root item
			pst = con.prepareStatement(" select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, " + "CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, " + "PARENT_ID, HIDDEN from LIB_ITEMS where PARENT_ID is null ");

			rs = pst.executeQuery();
			// Only the first parentless row is read; any further parentless rows are ignored.
			if(rs.next()) {
				m_root = rowToStorageItem(rs);
				// Setup the ACL subsystem
				m_acl.init(m_root.getId());
			} else {
				throw new StorageException(Fault.INITIALIZATION_ERROR, "The root item is missing.");
			}
			if(configProps != null) {
				// The storage receives this persister while construction is still running, before
				// any subclass constructor body has executed.
				m_externalLibraryDataStorage = getExternalLibraryDataStorageFromConfig(configProps, this);
				m_administrationEnabled = configProps.getBoolean("security.administration.enabled", true);
			} else {
				m_administrationEnabled = true;
			}
		} catch(SQLException ex) {
			// The subclass's toExceptionFault is already called here, during construction, to
			// classify driver errors.
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(StorageException ex) {
			throw ex;
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns null unless the configuration enables external storage and names a type that can be
	 * built. Configuration read errors, unknown or missing types, reflection failures and start
	 * failures are all logged rather than thrown, and a store whose start call threw is still
	 * returned.
	 */
	public static ExternalLibraryDataStorage getExternalLibraryDataStorageFromConfig(ConfigurationProperties configProps, Persister persister) {
		ExternalLibraryDataStorage externalLibraryStorage = null;

		ExternalLibraryDataStorageConfiguration storageConfig = null;
		try {
			storageConfig = configProps.getValue("library.external-storage.storage-config", ExternalLibraryDataStorageConfiguration.class);
		} catch(ConfigurationException exc) {
			s_log.error("There was an error reading the configuration. ", exc);
		}
		if(storageConfig != null && storageConfig.isEnabled()) {
			ExternalLibraryDataStorageType storageType = storageConfig.getStorageType();
			if(storageType != null) {
				switch(storageType) {
					case FILE_SYSTEM:
						externalLibraryStorage = new LibraryFileStorage();
						break;
					case AMAZON_S3:
						Class<?> storageClass;
						try {
							// The S3 class is loaded by name, so its library only has to be on the
							// class path when that type is configured; it must declare a
							// constructor taking a Persister.
							storageClass = Class.forName("com.tortenex.ws.library.external.s3.AmazonS3Storage");
							externalLibraryStorage = (ExternalLibraryDataStorage)storageClass.getDeclaredConstructor(Persister.class).newInstance(persister);
						} catch(ClassNotFoundException | InstantiationException | IllegalAccessException
										| IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
							s_log.error("Could not instantiate the Amazon S3 external library storage, class not found on the class path");
						}
						break;
					default:
						s_log.error("External storage has been enabled for the library, but no recognizable storage type has been configured.");
						break;
				}
			} else {
				s_log.error("External storage has been enabled for the library, but no storage type has been configured.");
			}

			if(externalLibraryStorage != null) {
				try {
					// The store receives the complete configuration and picks its own settings
					// from it.
					externalLibraryStorage.start(configProps);
				} catch(ExternalStorageException exc) {
					s_log.error("There was an error initializing the external library storage.", exc);
				}
			}
		}

		return externalLibraryStorage;
	}

	/**
	 * Administrators skip every per-item permission check. Each item is copied with conflict
	 * handling into copiedItems (source id to new id), finishCopy then groups the created copies
	 * by type, and each listener is called once with the copies of the types it registered; with
	 * types A and B registered it gets both lists concatenated, and with no matching copies it is
	 * not called.
	 */
	@Override
	public Map<Guid, Guid> copyItems(final Connection con, final Set<Guid> items, final Guid destination, final ConflictResolution conflictResolution,
			final Map<CopyListener, List<StorageItemType>> copyListeners, final UserPrincipalImpl caller) throws StorageException {
		boolean verifyPermissions = !m_acl.isLibraryAdministrator(caller);
		prepareCopy(con);

		final Map<Guid, Guid> copiedItems = new HashMap<Guid, Guid>();

		// Items are copied one after another, so a later item with the same title and type as an
		// earlier one meets that earlier copy as a conflict in the destination.
		for(final Guid item : items) {
			copyItemHandleConflicts(con, item, destination, conflictResolution, caller, copiedItems, verifyPermissions);
		}

		Map<StorageItemType, List<StorageItem>> map = finishCopy(con);

		if(map.size() > 0) {
			for(final Map.Entry<CopyListener, List<StorageItemType>> entry : copyListeners.entrySet()) {
				final List<StorageItem> itemsToHandle = new ArrayList<StorageItem>();
				for(final StorageItemType type : entry.getValue()) {
					if(map.containsKey(type)) {
						itemsToHandle.addAll(map.get(type));
					}
				}

				if(itemsToHandle.size() > 0) {
					entry.getKey().handleItems(itemsToHandle, copiedItems, caller, new CopyListenerCallbackImpl(this, con));
				}
			}
		}

		return copiedItems;
	}

	/**
	 * Hook run before each item's deletion in deleteItems; this class does nothing here.
	 */
	protected void prepareDelete(final Connection con) throws StorageException {
	}

	/**
	 * Deletes each item through usp_deleteItem. Unless the caller is an administrator,
	 * verification requires WRITE on the item's parent, and items already gone are skipped.
	 * Returns false when the driver error maps to UNABLE_TO_DELETE_DEPENCENCIES; deletions already
	 * executed for earlier items in the list are not undone here.
	 */
	@Override
	public boolean deleteItems(final Connection con, final List<Guid> items, final UserPrincipalImpl caller, final boolean allowUnresolvedDependencies,
			boolean verifyPermissions, final boolean touchAllAncestors) throws StorageException {
		PreparedStatement pst = null, finishPst = null;

		try {
			if(verifyPermissions) {
				verifyPermissions = !m_acl.isLibraryAdministrator(caller);
			}
			for(final Guid item : items) {
				// prepareDelete and finishDelete bracket every single item, not the whole list.
				prepareDelete(con);

				final String statement = "{call usp_deleteItem (?, ?, ?, ?, ?, ?)}";
				// The statement from the previous item is closed before a new one is prepared for
				// this item.
				ConnectionUtil.close(null, pst, null);
				pst = con.prepareStatement(statement);

				boolean doVerifyPermissions = verifyPermissions;
				if(verifyPermissions) {
					try {
						final AccessControlEntry ace = m_acl.getEffectivePermissionsForParent(con, item, caller);

						if(!ace.containsPermission(Permission.WRITE)) {
							throw new StorageException(Fault.INSUFFICIENT_ACCESS);
						}
						// Holding OWNER on the parent tells the procedure to skip its own
						// permission check; with WRITE alone the procedure is asked to check
						// again.
						doVerifyPermissions = !ace.containsPermission(Permission.OWNER);

						// The protected folders are refused only on this permission-checking path.
						checkForReadOnlyFolders(item);
					} catch(final StorageException ex) {
						// The item does not exist, so there is nothing to delete for it.
						if(ex.getFault() == StorageException.Fault.ITEM_DOES_NOT_EXIST) {
							continue;
						}

						throw ex;
					}
				}

				pst.setString(1, item.toString());
				pst.setString(2, caller.getGuid().toString());
				pst.setBoolean(3, doVerifyPermissions);
				pst.setBoolean(4, m_administrationEnabled);
				pst.setBoolean(5, allowUnresolvedDependencies);
				pst.setBoolean(6, touchAllAncestors);
				pst.execute();

				finishDelete(con);
			}
		} catch(final SQLException ex) {
			final Fault fault = toExceptionFault(ex);
			// The fault name is used exactly as the enum spells it.
			if(fault == Fault.UNABLE_TO_DELETE_DEPENCENCIES) {
				return false;
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
			ConnectionUtil.close(null, finishPst, null);
		}

		return true;
	}

	/**
	 * Throws INTERNAL_ERROR when the item's string form equals any of the three protected folder
	 * constants; any other id passes.
	 */
	private void checkForReadOnlyFolders(final Guid item) throws StorageException {
		if(RELATED_ITEMS_FOLDER_ITEM.equals(item.toString())) {
			throw new StorageException(Fault.INTERNAL_ERROR, String.format("Library item with GUID %s is the related items folder and cannot be deleted.", item));
		} else if(ANALYSIS_STATES_FOLDER_ITEM.equals(item.toString())) {
			throw new StorageException(Fault.INTERNAL_ERROR, String.format("Library item with GUID %s is the analysis states folder and cannot be deleted.", item));
		} else if(TASKS_FOLDER_ITEM.equals(item.toString())) {
			throw new StorageException(Fault.INTERNAL_ERROR, String.format("Library item with GUID %s is the tasks folder and cannot be deleted.", item));
		}
	}

	/**
	 * Removes every property row of the item; updateProperties calls this before inserting the new
	 * set.
	 */
	@Override
	public void deleteProperties(final Connection con, final Guid item) throws StorageException {
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement(" delete from LIB_PROPERTIES where ITEM_ID = ? ");
			pst.setString(1, item.toString());
			pst.executeUpdate();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * True when at least one LIB_ITEMS row has this id.
	 */
	@Override
	public boolean exists(final Connection con, final Guid guid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con.prepareStatement(" select 1 from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, guid.toString());

			rs = pst.executeQuery();
			return rs.next();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns a fresh list, so callers can change it without touching the cache; the order follows
	 * the hash map and is not stable.
	 */
	@Override
	public List<StorageItemType> getAllTypes() {
		final ArrayList<StorageItemType> res = new ArrayList<StorageItemType>();
		res.addAll(m_idToTypeMap.values());

		return res;
	}

	/**
	 * An id not in the cache raises ILLEGAL_ARGUMENT; rowToStorageItem relies on this, so a row
	 * with an uncached type fails to load.
	 */
	@Override
	public StorageItemType getItemType(final Guid id) throws StorageException {
		if(m_idToTypeMap.containsKey(id)) {
			return m_idToTypeMap.get(id);
		}
		throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item type " + id + " is not known.");
	}

	/**
	 * Lookup is by the lower-cased label, so "Folder" and "folder" find the same entry.
	 */
	@Override
	public StorageItemType getItemType(final String label) throws StorageException {
		final String labelLowerCase = label.toLowerCase();

		if(m_labelToTypeMap.containsKey(labelLowerCase)) {
			return m_labelToTypeMap.get(labelLowerCase);
		}

		throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item type " + label + " is not known.");
	}

	/**
	 * Helper routine that determines the next available free name for a combination of Title, Type and Parent
	 */
	@Override
	public String getNextFreeName(final Connection con, final String title, final Guid itemType, final Guid destination) throws SQLException {
		// Collects the numbers already used as "(n)" suffixes for this title, type and parent, and
		// returns the title with the lowest unused number from 2 upward.
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con.prepareStatement(m_nextFreeNameSelectStmt);
			// The pattern is "title (%)", matching names such as "Report (2)" or "Report (draft)";
			// % or _ inside the title itself also act as LIKE wildcards.
			pst.setNString(1, title + " (" + "%" + ")");
			pst.setString(2, itemType.toString());
			pst.setString(3, destination.toString());

			rs = pst.executeQuery();
			final ArrayList<Integer> numbers = new ArrayList<Integer>();
			while(rs.next()) {
				final String name = rs.getNString(1);

				// Searching for '(' from the end of the title skips parentheses inside the title:
				// for title "A (x)" and name "A (x) (3)" the search starts at index 5, finds '('
				// at 6, and the substring 7..8 is "3".
				final int startIndex = name.indexOf('(', title.length()) + 1;
				final int endIndex = name.indexOf(')', startIndex);

				try {
					final int number = Integer.parseInt(name.substring(startIndex, endIndex));
					numbers.add(number);
				} catch(final NumberFormatException ex) {
					// Suffixes that are not integers, such as "draft", are logged and left out of
					// the numbers.
					s_log.debug("Unable to parse " + name.substring(startIndex, endIndex) + " as an integer while determining the next free name", ex);
				}
			}

			// sort the list
			Collections.sort(numbers);

			// determine the next free number
			int lowestFree = 2;
			// Numbering starts at 2, so the first duplicate of "Report" becomes "Report (2)".
			// Walking sorted numbers [2, 3, 5]: 2 matches so 3, 3 matches so 4, 5 exceeds 4 so the
			// loop stops and the result is "Report (4)"; a duplicate 2 in [2, 2, 3] is below the
			// current candidate and skipped.
			for(int i = 0; i < numbers.size(); ++i) {
				final int number = numbers.get(i);

				if(number == lowestFree) {
					++lowestFree;
				} else if(number > lowestFree) {
					break;
				}
			}

			return title + " (" + lowestFree + ")";
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	@Override
	public StorageItem getRoot() {
		return m_root;
	}

	/**
	 * The insert statement lists only the metadata columns whose values are non-null, so the
	 * parameter index advances only for values present, in the order type, encoding, character
	 * set, data, item id; with only a content type set, that is 1 type, 2 data, 3 id.
	 */
	@Override
	public void insertContent(final Connection con, final Guid item, final Attachment content) throws StorageException {
		PreparedStatement pst = null;
		InputStream is = null;

		try {
			pst = con.prepareStatement(createInsertContentQuery(content, false));

			int parameter = 1;
			final String contentType = content.getContentType();
			if(contentType != null)
				pst.setString(parameter++, contentType);
			final String contentEncoding = content.getContentEncoding();
			if(contentEncoding != null)
				pst.setString(parameter++, contentEncoding);

			final String characterEncoding = content.getCharacterEncoding();
			if(characterEncoding != null)
				pst.setString(parameter++, characterEncoding);
			// With external storage the row gets an empty blob, and the real bytes are written by
			// updateItem only after the insert succeeded, so a failed insert writes nothing
			// externally.
			if(m_externalLibraryDataStorage != null) {
				pst.setBinaryStream(parameter++, new ByteArrayInputStream(new byte[0]), 0);
			} else {
				is = content.getInputStream();
				pst.setBinaryStream(parameter++, is, content.getContentLength());
			}
			pst.setString(parameter, item.toString());

			pst.executeUpdate();
			if(m_externalLibraryDataStorage != null) {
				// A second stream is taken from the attachment for the external write, separate
				// from the one the row insert would use.
				m_externalLibraryDataStorage.updateItem(con, item, content.getInputStream());
			}
		} catch(final SQLException ex) {
			final Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item);
			} else {
				throw new StorageException(fault, ex);
			}
		} catch(final IOException ex) {
			// The subclass decides whether an I/O failure means the database is out of space,
			// which is reported as DATABASE_FULL instead of IO_ERROR.
			if(isStorageFull(ex)) {
				throw new StorageException(StorageException.Fault.DATABASE_FULL, ex);
			} else {
				throw new StorageException(StorageException.Fault.IO_ERROR, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
			StreamUtil.close(is);
		}
	}

	/**
	 * Inserts content without metadata columns. The stream is consumed once, by the driver or by
	 * the external store, and is not closed by this method.
	 */
	@Override
	public void insertContent(final Connection con, final Guid item, final InputStream content, final long contentLength) throws StorageException {
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement("insert into LIB_DATA (DATA, ITEM_ID) values (?, ?)");
			if(m_externalLibraryDataStorage != null) {
				pst.setBinaryStream(1, new ByteArrayInputStream(new byte[0]), 0);
			} else {
				pst.setBinaryStream(1, content, contentLength);
			}
			pst.setString(2, item.toString());

			pst.executeUpdate();
			if(m_externalLibraryDataStorage != null) {
				m_externalLibraryDataStorage.updateItem(con, item, content);
			}
		} catch(final SQLException ex) {
			Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item);
			} else {
				throw new StorageException(fault, ex);
			}
		} catch(final IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Calls usp_insertItem with eleven parameters; a null description, format version or creator
	 * is bound as SQL NULL, and the parent id must be non-null. ITEM_ALREADY_EXISTS is reported
	 * with the item id and ITEM_DOES_NOT_EXIST with the parent id.
	 */
	@Override
	public void insertItem(final Connection con, final StorageItem item, final boolean verifyPermissions) throws StorageException {
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement("{call usp_insertItem(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

			pst.setString(1, item.getId().toString());
			pst.setNString(2, item.getTitle());
			if(item.getDescription() == null) {
				pst.setNull(3, java.sql.Types.CHAR);
			} else {
				pst.setNString(3, item.getDescription());
			}
			pst.setString(4, item.getItemType().getId().toString());
			if(item.getFormatVersion() == null) {
				pst.setNull(5, java.sql.Types.CHAR);
			} else {
				pst.setString(5, item.getFormatVersion());
			}

			pst.setLong(6, item.getSize());

			pst.setString(7, item.getParentId().toString());
			pst.setBoolean(8, item.isHidden());

			if(item.getCreatedBy() == null) {
				pst.setNull(9, java.sql.Types.CHAR);
			} else {
				pst.setString(9, item.getCreatedBy().toString());
			}

			pst.setBoolean(10, verifyPermissions);

			pst.setBoolean(11, m_administrationEnabled);

			pst.execute();
		} catch(final SQLException ex) {
			Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_ALREADY_EXISTS) {
				throw new StorageException(fault, ex, item.getId());
			} else if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item.getParentId());
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Each value of a multi-valued property becomes its own row, and existing rows are not removed
	 * first. A value over 256 characters stores its first 256 characters in PROPERTY_VALUE and its
	 * full UTF-8 bytes in the blob column; readers take the blob when present, so a 300-character
	 * value reads back whole.
	 */
	@Override
	public void insertProperties(final Connection con, final Guid item, final Properties properties) throws StorageException {
		if(properties.isEmpty()) {
			return;
		}

		PreparedStatement pst = null;
		final Map<String, Set<String>> allProperties = properties.getProperties();

		try {
			pst =
					con
							.prepareStatement(" insert into LIB_PROPERTIES (ITEM_ID, PROPERTY_NAME, PROPERTY_VALUE, " + " PROPERTY_BLOB_VALUE) values (?, ?, ?, ?) ");

			// Counts queued rows so a full batch of 1000 is flushed while the rest stays queued
			// for the final executeBatch.
			int numberOfValuesAdded = 0;
			for(final Map.Entry<String, Set<String>> property : allProperties.entrySet()) {
				final String key = property.getKey();
				for(final String value : property.getValue()) {
					pst.setString(1, item.toString());
					pst.setNString(2, key);

					// Don't execute insert just yet. We will execute an insert statement for
					// each property separately using JDBC's Batch execution support which is
					// much faster than making a DB call for each insert.

					if(value.length() > MAXIMUM_PROPERTY_LENGTH) {
						pst.setNString(3, value.substring(0, MAXIMUM_PROPERTY_LENGTH));

						final byte[] buf = value.getBytes(StandardCharsets.UTF_8);
						pst.setBinaryStream(4, new ByteArrayInputStream(buf), buf.length);
					} else {
						pst.setNString(3, value);
						pst.setNull(4, java.sql.Types.BINARY);
					}

					// Add the insert statement to the batch.
					pst.addBatch();

					numberOfValuesAdded++;

					// Check if we need to send off the batch execution
					if((numberOfValuesAdded % MAX_BATCH_SIZE) == 0) {
						pst.executeBatch();
					}
				}
			}

			// execute the rest of the remaining statements
			pst.executeBatch();

		} catch(final SQLException ex) {
			Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item);
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Both tables are read; a type filter applies only to the resolved part, through the join on
	 * the required item.
	 */
	@Override
	public Map<Guid, Set<RequiredItem>> listAllDependencies(final Connection con, final Set<Guid> items, final Set<StorageItemType> types) throws StorageException {
		return listDependencies(con, items, types, Dependencies.ALL);
	}

	/**
	 * Collects the dependencies of every direct child of the parent; the two halves of the union
	 * tag rows '1' for resolved and '0' for unresolved, and the parent id is bound once for each
	 * half.
	 */
	@Override
	public HashMap<Guid, Set<RequiredItem>> listAllDependenciesForChildren(final Connection con, final Guid parent) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			String query =
					" select dep.DEPENDENT_ID, dep.REQUIRED_ID, dep.DESCRIPTION, dep.CASCADING_DELETE, '1', " + "dep.ORIGINAL_REQUIRED_ID from LIB_RESOLVED_DEPEND dep, LIB_ITEMS item where "
							+ "dep.DEPENDENT_ID = item.ITEM_ID and item.PARENT_ID = ? union all select " + "dep.DEPENDENT_ID, dep.REQUIRED_ID, dep.DESCRIPTION, dep.CASCADING_DELETE, '0', "
							+ "dep.ORIGINAL_REQUIRED_ID from LIB_UNRESOLVED_DEPEND dep, LIB_ITEMS item where " + "dep.DEPENDENT_ID = item.ITEM_ID and item.PARENT_ID = ?";

			pst = con.prepareStatement(query);
			pst.setString(1, parent.toString());
			pst.setString(2, parent.toString());

			rs = pst.executeQuery();
			final HashMap<Guid, Set<RequiredItem>> result = new HashMap<Guid, Set<RequiredItem>>();
			while(rs.next()) {
				final Guid dependentItem = Guid.parseGuid(rs.getString(1));

				// get the chain of required items
				Set<RequiredItem> requiredItems = result.get(dependentItem);

				if(requiredItems == null) {
					requiredItems = new HashSet<RequiredItem>();
					result.put(dependentItem, requiredItems);
				}

				final Guid requiredId = Guid.parseGuid(rs.getString(2));
				final String description = rs.getNString(3);
				final boolean cascadingDelete = rs.getBoolean(4);
				// The '1' or '0' text column is read as a boolean by the driver to set the
				// resolved flag.
				final boolean resolved = rs.getBoolean(5);
				final Guid originalRequiredId = GuidUtil.parseGuid(rs.getString(6));
				requiredItems.add(new RequiredItem(requiredId, description, cascadingDelete, resolved, originalRequiredId));
			}

			return result;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Reads the whole unresolved table, so every entry has resolved set to false; the ORDER BY
	 * does not survive into the returned hash map.
	 */
	@Override
	public Map<Guid, Set<RequiredItem>> listAllUnsatisfiedDependencies(final Connection con) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst =
					con.prepareStatement(" select DEPENDENT_ID, REQUIRED_ID, DESCRIPTION, CASCADING_DELETE, ORIGINAL_REQUIRED_ID from "
							+ "LIB_UNRESOLVED_DEPEND order by DEPENDENT_ID ");

			rs = pst.executeQuery();
			final HashMap<Guid, Set<RequiredItem>> res = new HashMap<Guid, Set<RequiredItem>>();
			while(rs.next()) {
				final Guid dependent = new Guid(rs.getString(1));
				Set<RequiredItem> required = res.get(dependent);
				if(required == null) {
					required = new HashSet<RequiredItem>();
					res.put(dependent, required);
				}

				required.add(new RequiredItem(Guid.parseGuid(rs.getString(2)), rs.getNString(3), rs.getBoolean(4), false, GuidUtil.parseGuid(rs.getString(5))));
			}
			return res;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns the direct children of the parent. When hidden items are excluded, HIDDEN is bound
	 * to false; a non-empty types set adds an IN list. The parameter index follows the optional
	 * clauses: parent is 1, the hidden flag 2 if present, then the type ids.
	 */
	@Override
	public List<StorageItem> listChildren(final Connection con, final Guid parent, final Set<StorageItemType> types, final boolean includeHiddenItems) throws StorageException {
		ResultSet rs = null;
		PreparedStatement pst = null;

		try {
			final StringBuilder query =
					new StringBuilder(" select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, FORMAT_VERSION, " + "CREATED_BY, CREATED,  MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, "
							+ "PARENT_ID, HIDDEN from LIB_ITEMS where PARENT_ID = ? ");

			if(!includeHiddenItems) {
				query.append(" and HIDDEN = ? ");
			}

			if((types != null) && (types.size() > 0)) {
				query.append(" and ITEM_TYPE in ");
				appendParameterList(query, types.size());
			}

			pst = con.prepareStatement(query.toString());
			pst.setString(1, parent.toString());
			int parameter = 2;

			if(!includeHiddenItems) {
				pst.setBoolean(parameter++, includeHiddenItems);
			}
			// An empty types set binds nothing, matching the query, which had no IN list added for
			// it.
			if(types != null) {
				for(final StorageItemType type : types) {
					pst.setString(parameter++, type.getId().toString());
				}
			}

			rs = pst.executeQuery();
			final ArrayList<StorageItem> result = new ArrayList<StorageItem>();
			while(rs.next()) {
				result.add(rowToStorageItem(rs));
			}
			return result;
		} catch(final SQLException ex) {
			final Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, parent);
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Inverse lookup over resolved dependencies only: for each required id, the items that depend
	 * on it. Required ids are queried in chunks of 50 and all chunks fill one shared map; a
	 * non-empty types set restricts the dependent items by type.
	 */
	@Override
	public Map<Guid, List<Guid>> listDependentItems(final Connection con, final Set<Guid> items, final Set<StorageItemType> types) throws StorageException {
		final HashMap<Guid, List<Guid>> result = new HashMap<Guid, List<Guid>>();
		HashSet<Guid> itemChunk = new HashSet<Guid>();
		for(Iterator iterator = items.iterator(); iterator.hasNext();) {
			itemChunk.add((Guid)iterator.next());
			if(itemChunk.size() >= MAX_PARAMETERS) {
				listDependentItemsChunked(con, itemChunk, types, result);
				itemChunk.clear();
			}
		}

		if(!itemChunk.isEmpty()) {
			listDependentItemsChunked(con, itemChunk, types, result);
		}
		return result;
	}

	/**
	 * Parameters are bound as the query text lists them: required ids first, then type ids.
	 */
	private void listDependentItemsChunked(final Connection con, final Set<Guid> items, final Set<StorageItemType> types, final HashMap<Guid, List<Guid>> result) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			final StringBuilder query = new StringBuilder(" select REQUIRED_ID, DEPENDENT_ID from LIB_RESOLVED_DEPEND ");
			if((types != null) && (!types.isEmpty())) {
				query.append(" inner join LIB_ITEMS on LIB_RESOLVED_DEPEND.DEPENDENT_ID = LIB_ITEMS.ITEM_ID ");
			}
			query.append(" where REQUIRED_ID in ");
			appendParameterList(query, items.size());

			if((types != null) && (!types.isEmpty())) {
				query.append(" and LIB_ITEMS.ITEM_TYPE in ");
				appendParameterList(query, types.size());
			}

			pst = con.prepareStatement(query.toString());

			int parameter = 1;
			for(final Guid item : items) {
				pst.setString(parameter, item.toString());
				parameter++;
			}

			if(types != null) {
				for(final StorageItemType type : types) {
					pst.setString(parameter, type.getId().toString());
					parameter++;
				}
			}

			rs = pst.executeQuery();
			while(rs.next()) {
				final Guid requiredItem = Guid.parseGuid(rs.getString(1));

				List<Guid> dependentItems = result.get(requiredItem);
				if(dependentItems == null) {
					dependentItems = new ArrayList<Guid>();
					result.put(requiredItem, dependentItems);
				}

				final Guid item = Guid.parseGuid(rs.getString(2));
				dependentItems.add(item);
			}
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Maps each original required id to the current required id for rows that recorded an
	 * original; the union removes identical pairs, and if one original maps to two ids, the row
	 * read last wins.
	 */
	@Override
	public Map<Guid, Guid> findRemappedDependencies(final Connection con, final Guid itemId) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst =
					con
							.prepareStatement("select ORIGINAL_REQUIRED_ID, REQUIRED_ID from LIB_RESOLVED_DEPEND where DEPENDENT_ID = ? and ORIGINAL_REQUIRED_ID is not null "
									+ "union select ORIGINAL_REQUIRED_ID, REQUIRED_ID from LIB_UNRESOLVED_DEPEND where DEPENDENT_ID = ? and ORIGINAL_REQUIRED_ID is not null");

			pst.setString(1, itemId.toString());
			pst.setString(2, itemId.toString());

			rs = pst.executeQuery();
			final HashMap<Guid, Guid> result = new HashMap<Guid, Guid>();
			while(rs.next()) {
				final Guid originalReqItemId = Guid.parseGuid(rs.getString(1));
				final Guid reqItemId = Guid.parseGuid(rs.getString(2));
				result.put(originalReqItemId, reqItemId);
			}
			return result;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Reads LIB_RESOLVED_DEPEND only, with the optional type filter on required items.
	 */
	@Override
	public Map<Guid, Set<RequiredItem>> listSatisfiedDependencies(final Connection con, final Set<Guid> items, final Set<StorageItemType> types) throws StorageException {
		return listDependencies(con, items, types, Dependencies.RESOLVED);
	}

	/**
	 * Reads LIB_UNRESOLVED_DEPEND only; that query has no type clause, so types does not narrow
	 * the result.
	 */
	@Override
	public Map<Guid, Set<RequiredItem>> listUnsatisfiedDependencies(final Connection con, final Set<Guid> items, final Set<StorageItemType> types) throws StorageException {
		return listDependencies(con, items, types, Dependencies.UNRESOLVED);
	}

	/**
	 * Groups the visible types by application name; a type id missing from the cache makes
	 * getItemType throw and aborts the whole call.
	 */
	@Override
	public Map<String, List<StorageItemType>> listAllVisibleTypes(final Connection con) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			final StringBuilder query = new StringBuilder();
			query.append("select applications.APPLICATION_NAME, visibleTypes.TYPE_ID");
			query.append(" from LIB_VISIBLE_TYPES visibleTypes, LIB_APPLICATIONS applications ");
			query.append("where visibleTypes.APPLICATION_ID = applications.APPLICATION_ID ");

			pst = con.prepareStatement(query.toString());
			rs = pst.executeQuery();

			final Map<String, List<StorageItemType>> visibleTypesMap = new HashMap<String, List<StorageItemType>>();

			List<StorageItemType> visibleTypes;
			while(rs.next()) {
				final String applicationName = rs.getString(1);

				visibleTypes = visibleTypesMap.get(applicationName);
				if(visibleTypes == null) {
					visibleTypes = new ArrayList<StorageItemType>();
					visibleTypesMap.put(applicationName, visibleTypes);
				}

				visibleTypes.add(getItemType(Guid.parseGuid(rs.getString(2))));
			}

			return visibleTypesMap;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Reads the content for a storage item.
	 *
	 * @param con
	 *            open database connection
	 * @param item
	 *            the item to load
	 * @param isAnalysis
	 *            If true the data is expected to be an analysis file
	 *
	 * @return the attachment object
	 */
	@Override
	public Attachment loadContent(final Connection con, final Guid item, final boolean isAnalysis) throws StorageException {
		// The LIB_DATA row is required even with external storage, and its absence is
		// CONTENT_MISSING. The left joins turn the stored metadata ids back into names, giving
		// null where no name matches; for an analysis, any remapped dependency pairs are written
		// into the returned zip by addToAnalysis.
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			// Create the select statement for loading the content and its extra information
			pst =
					con.prepareStatement(" select contType.CONTENT_TYPE, contEnc.CONTENT_ENCODING, charEnc.CHARACTER_ENCODING, "
							+ " data.DATA from LIB_DATA data " + " left outer join LIB_CONTENT_TYPES contType on data.CONTENT_TYPE = contType.TYPE_ID "
							+ " left outer join LIB_CONTENT_ENCODINGS contEnc on data.CONTENT_ENCODING = contEnc.ENCODING_ID "
							+ " left outer join LIB_CHARACTER_ENCODINGS charEnc on data.CHARACTER_ENCODING = charEnc.ENCODING_ID "
							+ " where data.ITEM_ID = ? ");

			pst.setString(1, item.toString());

			// Obtain a result set
			rs = pst.executeQuery();

			// Validate the result set.
			if(rs.next() == false) {
				throw new StorageException(Fault.CONTENT_MISSING, item);
			}

			Attachment attachment;
			if(m_externalLibraryDataStorage != null) {
				// With external storage the DATA column is ignored: bytes come from the store,
				// metadata from the row.
				attachment = inputStreamToAttachment(m_externalLibraryDataStorage.loadContent(item), rs.getString(1), rs.getString(2), rs.getString(3));
			} else {
				attachment = rowToAttachment(rs);
			}

			// The analysis file could have dependencies that have been
			// adjusted. Add this information to the analysis if needed.
			if(isAnalysis) {
				Map<Guid, Guid> remappedDependencies = findRemappedDependencies(con, item);

				if(!remappedDependencies.isEmpty()) {
					// The rewritten analysis is built through the factory's attachment manager,
					// not m_attachmentManager.
					attachment = addToAnalysis(AttachmentManagerFactory.getAttachmentManager(), attachment, remappedDependencies);
				}
			}
			return attachment;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(final IOException ex) {
			// Only the message of the I/O exception is kept in the StorageException.
			throw new StorageException(Fault.IO_ERROR, ex.getMessage());
		} finally {
			// Cleanup resources
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Loads the content for an array of storage items.
	 */
	@Override
	public Map<StorageItem, Attachment> loadContent(Connection con, ArrayList<StorageItem> items) throws StorageException {
		// Returns a map keyed by the caller's StorageItem objects. Content is loaded in chunks of
		// 50, and afterwards the first item in list order without a LIB_DATA row raises
		// CONTENT_MISSING, so either every item gets content or the call fails.
		Map<StorageItem, Attachment> result = new HashMap<StorageItem, Attachment>();
		ArrayList<StorageItem> itemChunk = new ArrayList<StorageItem>();
		Iterator iterator = items.iterator();
		while(iterator.hasNext()) {
			itemChunk.add((StorageItem)iterator.next());
			if(itemChunk.size() >= MAX_PARAMETERS) {
				loadContentChunked(con, itemChunk, result);
				itemChunk.clear();
			}
		}
		if(!itemChunk.isEmpty())
			loadContentChunked(con, itemChunk, result);
		for(int i = 0; i < items.size(); i++)
			if(!result.containsKey(items.get(i)))
				throw new StorageException(Fault.CONTENT_MISSING, items.get(i));
		return result;
	}

	/**
	 * Maps each returned ITEM_ID back to the caller's StorageItem through guidItemMap; whether a
	 * row is an analysis is decided by the item's type.
	 */
	private void loadContentChunked(Connection con, ArrayList<StorageItem> items, Map<StorageItem, Attachment> result) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			StringBuilder query = new StringBuilder(" select contType.CONTENT_TYPE, contEnc.CONTENT_ENCODING, "
					+ " charEnc.CHARACTER_ENCODING,  data.DATA, data.ITEM_ID  from LIB_DATA data "
					+ " left outer join LIB_CONTENT_TYPES contType on data.CONTENT_TYPE = contType.TYPE_ID "
					+ " left outer join LIB_CONTENT_ENCODINGS contEnc on data.CONTENT_ENCODING = contEnc.ENCODING_ID "
					+ " left outer join LIB_CHARACTER_ENCODINGS charEnc on data.CHARACTER_ENCODING = charEnc.ENCODING_ID "
					+ " where data.ITEM_ID in ");
			appendParameterList(query, items.size());
			pst = con.prepareStatement(query.toString());
			HashMap<Guid, StorageItem> guidItemMap = new HashMap<Guid, StorageItem>();
			for(int i = 0; i < items.size(); i++) {
				pst.setString(i + 1, items.get(i).getId().toString());
				guidItemMap.put(items.get(i).getId(), items.get(i));
			}

			rs = pst.executeQuery();
			while(rs.next()) {
				// Column 5 carries the id because rowToAttachment reads columns 1 to 4, so the
				// select list order must be kept.
				Guid itemId = new Guid(rs.getString(5));
				Attachment attachment;
				if(m_externalLibraryDataStorage != null) {
					attachment = inputStreamToAttachment(m_externalLibraryDataStorage.loadContent(itemId), rs.getString(1), rs.getString(2), rs.getString(3));
				} else {
					attachment = rowToAttachment(rs);
				}
				StorageItem si = guidItemMap.get(itemId);
				if(si.getItemType().isAnalysis()) {
					Map<Guid, Guid> remappedDependencies = findRemappedDependencies(con, itemId);
					if(!remappedDependencies.isEmpty())
						attachment = addToAnalysis(AttachmentManagerFactory.getAttachmentManager(), attachment, remappedDependencies);
				}
				result.put(si, attachment);
			}
		} catch(SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex.getMessage());
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Streams the content into the caller's stream without building an Attachment, in 32 KiB reads
	 * or the Oracle blob's preferred size; the caller's stream is neither flushed nor closed, and
	 * the row must exist even with external storage.
	 */
	@Override
	public void loadContent(final Connection con, final Guid item, final OutputStream stream) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		InputStream contentStream = null;

		try {
			pst = con.prepareStatement(" select DATA from LIB_DATA where ITEM_ID = ? ");
			pst.setString(1, item.toString());
			rs = pst.executeQuery();

			if(rs.next() == false) {
				throw new StorageException(Fault.CONTENT_MISSING, item);
			}

			// Read the contents and push it into the provided stream
			int bufferSize = 32768;
			if(m_externalLibraryDataStorage != null) {
				contentStream = m_externalLibraryDataStorage.loadContent(item);
			} else {
				final Blob blob = rs.getBlob(1);

				if(blob == null) {
					throw new StorageException(Fault.CONTENT_MISSING, item);
				}

				// Use the buffer size preferred by the Oracle driver
				if("oracle.sql.BLOB".equals(blob.getClass().getName())) {
					bufferSize = ((BLOB)blob).getBufferSize();
				}

				contentStream = blob.getBinaryStream();
			}
			final byte[] buf = new byte[bufferSize];

			int len = 0;
			while((len = contentStream.read(buf)) != -1) {
				stream.write(buf, 0, len);
			}

		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(final IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
			StreamUtil.close(contentStream);
		}
	}

	/**
	 * Same as tryLoadItem, except a missing row raises ITEM_DOES_NOT_EXIST with the id.
	 */
	@Override
	public StorageItem loadItem(final Connection con, final Guid guid) throws StorageException {
		final StorageItem loadedItem = tryLoadItem(con, guid);

		if(loadedItem == null) {
			throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, guid);
		}

		return loadedItem;
	}

	/**
	 * Load properties for each item in the list.
	 */
	@Override
	public void loadProperties(final Connection con, final List<StorageItem> items) throws StorageException {
		// Fewer than 50 items take one query; otherwise 120 items become queries of 50, 50 and 20.
		// Every item gets a Properties object, empty when it has no rows, replacing whatever it
		// held.
		if(items.isEmpty()) {
			return;
		}

		if(items.size() < MAX_PARAMETERS) {
			doLoadProperties(con, items);
		} else {
			final List<StorageItem> chunk = new ArrayList<StorageItem>();
			for(final StorageItem item : items) {
				chunk.add(item);
				// Because the chunk is cleared after each flush, the modulo test is true exactly
				// when the chunk reaches 50.
				if((chunk.size() % MAX_PARAMETERS) == 0) {
					doLoadProperties(con, chunk);
					chunk.clear();
				}
			}

			if(chunk.size() > 0) {
				doLoadProperties(con, chunk);
			}
		}
	}

	/**
	 * Rows are grouped by the ITEM_ID string, so the stored ids must match Guid.toString() for
	 * items to receive their properties; a blob value takes precedence over the 256-character
	 * PROPERTY_VALUE prefix.
	 */
	private void doLoadProperties(final Connection con, final List<StorageItem> items) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			final StringBuilder query =
					new StringBuilder(" select ITEM_ID, PROPERTY_NAME, PROPERTY_VALUE, PROPERTY_BLOB_VALUE "
							+ " from LIB_PROPERTIES where ITEM_ID in ");

			appendParameterList(query, items.size());

			pst = con.prepareStatement(query.toString());

			for(int i = 0; i < items.size(); i++) {
				pst.setString(i + 1, items.get(i).getId().toString());
			}

			rs = pst.executeQuery();
			final HashMap<String, Properties> propertiesMap = new HashMap<String, Properties>();
			while(rs.next()) {
				final String itemID = rs.getString(1);
				final String name = rs.getNString(2);
				final String value = rs.getNString(3);
				final Blob b = rs.getBlob(4);

				Properties properties = propertiesMap.get(itemID);
				if(properties == null) {
					properties = new Properties();
					propertiesMap.put(itemID, properties);
				}

				if(b == null) {
					properties.add(name, value);
				} else {
					properties.add(name, blobToString(b));
				}
			}

			for(final StorageItem item : items) {
				final Properties properties = propertiesMap.get(item.getId().toString());

				if(properties == null) {
					item.setProperties(new Properties());
				} else {
					item.setProperties(properties);
				}
			}

		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns a map of all Properties for a given folder.
	 */
	@Override
	public Map<Guid, Properties> loadPropertiesForChildren(final Connection con, final Guid parent) throws StorageException {
		// Only children with at least one property row appear in the map; other children have no
		// entry at all.
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst =
					con.prepareStatement(" select prop.ITEM_ID, prop.PROPERTY_NAME, prop.PROPERTY_VALUE, " + " prop.PROPERTY_BLOB_VALUE from LIB_PROPERTIES prop, LIB_ITEMS item where "
							+ "prop.ITEM_ID = item.ITEM_ID " + " and item.PARENT_ID = ? ");
			pst.setString(1, parent.toString());
			rs = pst.executeQuery();
			final Map<Guid, Properties> map = new HashMap<Guid, Properties>();
			while(rs.next()) {
				final Guid item = new Guid(rs.getString(1));
				Properties properties = map.get(item);
				if(properties == null) {
					properties = new Properties();
					map.put(item, properties);
				}

				final String name = rs.getNString(2);
				final String value = rs.getNString(3);
				final Blob b = rs.getBlob(4);
				if(b == null) {
					properties.add(name, value);
				} else {
					properties.add(name, blobToString(b));
				}
			}
			return map;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Runs up to three subclass statements whose first parameter is the id, followed by type ids
	 * when types is non-empty: items first, then properties and content if requested. Loaded
	 * fields are removed from the caller's EnumSet, so it then names what remains unloaded; types
	 * must be non-null and the result follows hash map order.
	 */
	@Override
	public List<StorageItem> loadRequiredItems(final Connection con, final Guid guid, final Set<StorageItemType> types, final EnumSet<Fields> fields) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			StringBuilder query = new StringBuilder(getRequiredItemsStatement());

			if(!types.isEmpty()) {
				query.append(" and ITEM_TYPE in ");
				appendParameterList(query, types.size());
			}

			pst = con.prepareStatement(query.toString());
			int parameter = 1;
			pst.setString(parameter, guid.toString());
			parameter++;
			for(final StorageItemType type : types) {
				pst.setString(parameter, type.getId().toString());
				parameter++;
			}

			rs = pst.executeQuery();
			final Map<Guid, StorageItem> itemMap = new HashMap<Guid, StorageItem>();
			while(rs.next()) {
				final StorageItem item = rowToStorageItem(rs);
				itemMap.put(item.getId(), item);
			}

			if(fields.contains(Fields.PROPERTIES)) {
				// The item query is closed before the properties statement is prepared on the same
				// variables.
				rs.close();
				rs = null;
				pst.close();
				pst = null;

				query = new StringBuilder(getRequiredPropertiesStatement());

				if(!types.isEmpty()) {
					query.append(" and exists (select 1 from LIB_ITEMS li where li.ITEM_ID = lp.ITEM_ID and li.ITEM_TYPE in ");
					appendParameterList(query, types.size());
					query.append(')');
				}

				pst = con.prepareStatement(query.toString());
				parameter = 1;
				pst.setString(parameter, guid.toString());
				parameter++;
				for(final StorageItemType type : types) {
					pst.setString(parameter, type.getId().toString());
					parameter++;
				}

				rs = pst.executeQuery();
				while(rs.next()) {
					final Guid itemId = Guid.parseGuid(rs.getString(1));
					final String name = rs.getNString(2);
					final String value = rs.getNString(3);
					final Blob b = rs.getBlob(4);

					// Every property row must belong to an item returned by the first query,
					// because the item is looked up in itemMap without a check.
					Properties properties = itemMap.get(itemId).getProperties();
					if(properties == null) {
						properties = new Properties();
						itemMap.get(itemId).setProperties(properties);
					}

					if(b == null) {
						properties.add(name, value);
					} else {
						properties.add(name, blobToString(b));
					}
				}

				fields.remove(Fields.PROPERTIES);
			}

			// Closed here whether or not the properties step ran, so the content step starts with
			// fresh variables.
			rs.close();
			rs = null;
			pst.close();
			pst = null;

			if(fields.contains(Fields.CONTENT)) {
				query = new StringBuilder(getRequiredContentStatement());

				if(!types.isEmpty()) {
					query.append(" and exists (select 1 from LIB_ITEMS li where li.ITEM_ID = data.ITEM_ID and li.ITEM_TYPE in ");
					appendParameterList(query, types.size());
					query.append(')');
				}

				pst = con.prepareStatement(query.toString());
				parameter = 1;
				pst.setString(parameter, guid.toString());
				parameter++;
				for(final StorageItemType type : types) {
					pst.setString(parameter, type.getId().toString());
					parameter++;
				}

				rs = pst.executeQuery();
				while(rs.next()) {
					// Column 5 holds the id because rowToAttachment reads columns 1 to 4.
					final Guid id = Guid.parseGuid(rs.getString(5));
					Attachment content;
					if(m_externalLibraryDataStorage != null) {
						content = inputStreamToAttachment(m_externalLibraryDataStorage.loadContent(id), rs.getString(1), rs.getString(2), rs.getString(3));
					} else {
						content = rowToAttachment(rs);
					}
					itemMap.get(id).setContent(content);
				}

				fields.remove(Fields.CONTENT);
			}
			return new ArrayList<StorageItem>(itemMap.values());

		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(IOException e) {
			throw new StorageException(Fault.IO_ERROR, e.getMessage());
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Removes the 'importmarker' property rows of the item; updateSearchIndex also leaves that
	 * property out of the index.
	 */
	@Override
	public void markAsImported(final Connection con, final Guid item) throws StorageException {
		PreparedStatement pst = null;
		s_log.debug("Marking item " + item + " as imported.");

		try {
			pst = con.prepareStatement(" delete from LIB_PROPERTIES where ITEM_ID = ? and PROPERTY_NAME = 'importmarker'");
			pst.setString(1, item.toString());
			pst.executeUpdate();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Administrators skip the permission checks; everyone else is checked on source, destination
	 * and descendants.
	 */
	@Override
	public Guid moveItem(final Connection con, final Guid item, final Guid destination, final ConflictResolution conflictResolution, final UserPrincipalImpl caller)
			throws StorageException {
		boolean verifyPermissions = !m_acl.isLibraryAdministrator(caller);
		return moveItem(con, item, destination, conflictResolution, caller, verifyPermissions);
	}

	/**
	 * A blank expression is rejected, "*" skips parsing and leaves expr null, and any other
	 * expression must parse and pass validation. The subclass then fills the SQL text and a
	 * parameter list in placeholder order, the parameters are bound by Java type, and
	 * filterResultSet applies permissions and the result limit.
	 */
	@Override
	public List<StorageItem> search(final Connection con, final SearchParameters searchParams, final EnumSet<Fields> fields, final TortenexPrincipalImpl caller)
			throws StorageException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		LibrarySearchExpression expr = null;

		final String searchExpression = searchParams.getExpression();

		if((searchExpression == null) || (searchExpression.trim().isEmpty())) {
			throw new StorageException(StorageException.Fault.INVALID_SEARCH_EXPRESSION, "");
		}

		if("*".equals(searchExpression)) {
			// Short circuit some parsing in a simplistic "get all" case
			// Fall through to the query build which handles this case
			if(s_log.isTraceEnabled()) {
				s_log.trace("Simple search expression: " + searchExpression);
			}
		} else {
			try {
				expr = LibrarySearchExpressionParser.parseExpression(searchExpression);

				ValidationVisitor isValidVisitor = new ValidationVisitor();
				expr.accept(isValidVisitor);

				if(!isValidVisitor.isValid()) {
					throw new StorageException(StorageException.Fault.INVALID_SEARCH_EXPRESSION, searchExpression);
				}
			} catch(IllegalArgumentException ex) {
				throw new StorageException(StorageException.Fault.INVALID_SEARCH_EXPRESSION, ex, searchExpression);
			}
		}

		try {
			final boolean isLibraryAdministrator = m_acl.isLibraryAdministrator(caller);

			StringBuilder query = new StringBuilder();
			List<Object> parameters = new ArrayList<Object>();
			constructSearchQuery(con, searchParams, expr, query, parameters, isLibraryAdministrator);

			if(s_log.isTraceEnabled()) {
				s_log.trace("Library search for \"" + searchExpression + "\". Generated SQL: " + query.toString());
			}

			stmt = con.prepareStatement(query.toString());
			for(int i = 0; i < parameters.size(); ++i) {
				final Object parameter = parameters.get(i);

				// AsciiString values, such as the type ids added by searchClause, are bound as
				// plain strings and String values as national strings; objects of other classes
				// are not bound.
				if(parameter instanceof AsciiString) {
					stmt.setString(i + 1, ((AsciiString)parameter).getString());
				} else if(parameter instanceof String) {
					stmt.setNString(i + 1, (String)parameter);
				} else if(parameter instanceof Date) {
					// Dates are bound through the UTC calendar, matching how rowToStorageItem
					// reads timestamps.
					stmt.setTimestamp(i + 1, new Timestamp(((Date)parameter).getTime()), t_cal.get());
				} else if(parameter instanceof Long) {
					stmt.setLong(i + 1, (Long)parameter);
				} else if(parameter instanceof Boolean) {
					stmt.setBoolean(i + 1, (Boolean)parameter);
				}

			}
			rs = stmt.executeQuery();

			final List<StorageItem> result = filterResultSet(con, rs, fields, caller, searchParams.getMaximumNumberOfResults(), isLibraryAdministrator);

			return result;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Administrators accept every row up to maxResults, where zero or less means no limit, and get
	 * all permissions. Others have their groups resolved once, a permission set computed per item
	 * with caching, and unreadable items dropped. Fields.PERMISSIONS is removed from the caller's
	 * set afterwards.
	 */
	private List<StorageItem> filterResultSet(final Connection con, final ResultSet rs, final EnumSet<Fields> fields, final TortenexPrincipalImpl caller, int maxResults,
			final boolean isLibraryAdministrator) throws SQLException, StorageException {
		final List<StorageItem> result = new ArrayList<StorageItem>();

		if(isLibraryAdministrator) {
			final Set<Permission> permissions = EnumSet.allOf(Permission.class);

			// With maxResults 3, the loop ends once the third item has been added.
			while(rs.next() && ((maxResults <= 0) || (result.size() != maxResults))) {
				final StorageItem item = rowToStorageItem(rs);

				if(fields.contains(Fields.PERMISSIONS)) {
					item.setPermissions(permissions);
				}
				result.add(item);
			}
		} else {
			// Cache the permissions for each item containing an item that we have loaded permissions for.
			final HashMap<Guid, Set<Permission>> permissionCache = new HashMap<Guid, Set<Permission>>();
			final List<GroupPrincipalImpl> groups;
			try {
				groups = m_acl.getUserDirectory().getGroupsRecursive(caller);
			} catch(final ConnectionTimeoutDirectoryException e) {
				// Occurs if timed out on recursively listing groups
				throw new StorageException(StorageException.Fault.CONNECTION_TIMEOUT, e, e.getMessage());
			} catch(final DirectoryException e) {
				throw new StorageException(StorageException.Fault.INTERNAL_ERROR, e, e.getMessage());
			}
			while(rs.next()) {
				final StorageItem item = rowToStorageItem(rs);
				try {
					final Guid parentId = item.getParentId();
					final boolean folder = item.getItemType().isFolder();
					Set<Permission> permissions = null;
					// Check if the cache contains our item
					if(!folder && permissionCache.containsKey(parentId)) {
						permissions = permissionCache.get(parentId);
					} else {
						final AccessControlEntry ace = m_acl.getEffectivePermissions(con, item.getId(), caller, groups, /*ignore deleted*/false);
						permissions = ace.getPermissions();
						if(folder) {
							// For folders cache using the item ID
							permissionCache.put(item.getId(), permissions);
						} else {
							// For files, cache using the parent ID
							permissionCache.put(parentId, permissions);
						}
						// Also cache for the item the permissions were inherited from
						permissionCache.put(ace.getItemInheritedFrom(), permissions);
					}
					if(permissions.contains(Permission.READ)) {
						if(fields.contains(Fields.PERMISSIONS)) {
							item.setPermissions(permissions);
						}
						result.add(item);

						// The limit counts readable items only, so unreadable rows do not use up
						// the quota.
						if((maxResults > 0) && (result.size() == maxResults)) {
							break;
						}
					}
				} catch(final StorageException e) {
					// An item deleted while the result set is read is logged and skipped; any
					// other failure ends the search.
					if(e.getFault() == StorageException.Fault.ITEM_DOES_NOT_EXIST) {
						// The item could have been deleted after the search started (but while we are iterating the search result set)
						s_log.error("Ignoring item " + item.getId(), e);
					} else {
						throw e;
					}
				}
			}
		}

		fields.remove(Fields.PERMISSIONS);
		return result;
	}

	/**
	 * Replaces the item's dependencies: rows in both tables are deleted, and each new one is
	 * inserted through usp_insertDepencency in batches. The unresolved set is then read back from
	 * the database rather than taken from the input; a null or empty set clears everything and
	 * returns an empty set.
	 */
	@Override
	public Set<RequiredItem> setRequiredItems(final Connection con, final Guid item, final Set<RequiredItem> required) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			final String resolvedDepend = " delete from LIB_RESOLVED_DEPEND where DEPENDENT_ID = ? ";
			pst = con.prepareStatement(resolvedDepend);
			pst.setString(1, item.toString());
			pst.executeUpdate();
			ConnectionUtil.close(null, pst, null);

			final String unresolvedDepend = " delete from LIB_UNRESOLVED_DEPEND where DEPENDENT_ID = ? ";
			pst = con.prepareStatement(unresolvedDepend);
			pst.setString(1, item.toString());
			pst.executeUpdate();

			if((required == null) || (required.isEmpty())) {
				return Collections.emptySet();
			}

			// for each new dependency, write it to the database and
			// build the
			// list of unresolved dependencies
			ConnectionUtil.close(null, pst, null);
			pst = con.prepareStatement("{call usp_insertDepencency(?, ?, ?, ?, ?)}");

			int numberOfDependenciesAdded = 0;
			for(final RequiredItem requiredItem : required) {
				pst.setString(1, item.toString());
				pst.setString(2, requiredItem.getItem().toString());
				pst.setNString(3, requiredItem.getDescription());
				pst.setBoolean(4, requiredItem.cascadingDelete());

				Guid originalId = requiredItem.getOriginalId();
				if(originalId == null) {
					pst.setNull(5, java.sql.Types.CHAR);
				} else {
					pst.setString(5, originalId.toString());
				}

				// Don't execute insert just yet. We will execute an insert statement for
				// each dependency separately using JDBC's Batch execution support which is
				// much faster than making a DB call for each insert.

				// Add the insert statement to the batch.
				pst.addBatch();

				numberOfDependenciesAdded++;

				// Check if we need to send off the batch execution
				if((numberOfDependenciesAdded % MAX_BATCH_SIZE) == 0) {
					pst.executeBatch();
				}
			}

			// execute the rest of the remaining statements
			pst.executeBatch();

			ConnectionUtil.close(null, pst, null);

			// We could return all the entries given in 'required', but we would
			// still have to consult the database to check which names it has
			// changed.
			// Now we just read the unresolved items.
			final Set<RequiredItem> unresolvedItems = new HashSet<RequiredItem>();
			// The item's unresolved rows as stored now, with resolved false and the original id
			// when recorded.
			pst =
					con.prepareStatement(" select DEPENDENT_ID, REQUIRED_ID, " + "DESCRIPTION, CASCADING_DELETE, ORIGINAL_REQUIRED_ID from LIB_UNRESOLVED_DEPEND "
							+ "where DEPENDENT_ID = ? ");
			pst.setString(1, item.toString());
			rs = pst.executeQuery();

			while(rs.next()) {
				unresolvedItems.add(new RequiredItem(Guid.parseGuid(rs.getString(2)), rs.getNString(3), rs.getBoolean(4), false, GuidUtil.parseGuid(rs.getString(5))));
			}
			return unresolvedItems;
		} catch(final SQLException ex) {
			final Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item);
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns null rather than throwing when no row has the id; loadItem builds its exception on
	 * this.
	 */
	@Override
	public StorageItem tryLoadItem(final Connection con, final Guid guid) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst =
					con
							.prepareStatement(" select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE, "
									+ " FORMAT_VERSION, CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, "
									+ " PARENT_ID, HIDDEN from LIB_ITEMS where ITEM_ID = ? ");
			pst.setString(1, guid.toString());
			rs = pst.executeQuery();
			if(rs.next()) {
				return rowToStorageItem(rs);
			}
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
		return null;
	}

	/**
	 * Try to load the list of items specified by the list of unique identifiers. If the items are not in the database, then only the ones that were found will be in the returned list.
	 */
	@Override
	public ArrayList<StorageItem> tryLoadItems(final Connection con, final List<Guid> guids) throws StorageException {
		// Ids without a row are absent from the result, and the order follows the database per
		// chunk of 50 rather than the input order.
		ArrayList<StorageItem> items = new ArrayList<StorageItem>();
		ArrayList<Guid> chunkedGuids = new ArrayList<Guid>();
		for(Iterator iterator = guids.iterator(); iterator.hasNext();) {
			Guid guid = (Guid)iterator.next();
			chunkedGuids.add(guid);
			if(chunkedGuids.size() >= MAX_PARAMETERS) {
				items.addAll(tryLoadItemsChunked(con, chunkedGuids));
				chunkedGuids.clear();
			}
		}

		if(!chunkedGuids.isEmpty())
			items.addAll(tryLoadItemsChunked(con, chunkedGuids));
		return items;
	}

	/**
	 * The for header both advances the result set and adds each row, leaving an empty loop body.
	 */
	private ArrayList<StorageItem> tryLoadItemsChunked(final Connection con, final List<Guid> guids) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		ArrayList<StorageItem> items = new ArrayList<StorageItem>();
		if(guids == null || guids.size() == 0)
			return items;
		try {
			StringBuilder query = new StringBuilder();
			query.append(" select ITEM_ID, TITLE, DESCRIPTION, ITEM_TYPE,  FORMAT_VERSION, ");
			query.append("CREATED_BY, CREATED, MODIFIED_BY, MODIFIED, ACCESSED, CONTENT_SIZE, ");
			query.append(" PARENT_ID, HIDDEN from LIB_ITEMS where ITEM_ID in ");
			appendParameterList(query, guids.size());
			pst = con.prepareStatement(query.toString());
			int parameter = 1;

			for(Iterator iterator = guids.iterator(); iterator.hasNext();) {
				Guid guid = (Guid)iterator.next();
				pst.setString(parameter, guid.toString());
				parameter++;
			}

			for(rs = pst.executeQuery(); rs.next(); items.add(rowToStorageItem(rs)))
				;
			return items;
		} catch(SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Updates the accessed timestamp in a group of items
	 */
	@Override
	public void updateAccessed(final Connection con, final Date timestamp, final Set<Guid> items) throws StorageException {
		// A null or empty set is a no-op; otherwise the set is copied to a list and updated in
		// chunks of 50.
		if(CollectionUtil.isEmpty(items)) {
			return;
		}

		final ArrayList<Guid> itemsList = new ArrayList<Guid>(items);
		if(itemsList.size() < MAX_PARAMETERS) {
			doUpdateAccessed(con, timestamp, itemsList);
		} else {
			final ArrayList<Guid> chunk = new ArrayList<Guid>();
			for(final Guid item : itemsList) {
				chunk.add(item);
				if(chunk.size() >= MAX_PARAMETERS) {
					doUpdateAccessed(con, timestamp, chunk);
					chunk.clear();
				}
			}

			if(chunk.size() > 0) {
				doUpdateAccessed(con, timestamp, chunk);
			}
		}
	}

	/**
	 * The timestamp takes parameter 1, so item ids start at 2, and it is written through the UTC
	 * calendar.
	 */
	private void doUpdateAccessed(final Connection con, final Date timestamp, final ArrayList<Guid> items) throws StorageException {
		if(items.size() == 0) {
			return;
		}

		PreparedStatement pst = null;
		try {
			final StringBuilder query = new StringBuilder();
			query.append(" update LIB_ITEMS set ACCESSED = ? where ITEM_ID in ");
			query.append(SQLUtil.generateParamListInParenthesis(items.size()));

			pst = con.prepareStatement(query.toString());
			final Calendar cal = t_cal.get();
			final Timestamp time = new Timestamp(timestamp.getTime());

			pst.setTimestamp(1, time, cal);

			int parameter = 2;
			for(final Guid item : items) {
				pst.setString(parameter, item.toString());
				parameter++;
			}

			pst.execute();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * The statement always has five placeholders: a null metadata value sets its column to a bound
	 * NULL, and a non-null one looks up its id by name (a name with no match also yields NULL),
	 * then data and item id. No check is made that a row was updated.
	 */
	@Override
	public void updateContent(final Connection con, final Guid item, final Attachment content) throws StorageException {
		// Create Query and prepare statement
		InputStream is = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			final StringBuilder query = new StringBuilder();
			query.append("update LIB_DATA set ");
			appendUpdateContentInfo(query, content);
			query.append(", DATA = ? where ITEM_ID = ? ");
			pst = con.prepareStatement(query.toString());

			// Set content info
			final String contentType = content.getContentType();
			if(contentType == null)
				pst.setNull(1, java.sql.Types.INTEGER);
			else
				pst.setString(1, contentType);

			final String contentEncoding = content.getContentEncoding();
			if(contentEncoding == null)
				pst.setNull(2, java.sql.Types.INTEGER);
			else
				pst.setString(2, contentEncoding);

			final String characterEncoding = content.getCharacterEncoding();
			if(characterEncoding == null)
				pst.setNull(3, java.sql.Types.INTEGER);
			else
				pst.setString(3, characterEncoding);

			// Set blob content
			if(m_externalLibraryDataStorage != null) {
				pst.setBinaryStream(4, new ByteArrayInputStream(new byte[0]), 0);
			} else {
				is = content.getInputStream();
				pst.setBinaryStream(4, is, content.getContentLength());
			}
			pst.setString(5, item.toString());
			pst.executeUpdate();
			if(m_externalLibraryDataStorage != null) {
				is = content.getInputStream();
				m_externalLibraryDataStorage.updateItem(con, item, is);
			}

		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} catch(final IOException ex) {
			if(isStorageFull(ex)) {
				throw new StorageException(StorageException.Fault.DATABASE_FULL, ex);
			} else {
				throw new StorageException(StorageException.Fault.IO_ERROR, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
			StreamUtil.close(is);
		}
	}

	/**
	 * The externally stored variant of the procedure also receives the item size as its ninth
	 * parameter. A blank or whitespace-only description or format version is stored as NULL, and
	 * the modifier must be non-null. ITEM_ALREADY_EXISTS is reported with the title and
	 * ITEM_DOES_NOT_EXIST with the id.
	 */
	@Override
	public void updateItem(final Connection con, final StorageItem item, final boolean verifyPermissions) throws StorageException {
		PreparedStatement pst = null;

		try {
			if(m_externalLibraryDataStorage != null) {
				pst = con.prepareStatement("{call usp_updateExternallyStoredItem(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			} else {
				pst = con.prepareStatement("{call usp_updateItem(?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			pst.setString(1, item.getId().toString());
			pst.setNString(2, item.getTitle());
			if(item.getDescription() == null || item.getDescription().trim().isEmpty()) {
				pst.setNull(3, java.sql.Types.CHAR);
			} else {
				pst.setNString(3, item.getDescription());
			}

			if(item.getFormatVersion() == null || item.getFormatVersion().trim().isEmpty()) {
				pst.setNull(4, java.sql.Types.CHAR);
			} else {
				pst.setString(4, item.getFormatVersion());
			}
			pst.setBoolean(5, item.isHidden());
			pst.setString(6, item.getModifiedBy().toString());
			pst.setBoolean(7, verifyPermissions);
			pst.setBoolean(8, m_administrationEnabled);
			if(m_externalLibraryDataStorage != null) {
				pst.setLong(9, item.getSize());
			}
			pst.execute();
		} catch(final SQLException ex) {
			Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_ALREADY_EXISTS) {
				throw new StorageException(fault, ex, item.getTitle());
			} else if(fault == Fault.ITEM_DOES_NOT_EXIST) {
				throw new StorageException(fault, ex, item.getId());
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Delete then insert, so a failure between the two steps leaves the item without properties
	 * unless the caller's transaction is rolled back.
	 */
	@Override
	public void updateProperties(final Connection con, final Guid guid, final Properties properties) throws StorageException {
		deleteProperties(con, guid);
		insertProperties(con, guid, properties);
	}

	/**
	 * Rebuilds the item's LIB_WORDS rows: all properties plus TITLE and DESCRIPTION entries, minus
	 * the excluded names, are split into words. Words are de-duplicated per property only, so a
	 * word found under two properties is stored twice.
	 */
	@Override
	public void updateSearchIndex(final Connection con, final StorageItem item, final Properties properties) throws StorageException {
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement(" delete from LIB_WORDS where ITEM_ID = ? ");
			pst.setString(1, item.getId().toString());
			pst.executeUpdate();

			ConnectionUtil.close(null, pst, null);

			Map<String, Set<String>> map = new HashMap<String, Set<String>>();

			// get the list of properties to be inserted for the full text search
			if(properties != null) {
				map.putAll(properties.getProperties());
			}

			Set<String> values = new HashSet<String>();

			// add a title property to include in the full text search
			values.add(item.getTitle());
			// Replaces any real property named TITLE with the item's title.
			map.put("TITLE", values);

			// make sure to add also the description item property
			values = new HashSet<String>();
			// A null description is added here and skipped by the null check below.
			values.add(item.getDescription());
			map.put("DESCRIPTION", values);

			// some property values should not be included in the search index
			map.remove("importmarker");
			map.remove("Tortenex.Preview.Thumb");
			map.remove("SavedByAssemblyFileVersion");
			map.remove("MapChart.GeocodingColumns");

			// insert all words from all the filtered properties (do not forget
			// the title property and the description property)
			pst = con.prepareStatement(" insert into LIB_WORDS (ITEM_ID, PROPERTY, WORD) values (?, ?, ?) ");

			int numberOfWordsAdded = 0;
			for(final Map.Entry<String, Set<String>> entry : map.entrySet()) {
				if(entry.getValue() == null) {
					continue;
				}

				// remember the words already inserted to avoid duplicate values
				// within the same item
				final HashSet<String> inserted = new HashSet<String>();

				for(final String s : entry.getValue()) {
					if(s == null) {
						continue;
					}

					final String entryKey = entry.getKey();

					final HashSet<String> words = splitAndUnifyWord(s);

					// Index the words unless the value is a guid or splits into a single word
					if((words.size() != 1) && !Guid.isGuid(s)) {
						for(String word : words) {
							if(!inserted.contains(word)) {
								inserted.add(word);

								pst.setString(1, item.getId().toString());
								pst.setNString(2, entryKey);
								pst.setNString(3, word);
								pst.addBatch();

								numberOfWordsAdded++;
								// Check if we need to send off the batch execution
								if((numberOfWordsAdded % MAX_BATCH_SIZE) == 0) {
									pst.executeBatch();
								}
							}
						}
					}
				}
			}

			// execute the rest of the remaining statements
			pst.executeBatch();
		} catch(final SQLException ex) {
			final Fault fault = toExceptionFault(ex);
			if(fault == Fault.ITEM_ALREADY_EXISTS) {
				throw new StorageException(fault, ex, item.getId());
			} else {
				throw new StorageException(fault, ex);
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Splits twice and returns the union: the first split keeps letters, digits and connector
	 * punctuation such as underscore, the second keeps all punctuation. "file-name.txt" gives
	 * FILE, NAME and TXT, plus FILE-NAME.TXT from the second split. Modifier letters and combining
	 * marks act as separators, and upper-casing uses the default locale.
	 */
	private HashSet<String> splitAndUnifyWord(String s) {
		final HashSet<String> result = new HashSet<String>();
		final String[][] wordGroupings = new String[2][];
		wordGroupings[0] = s.split("[^\\p{Ll}\\p{Lu}\\p{Lt}\\p{Lo}\\p{Nd}\\p{Pc}]");
		wordGroupings[1] = s.split("[^\\p{Ll}\\p{Lu}\\p{Lt}\\p{Lo}\\p{Nd}\\p{P}]");
		for(String[] words : wordGroupings) {
			for(String word : words) {
				if(!word.trim().isEmpty()) {
					if(word.length() > MAX_WORD_LENGTH) {
						word = word.substring(0, MAX_WORD_LENGTH);
					}

					word = word.toUpperCase();

					result.add(word);
				}
			}
		}

		return result;
	}

	@Override
	public AccessControl getAccessControlManager() {
		return m_acl;
	}

	/**
	 * Uses all dependencies without a type filter; items without any get an empty set instead of
	 * keeping an old value.
	 */
	@Override
	public void loadDependencies(final Connection con, final List<StorageItem> items) throws StorageException {
		final Map<Guid, Set<RequiredItem>> requiredItems = listAllDependencies(con, toIdSet(items), null);

		for(final StorageItem item : items) {
			if(requiredItems.containsKey(item.getId())) {
				item.setRequiredItems(requiredItems.get(item.getId()));
			} else {
				item.setRequiredItems(new HashSet<RequiredItem>());
			}
		}

	}

	/**
	 * Helper routine that copies all descendants without conflicts to a new destination.
	 *
	 * destination - guid where the imported item should be stored
	 */
	private void copyDescendantsNoConflicts(final Connection con, final Guid item, final Guid destination, final UserPrincipalImpl caller, final Map<Guid, Guid> copiedItems,
			final boolean verifyPermissions) throws SQLException, StorageException {
		// Copies descendants level by level: each round lists the children of the previous level,
		// groups them under the copy of their parent, and copies the whole level in one
		// doCopyItems call, while container children form the next level. For folder A holding
		// folder B holding file c, round one copies B and round two copies c into B's copy; item
		// must already be in copiedItems.
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con.prepareStatement(" select i.ITEM_ID, it.IS_CONTAINER from LIB_ITEMS i, LIB_ITEM_TYPES it where i.PARENT_ID = ? and i.ITEM_TYPE = it.TYPE_ID ");
			List<Guid> ancestors = Arrays.asList(new Guid[] {item});

			while(ancestors.size() > 0) {
				final Map<Guid, List<Guid>> toBeCopied = new HashMap<Guid, List<Guid>>();
				final List<Guid> previousAncestors = ancestors;
				ancestors = new ArrayList<Guid>();

				// find all new children
				for(final Guid ancestor : previousAncestors) {
					pst.setString(1, ancestor.toString());
					rs = pst.executeQuery();

					final List<Guid> children = new ArrayList<Guid>();

					while(rs.next()) {
						final Guid child = new Guid(rs.getString(1));
						children.add(child);

						if(rs.getBoolean(2)) {
							ancestors.add(child);
						}
					}

					// Only the result set is closed per ancestor, so the statement is reused for
					// the whole walk.
					ConnectionUtil.close(null, null, rs);

					// The key is the copy of the ancestor, which is the new parent of these
					// children.
					toBeCopied.put(copiedItems.get(ancestor), children);
				}

				// copy all found children into the copies of their parents
				doCopyItems(con, null, caller, copiedItems, toBeCopied, verifyPermissions, null);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Helper routine that copies all referenced items and continues in the tree with copying descendants of items without conflicts.
	 */
	private void copyItemHandleConflicts(final Connection con, final Guid item, final Guid destination, final ConflictResolution conflictResolution, final UserPrincipalImpl caller,
			final Map<Guid, Guid> copiedItems, final boolean verifyPermissions) throws StorageException {
		// Checks for a same-title, same-type item in the destination. KEEP_NEW copies under a
		// temporary title, moves the conflicting folder's children into the copy, deletes the
		// conflicting item, renames the copy and recurses into the source children. KEEP_OLD keeps
		// the existing item and recurses its children into it. KEEP_BOTH and the no-conflict case
		// copy the item and then its descendants without further checks.
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			// check if the copy will cause conflicts in the destination folder
			pst = con.prepareStatement(m_copyConflictsSelectStmt);
			pst.setString(1, destination.toString());
			pst.setString(2, item.toString());
			rs = pst.executeQuery();

			if(rs.next()) {
				// there is already an item of the same title and type inside
				// the destination folder
				final Guid conflictingGuid = new Guid(rs.getString(1));
				final String conflictingTitle = rs.getNString(2);
				final Guid itemTypeId = new Guid(rs.getString(3));

				ConnectionUtil.close(null, pst, rs);
				pst = null;
				rs = null;

				// check the chosen conflict resolution option
				if(conflictResolution == ConflictResolution.KEEP_NEW) {
					// copy the item under a temporary guid title, then replace
					// the conflicting item with the copy
					final Map<Guid, List<Guid>> toBeCopied = new HashMap<Guid, List<Guid>>();
					toBeCopied.put(destination, Arrays.asList(new Guid[] {item}));
					// The temporary title is a fresh random id string, so the copy cannot clash
					// with the conflicting item while both exist.
					doCopyItems(con, new Guid().toString(), caller, copiedItems, toBeCopied, verifyPermissions, null);
					final Guid copy = copiedItems.get(item);

					// move the children of the conflicting folder into the copy
					final StorageItemType itemType = m_idToTypeMap.get(itemTypeId);

					if(itemType.isFolder()) {
						for(final Guid child : fetchChildren(con, conflictingGuid)) {
							moveItem(con, child, copy, ConflictResolution.KEEP_OLD, caller);
						}
					}

					// Deleted with unresolved dependencies allowed, permissions checked and all
					// ancestors touched; the boolean result is not inspected.
					deleteItems(con, Arrays.asList(new Guid[] {conflictingGuid}), caller, true, true, true);

					// set the old item's title to the copy, as nothing in the
					// library should be named with a guid
					pst = con.prepareStatement(" update LIB_ITEMS set TITLE = ? where ITEM_ID = ? ");
					pst.setNString(1, conflictingTitle);
					pst.setString(2, copy.toString());
					pst.executeUpdate();

					ConnectionUtil.close(null, pst, null);
					pst = null;

					// start copying descendants
					for(final Guid child : fetchChildren(con, item)) {
						copyItemHandleConflicts(con, child, copy, conflictResolution, caller, copiedItems, verifyPermissions);
					}

					return;
				} else if(conflictResolution == ConflictResolution.KEEP_OLD) {
					// keep the conflicting item and recursively copy the
					// children of the imported item into it
					final StorageItemType itemType = m_idToTypeMap.get(itemTypeId);

					// containers that are not folders keep their existing content
					if(itemType.isContainer() && !itemType.isFolder()) {
						return;
					}

					for(final Guid child : fetchChildren(con, item)) {
						copyItemHandleConflicts(con, child, conflictingGuid, conflictResolution, caller, copiedItems, verifyPermissions);
					}

					return;
				} else if(conflictResolution == ConflictResolution.KEEP_BOTH) {
					// find a free name for the item and import it using the new
					// name
					final String newTitle = getNextFreeName(con, conflictingTitle, itemTypeId, destination);

					final Map<Guid, List<Guid>> toBeCopied = new HashMap<Guid, List<Guid>>();
					toBeCopied.put(destination, Arrays.asList(new Guid[] {item}));
					final Map<Guid, String> newNames = new HashMap<Guid, String>();
					newNames.put(item, newTitle);
					// Without a return, KEEP_BOTH continues below, so the renamed copy receives
					// all descendants without conflict checks.
					doCopyItems(con, newTitle, caller, copiedItems, toBeCopied, verifyPermissions, newNames);
				}
			} else {
				// Import the item to the current destination
				ConnectionUtil.close(null, pst, rs);
				pst = null;
				rs = null;

				final Map<Guid, List<Guid>> toBeCopied = new HashMap<Guid, List<Guid>>();
				toBeCopied.put(destination, Arrays.asList(new Guid[] {item}));
				doCopyItems(con, null, caller, copiedItems, toBeCopied, verifyPermissions, null);
			}
			// copy all descendants that have no conflict
			final Guid copy = copiedItems.get(item);
			copyDescendantsNoConflicts(con, item, copy, caller, copiedItems, verifyPermissions);
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Direct children only, of every type and including hidden items.
	 */
	private List<Guid> fetchChildren(final Connection con, final Guid parentId) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con.prepareStatement(" select ITEM_ID from LIB_ITEMS where PARENT_ID = ? ");
			pst.setString(1, parentId.toString());
			rs = pst.executeQuery();

			final ArrayList<Guid> children = new ArrayList<Guid>();

			while(rs.next()) {
				children.add(new Guid(rs.getString(1)));
			}

			return children;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Helper routine that lists all the dependencies.
	 */
	private HashMap<Guid, Set<RequiredItem>> listDependencies(final Connection con, final Set<Guid> items, final Set<StorageItemType> types, final Dependencies dependencies)
			throws StorageException {
		// Items are queried in chunks of 100; with ALL each chunk binds its ids twice, so 100
		// items and 3 types take 203 parameters.
		final HashMap<Guid, Set<RequiredItem>> result = new HashMap<Guid, Set<RequiredItem>>();

		// query the dependencies in chunks of items
		final Set<Guid> set = new HashSet<Guid>();

		for(final Guid item : items) {
			set.add(item);

			if(set.size() == 100) {
				doListDependencies(con, set, types, dependencies, result);
				set.clear();
			}
		}

		if(!set.isEmpty()) {
			doListDependencies(con, set, types, dependencies, result);
		}

		return result;
	}

	/**
	 * Builds one or two selects and binds parameters in their textual order: item ids for the
	 * first part, type ids for the resolved part when a type set is given, and item ids again for
	 * the unresolved part when ALL. UNRESOLVED alone binds the item ids once.
	 */
	private void doListDependencies(final Connection con, final Set<Guid> items, final Set<StorageItemType> types, final Dependencies dependencies, final HashMap<Guid, Set<RequiredItem>> result)
			throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			final StringBuilder query = new StringBuilder();
			if((dependencies == Dependencies.ALL) || (dependencies == Dependencies.RESOLVED)) {
				query.append(" select dep.DEPENDENT_ID, dep.REQUIRED_ID, dep.DESCRIPTION, " + "dep.CASCADING_DELETE, '1', ORIGINAL_REQUIRED_ID " + "from LIB_RESOLVED_DEPEND dep");

				if(types != null && !types.isEmpty()) {
					query.append(" inner join LIB_ITEMS item on dep.REQUIRED_ID = item.ITEM_ID ");
				}

				query.append(" where dep.DEPENDENT_ID in ");
				appendParameterList(query, items.size());

				if(types != null && !types.isEmpty()) {
					query.append(" and item.ITEM_TYPE in ");
					appendParameterList(query, types.size());
				}
			}

			if(dependencies == Dependencies.ALL) {
				query.append(" union all ");
			}

			if((dependencies == Dependencies.ALL) || (dependencies == Dependencies.UNRESOLVED)) {
				query.append(" select dep.DEPENDENT_ID, dep.REQUIRED_ID, dep.DESCRIPTION, " + "dep.CASCADING_DELETE, '0', ORIGINAL_REQUIRED_ID " + "from LIB_UNRESOLVED_DEPEND dep");

				query.append(" where dep.DEPENDENT_ID in ");
				appendParameterList(query, items.size());
			}
			pst = con.prepareStatement(query.toString());
			int parameter = 1;
			for(final Guid item : items) {
				pst.setString(parameter, item.toString());
				parameter++;
			}

			// the type filter only belongs to the resolved part of the query
			if(types != null && dependencies != Dependencies.UNRESOLVED) {
				for(final StorageItemType type : types) {
					pst.setString(parameter, type.getId().toString());
					parameter++;
				}
			}

			if(dependencies == Dependencies.ALL) {
				for(final Guid item : items) {
					pst.setString(parameter, item.toString());
					parameter++;
				}
			}

			rs = pst.executeQuery();

			while(rs.next()) {
				final Guid dependentItem = Guid.parseGuid(rs.getString(1));

				// get the chain of required items
				Set<RequiredItem> requiredItems = result.get(dependentItem);

				if(requiredItems == null) {
					requiredItems = new HashSet<RequiredItem>();
					result.put(dependentItem, requiredItems);
				}

				final Guid requiredId = Guid.parseGuid(rs.getString(2));
				final String description = rs.getNString(3);
				final boolean cascadingDelete = rs.getBoolean(4);
				final boolean resolved = rs.getBoolean(5);
				final Guid originalRequiredId = GuidUtil.parseGuid(rs.getString(6));

				requiredItems.add(new RequiredItem(requiredId, description, cascadingDelete, resolved, originalRequiredId));
			}
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Helper routine that moves an item together with all of its descendants
	 */
	private Guid moveItem(final Connection con, final Guid item, final Guid destination, final ConflictResolution conflictResolution, final UserPrincipalImpl caller, boolean verifyPermissions)
			throws StorageException {
		// Unless the caller is an administrator, WRITE is required on the source's parent and on
		// the destination. Without a conflict, WRITE on every descendant is verified and the item
		// moved. KEEP_BOTH moves under the next free name; KEEP_NEW and KEEP_OLD merge folder
		// children, delete the losing item and return the surviving id; other modes throw
		// IllegalArgumentException.
		PreparedStatement pst = null;
		ResultSet rs = null;

		if(verifyPermissions) {
			// Verify write access
			AccessControlEntry ace = m_acl.getEffectivePermissionsForParent(con, item, caller);
			if(!ace.containsPermission(Permission.WRITE)) {
				throw new StorageException(Fault.INSUFFICIENT_ACCESS);
			}

			// Verify write access same on the destination
			ace = m_acl.getEffectivePermissions(con, destination, caller);
			if(!ace.containsPermission(Permission.WRITE)) {
				throw new StorageException(Fault.INSUFFICIENT_ACCESS);
			}
		}
		try {
			// check if there is a conflict
			pst = con.prepareStatement(m_moveConflictsSelectStmt);
			pst.setString(1, destination.toString());
			pst.setString(2, item.toString());
			rs = pst.executeQuery();

			if(rs.next()) {
				// there is a conflict
				if((conflictResolution != ConflictResolution.KEEP_NEW) && (conflictResolution != ConflictResolution.KEEP_OLD)) {
					if(conflictResolution == ConflictResolution.KEEP_BOTH) {
						ConnectionUtil.close(null, pst, rs);

						pst = con.prepareStatement(" select TITLE, ITEM_TYPE from LIB_ITEMS where ITEM_ID = ? ");
						pst.setString(1, item.toString());
						rs = pst.executeQuery();

						if(rs.next()) {
							final String title = rs.getNString(1);
							final Guid itemType = new Guid(rs.getString(2));

							ConnectionUtil.close(null, pst, rs);
							pst = null;
							rs = null;

							final String newTitle = getNextFreeName(con, title, itemType, destination);
							doMoveItem(con, item, destination, caller, newTitle);
						}

						return item;
					} else {
						throw new IllegalArgumentException("Unsupported conflict resolution mode : " + conflictResolution);
					}
				}

				// get conflict info
				final Guid old = Guid.parseGuid(rs.getString(1));

				final Guid itemTypeId = new Guid(rs.getString(2));

				ConnectionUtil.close(null, pst, rs);
				pst = null;
				rs = null;

				final StorageItemType itemType = m_idToTypeMap.get(itemTypeId);
				// Only folders merge children; for other types the losing item is deleted as it
				// stands.
				if(itemType.isFolder()) {
					final Guid parentId = conflictResolution == ConflictResolution.KEEP_NEW ? old : item;

					// move all children recursively
					for(final Guid child : fetchChildren(con, parentId)) {
						if(conflictResolution == ConflictResolution.KEEP_NEW) {
							// Children move with KEEP_OLD, so at every nested level the item on
							// the winning side keeps its name: under KEEP_NEW the moved item's
							// children win, under KEEP_OLD the existing item's children win.
							moveItem(con, child, item, ConflictResolution.KEEP_OLD, caller, verifyPermissions);
						} else {
							moveItem(con, child, old, ConflictResolution.KEEP_OLD, caller, verifyPermissions);
						}
					}
				}

				// delete existing item
				if(conflictResolution == ConflictResolution.KEEP_NEW) {
					// Deleted with unresolved dependencies allowed, permissions checked and all
					// ancestors touched.
					deleteItems(con, Arrays.asList(new Guid[] {old}), caller, true, true, true);
				} else {
					deleteItems(con, Arrays.asList(new Guid[] {item}), caller, true, true, true);
				}

				// move item
				if(conflictResolution == ConflictResolution.KEEP_NEW) {
					// delete old
					// move new to old name and destination
					doMoveItem(con, item, destination, caller, null);
				} else {
					// delete new
					// move old to new name and destination
					doMoveItem(con, old, destination, caller, null);
				}

				if(conflictResolution == ConflictResolution.KEEP_NEW) {
					return item;
				} else {
					return old;
				}

			} else {
				ConnectionUtil.close(null, pst, rs);
				pst = null;
				rs = null;

				// no conflict, all good
				verifyWriteAccessOnDescendants(con, item, caller);
				// Descendant write access is verified only on this path.
				doMoveItem(con, item, destination, caller, null);

				return item;
			}
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Expects metadata names in columns 1 to 3 and the blob in column 4 and does not advance the
	 * result set; a null blob is CONTENT_MISSING. The output stream is sized from the blob length,
	 * and Oracle blobs are read with their preferred buffer size.
	 */
	protected Attachment rowToAttachment(final ResultSet rs) throws StorageException {
		InputStream contentStream = null;
		AttachmentOutputStream aos = null;

		try {
			final Blob blob = rs.getBlob(4);

			if(blob == null) {
				throw new StorageException(Fault.CONTENT_MISSING);
			}

			contentStream = blob.getBinaryStream();

			aos = m_attachmentManager.createOutputStream(blob.length());

			if("oracle.sql.BLOB".equals(blob.getClass().getName())) {
				aos.readAll(contentStream, ((BLOB)blob).getBufferSize());
			} else {
				aos.readAll(contentStream);
			}

			aos.setContentType(rs.getString(1));
			aos.setContentEncoding(rs.getString(2));
			aos.setCharacterEncoding(rs.getString(3));

			final Attachment attachment = aos.toAttachment();
			return attachment;
		} catch(final IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			StreamUtil.close(contentStream);
			StreamUtil.close(aos);
		}
	}

	/**
	 * The length is unknown, so the output stream is created without a size; the given stream is
	 * closed in every case, also on failure.
	 */
	protected Attachment inputStreamToAttachment(final InputStream is, final String contentType, final String contentEncoding, String characterEncoding) throws StorageException {
		AttachmentOutputStream aos = null;

		try {
			aos = m_attachmentManager.createOutputStream();
			aos.readAll(is);

			aos.setContentType(contentType);
			aos.setContentEncoding(contentEncoding);
			aos.setCharacterEncoding(characterEncoding);

			final Attachment attachment = aos.toAttachment();
			return attachment;
		} catch(final IOException ex) {
			throw new StorageException(Fault.IO_ERROR, ex);
		} finally {
			StreamUtil.close(aos);
			StreamUtil.close(is);
		}
	}

	/**
	 * Helper routine that copies items to a new destination. NOTE: This routine does not handle conflicts.
	 *
	 * @param title
	 *            The new name for the copy of the dependent item
	 */

	private void doCopyItems(final Connection con, final String title, final UserPrincipalImpl caller, final Map<Guid, Guid> copiedItems, final Map<Guid, List<Guid>> toBeCopied,
			final boolean verifyPermissions, final Map<Guid, String> newNames) throws StorageException, SQLException {
		// toBeCopied maps each new parent to the source items to copy there. WRITE on the parent
		// and READ on each source are required when verifying. Each copy gets a fresh id, recorded
		// in copiedItems as soon as its call is queued, before executeBatch runs. A non-null title
		// is given to every queued item; the shown callers pass one only with a single item.
		PreparedStatement pst = null;
		final String modifier = caller.getGuid().toString();

		try {
			pst = con.prepareStatement("{call usp_copyItem(?, ?, ?, ?, ?)}");
			// prepare the batch
			int numberOfItemsCopied = 0;
			for(final Map.Entry<Guid, List<Guid>> destinationToItems : toBeCopied.entrySet()) {
				final Guid destination = destinationToItems.getKey();

				// Check write permissions of the destination folder
				if(verifyPermissions) {
					AccessControlEntry ace = m_acl.getEffectivePermissions(con, destination, caller);
					if(!ace.containsPermission(Permission.WRITE)) {
						throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
					}
				}

				for(final Guid item : destinationToItems.getValue()) {

					// Check read permissions of the item which will be copied
					if(verifyPermissions) {
						AccessControlEntry ace = m_acl.getEffectivePermissions(con, item, caller);
						if(!ace.containsPermission(Permission.READ)) {
							throw new StorageException(StorageException.Fault.INSUFFICIENT_ACCESS);
						}
					}

					final Guid newId = new Guid();

					pst.setString(1, item.toString());
					pst.setString(2, newId.toString());
					pst.setString(3, destination.toString());
					pst.setString(4, modifier);
					if(title == null) {
						pst.setNull(5, java.sql.Types.CHAR);
					} else {
						pst.setNString(5, title);
					}

					pst.addBatch();

					copiedItems.put(item, newId);

					numberOfItemsCopied++;
					// Check if we need to send off the batch execution
					if((numberOfItemsCopied % MAX_BATCH_SIZE) == 0) {
						pst.executeBatch();
					}
				}
			}

			// execute the rest of the batched copy statements
			pst.executeBatch();
			// After the database copies exist, each non-folder copy's content is copied in the
			// external store to a path made of the new parent's path and the title or new name;
			// I/O errors are logged and the copy still counts as done.
			if(m_externalLibraryDataStorage != null) {
				// Copy each of the newly copied items to the external library storage
				try {
					for(List<Guid> itemsToCopy : toBeCopied.values()) {
						for(Guid item : itemsToCopy) {
							StorageItem siCopy = loadItem(con, item);
							// Don't do anything with folders
							if(!siCopy.getItemType().isFolder()) {
								StorageItem siDest = loadItem(con, copiedItems.get(item));
								String path = guidToPath(con, siDest.getParentId());
								String name = siCopy.getTitle();
								if(newNames != null) {
									String s = newNames.get(item);
									if(s != null) {
										name = s;
									}
								}
								m_externalLibraryDataStorage.copyContent(siCopy, copiedItems.get(item), caller, path + '/' + name, siCopy.getItemType().getDisplayName());
							}
						}
					}
				} catch(IOException e) {
					s_log.error("There was an error copying", e);
				}
			}
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Runs usp_finishCopy, then reads every item listed in LIB_COPY_MAPPING as a copy and groups
	 * the rows by item type for the copy listeners.
	 */
	Map<StorageItemType, List<StorageItem>> finishCopy(final Connection con) throws StorageException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			// finish the copy operation and get the related data for the copied items
			pst = con.prepareStatement("{call usp_finishCopy()}");
			pst.execute();
			ConnectionUtil.close(null, pst, null);

			pst =
					con.prepareStatement(" select i.ITEM_ID, i.TITLE, i.DESCRIPTION, i.ITEM_TYPE, i.FORMAT_VERSION, "
							+ " i.CREATED_BY, i.CREATED, i.MODIFIED_BY, i.MODIFIED, i.ACCESSED, i.CONTENT_SIZE, "
							+ "i.PARENT_ID, i.HIDDEN  from LIB_ITEMS i, LIB_COPY_MAPPING cm where i.ITEM_ID = cm.COPY_ID ");
			rs = pst.executeQuery();

			final HashMap<StorageItemType, List<StorageItem>> result = new HashMap<StorageItemType, List<StorageItem>>();
			while(rs.next()) {
				final StorageItem item = rowToStorageItem(rs);

				List<StorageItem> itemList = result.get(item.getItemType());
				if(itemList == null) {
					itemList = new ArrayList<StorageItem>();
					result.put(item.getItemType(), itemList);
				}

				itemList.add(item);
			}

			return result;
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Hook run once before copyItems starts copying; this class does nothing here.
	 */
	protected void prepareCopy(final Connection con) throws StorageException {
	}

	/**
	 * Appends "?, " once per parameter and deletes the trailing ", ", so 3 gives "(?, ?, ?)".
	 * Callers must pass at least 1: with 0 the delete removes the opening parenthesis and the
	 * character before it.
	 */
	void appendParameterList(final StringBuilder query, final int numberOfParameters) {
		query.append('(');
		for(int i = 0; i < numberOfParameters; ++i) {
			query.append("?, ");
		}

		query.delete(query.length() - 2, query.length());
		query.append(')');
	}

	/**
	 * Always emits three placeholders in the order type, encoding, character set, matching
	 * updateContent's bindings 1 to 3; a non-null value is turned into its id by a subquery on the
	 * name.
	 */
	void appendUpdateContentInfo(final StringBuilder query, final Attachment content) {
		final String contentType = content.getContentType();
		final String contentEncoding = content.getContentEncoding();
		final String characterEncoding = content.getCharacterEncoding();

		query.append("CONTENT_TYPE = ");
		if(contentType == null)
			query.append("?, ");
		else
			query.append("(select TYPE_ID from LIB_CONTENT_TYPES where CONTENT_TYPE = ?), ");

		query.append("CONTENT_ENCODING = ");
		if(contentEncoding == null)
			query.append("?, ");
		else
			query.append("(select ENCODING_ID from LIB_CONTENT_ENCODINGS where CONTENT_ENCODING = ?), ");

		query.append("CHARACTER_ENCODING = ");
		if(characterEncoding == null)
			query.append("?");
		else
			query.append("(select ENCODING_ID from LIB_CHARACTER_ENCODINGS where CHARACTER_ENCODING = ?)");
	}

	/**
	 * Fills query and parameters with one entry per placeholder in order; a null expression stands
	 * for the "*" search.
	 */
	abstract void constructSearchQuery(Connection con, SearchParameters searchParams, LibrarySearchExpression expression, StringBuilder query, List<Object> parameters,
			boolean isLibraryAdministrator) throws StorageException;

	/**
	 * With only a content type and a character set present, this yields "insert into LIB_DATA
	 * (CONTENT_TYPE, CHARACTER_ENCODING, DATA, ITEM_ID) values ((select …), (select …), ?, ?)".
	 * The Oracle form puts empty_blob() in DATA, leaving the item id as the last parameter; this
	 * class passes false.
	 */
	String createInsertContentQuery(final Attachment content, final boolean useOracleBlobSyntax) {
		final StringBuilder query = new StringBuilder();

		final String contentType = content.getContentType();
		final String contentEncoding = content.getContentEncoding();
		final String characterEncoding = content.getCharacterEncoding();

		query.append("insert into LIB_DATA (");
		if(contentType != null)
			query.append("CONTENT_TYPE, ");
		if(contentEncoding != null)
			query.append("CONTENT_ENCODING, ");
		if(characterEncoding != null)
			query.append("CHARACTER_ENCODING, ");
		query.append("DATA, ITEM_ID) values (");

		if(contentType != null)
			query.append("(select TYPE_ID from LIB_CONTENT_TYPES where CONTENT_TYPE = ?), ");
		if(contentEncoding != null)
			query.append("(select ENCODING_ID from LIB_CONTENT_ENCODINGS where CONTENT_ENCODING = ?), ");
		if(characterEncoding != null)
			query.append("(select ENCODING_ID from LIB_CHARACTER_ENCODINGS where CHARACTER_ENCODING = ?), ");

		if(useOracleBlobSyntax) {
			query.append("empty_blob(), ?)");
		} else {
			query.append("?, ?)");
		}

		return query.toString();
	}

	/**
	 * Helper routine that moves an item together with all of its descendants
	 *
	 * @param newTitle
	 *            the new name assigned to the moved item
	 */
	private void doMoveItem(final Connection con, final Guid item, final Guid destination, final UserPrincipalImpl caller, final String newTitle) throws StorageException {
		// Calls usp_moveItem with the caller as modifier; a null title is bound as NULL, while
		// KEEP_BOTH passes the new free name.
		PreparedStatement pst = null;

		try {
			pst = con.prepareStatement("{call usp_moveItem (?, ?, ?, ?)}");

			pst.setString(1, item.toString());
			pst.setString(2, destination.toString());
			pst.setString(3, caller.getGuid().toString());
			if(newTitle == null) {
				pst.setNull(4, java.sql.Types.CHAR);
			} else {
				pst.setNString(4, newTitle);
			}
			pst.execute();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Add a file to the analysis binary that keeps track of the remapped items.
	 */
	private static Attachment addToAnalysis(final AttachmentManager attachmentManager, final Attachment analysis, final Map<Guid, Guid> remappedDependencies) throws StorageException {
		// Rebuilds the analysis zip into a new attachment: every entry except an earlier
		// RemappedDependencies.xml is copied, then a fresh entry holds a <dependencies> element
		// with one <dependency> per pair, giving original-item-id and current-item-id. The source
		// attachment is locked while read and unlocked in the finally block.
		ZipInputStream zis = null;
		ZipOutputStream zos = null;
		AttachmentOutputStream aos = null;

		try {
			attachmentManager.lock(analysis);
			zis = new ZipInputStream(analysis.getInputStream());

			aos = attachmentManager.createOutputStream();

			zos = new ZipOutputStream(aos);

			// Copy all items
			ZipEntry entry;

			// While there are entries
			while((entry = zis.getNextEntry()) != null) {
				// Just ignore the old remapped dependencies file (rather than
				// copying it) since we add the new one later
				if(REMAPPED_DEPENDENCIES_FILENAME.equals(entry.getName())) {
					continue;
				}

				// Create a new entry in the output stream
				zos.putNextEntry(entry);

				// Write the data
				if(!entry.isDirectory()) {
					// Entry data is copied in 4 KiB reads; directory entries carry no data.
					final byte[] buf = new byte[4 * 1024];
					int len = 0;

					while((len = zis.read(buf)) != -1) {
						zos.write(buf, 0, len);
					}
				}

				zos.closeEntry();

			}

			// Create a new entry in the output stream
			entry = new ZipEntry(REMAPPED_DEPENDENCIES_FILENAME);
			zos.putNextEntry(entry);

			// Create and write the remapped dependencies to the analysis stream
			try {
				final Element dependenciesElement = new Element("dependencies");
				dependenciesElement.addContent(new Comment("Library references that have been remapped during a copy operation"));

				for(Map.Entry<Guid, Guid> remappedDependency : remappedDependencies.entrySet()) {
					final Guid originalItemId = remappedDependency.getKey();
					final Guid currentItemId = remappedDependency.getValue();

					final Element dependencyElement = new Element("dependency");
					dependenciesElement.addContent(dependencyElement);

					final Element originalItemIdElement = new Element("original-item-id");
					originalItemIdElement.setText(originalItemId.toString());
					dependencyElement.addContent(originalItemIdElement);

					final Element currentItemIdElement = new Element("current-item-id");
					dependencyElement.addContent(currentItemIdElement);
					currentItemIdElement.setText(currentItemId.toString());
				}

				final XMLOutputter outputter = XMLUtil.createXMLOutputter();
				outputter.output(dependenciesElement, zos);
			} catch(final IOException e) {
				throw new StorageException(Fault.IO_ERROR, "Could not create a dependency map", e);
			}

			zos.closeEntry();

			// Close the analysis structures
			zos.close();

			return aos.toAttachment();
		} catch(final IOException e) {
			throw new StorageException(StorageException.Fault.IO_ERROR, e);
		} finally {
			attachmentManager.unlock(analysis);
			StreamUtil.close(zis);
			StreamUtil.close(aos);
			StreamUtil.close(zos);
		}
	}

	/**
	 * Lets the subclass decide whether an I/O failure while writing content means the database is
	 * full, which is reported as DATABASE_FULL.
	 */
	abstract boolean isStorageFull(IOException e);

	/**
	 * Column contract shared by every item select in this class: id, title, description, type,
	 * format version, created by, created, modified by, modified, accessed, size, parent, hidden.
	 * Null creator, modifier or parent stay null, as for the root; an uncached type raises
	 * ILLEGAL_ARGUMENT.
	 */
	StorageItem rowToStorageItem(final ResultSet rs) throws SQLException, StorageException {
		final Guid id = Guid.parseGuid(rs.getString(1));
		final String title = rs.getNString(2);
		final String description = rs.getNString(3);

		final StorageItemType type = getItemType(Guid.parseGuid(rs.getString(4)));

		final String formatVersion = rs.getString(5);

		final String createdByStr = rs.getString(6);
		final Guid createdBy = createdByStr == null ? null : Guid.parseGuid(createdByStr);

		final Calendar cal = t_cal.get();
		final Timestamp created = rs.getTimestamp(7, cal);

		final String modifiedByStr = rs.getString(8);
		final Guid modifiedBy = modifiedByStr == null ? null : Guid.parseGuid(modifiedByStr);
		final Timestamp modified = rs.getTimestamp(9, cal);

		final Timestamp accessed = rs.getTimestamp(10, cal);

		final long size = rs.getLong(11);

		final String parentIdString = rs.getString(12);
		final Guid parentId = parentIdString == null ? null : Guid.parseGuid(parentIdString);
		boolean hidden = rs.getBoolean(13);
		return new StorageItem(id, title, description, type, formatVersion, createdBy, created, modifiedBy, modified, accessed, parentId, size, hidden);
	}

	/**
	 * Produces "(…) and a.ITEM_TYPE in (?, …)" with parentheses around the visitor's pass over the
	 * expression; with only an expression there is no "and", and with neither nothing is appended.
	 * Type ids go into parameters as AsciiString so search binds them as plain strings; types must
	 * be non-null.
	 */
	void searchClause(final Set<StorageItemType> types, final LibrarySearchExpression expression, final LibrarySearchExpressionVisitor visitor, final StringBuilder clause, final List<Object> parameters) {
		if(expression != null) {
			clause.append('(');
			expression.accept(visitor);
			clause.append(')');

			if(types.size() > 0) {
				clause.append(" and ");
			}
		}

		if(types.size() > 0) {
			clause.append("a.ITEM_TYPE in ");
			appendParameterList(clause, types.size());
			for(StorageItemType type : types) {
				parameters.add(new AsciiString(type.getId().toString()));
			}
		}
	}

	/**
	 * Maps a driver error to a fault; every SQLException path here goes through it, and
	 * deleteItems relies on it to recognise UNABLE_TO_DELETE_DEPENCENCIES.
	 */
	abstract StorageException.Fault toExceptionFault(final SQLException ex);

	/**
	 * Helper routine that verifies that the caller has write permissions on all of the descendants of the given item.
	 */
	private void verifyWriteAccessOnDescendants(final Connection con, final Guid item, final TortenexPrincipalImpl caller) throws StorageException {
		// Depth-first walk with an explicit stack over all descendants, requiring WRITE on each
		// child's parent; the first denial raises INSUFFICIENT_ACCESS and administrators return at
		// once.
		PreparedStatement pst = null;
		ResultSet rs = null;

		// If the caller is a library administrator, then no need to verify
		if(m_acl.isLibraryAdministrator(caller)) {
			return;
		}

		try {
			final Stack<String> stack = new Stack<String>();
			stack.push(item.toString());

			pst = con.prepareStatement("select ITEM_ID from LIB_ITEMS where PARENT_ID = ?");
			while(!stack.isEmpty()) {
				pst.setString(1, stack.pop());
				// Re-executing the shared statement replaces the previous result set, which the
				// inner loop has already read to the end.
				rs = pst.executeQuery();
				String childGuid = null;
				while(rs.next()) {
					childGuid = rs.getString(1);
					AccessControlEntry ace = m_acl.getEffectivePermissionsForParent(con, Guid.parseGuid(childGuid), caller);
					if(!ace.containsPermission(Permission.WRITE)) {
						throw new StorageException(Fault.INSUFFICIENT_ACCESS);
					}
					// Continue with the descendants of this child
					stack.push(childGuid);
				}
			}
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Truncates to whole seconds: 1234567 ms becomes 1234000. A null date becomes the current
	 * time, truncated and shifted by minus the default zone's offset, so in a UTC+2 zone it is two
	 * hours earlier; a given date is not shifted.
	 */
	private Timestamp toSQLTimestamp(final Date uDate) {
		if(uDate == null) {
			long time = new Date().getTime();
			time -= time % 1000;
			return new Timestamp(new Date(time - TimeZone.getDefault().getOffset(time)).getTime());
		}

		long time = uDate.getTime();
		time -= time % 1000;
		return new Timestamp(time);
	}

	/**
	 * Must select the thirteen columns in rowToStorageItem order, take the id as its first
	 * parameter, and end so that " and ITEM_TYPE in (…)" can be appended.
	 */
	abstract String getRequiredItemsStatement();
	/**
	 * Must select item id, name, value and blob, take the id as first parameter, and use alias lp,
	 * which the appended exists clause refers to.
	 */
	abstract String getRequiredPropertiesStatement();
	/**
	 * Must select the three metadata names, the blob and the item id, take the id as first
	 * parameter, and use alias data for LIB_DATA.
	 */
	abstract String getRequiredContentStatement();
	/**
	 * Called after each usp_deleteItem call, once per item in deleteItems.
	 */
	abstract void finishDelete(Connection con) throws StorageException;

	/**
	 * Overwrites CREATED, ACCESSED and CREATED_BY, leaving modification fields unchanged; the
	 * creator must be non-null, and null times are replaced as toSQLTimestamp describes.
	 */
	@Override
	public void updateTimesAndCreatedBy(final Connection con, final StorageItem item) throws StorageException {
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement(" update LIB_ITEMS set CREATED = ?, ACCESSED = ?, CREATED_BY = ? " + " where ITEM_ID = ? ");
			pst.setTimestamp(1, toSQLTimestamp(item.getCreated()));
			pst.setTimestamp(2, toSQLTimestamp(item.getAccessed()));
			pst.setString(3, item.getCreatedBy().toString());
			pst.setString(4, item.getId().toString());
			pst.executeUpdate();
		} catch(final SQLException ex) {
			throw new StorageException(toExceptionFault(ex), ex);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Returns null before any offset is recorded or once the counter runs out. After
	 * setOffsetByTime the counter is 200, the next 200 calls decrement it to 0 and return
	 * offset-based times, and call 201 drops it to -1 and returns null.
	 */
	protected Date getTimeByOffset() {
		synchronized(timeLock) {
			if(serverClientTimeOffset == Long.MIN_VALUE || --updateServerClientTimeOffsetCounter < 0) {
				return null;
			}

			return new Date(new Date().getTime() + serverClientTimeOffset);
		}
	}

	/**
	 * The offset is the given time minus now, so a time 10000 ms ahead of the local clock stores
	 * 10000; the argument is returned unchanged.
	 */
	protected Date setOffsetByTime(final Date time) {
		synchronized(timeLock) {
			serverClientTimeOffset = time.getTime() - new Date().getTime();
			updateServerClientTimeOffsetCounter = 200;
		}
		return time;
	}

	protected AttachmentManager getAttachmentManager() {
		return m_attachmentManager;
	}

	protected ExternalLibraryDataStorage getExternalLibraryDataStorage() {
		return m_externalLibraryDataStorage;
	}

	/**
	 * Duplicate ids in the list collapse to one entry.
	 */
	private static HashSet<Guid> toIdSet(final Collection<StorageItem> items) {
		final HashSet<Guid> ids = new HashSet<Guid>();
		for(final StorageItem item : items) {
			ids.add(item.getId());
		}
		return ids;
	}
}
