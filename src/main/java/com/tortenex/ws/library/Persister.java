/*
 * Contract for database work on the item tree: inserting, loading, updating, moving, copying and
 * deleting items, with their properties, content attachments, dependency links, access times and
 * search index. Most methods take a Connection from the caller and open none themselves, so the
 * caller decides which calls share a connection and owns its lifecycle. Items are addressed by
 * Guid, and pathToGuid and guidToPath convert between ids and slash-separated paths. Failures are
 * reported as StorageException, except in getNextFreeName, which declares SQLException.
 */
package com.tortenex.ws.library;

import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.library.acl.AccessControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Persister {

	void insertItem( Connection conn, StorageItem item, boolean permPlace ) throws StorageException;

	Guid pathToGuid( Connection conn, String stringPath, StorageItemType folderType ) throws StorageException;

	String guidToPath( Connection conn, Guid id ) throws StorageException;

	StorageItem loadItem( Connection conn, Guid id ) throws StorageException;

	void loadProperties( Connection conn, List<StorageItem> items ) throws StorageException;

	void updateItem( Connection conn, StorageItem item, boolean permPlace ) throws StorageException;

	/**
	 * Takes the acting user and three flags, and reports the outcome as a boolean, so a caller
	 * must check the result as well as catch the exception.
	 */
	boolean deleteItems( Connection conn, List<Guid> ids, UserPrincipalImpl currentUser, boolean hasToBeEmpty, boolean isPermPlaceDelete, boolean forceDelete ) throws StorageException;

	boolean isAncestor( Connection conn, Guid ancestor, Guid guid ) throws StorageException;

	void insertProperties( Connection conn, Guid id, Properties props ) throws StorageException;

	void insertContent( Connection conn, Guid id, Attachment attach ) throws StorageException;

	void insertContent( Connection conn, Guid id, InputStream dataStream, long size ) throws StorageException;

	Attachment loadContent( Connection conn, Guid id, boolean loadData ) throws StorageException;

	void loadContent( Connection conn, Guid id, OutputStream outputStream ) throws StorageException;

	/**
	 * Batch form of loadContent, whose result map is keyed by the StorageItem objects that were
	 * passed in.
	 */
	Map<StorageItem, Attachment> loadContent( Connection conn, ArrayList<StorageItem> pageItems ) throws StorageException;

	void updateContent( Connection conn, Guid id, Attachment attach ) throws StorageException;

	/**
	 * The only method here declaring SQLException, so callers must handle a raw driver error
	 * instead of a StorageException.
	 */
	String getNextFreeName( Connection conn, String currentName, Guid targetFolderId, Guid itemGuid ) throws SQLException;

	void updateProperties( Connection conn, Guid id, Properties properties ) throws StorageException;

	void deleteProperties( Connection conn, Guid id ) throws StorageException;

	/**
	 * The result is a Set of RequiredItem, whose equality uses the item Guid alone, so entries
	 * that differ only in description or flags collapse into one.
	 */
	Set<RequiredItem> setRequiredItems( Connection conn, Guid itemToRemapIn, Set<RequiredItem> reqItems ) throws StorageException;

	/**
	 * Like the other dependency queries below, this returns a map keyed by the item Guid;
	 * listDependentItems instead maps each Guid to a List of Guids.
	 */
	Map<Guid, Set<RequiredItem>> listAllDependencies( Connection conn, Set<Guid> guidList, Set<StorageItemType> typesToIgnoreList ) throws StorageException;

	boolean exists( Connection conn, Guid id ) throws StorageException;

	Map<String, List<StorageItemType>> listAllVisibleTypes( Connection conn ) throws StorageException;

	/**
	 * This method, getItemType, getRoot and getAccessControlManager take no Connection, so a
	 * caller can use them without a database session in hand.
	 */
	List<StorageItemType> getAllTypes();

	StorageItemType getItemType( String className ) throws StorageException;

	StorageItemType getItemType( Guid s ) throws StorageException;

	List<StorageItem> listChildren( Connection conn, Guid id, Set<StorageItemType> typesInFilter, boolean includeHiddenItems ) throws StorageException;

	Guid moveItem( Connection conn, Guid id, Guid newparentid, ConflictResolution conflictResolution, UserPrincipalImpl currentUser ) throws StorageException;

	/**
	 * Returns a Guid-to-Guid map for the copied set; each copy listener is paired with the list of
	 * item types it is registered for.
	 */
	Map<Guid, Guid> copyItems( Connection conn, Set<Guid> guids, Guid destinationGuid, ConflictResolution conflictResolution, Map<CopyListener, List<StorageItemType>> copyListeners, UserPrincipalImpl currentUser )
			throws StorageException;

	/**
	 * The only method receiving a TortenexPrincipalImpl rather than a UserPrincipalImpl; the
	 * EnumSet selects which Fields are filled in the returned items.
	 */
	List<StorageItem> search( Connection connection, SearchParameters searchParams, EnumSet<Fields> returnInfo, TortenexPrincipalImpl requestingPrincipal ) throws StorageException;

	void updateSearchIndex( Connection conn, StorageItem item, Properties properties ) throws StorageException;

	Map<Guid, Properties> loadPropertiesForChildren( Connection conn, Guid parentGuid ) throws StorageException;

	HashMap<Guid, Set<RequiredItem>> listAllDependenciesForChildren( Connection conn, Guid folderGuid ) throws StorageException;

	Map<Guid, List<Guid>> listDependentItems( Connection conn, Set<Guid> guids, Set<StorageItemType> typesToIgnore ) throws StorageException;

	public Map<Guid, Set<RequiredItem>> listUnsatisfiedDependencies( Connection conn, Set<Guid> guids, Set<StorageItemType> typesToIgnore ) throws StorageException;

	void markAsImported( Connection conn, Guid stubGuid ) throws StorageException;

	Map<Guid, Set<RequiredItem>> listAllUnsatisfiedDependencies( Connection conn ) throws StorageException;

	Map<Guid, Set<RequiredItem>> listSatisfiedDependencies( Connection conn, Set<Guid> guids, Set<StorageItemType> typesToIgnore ) throws StorageException;

	void updateTimesAndCreatedBy( Connection conn, StorageItem item ) throws StorageException;

	void touchAncestors( Connection conn, UserPrincipalImpl currentUser, Guid newParentId, Guid newPermPlaceId, boolean includeSelf ) throws StorageException;

	StorageItem getRoot();

	/**
	 * The try-prefixed loaders sit beside loadItem, and the single-item form returns one
	 * StorageItem per id.
	 */
	StorageItem tryLoadItem( Connection conn, Guid id ) throws StorageException;

	void updateAccessed( Connection conn, Date updateDate, Set<Guid> guids ) throws StorageException;

	Map<Guid, Guid> findRemappedDependencies( Connection conn, Guid folderGuid ) throws StorageException;

	Date getCurrentUtcTime( Connection conn ) throws StorageException;

	AccessControl getAccessControlManager();

	List<StorageItem> tryLoadItems( Connection connection, List<Guid> guidList ) throws StorageException;

	void loadDependencies( Connection connection, List<StorageItem> items ) throws StorageException;

	/**
	 * Filters required items by a set of types and uses the same returnInfo field selection as
	 * search.
	 */
	List<StorageItem> loadRequiredItems( Connection connection, Guid id, Set<StorageItemType> types, EnumSet<Fields> returnInfo ) throws StorageException;

	List<StorageItem> loadAncestors( Connection connection, Guid guid ) throws StorageException;
}
