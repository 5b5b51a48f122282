/*
 * Exposes library repository operations (items, folders, permissions, search) as a SOAP web
 * service. Each public method validates its arguments and resolves the acting principal: the
 * authenticated caller, or, in the AsUser variants, a named user after the caller passes an
 * impersonator role check. It then delegates to LibraryManager or AccessControl and converts
 * storage items back to public form through LibraryConversionUtil. Each public method wraps its
 * work in catch blocks that turn StorageException and RuntimeException into
 * LibraryServiceException fault codes through the overloaded handleException methods. All fields
 * are final and set in the constructor, including a snapshot of the publicly visible item types.
 */
package com.tortenex.ws.pub;

import static com.tortenex.ws.pub.ConversionUtil.convert;
import static com.tortenex.ws.pub.ConversionUtil.toPublicFormat;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.library.Fields;
import com.tortenex.ws.library.LibraryManager;
import com.tortenex.ws.library.PropertyName;
import com.tortenex.ws.library.Requisite;
import com.tortenex.ws.library.SearchParameters;
import com.tortenex.ws.library.SortMode;
import com.tortenex.ws.library.StorageException;
import com.tortenex.ws.library.StorageItem;
import com.tortenex.ws.library.StorageItemType;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlEntry;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.jws.WebService;

import org.apache.logging.log4j.Logger;

