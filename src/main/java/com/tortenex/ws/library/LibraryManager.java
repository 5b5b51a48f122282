package com.tortenex.ws.library;

import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.Permission;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Work spanning several calls follows one order: acquireConnection, beginTransaction, then
 * commitTransaction or rollbackTransaction, and finally releaseConnection in a finally block. This
 * ensures the connection is returned even when a step throws a StorageException.
 */
public interface LibraryManager {
	public static final String IMPORT_MARKER = "importmarker";
	public static final String PREVIEW_THUMB = "Tortenex.Preview.Thumb";

	/**
	 * <p>Returns the root folder in the library.</p>
	 *
	 * @return  Root folder.
	 *
	 * @see #acquireConnection()
	 */
	StorageItem getRootItem();

	/**
	 * <p>Acquires a specific database connection that will be held until
	 * {@link #releaseConnection()} is used to release the connection.</p>
	 *
	 * @throws  StorageException if any errors occur while creating a database connection.
	 *
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	void acquireConnection() throws StorageException;

	/**
	 * Each listener is registered together with the list of item types it is given.
	 */
	void addCopyListener(List<StorageItemType> itemTypes, CopyListener listener);
	
	void addMoveListener(List<StorageItemType> itemTypes, MoveListener listener);
	
	void addExportListener(List<StorageItemType> itemTypes, ExportListener listener);
	void addImportListener(List<StorageItemType> itemTypes, ImportListener listener);
	
	void addSaveListener(List<StorageItemType> itemTypes, SaveListener listener);

	/**
	 * <p>Begins a transaction.</p>
	 * <p>This method must be paired with a call to {@link #commitTransaction()} or
	 * {@link #rollbackTransaction()}.</p>
	 *
	 * @throws  StorageException if any errors occur while starting the transaction.
	 *
	 * @see	#acquireConnection()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	void beginTransaction() throws StorageException;

	/**
	 * <p>Commits the active transaction.</p>
	 *
	 * @throws  StorageException if any errors occur while commiting the transaction.
	 *
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	void commitTransaction() throws StorageException;

	/**
	 * <p>Copies a list of items into a target folder, resolving title conflicts
	 * with <tt>conflictResolution</tt>.</p>
	 * 
	 * @return  The copies of the items provided in <tt>sourceIds</tt>.
	 *
	 * @throws  StorageException if the operation was unable to complete
	 *            successfully.
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	List<StorageItem> copyItems(List<Guid> sourceIds, Guid targetFolderId,
			ConflictResolution conflictResolution, EnumSet<Fields> fields, UserPrincipalImpl user) throws StorageException;

    /**
     * Deletes the items.
     *
     * @param itemIds the IDs of items to delete.
     * @param user the user making the request.
     *
     * @throws StorageException if the operation fails.
     */
    public void deleteItems(List<Guid> itemIds, UserPrincipalImpl user) throws StorageException;

    /**
     * Deletes the items.
     *
     * @param itemIds the IDs of items to delete.
     * @param cascade whether to delete dependent items.
     * @param user the user making the request.
     * @param ignoreErrors whether to ignore the items whose permissions disallow delete and produce no error.
     *
     * @throws StorageException if the operation fails.
     */
    public void deleteItems(List<Guid> itemIds, boolean cascade, UserPrincipalImpl user, boolean ignoreErrors) throws StorageException;

	/**
	 * Export a tree of items into an archive.
	 *
	 * @return  The archive identifier.
	 *
	 * @throws  StorageException if the operation fails.
	 */
	Guid exportItem(String titleFilter, Guid rootId, List<StorageItemType> types, boolean recursive, UserPrincipalImpl user, boolean binaryContent) throws StorageException;

    /**
     * Returns the {@link AccessControl} object.
     */
    public AccessControl getAccessControl();

    /**
     * @return  The path of the specified item.
     * @throws  StorageException if any errors occur while loading
     *            the item.
     */
    public String guidToPath(Guid itemId) throws StorageException;

    /**
     * Imports items from an archive into storage (to the specified library folder).
     * 
     * @param rootId The id of the library folder to import the item(s) to.
     *
	 * @throws  StorageException if the operation fails.
	 *
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	Guid importItem(String titleFilter, Guid rootId, List<StorageItemType> types, ConflictResolution conflictResolution, boolean saveAsDrafts, boolean includeDependencies, UserPrincipalImpl user, boolean binaryContent) throws StorageException;

	boolean itemExists(Guid id) throws StorageException;

	/**
	 * <p>Returns all items with at least one unsatisfied dependency.</p>
	 *
	 * @return  A map of unsatisfied dependencies where the key is the ID of the
	 * 				dependent library item, and the value is a set of all required
	 * 				library items needed to satisfy the key's dependencies.
	 *
	 * @throws  StorageException if any errors occur while loading the items.
	 */
	Map<Guid, Set<RequiredItem>> listAllUnsatisfiedDependencies() throws StorageException;

	/**
	 * <p>Returns the children of a folder.</p>
	 *
	 * @throws  StorageException if any errors occur while loading the
	 *            items.
	 */
	List<StorageItem> listChildren(Guid folderId, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl principal) throws StorageException;
    /**
     * Same query as the four-argument form, plus the recursive flag. Only this overload lets the
     * caller set it.
     */
    public List<StorageItem> listChildren(Guid folderId, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl owner, boolean recursive) throws StorageException;

	/**
	 * @return  A map where the key is an {@link Guid ID} of an input library
	 *            item, and the value is the set of items it requires.
	 *
	 * @throws  StorageException if any errors occur while loading the
	 *            input items.
	 *
	 * @see #listDependentItems(List, List, EnumSet, TortenexPrincipalImpl)
	 */
	Map<Guid, Set<RequiredItem>> listRequiredItems(List<Guid> itemIds, List<StorageItemType> types) throws StorageException;
	Map<Guid, List<StorageItem>> listDependentItems(List<Guid> itemIds, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl owner) throws StorageException;

	Map<Guid, Guid> listRemappedDependencies(Guid itemId, TortenexPrincipalImpl owner) throws StorageException;

	/**
	 * <p>Returns a collection of logs from imports and exports previously made.</p>
	 */
	List<String> listImportExportLog(Guid folderId, UserPrincipalImpl user) throws StorageException;

	ListDirectoryResponse listServerDirectory(String directoryName, UserPrincipalImpl user) throws StorageException;

	List<StorageItemType> listVisibleTypes(String capability) ;

	/**
	 * <p>Loads the content of a library item.</p>
	 *
	 * @return  The content of the item.
	 *
	 * @throws  StorageException if any errors occur while loading the
	 *            content.
	 */
	Attachment loadContent(Guid itemId, TortenexPrincipalImpl principal) throws StorageException;

	/**
	 * Results are keyed by StorageItem, so looking up a value depends on how StorageItem defines
	 * equals and hashCode.
	 */
	Map<StorageItem, Attachment> loadContents(List<StorageItem> items, TortenexPrincipalImpl owner) throws StorageException;

	/**
	 * <p>Loads the library item with the given ID.</p>
	 *
	 * @return  The loaded item.
	 *
	 * @throws  StorageException if any errors occur while loading the
	 *            item.
	 */
	StorageItem loadItem(Guid itemId, EnumSet<Fields> filteringFields, TortenexPrincipalImpl owner) throws StorageException;

	/**
	 * Batch form of loadItem. The parameter named id holds a list of IDs.
	 */
	List<StorageItem> loadItems(List<Guid> id, EnumSet<Fields> filteringFields, TortenexPrincipalImpl owner) throws StorageException;
	List<StorageItem> loadAncestors(Guid itemId, EnumSet<Fields> filteringFields, TortenexPrincipalImpl owner) throws StorageException ;

	/**
	 * <p>Returns the items required by the given item.</p>
	 *
	 * @return  The items that are required by the input item.
	 * @throws  StorageException if any errors occur while loading the
	 *            items.
	 */
	List<StorageItem> loadRequiredItems(Guid dependentItemId, List<StorageItemType> requiredTypes, EnumSet<Fields> filteringDetails, TortenexPrincipalImpl owner) throws StorageException;
	StorageItemType loadType(String name) throws StorageException;

    void markAsImported(Guid entryId, Guid importId) throws StorageException;

	/**
     * <p>Moves a collection of items into a target folder.</p>
	 *
	 * @return The items that were moved.
	 * 
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	List<StorageItem> moveItems(List<Guid> sourceIds, Guid targetFolderId,
			ConflictResolution conflictResolution, EnumSet<Fields> fields, UserPrincipalImpl user) throws StorageException;

	boolean hasAccess(TortenexPrincipalImpl user, Guid itemId, Permission permission) throws StorageException;
	/**
	 * Two forms exist; only the four-argument one exposes createFolders.
	 */
	Guid pathToGuid(String ldapFolderPath, StorageItemType lastElementItemType, TortenexPrincipalImpl owner) throws StorageException;
	Guid pathToGuid(String path, StorageItemType lastElementItemType, TortenexPrincipalImpl owner, boolean createFolders) throws StorageException;
	/**
	 * <p>Releases the database connection acquired by the
	 * {@link #acquireConnection()} method.</p>
	 * <p>This code must be executed in a {@code finally} block to ensure that the
	 * connection is released.</p>
	 *
	 * @see #acquireConnection()
	 */
	void releaseConnection();

	/**
	 * <p>Stores a library item.</p>
	 *
	 * @return an updated copy of the input item
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	StorageItem saveItem(StorageItem item, EnumSet<Requisite> requisites, EnumSet<Fields> fields,
			boolean overwrite, UserPrincipalImpl user) throws StorageException;

    /**
     * Extends the five-argument saveItem with the callValidate and includeDependencies flags.
     * Callers that need either flag must use this overload.
     */
    StorageItem saveItem(StorageItem item, EnumSet<Requisite> requisites,
            EnumSet<Fields> fields, boolean overwrite, UserPrincipalImpl user,
            boolean callValidate, boolean includeDependencies) throws StorageException;

    List<StorageItem> search(SearchParameters parameters,	EnumSet<Fields> filteringDetails, TortenexPrincipalImpl owner) throws StorageException;

	/**
	 * <p>Sets the required library items for an item.</p>
	 */
	Set<RequiredItem> setRequiredItems(Guid dependentItemId, Set<RequiredItem> requiredItemIds) throws StorageException;

	/**
	 * <p>Tries to delete a list of library items.</p>
	 * 
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 * @see #rollbackTransaction()
	 */
	public boolean tryDeleteItems(List<Guid> ids, UserPrincipalImpl securityIds) throws StorageException;

	/**
	 * Two overloads: one takes an owning user, and the other takes an English folder name together
	 * with its translated form.
	 */
	Guid getOrCreateUserFolder(UserPrincipalImpl fromUser, UserPrincipalImpl owner) throws StorageException;
	Guid getOrCreateUserFolder(UserPrincipalImpl fromUser, String folderInEnglish, String folderTranslated) throws StorageException;

	/**
	 * <p>Rolls back the active transaction.</p>
	 *
	 * @throws  StorageException if any errors occur while rolling back the
	 *            transaction.
	 *
	 * @see #acquireConnection()
	 * @see #beginTransaction()
	 * @see #commitTransaction()
	 * @see #releaseConnection()
	 */
	void rollbackTransaction() throws StorageException;

}