/** Implementation of {@link LibraryService}. */
@WebService(endpointInterface = "com.tortenex.ws.pub.LibraryService", targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd", serviceName = "LibraryService", portName = "LibraryServicePort")
public class LibraryServiceImpl implements LibraryService {

	/** We consider item types listed as visible by this namespace to be part of the external interface to the Tortenex repository. */
	private static final String SERVER_PUBLIC_API = "server.public-api";

	/** Log4j logger for this class. */
	private static final Logger s_log = LogManager.getLogger(LibraryServiceImpl.class.getName());


	/**
	 * Read by getUser to resolve impersonated users, and also handed to the conversion helper at
	 * construction.
	 */
	private final UserDirectoryImpl m_userDirectory;
	/**
	 * Consulted only by checkImpersonatorPrivileges to decide whether the caller may act as
	 * another user.
	 */
	private final RoleManager m_roleManager;
	private final LibraryManager m_libraryManager;
	/**
	 * Taken from the library manager at construction; all permission reads and writes go through
	 * it.
	 */
	private final AccessControl m_accessControl;
	private final LibraryConversionUtil m_util;
	/**
	 * Item types visible under the public-api namespace, copied once in the constructor. Child
	 * listings and getItemTypes use this set, so a type made visible after construction is not
	 * reflected until a new instance is built.
	 */
	private final HashSet<StorageItemType> m_visibleTypes;


	/**
	 * Creates a new instance of this class.
	 *
	 * @param libraryManager the library manager to use
	 * @param roleManager the role manager to use
	 * @param userDirectory the user directory to use
	 */
	public LibraryServiceImpl(final LibraryManager libraryManager, final RoleManager roleManager, final UserDirectoryImpl userDirectory) {
		m_libraryManager = libraryManager;
		m_roleManager = roleManager;
		m_userDirectory = userDirectory;
		// Needs m_libraryManager assigned first, which the preceding lines ensure.
		m_accessControl = m_libraryManager.getAccessControl();
		m_util = new LibraryConversionUtil(userDirectory);
		// Copied into a HashSet so later changes to the manager's returned collection do not alter
		// this snapshot.
		m_visibleTypes = new HashSet<StorageItemType>(m_libraryManager.listVisibleTypes(SERVER_PUBLIC_API));
	}


	@Override
	public void clearPermissions(final Guid itemId, final boolean includeDescendants) throws LibraryServiceException {
		try {
			// Validation runs before any access-control call, so a null or malformed GUID is
			// reported as INVALID_ARGUMENT rather than as a storage fault.
			validateArgumentValidGuid("itemId", itemId);
			m_accessControl.clearAllPermissions(convert(itemId), includeDescendants, getCaller());
		}
		catch (StorageException e) {
			// Kept as two separate catch blocks because handleException is overloaded by exception
			// type; a multi-catch would give e a common supertype that no overload accepts.
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> copyItems(final List<Guid> itemIds, final Guid destinationId, final LibraryConflictResolution conflictResolution) throws LibraryServiceException {
		try {
			// A null list passes this check. Validation of all three arguments happens before the
			// emptiness test, so conflictResolution must be non-null even when there is nothing to
			// copy.
			validateArgumentContainsValidGuids("itemIds", itemIds);
			validateArgumentValidGuid("destinationId", destinationId);
			validateArgumentNotNull("conflictResolution", conflictResolution);

			// An empty request returns an empty list without calling the library manager.
			if (CollectionUtil.isEmpty(itemIds)) {
				s_log.debug("No items to copy given - returning.");
				return Collections.emptyList();
			}

			// getFields asks for DEFAULT and PROPERTIES, so the returned copies carry their
			// properties into the public form.
			List<StorageItem> copiedItems = m_libraryManager.copyItems(convert(itemIds), convert(destinationId), LibraryConversionUtil.conflictResolutionToInternalFormat(conflictResolution), getFields(),
				getCaller());
			return m_util.itemsToPublicFormat(copiedItems);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public LibraryItem createFolder(final String title, final String description, final Guid parentId) throws LibraryServiceException {
		try {
			// The folder type is looked up by label on every call rather than cached.
			StorageItemType type = m_libraryManager.loadType("tortenex.folder");
			// A fresh Guid is generated, the format version is null, the size is 0 and the item is
			// not hidden. A null parentId places the folder under the root through
			// convertParentGuid. Title and description are passed through unchecked.
			StorageItem item = new StorageItem(new com.tortenex.server.util.Guid(), title, description, type, null, convertParentGuid(parentId), 0L, false);
			// The true flag is passed where new items are created (here and in pathToGuidCreate),
			// while the setters that update existing items pass false.
			item = m_libraryManager.saveItem(item, EnumSet.of(Requisite.NONE), getFields(), true, getCaller());

			return m_util.itemToPublicFormat(item);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> getChildItems(final Guid parentId) throws LibraryServiceException {
		try {
			// Only RuntimeException is caught here because doGetChildItems maps storage faults
			// itself.
			validateArgumentValidGuid("parentId", parentId);

			TortenexPrincipalImpl user = getCaller();
			return doGetChildItems(parentId, user);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> getChildItemsAsUser(final Guid parentId, final UserName userName) throws LibraryServiceException {
		try {
			// The privilege check runs before argument validation, so an unprivileged caller gets
			// UNAUTHORIZED even when the arguments are also invalid.
			checkImpersonatorPrivileges();
			validateArgumentValidGuid("parentId", parentId);
			validateArgumentNotNull("userName", userName);

			// The listing then runs as the named user, not as the impersonating caller.
			TortenexPrincipalImpl user = getUser(userName);
			return doGetChildItems(parentId, user);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> getItems(final List<Guid> itemIds) throws LibraryServiceException {
		try {
			// A null or empty list passes through to doGetItems, which returns an empty list.
			validateArgumentContainsValidGuids("itemIds", itemIds);

			TortenexPrincipalImpl user = getCaller();
			return doGetItems(itemIds, user);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> getItemsAsUser(final List<Guid> itemIds, final UserName userName) throws LibraryServiceException {
		try {
			// Same order as getChildItemsAsUser: privilege check first, then arguments, then user
			// lookup.
			checkImpersonatorPrivileges();
			validateArgumentContainsValidGuids("itemIds", itemIds);
			validateArgumentNotNull("userName", userName);
			TortenexPrincipalImpl user = getUser(userName);
			return doGetItems(itemIds, user);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<String> getItemTypes() throws LibraryServiceException {
		try {
			ArrayList<String> result = new ArrayList<String>();
			// HashSet iteration order is unspecified, so the order of the returned labels may
			// differ between instances.
			for (StorageItemType type : m_visibleTypes) {
				result.add(type.getPrefixedLabel());
			}
			return result;
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public AclEntryCollection getPermissions(final Guid itemId) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);

			// Effective permissions are read for the item alone; the caller is not passed to this
			// call.
			List<AccessControlEntry> aces = m_accessControl.getEffectivePermissions(convert(itemId));
			return LibraryConversionUtil.accessControlEntriesToPublicFormat(convert(itemId), aces);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public LibraryItem getRootItem() throws LibraryServiceException {
		try {
			// The root item is fetched without passing the caller.
			return m_util.itemToPublicFormat(m_libraryManager.getRootItem());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public String idToPath(final Guid itemId) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);
			return m_libraryManager.guidToPath(convert(itemId));
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> moveItems(final List<Guid> itemIds, final Guid destinationId, final LibraryConflictResolution conflictResolution) throws LibraryServiceException {
		try {
			// Mirrors copyItems: a null list passes validation, and an empty list returns early
			// after all arguments are checked.
			validateArgumentContainsValidGuids("itemIds", itemIds);
			validateArgumentValidGuid("destinationId", destinationId);
			validateArgumentNotNull("conflictResolution", conflictResolution);

			if (CollectionUtil.isEmpty(itemIds)) {
				s_log.debug("No items to move given - returning.");
				return Collections.emptyList();
			}

			List<StorageItem> movedItems = m_libraryManager.moveItems(convert(itemIds), convert(destinationId), LibraryConversionUtil.conflictResolutionToInternalFormat(conflictResolution), getFields(),
				getCaller());
			return m_util.itemsToPublicFormat(movedItems);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public Guid pathToId(final String path, final String type) throws LibraryServiceException {
		try {
			// The path must be non-empty, have no leading or trailing whitespace and start with
			// "/"; the type label must be non-empty and untrimmed. For example, " /a" and "a/b"
			// are both rejected.
			validateArgumentValidPath("path", path);
			validateArgumentValidTypeLabel("type", type);

			// The label is resolved to a type first, and the internal GUID found for the path is
			// converted to the public format.
			return toPublicFormat(m_libraryManager.pathToGuid(path, m_libraryManager.loadType(type), getCaller()));
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public void removeItems(final List<Guid> itemIds) throws LibraryServiceException {
		try {
			validateArgumentContainsValidGuids("itemIds", itemIds);

			// Returns without touching the manager when nothing is to be removed.
			if (CollectionUtil.isEmpty(itemIds)) {
				s_log.debug("No items to remove given - returning.");
				return;
			}

			List<com.tortenex.server.util.Guid> ids = convert(itemIds);
			// The whole list is checked against the root before deleteItems is called, so a
			// request such as [A, root] fails and A is not deleted either.
			com.tortenex.server.util.Guid rootId = m_libraryManager.getRootItem().getId();
			for (com.tortenex.server.util.Guid id : ids) {
				if (id.equals(rootId)) {
					s_log.debug("Attempt to remove the root item");
					throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The root item cannot be removed.");
				}
			}

			m_libraryManager.deleteItems(ids, getCaller());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> searchItems(final String searchExpression, final Guid location, final int maxResults) throws LibraryServiceException {
		try {
			// Unlike searchItemsAsUser, this variant requires a location, because
			// validateArgumentValidGuid rejects null.
			validateArgumentValidGuid("location", location);

			TortenexPrincipalImpl caller = getCaller();
			return doSearchItems(searchExpression, location, maxResults, caller);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<LibraryItem> searchItemsAsUser(final String searchExpression, final Guid location, final int maxResults, final UserName userName) throws LibraryServiceException {
		try {
			checkImpersonatorPrivileges();
			// A null location is allowed here; doSearchItems then sets no location restriction.
			if (location != null) {
				validateArgumentValidGuid("location", location);
			}
			validateArgumentNotNull("userName", userName);
			TortenexPrincipalImpl user = getUser(userName);
			return doSearchItems(searchExpression, location, maxResults, user);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public void setDescription(final Guid itemId, final String description) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);
			// Only DEFAULT fields are loaded, then a new item is built that copies every
			// constructor field except the description.
			StorageItem item = m_libraryManager.loadItem(convert(itemId), EnumSet.of(Fields.DEFAULT), getCaller());
			item = new StorageItem(item.getId(), item.getTitle(), description, item.getItemType(), item.getFormatVersion(), item.getParentId(), item.getSize(), item.isHidden());

			m_libraryManager.saveItem(item, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.DEFAULT), false, getCaller());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public void setPermissions(final Guid itemId, final AclEntryCollection aclEntryCollection) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);

			// A null aclEntryCollection makes getEntries throw NullPointerException, which is
			// caught below and reported as INTERNAL_ERROR.
			if (CollectionUtil.isEmpty(aclEntryCollection.getEntries())) {
				s_log.debug("No permissions given, clearing any existing permissions instead");
				// An empty entry list clears permissions on this item only (includeDescendants is
				// false) instead of setting an empty list.
				m_accessControl.clearAllPermissions(convert(itemId), false, getCaller());
				return;
			}

			s_log.debug("Setting permissions on item " + itemId);
			// The instance helper converts the entries, with the item id passed along to build the
			// internal entries.
			List<AccessControlEntry> entries = m_util.aclEntryCollectionToInternalFormat(itemId, aclEntryCollection);
			m_accessControl.setPermissions(convert(itemId), entries, getCaller());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public void setProperties(final Guid itemId, final Collection<LibraryProperty> properties) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);

			// The item is loaded with DEFAULT fields only; the converted properties are then set
			// on it and it is saved again.
			StorageItem item = m_libraryManager.loadItem(convert(itemId), EnumSet.of(Fields.DEFAULT), getCaller());
			item.setProperties(LibraryConversionUtil.propertiesToInternalFormat(properties));
			m_libraryManager.saveItem(item, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.DEFAULT), false, getCaller());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public void setTitle(final Guid itemId, final String title) throws LibraryServiceException {
		try {
			validateArgumentValidGuid("itemId", itemId);

			StorageItem item = m_libraryManager.loadItem(convert(itemId), EnumSet.of(Fields.DEFAULT), getCaller());
			// Rebuilds the item with the new title while copying every other constructor field
			// from the loaded item.
			item = new StorageItem(item.getId(), title, item.getDescription(), item.getItemType(), item.getFormatVersion(), item.getParentId(), item.getSize(), item.isHidden());

			m_libraryManager.saveItem(item, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.DEFAULT), false, getCaller());
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	@Override
	public List<String> copyFolders(List<String> folders, String destinationFolder, LibraryConflictResolution conflictResolution) throws LibraryServiceException {
		try {

			// Each source path is resolved as a folder, and its internal GUID is converted to the
			// public type through its string form.
			ArrayList<Guid> items = new ArrayList<Guid>(folders.size());
			StorageItemType dataSourceType = m_libraryManager.loadType("tortenex.folder");
			for (String folder : folders) {
				com.tortenex.server.util.Guid guid = m_libraryManager.pathToGuid(folder, dataSourceType, getCaller());
				items.add(new Guid(guid.toString()));
			}
			// The destination folder chain is created if it does not exist yet.
			Guid destGuid = new Guid(pathToGuidCreate(destinationFolder).toString());
			// Reuses copyItems, so its validation, empty-list handling and exception mapping apply
			// to the copy itself.
			List<LibraryItem> listOfItems = copyItems(items, destGuid, conflictResolution);
			ArrayList<String> listOfFolders = new ArrayList<String>(listOfItems.size());
			for (LibraryItem item : listOfItems) {
				// Maps each copy back to its path, in the order copyItems returned them.
				listOfFolders.add(guidToPath(item.getId()));
			}
			return listOfFolders;
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	/**
	 * Converts through the string form without validation, so it expects ids that came from the
	 * manager.
	 */
	private String guidToPath(Guid item) throws StorageException {
		return m_libraryManager.guidToPath(new com.tortenex.server.util.Guid(item.toString()));
	}


	/**
	 * Get the GUID from a folder path. If some folders in the path does not exists the application will create the needed folders and return
	 * the last folder's (the one specified in the path) Guid
	 * 
	 * @param destination the path to the folder
	 * @return A Guid for the last folder in the list.
	 * @throws LibraryServiceException if path is illegal or something in the library goes wrong
	 */
	private com.tortenex.server.util.Guid pathToGuidCreate(String destination) throws LibraryServiceException {
		try {

			StorageItemType folderType = m_libraryManager.loadType("tortenex.folder");
			// The full path is tried first; when it already resolves to a valid GUID nothing is
			// created.
			com.tortenex.server.util.Guid itemGuid = m_libraryManager.pathToGuid(destination, folderType, getCaller());
			// Parent used when no ancestor of the path exists, so the whole chain is then created
			// under the root.
			com.tortenex.server.util.Guid parentId = m_libraryManager.getRootItem().getId();

			if (itemGuid != null && com.tortenex.server.util.Guid.isGuid(itemGuid.toString())) {
				return itemGuid;
			}
			EnumSet<Requisite> requisites = EnumSet.of(Requisite.NONE);
			EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);

			// Cumulative paths deepest first, e.g. "/A/B/C" gives ["/A/B/C", "/A/B", "/A"].
			ArrayList<String> listOfPaths = createListOfPaths(destination);

			// The default index size-1 means every level is created, starting with the shallowest.
			int startCreateIndex = listOfPaths.size() - 1;
			// Starts at 1 because index 0, the full path, was already checked above. For "/A/B/C"
			// where only "/A" exists, the loop stops at i=2, sets parentId to A and
			// startCreateIndex to 1, so "/A/B" and then "/A/B/C" are created.
			for (int i = 1; i < listOfPaths.size(); i++) {
				itemGuid = m_libraryManager.pathToGuid(listOfPaths.get(i), folderType, getCaller());
				if (itemGuid != null && com.tortenex.server.util.Guid.isGuid(itemGuid.toString())) {
					// Deepest existing folder found; create the rest below it
					parentId = itemGuid;
					startCreateIndex = i - 1;
					break;
				}
			}
			// Walks from shallow to deep so that each new folder becomes the parent of the next.
			// For a path with no name elements such as "/", the list is empty, the loop does not
			// run and the root id is returned.
			for (int i = startCreateIndex; i >= 0; i--) {
				com.tortenex.server.util.Guid newId = new com.tortenex.server.util.Guid();
				// The title is the last name element of the cumulative path, e.g. "B" for "/A/B".
				String title = new File(listOfPaths.get(i)).getName();
				StorageItem newItemToSave = new StorageItem(newId, title, folderType, parentId);
				m_libraryManager.saveItem(newItemToSave, requisites, fieldsSet, true, getCaller());
				// Uses the id generated for the new item; the item returned by saveItem is
				// ignored.
				parentId = newItemToSave.getId();
			}

			// After the loop this holds the deepest folder, which is the one the full path names.
			return parentId;

		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	/**
	 * Convert a folder path to a list of the cumulative paths of its folders
	 * 
	 * @param destination the folder path to convert
	 * @return a ArrayList<String> with the folder paths in reversed order, deepest first.
	 */
	private ArrayList<String> createListOfPaths(String destination) {
		// create a list of the path creating new string each time
		// Something like
		// "/Folder1", "/Folder1/Folder2", "/Folder1/Folder2/MyFolder"
		// we then need to iterate the list in reverse
		ArrayList<String> listOfPaths = new ArrayList<String>();

		// Path iteration yields only the name elements, without the root, so the leading "/" is
		// added back for the first entry. A relative input such as "A/B" therefore yields the same
		// paths as "/A/B".
		Iterator<Path> pathIterator = new File(destination).toPath().iterator();
		int j = 0;
		while (pathIterator.hasNext()) {
			if (j == 0) {
				listOfPaths.add("/" + pathIterator.next().toString());
			}
			else {
				// Each entry extends the previous one by one element, e.g. "/A" then "/A/B".
				listOfPaths.add(listOfPaths.get(j - 1) + "/" + pathIterator.next().toString());
			}
			j++;
		}
		// Reversed so that pathToGuidCreate can search from the deepest path upward.
		Collections.reverse(listOfPaths);
		return listOfPaths;
	}


	/**
	 * @param parentId the Guid to convert, or null for the root item
	 * @return a StorageItem Guid from the SOAP Guid.
	 */
	private com.tortenex.server.util.Guid convertParentGuid(final Guid parentId) throws LibraryServiceException {
		// Only a non-null parent is validated; null means the root item.
		if (parentId == null) {
			return m_libraryManager.getRootItem().getId();
		}
		else {
			validateArgumentValidGuid("parentId", parentId);
			return convert(parentId);
		}
	}


	private void checkImpersonatorPrivileges() throws LibraryServiceException {
		final UserPrincipalImpl impersonator = RequestContext.getAuthenticatedPrincipal();
		// A missing principal yields UNAUTHORIZED here, whereas getCaller reports the same
		// situation as INTERNAL_ERROR.
		if (impersonator == null) {
			s_log.error("No authenticated principal found. This service should require authentication.");
			throw new LibraryServiceException(LibraryFault.UNAUTHORIZED);
		}

		// Authentication alone is not enough; the role manager must also grant the impersonator
		// role.
		if (!m_roleManager.isImpersonator(impersonator)) {
			s_log.warn(new StringBuilder().append("User principal ").append(impersonator).append(" does not have sufficient ").append("privileges to impersonate another user.").toString());
			throw new LibraryServiceException(LibraryFault.UNAUTHORIZED);
		}
	}


	private List<LibraryItem> doGetChildItems(final Guid parentId, final TortenexPrincipalImpl user) throws LibraryServiceException {
		try {
			// The visible-type snapshot is copied into a new list for each call, so the manager
			// cannot modify the shared set.
			List<StorageItem> libraryItems = m_libraryManager.listChildren(convert(parentId), new ArrayList<StorageItemType>(m_visibleTypes), getFields(), user, false);
			return m_util.itemsToPublicFormat(libraryItems);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
	}


	private List<LibraryItem> doGetItems(final List<Guid> itemIds, final TortenexPrincipalImpl user) throws LibraryServiceException {
		try {
			// Null or empty input returns an empty list without a storage call.
			if (CollectionUtil.isEmpty(itemIds)) {
				s_log.debug("No items to get given - returning.");
				return Collections.emptyList();
			}

			List<StorageItem> storageItems = m_libraryManager.loadItems(convert(itemIds), getFields(), user);
			return m_util.itemsToPublicFormat(storageItems);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
	}


	private List<LibraryItem> doSearchItems(final String searchExpression, final Guid location, final int maxResults, final TortenexPrincipalImpl user) throws LibraryServiceException {
		try {

			SearchParameters parameters = new SearchParameters();
			// An empty or null expression leaves the expression unset instead of passing an empty
			// one.
			if (!StringUtil.isEmpty(searchExpression)) {
				parameters.setExpression(searchExpression);
			}
			// Hidden items are always excluded from search results.
			parameters.setIncludeHiddenItems(false);
			if (location != null) {
				// A single location is wrapped in a one-element set.
				HashSet<com.tortenex.server.util.Guid> locations = new HashSet<com.tortenex.server.util.Guid>();
				locations.add(convert(location));
				parameters.setLocations(locations);
			}

			// A positive limit also fixes the ordering, ascending by title; for example,
			// maxResults=10 returns at most 10 items sorted by title. Zero or a negative value
			// such as -5 passes 0 and sets no ordering.
			if (maxResults > 0) {
				parameters.setMaximumNumberOfResults(maxResults);
				parameters.setOrderBy(PropertyName.TITLE);
				parameters.setSortMode(SortMode.ASC);
			}
			else {
				parameters.setMaximumNumberOfResults(0);
			}
			List<StorageItem> storageItems = m_libraryManager.search(parameters, getFields(), user);
			return m_util.itemsToPublicFormat(storageItems);
		}
		catch (StorageException e) {
			throw handleException(e);
		}
		catch (RuntimeException e) {
			throw handleException(e);
		}
	}


	/**
	 * @return the authenticated user principal
	 * @throws LibraryServiceException if no such user principal exists
	 */
	private UserPrincipalImpl getCaller() throws LibraryServiceException {
		// Reads the same request-scoped principal as checkImpersonatorPrivileges.
		UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
		if (user == null) {
			s_log.error("No authenticated principal found. This service should require authentication.");
			throw new LibraryServiceException(LibraryFault.INTERNAL_ERROR);
		}
		return user;
	}


	/**
	 * @param userName the name of the user to get
	 * @return the user with the specified name
	 * @throws LibraryServiceException if no such user exists or the user directory fails
	 */
	private TortenexPrincipalImpl getUser(final UserName userName) throws LibraryServiceException {
		try {
			// Looks the user up by both name and domain; a null result becomes INVALID_ARGUMENT
			// with the formatted name in the message.
			TortenexPrincipalImpl user = m_userDirectory.getUserPrincipal(userName.getName(), userName.getDomainName());
			if (user == null) {
				String formattedName = LdapDomainName.formatIgnoringInternalDomain(userName.getName(), userName.getDomainName());
				throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, String.format("No user principal with the name %s exists.", formattedName));
			}
			else {
				return user;
			}
		}
		catch (DirectoryException e) {
			throw handleException(e);
		}
	}


	private LibraryServiceException handleException(final DirectoryException e) {
		// The full exception is logged, but the client receives only INTERNAL_ERROR with no
		// details.
		s_log.error("A exception occurred.", e);
		return new LibraryServiceException(LibraryFault.INTERNAL_ERROR);
	}


	private LibraryServiceException handleException(final RuntimeException e) {
		// Any unexpected runtime failure, including a null dereference, reaches the client only as
		// INTERNAL_ERROR.
		s_log.error("A runtime exception occurred.", e);
		return new LibraryServiceException(LibraryFault.INTERNAL_ERROR);
	}


	/**
	 * Works in two passes: the first picks the log level for the fault, and the second picks the
	 * client-facing fault code.
	 */
	private LibraryServiceException handleException(final StorageException exception) {
		LibraryServiceException le = null;
		StorageException.Fault fault = exception.getFault();

		/*
		 * In most cases, we simply log the exception and return a more generic error message to shield the internals of our system from
		 * the client. However, some exceptions provide such descriptive information that are of value for the client application.
		 */
		switch (fault) {
			case INVALID_SEARCH_EXPRESSION:
			case INSUFFICIENT_ACCESS:
			case ITEM_DOES_NOT_EXIST:
			case ITEM_ALREADY_EXISTS:
			case MAXIMUM_FOLDER_DEPTH_EXCEEDED:
			case CONNECTION_TIMEOUT:
			case ILLEGAL_TYPE:
				// Expected faults are logged only at debug level, and only when debug logging is
				// enabled. ILLEGAL_ARGUMENT is not in this list, so it is logged as an error even
				// though it can map to INVALID_ARGUMENT.
				if (s_log.isDebugEnabled()) {
					s_log.debug("An exception occurred.", exception);
				}
				break;

			default:
				s_log.error("An exception occurred.", exception);
		}

		if (fault == StorageException.Fault.ITEM_DOES_NOT_EXIST) {
			le = new LibraryServiceException(LibraryFault.NO_SUCH_ITEM);
		}
		else if (fault == StorageException.Fault.ITEM_ALREADY_EXISTS) {
			le = new LibraryServiceException(LibraryFault.ITEM_ALREADY_EXISTS);
		}
		else if (fault == StorageException.Fault.INSUFFICIENT_ACCESS) {
			le = new LibraryServiceException(LibraryFault.UNAUTHORIZED);
		}
		else if (fault == StorageException.Fault.ILLEGAL_ARGUMENT) {
			// The storage exception's arguments become the client message. For example,
			// ILLEGAL_ARGUMENT with arguments maps to INVALID_ARGUMENT, and without arguments it
			// maps to INTERNAL_ERROR.
			if (exception.getArguments().length > 0) {
				le = new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, exception.getArguments());
			}
			else {
				s_log.debug("No arguments provided with the ILLEGAL_ARGUMENT exception - returning INTERNAL_ERROR instead");
				le = new LibraryServiceException(LibraryFault.INTERNAL_ERROR);
			}
		}
		else if (fault == StorageException.Fault.INVALID_SEARCH_EXPRESSION) {
			le = new LibraryServiceException(LibraryFault.INVALID_SEARCH_EXPRESSION);
		}
		else if (fault == StorageException.Fault.MAXIMUM_FOLDER_DEPTH_EXCEEDED) {
			le = new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "Maximum folder depth exceeded. Maximum allowed is 100 (including the root).");
		}
		else if (fault == StorageException.Fault.CONNECTION_TIMEOUT) {
			// Timeouts map to TRANSIENT_ERROR.
			le = new LibraryServiceException(LibraryFault.TRANSIENT_ERROR, "Database connection timeout");
		}
		else {
			// Any other fault, listed or not, is reported as INTERNAL_ERROR.
			le = new LibraryServiceException(LibraryFault.INTERNAL_ERROR);
		}
		return le;
	}


	private static EnumSet<Fields> getFields() {
		// A new set is built on every call, so callers never share one mutable instance.
		return EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES);
	}


	private static void validateArgumentNotNull(final String argumentName, final Object value) throws LibraryServiceException {
		if (value == null) {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument cannot be null.");
		}
	}


	private static void validateArgumentNotNullOrEmptyString(final String argumentName, final String value) throws LibraryServiceException {
		if (StringUtil.isEmpty(value)) {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument cannot be null or an empty string.");
		}
	}


	private static void validateArgumentValidPath(final String argumentName, final String value) throws LibraryServiceException {
		validateArgumentNotNullOrEmptyString(argumentName, value);
		// Rejects values that differ from their trimmed form, e.g. "/a " or " /a".
		if (!value.trim().equals(value)) {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument must not start or end with whitespace");
		}
		// The preceding non-empty check guarantees that index 0 exists.
		if (value.charAt(0) != '/') {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument must start with a /");
		}
	}


	private static void validateArgumentValidTypeLabel(final String argumentName, final String value) throws LibraryServiceException {
		validateArgumentNotNullOrEmptyString(argumentName, value);
		if (!value.trim().equals(value)) {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument must not start or end with whitespace");
		}
	}


	private static void validateArgumentValidGuid(final String argumentName, final Guid value) throws LibraryServiceException {
		validateArgumentNotNull(argumentName, value);
		// Validity is judged on the string form of the public Guid.
		if (!com.tortenex.server.util.Guid.isGuid(value.toString())) {
			throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " is an invalid GUID");
		}
	}


	private static void validateArgumentContainsValidGuids(final String argumentName, final List<Guid> value) throws LibraryServiceException {
		// A null list is accepted here, and callers treat it as empty. A null element inside the
		// list makes toString throw NullPointerException, which the calling method reports as
		// INTERNAL_ERROR.
		if (value == null) {
			return;
		}
		for (Guid guid : value) {
			if (!com.tortenex.server.util.Guid.isGuid(guid.toString())) {
				throw new LibraryServiceException(LibraryFault.INVALID_ARGUMENT, "The " + argumentName + " argument contains an invalid GUID");
			}
		}
	}
}
