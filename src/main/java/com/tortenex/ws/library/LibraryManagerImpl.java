package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.library.ItemLocks;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.StorageException.Fault;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Implementation of the LibraryManager.
 */
final class LibraryManagerImpl extends AbstractInitializable implements LibraryManager {

    /**
     * Access entries go to their own named logger, so they can be routed separately from the class
     * log in s_log.
     */
    private static final String ACCESS_LOG = "com.tortenex.ws.library.ACCESS";
    private static final Logger s_accessLog = LogManager.getLogger(ACCESS_LOG);
    private static final String CLASS = LibraryManagerImpl.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

    /**
     * Upper bound on import and export jobs running at once. It is both the pool's maximum size
     * and the limit checked before a job is submitted.
     */
    private static final int DEFAULT_MAX_NUMBER_OF_IMPEX_THREADS = 3;
    private static final String MAX_NUMBER_OF_IMPEX_EXCEEDED = "Maxium number of concurrent import or export jobs exceeded, "
            + "please wait for the running jobs to finish. (Max jobs: %s)";

    // Home folders are disabled
    private final boolean homeFoldersEnabled = false;
    private static final String USERS_FOLDER = "/users";
    private final Guid usersFolderId;

    private final StorageItemType folderType;

    private final ItemLocks<String> attachmentConcurrencyLock;
    private final ConfigurationProperties m_configurationProperties;
    private final PoolingDataSource m_dataSource;
    private final Persister m_persister;
    private final AccessControl m_acl;

    private final UserDirectoryImpl m_userDirectory;
    private final LicenseManager m_licenseManager;

    private final boolean m_contentCachingEnabled;
    private final int m_maxNumberOfImpexThreads;
    private final boolean m_updateAccessed;

    private final GroupPrincipalImpl m_libraryAdministrator;

    /**
     * Writes "Metadata loaded" for every item, and also "Content loaded" for items whose CONTENT
     * field is set, so a content read always gives two entries.
     */
    private static void accessLogLoaded(final List<StorageItem> result) {
        for (StorageItem resultItem : result) {
            accessLog(resultItem, "Metadata loaded");
            if (resultItem.isSet(Fields.CONTENT)) {
                accessLog(resultItem, "Content loaded");
            }
        }
    }

    /**
     * Writes one semicolon-separated line: action;title;labelPrefix.label;size;id. For example,
     * "Item deleted;Reports;tortenex.folder;0;" followed by the item id. Nothing is built unless
     * INFO is enabled for the access logger.
     */
    private static void accessLog(final StorageItem item, final String action) {
        if (s_accessLog.isInfoEnabled()) {
            try {
                StringBuilder message = new StringBuilder(200);
                message.append(action);
                message.append(';');
                message.append(item.getTitle());
                message.append(';');
                message.append(item.getItemType().getLabelPrefix());
                message.append('.');
                message.append(item.getItemType().getLabel());
                message.append(';');
                message.append(item.getSize());
                message.append(';');
                message.append(item.getId());
                s_accessLog.info(message.toString());
            } catch (Exception ex) {
                s_log.debug("Ignoring the following exception while logging.", ex);
            }
        }
    }

    /**
     * Union of every type any import listener has registered for. It only grows, and it is handed
     * to each ImportManager.
     */
    private final CopyOnWriteArraySet<StorageItemType> m_importListenerTypes = new CopyOnWriteArraySet<StorageItemType>();
    /**
     * One entry per listener. Registering the same listener again replaces its type list.
     */
    private final ConcurrentHashMap<ImportListener, List<StorageItemType>> m_importListeners =
        new ConcurrentHashMap<ImportListener, List<StorageItemType>>();

    /**
     * Keyed the other way round from the other listener maps: for each type, the export listeners
     * registered for it.
     */
    private final ConcurrentHashMap<StorageItemType, List<ExportListener>> m_exportListeners =
        new ConcurrentHashMap<StorageItemType, List<ExportListener>>();

    private final ConcurrentHashMap<CopyListener, List<StorageItemType>> m_copyListeners =
        new ConcurrentHashMap<CopyListener, List<StorageItemType>>();

    private final ConcurrentHashMap<MoveListener, List<StorageItemType>> m_moveListeners =
        new ConcurrentHashMap<MoveListener, List<StorageItemType>>();

    private final ConcurrentHashMap<SaveListener, List<StorageItemType>> m_saveListeners =
        new ConcurrentHashMap<SaveListener, List<StorageItemType>>();

    private final ThreadPoolExecutor m_executor;
    /**
     * Application name to the item types visible to it. Filled once in initImpl.
     */
    private final ConcurrentHashMap<String, List<StorageItemType>> m_visibleTypesMap =
        new ConcurrentHashMap<String, List<StorageItemType>>();
    /**
     * Types that cannot be created without content. Filled in initImpl from the
     * "server.must_have_content" entry.
     */
    private final CopyOnWriteArraySet<StorageItemType> m_mustHaveContent = new CopyOnWriteArraySet<StorageItemType>();
    /**
     * Both path caches are null when disabled by configuration, and every use checks for null
     * first.
     */
    private final ItemCache<String, ?, Guid> m_pathToGuidCache;
    private final ItemCache<Guid, ?, String> m_guidToPathCache;

    /** Keeps track of if an explicit transaction was started with beginTransaction() */
    private static final ThreadLocal<Boolean> t_explicitTransactionStarted = new ThreadLocal<Boolean>() {
        // Every thread starts as FALSE. remove() later resets a thread to this value rather than
        // leaving it unset.
        @Override
        protected synchronized Boolean initialValue() {
            return (Boolean.FALSE);
        }
    };

    /**
     * Create a new LibraryManager, with the given configuration properties, connecting to the DataSource obtained via
     * the dataSourceManager, using the persister and the UserDirectoryImpl.
     * 
     * @param configurationProperties
     *            the configuration properties
     * @param dataSourceManager
     *            the DataSourceManager to get the data source from
     * @param persister
     *            the persister to use
     * @param userDirectory
     *            the user directory to use
     * @throws StorageException
     */
    public LibraryManagerImpl(final ConfigurationProperties configurationProperties,
            final DataSourceManager dataSourceManager,
            final Persister persister,
            final UserDirectoryImpl userDirectory) throws StorageException {

        // The flags and limits below are read once into final fields. Later configuration changes
        // do not affect this instance.
        m_configurationProperties = configurationProperties;
        m_contentCachingEnabled = configurationProperties.getBoolean("library.content-caching-enabled",
            Boolean.valueOf(true));

        m_maxNumberOfImpexThreads = configurationProperties.getInteger("library.max-number-concurrent-imports-and-exports",
            Integer.valueOf(DEFAULT_MAX_NUMBER_OF_IMPEX_THREADS));

        m_updateAccessed = configurationProperties.getBoolean("library.update-accessed-enabled", Boolean.valueOf(true));
        if (!m_updateAccessed) {
            s_log.info("The updating of the 'last accessed' timestamp on library items is disabled");
        }

        // No core threads and a SynchronousQueue: jobs are never queued, each job needs a free
        // thread, and idle threads end after one second. The configured maximum must be at least
        // 1, or this constructor throws IllegalArgumentException. Once that many threads are busy,
        // execute() rejects further jobs.
        m_executor =
            new ThreadPoolExecutor(0, m_maxNumberOfImpexThreads, 1L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

        m_dataSource = dataSourceManager.getDataSource();

        m_persister = persister;

        m_userDirectory = userDirectory;

        // The access control manager and the library administrator group come from the persister.
        // They serve all permission checks and the system-level searches run after imports.
        m_acl = persister.getAccessControlManager();
        m_libraryAdministrator = m_acl.getLibraryAdministratorGroup();
        // Needs m_persister, set above, because loadType goes through it.
        folderType = loadType("tortenex.folder");

        // getUsersFolder returns null, so usersFolderId is null.
        usersFolderId = getUsersFolder();

        try {
            // Needs m_dataSource, set above. An initialization failure surfaces as a
            // StorageException with INITIALIZATION_ERROR.
            m_licenseManager = new LicenseManagerFactory(m_dataSource, userDirectory, configurationProperties)
                .createLicenseManager();
        } catch (ServerInitializationException e) {
            throw new StorageException(Fault.INITIALIZATION_ERROR, e);
        }

        // Both caches read the same two expiry keys, each defaulting to 10 seconds, so a mapping
        // lives at most that long unless evicted earlier by save, move or delete.
        if (configurationProperties.getBoolean("library.cache.path-to-guid.enabled", Boolean.valueOf(true))) {
            m_pathToGuidCache =
                ItemCacheManager
                    .getInstance()
                    .createItemCache(
                        "pathToGuid",
                        configurationProperties
                            .getInteger("library.cache.path-to-guid.absolute-expiration-time-seconds", Integer.valueOf(10))
                            .intValue(),
                        configurationProperties.getInteger("library.cache.path-to-guid.idle-expiration-time-seconds",
                            Integer.valueOf(10)).intValue(), false, null);

            m_guidToPathCache =
                ItemCacheManager
                    .getInstance()
                    .createItemCache(
                        "guidToPath",
                        configurationProperties
                            .getInteger("library.cache.path-to-guid.absolute-expiration-time-seconds", Integer.valueOf(10))
                            .intValue(),
                        configurationProperties.getInteger("library.cache.path-to-guid.idle-expiration-time-seconds",
                            Integer.valueOf(10)).intValue(), false, null);
        } else {
            m_pathToGuidCache = null;
            m_guidToPathCache = null;
        }

        // When enabled, content for one cache key is loaded by one thread at a time. Null turns
        // that serialization off in loadContent.
        if (configurationProperties.getBoolean("library.attachment-cache.limit-concurrency", Boolean.valueOf(true))) {
            attachmentConcurrencyLock = new ItemLocks<String>();
        } else {
            attachmentConcurrencyLock = null;
        }
    }

    @Override
    public StorageItem getRootItem() {
        return m_persister.getRoot();
    }

    /**
     * Registers a listener for post copy calls.
     * 
     * @param types
     *            the item types to listen for
     * @param listener
     *            the listener
     */
    @Override
    public void addCopyListener(List<StorageItemType> types, CopyListener listener) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "addCopyListener(List<StorageItemType> types, CopyListener listener)", types,
                listener);
        }
        // Null or empty means every type the persister returns at registration.
        if ((types == null) || (types.size() == 0)) {
            types = m_persister.getAllTypes();
        }

        // Replaces any earlier registration of the same listener.
        m_copyListeners.put(listener, types);
    }

    /**
     * Registers an export listener.
     * 
     * @param types
     *            the item types to listen for
     * @param listener
     *            the listener
     */
    @Override
    public void addExportListener(List<StorageItemType> types, ExportListener listener) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "addExportListener(List<StorageItemType> types, ExportListener listener)", types, listener);
        }
        if ((types == null) || (types.size() == 0)) {
            types = m_persister.getAllTypes();
        }
        // Each type keeps its own list, so registering a listener twice adds it twice.
        for (StorageItemType type : types) {
            List<ExportListener> listeners = m_exportListeners.get(type);
            if (listeners == null) {
                List<ExportListener> newListeners = new ArrayList<ExportListener>();
                // putIfAbsent settles a race between two registrations for a new type: the loser
                // adds to the list the winner stored.
                listeners = m_exportListeners.putIfAbsent(type, newListeners);
                if (listeners == null) {
                    listeners = newListeners;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Registers an import listener.
     * 
     * @param types
     *            the item types to listen for
     * @param listener
     *            the listener
     */
    @Override
    public void addImportListener(List<StorageItemType> types, ImportListener listener) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "addImportListener(List<StorageItemType> types, ImportListener listener)", types, listener);
        }
        if ((types == null) || (types.size() == 0)) {
            types = m_persister.getAllTypes();
        }

        // Types are only ever added to this set, even if a listener is registered again with fewer
        // types.
        m_importListenerTypes.addAll(types);
        m_importListeners.put(listener, types);
    }

    /**
     * Registers a listener for post save calls.
     * 
     * @param types
     *            the item types to listen for
     * @param listener
     *            the listener
     */
    @Override
    public void addSaveListener(List<StorageItemType> types, SaveListener listener) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "addSaveListener(List<StorageItemType> types, SaveListener listener)",
                types, listener);
        }
        if ((types == null) || (types.size() == 0)) {
            types = m_persister.getAllTypes();
        }

        m_saveListeners.put(listener, types);
    }

    /**
     * Copies the items to the destination folder using the conflict resolution.
     * 
     * @param items
     *            the items
     * @param destination
     *            the destination folder
     * @param conflictResolution
     *            the conflict resolution
     * @param fields
     *            the fields you want the list of new items to contain fields for
     * @param caller
     *            the caller
     * @return the list of new items
     * @throws StorageException
     */
    @Override
    public List<StorageItem> copyItems(final List<Guid> items,
            final Guid destination,
            final ConflictResolution conflictResolution,
            final EnumSet<Fields> fields,
            final UserPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "copyItems(List<Guid> items, Guid destination, ConflictResolution conflictResolution, EnumSet<Fields> fields, UserPrincipalImpl caller)",
                    items, destination, conflictResolution, fields, caller);
        }
        if (items == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be null.");
        }
        if (destination == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The destination cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (items.isEmpty()) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be empty.");
        }
        Connection con = null;
        try {
            // The set drops duplicate ids, so an item listed twice is copied once. Copies come
            // back in the set's iteration order, not the input order.
            HashSet<Guid> toCopy = new HashSet<Guid>();
            toCopy.addAll(items);
            con = getConnection();
            StorageItem destinationItem = m_persister.loadItem(con, destination);
            // The destination must be a container type.
            if (!destinationItem.getItemType().isContainer()) {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The destination must be a folder");
            }
            for (Guid item : toCopy) {
                // Refuses to copy an item into itself or into its own subtree, which would place
                // the copy inside what is being copied.
                if (m_persister.isAncestor(con, item, destination)) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Trying to copy '" + m_persister.guidToPath(con, item)
                        + "' to sub-folder '" + m_persister.guidToPath(con, destination) + "'");
                }

                // With KEEP_NEW in the source's own folder, the copy would replace the original,
                // so this is refused before anything is written. Every item is loaded here, so a
                // missing id fails the whole call.
                if (m_persister.loadItem(con, item).getParentId().equals(destination)
                    && conflictResolution.equals(ConflictResolution.KEEP_NEW)) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Cannot copy '"
                        + m_persister.guidToPath(con, item) + "' to the same folder '"
                        + m_persister.guidToPath(con, destination)
                        + "' with conflict resolution \"replace existing\" (item cannot be replaced by itself).");
                }
            }
            // Copy listeners are handed to the persister rather than called here.
            Map<Guid, Guid> copiedItems =
                m_persister.copyItems(con, toCopy, destination, conflictResolution, m_copyListeners, caller);
            // Items the persister did not copy have no entry in the map and are left out of the
            // result.
            ArrayList<Guid> copies = new ArrayList<Guid>();
            for (Guid item : toCopy) {
                if (copiedItems.containsKey(item)) {
                    copies.add(copiedItems.get(item));
                }
            }

            // Permissions are not verified on the loaded copies.
            List<StorageItem> result = loadItems(con, copies, fields, caller, false, false);

            // Commit comes before access logging, so entries are written only for committed
            // copies. A failed commit throws, and cleanup rolls back.
            commit(con);

            for (StorageItem copy : result) {
                accessLog(copy, "Item copied");
            }

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Deletes the items.
     * 
     * @param items
     *            the items to delete
     * @param caller
     *            the caller
     * @throws StorageException
     */
    @Override
    public void deleteItems(final List<Guid> items, final UserPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "deleteItems(List<Guid> items, UserPrincipalImpl caller)", items, caller);
        }

        // Dangling references are allowed, permissions are verified, and all ancestors are
        // touched.
        doDeleteItems(items, caller, true, true, true);
    }

    /**
     * Deletes the items.
     * 
     * @param items
     *            the items to delete
     * @param verifyPermissions
     *            verify permissions
     * @param caller
     *            the caller
     * @param touchAllAncestors
     *            touch all ancestors
     * @throws StorageException
     */
    @Override
    public void deleteItems(final List<Guid> items, final boolean verifyPermissions, final UserPrincipalImpl caller,
            final boolean touchAllAncestors) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "deleteItems(List<Guid> items, boolean verifyPermissions, UserPrincipalImpl caller)", items, caller);
        }

        doDeleteItems(items, caller, true, verifyPermissions, touchAllAncestors);
    }

    /**
     * Exports one item to the path, if the item is a folder or a container object all children will be exported as well.
     * 
     * @param path
     *            the export file path
     * @param location
     *            the location in the library (use null if you want to export from the root)
     * @param types
     *            the types of items to export (if not set all types)
     * @param includeAccessRights
     *            also export the access right to the exported items
     * @param caller
     *            the caller
     * @param runAsNewThread
     *            run as a new thread
     * @return the id of the import/export job (used for book keeping)
     * @throws StorageException
     */
    @Override
    public Guid exportItem(final String path,
            final Guid location,
            final List<StorageItemType> types,
            final boolean includeAccessRights,
            final UserPrincipalImpl caller,
            final boolean runAsNewThread) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "exportItem(String path, Guid location, List<StorageItemType> types, boolean includeAccessRights, UserPrincipalImpl caller)",
                    path, location, types, includeAccessRights, caller);
        }

        // Only library administrators may export. This is checked before the job limit.
        if (!m_acl.isLibraryAdministrator(caller)) {
            throw new StorageException(Fault.INSUFFICIENT_ACCESS, "user: " + caller
                + " is not a member of the library administrator group");
        }

        // Gives a readable fault before submitting, since execute() would otherwise reject a job
        // when all threads are busy. The count is a snapshot, so two concurrent calls can both
        // pass.
        if (m_executor.getActiveCount() >= m_maxNumberOfImpexThreads) {
            String msg = String.format(MAX_NUMBER_OF_IMPEX_EXCEEDED, m_maxNumberOfImpexThreads);
            s_log.error(msg);
            throw new StorageException(Fault.INTERNAL_ERROR, msg);
        }

        // retrieveImpexLogThreadSpecificInfo runs on the calling thread. The job applies that
        // state with setImpexLogThreadSpecificInfo on whichever thread runs it.
        ImportManager im = new ImportManager(m_configurationProperties, this, m_persister, m_userDirectory, m_importListenerTypes);
        im.retrieveImpexLogThreadSpecificInfo(s_log);

        // Asynchronous: the job id is returned at once, and failures reach only the impex log and
        // s_log. Synchronous: failures are thrown as StorageException.
        if (runAsNewThread) {
            m_executor.execute(new ExportThread(im, path, location, types, includeAccessRights, caller));
        } else {
            exportItemSynchronous(im, path, location, types, includeAccessRights, caller);

        }
        return im.getID();
    }

    @Override
    public AccessControl getAccessControl() {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "getAccessControl()");
        }
        return m_acl;
    }

    /**
     * Translates the GUID to a path.
     * 
     * @param guid
     *            the guid
     * @return the path for the item
     * @throws StorageException
     */
    @Override
    public String guidToPath(final Guid guid) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "guidToPath(Guid guid)", guid);
        }

        if (guid == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The GUID cannot be null.");
        }

        Connection con = null;
        try {
            con = getConnection();
            return guidToPath(con, guid);
        } finally {
            cleanup(con);
        }
    }

    /**
     * import one item to the path given the conflict resolution mode, if the item is a folder or a container object all
     * children will be imported as well.
     * 
     * @param path
     *            the import file path
     * @param location
     *            the library location to import to
     * @param types
     *            the types of items to import (if not set all types)
     * @param mode
     *            the conflict resolution mode
     * @param pruneEmptyDirectories
     *            removes folder items that will be empty after the import
     * @param includeAccessRights
     *            also import the access right to the exported items
     * @param user
     *            the user performing the import
     * @param runAsNewThread
     *            run as a new thread
     * @return the id of the import/export job (used for book keeping)
     * @throws StorageException
     */
    @Override
    public Guid importItem(final String path,
            final Guid location,
            List<StorageItemType> types,
            final ConflictResolution mode,
            final boolean pruneEmptyDirectories,
            final boolean includeAccessRights,
            final UserPrincipalImpl user,
            final boolean runAsNewThread) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "importItem(String path, Guid location, List<StorageItemType> types, ConflictResolution mode, boolean pruneEmptyDirectories, boolean includeAccessRights, UserPrincipalImpl user)",
                    path, location, types, mode, pruneEmptyDirectories, includeAccessRights, user);
        }

        // Only library administrators may import. This is checked before the job limit.
        if (!m_acl.isLibraryAdministrator(user)) {
            throw new StorageException(Fault.INSUFFICIENT_ACCESS, "user: " + user
                + " is not a member of the library administrator group");
        }

        // Unlike export, a null or empty type list is expanded to all types before the job starts.
        if ((types == null) || (types.size() == 0)) {
            types = m_persister.getAllTypes();
        }

        if (m_executor.getActiveCount() >= m_maxNumberOfImpexThreads) {
            String msg = String.format(MAX_NUMBER_OF_IMPEX_EXCEEDED, m_maxNumberOfImpexThreads);
            s_log.error(msg);
            throw new StorageException(Fault.INTERNAL_ERROR, msg);
        }

        ImportManager im = new ImportManager(m_configurationProperties, this, m_persister, m_userDirectory, m_importListenerTypes);
        im.retrieveImpexLogThreadSpecificInfo(s_log);

        if (runAsNewThread) {
            m_executor.execute(new ImportThread(im, path, location, types, mode, pruneEmptyDirectories, includeAccessRights, user));
        } else {
            importItemSynchronous(im, path, location, types, mode, pruneEmptyDirectories, includeAccessRights, user);
        }

        return im.getID();
    }

    /**
     * Reads the visible-types map fresh from the database and returns its keys. In initImpl the
     * same map also holds the "server.must_have_content" entry.
     */
    public Set<String> listStorageItemTypes() throws StorageException {
        Connection con = null;
        try {
            con = getConnection();
            return m_persister.listAllVisibleTypes(con).keySet();
        } finally {
            cleanup(con);
        }
    }

    private void exportItemSynchronous(ImportManager im,
            final String path,
            final Guid location,
            final List<StorageItemType> types,
            final boolean includeAccessRights,
            final UserPrincipalImpl caller) throws StorageException {
        // Set up the thread specific impex log info for this job
        im.setImpexLogThreadSpecificInfo();
        // The start message is written before the try, so it appears even if initialization fails.
        ImportManager.impexlogInfo(im.getID(), "Starting export to " + path);
        try {
            // Reflective initialization runs before every synchronous export, and its failures are
            // reported as export failures.
            commandWorkerInit();
            im.export(path, location, types, includeAccessRights, caller, m_exportListeners);
            ImportManager.impexlogInfo(im.getID(), "Export done");
        } catch (Throwable e) {
            String message = "Problem exporting";
            ImportManager.impexlogError(im.getID(), message, e);
            s_log.error(message, e);
            throw new StorageException(Fault.INTERNAL_ERROR, message, e);
        }
    }

    /**
     * Initializes the classes necessary for the import or export of the items. The classes are looked up and
     * initialized with reflection.
     */
    private void commandWorkerInit() throws StorageException {
        try {
            // Classes are looked up by name at run time, so they must be on the classpath when an
            // import or export runs, not when this class loads.
            Class<?> xmlSerializerInitializerClass = Class.forName("com.tortenex.ws.xml.XMLSerializerInitializer");
            Constructor<?> xmlSerializerInitializerConstructor =
                xmlSerializerInitializerClass.getConstructor(ConfigurationProperties.class);
            Object xmlSerializerInitializer =
                xmlSerializerInitializerConstructor.newInstance(m_configurationProperties);
            // init is looked up on the direct superclass of XMLSerializerInitializer, not on the
            // class itself.
            Method xmlInitMethod = xmlSerializerInitializerClass.getSuperclass().getDeclaredMethod("init");
            xmlInitMethod.invoke(xmlSerializerInitializer);
            s_log.debug("XMLSerializerInitializer initiated with reflection.");

            Class<?> jdbcTypeSettingsStaticClass = Class.forName("com.tortenex.ws.im.ds.sql.JDBCTypeSettings");
            Method jdbcTypeSettingsMethod =
                jdbcTypeSettingsStaticClass.getDeclaredMethod("initTypes", ConfigurationProperties.class);
            // initTypes is called statically. Method.invoke ignores the receiver for a static
            // method.
            jdbcTypeSettingsMethod.invoke(jdbcTypeSettingsStaticClass, m_configurationProperties);
            s_log.debug("JDBCTypeSettings initiated with reflection.");

            Class<?> elementModelClass = Class.forName("com.tortenex.ws.im.element.ElementModel");
            Constructor<?> elementModelConstructor = elementModelClass.getConstructor(LibraryManager.class);
            // Pass this object to the IM element model, to make LibraryManager available to them via the IM namespace.
            Object elementModel = elementModelConstructor.newInstance(this);
            Method elementModelMethod =
                elementModelClass.getDeclaredMethod("init", ConfigurationProperties.class, PoolingDataSource.class);
            elementModelMethod.invoke(elementModel, m_configurationProperties, m_dataSource);
            s_log.debug("ElementModel initiated with reflection.");

        } catch (ClassNotFoundException | InstantiationException | SecurityException | IllegalAccessException
            | NoSuchMethodException e) {
            // The exception detail goes only into the StorageException; the log line holds the
            // message alone.
            String msg =
                "Problem initiate classes with reflection.";
            s_log.error(msg);
            throw new StorageException(Fault.INTERNAL_ERROR, msg, e);
        } catch (InvocationTargetException e) {
            // if an error or exception is thrown by the called method, we will get InvocationException
            Throwable te = e.getTargetException();

            // Reports the exception thrown inside the invoked method rather than the reflection
            // wrapper.
            if (te != null) {
                // log this separately, because the StorageException will only have the error message.
                s_log.trace("Caught InvocationTargetException", e);
                throw new StorageException(Fault.INTERNAL_ERROR, "Error thrown during initialization", te);
            } else {

                throw new StorageException(Fault.INTERNAL_ERROR, "Error thrown during initialization", e);
            }
        }
    }

    private void importItemSynchronous(ImportManager im,
            final String path,
            final Guid location,
            final List<StorageItemType> typesParam,
            final ConflictResolution mode,
            final boolean pruneEmptyDirectories,
            final boolean includeAccessRights,
            final UserPrincipalImpl user) throws StorageException {
        try {
            // Set up the thread specific impex log info for this job
            im.setImpexLogThreadSpecificInfo();
            ImportManager.impexlogInfo(im.getID(), "Starting import of: " + path);
            // A null result from importFile is treated as an empty mapping.
            Map<Guid, Guid> oldToNewGuid =
                im.importFile(path, location, typesParam, mode, pruneEmptyDirectories, includeAccessRights, user);

            if (oldToNewGuid == null) {
                oldToNewGuid = new HashMap<Guid, Guid>();
            }

            if (!mode.equals(ConflictResolution.KEEP_BOTH)) {
                // If we delete an item or replace it, there is no way that
                // we could have renamed anything so don't use the oldToNewGuid
                // mapping
                oldToNewGuid = new HashMap<Guid, Guid>();
            }

            // Initialization runs after importFile and before the listeners.
            commandWorkerInit();

            // Each import listener is offered the items of its own types that still carry an
            // import marker.
            for (Entry<ImportListener, List<StorageItemType>> entry : m_importListeners.entrySet()) {
                SearchParameters sp = new SearchParameters();
                HashSet<StorageItemType> types = new HashSet<StorageItemType>();
                types.addAll(entry.getValue());
                sp.setTypes(types);
                sp.setExpression("not importmarker:null");
                sp.setMaximumNumberOfResults(0);
                try {
                    // Searched as the library administrator group, so no item is hidden by
                    // permissions.
                    List<StorageItem> items =
                        search(sp, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), m_libraryAdministrator);
                    if (items.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Post processing ");
                        sb.append(items.size());
                        sb.append(" imported items of types: ");
                        // Joins display names with ", " and no trailing separator; three types
                        // give "A, B, C."
                        int i = 1;
                        for (StorageItemType type : types) {
                            sb.append(type.getDisplayName());
                            if (i++ < types.size()) {
                                sb.append(", ");
                            }
                        }
                        sb.append(".");
                        ImportManager.impexlogInfo(im.getID(), sb.toString());
                        entry.getKey().handleItems(items, oldToNewGuid, user, im.getID());
                    }
                } catch (StorageException e) {
                    s_log.error("Failed to search for imported items during import.", e);
                }
            }
            ImportManager.impexlogInfo(im.getID(), "Import done");
        } catch (Throwable e) {
            String msg = "Problem importing";
            ImportManager.impexlogError(im.getID(), msg, e);
            s_log.error(msg, e);
            throw new StorageException(Fault.INTERNAL_ERROR, msg, e);
        }
    }

    @Override
    public boolean itemExists(final Guid item) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "itemExists(Guid item)", item);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        Connection con = null;
        try {
            con = getConnection();
            return m_persister.exists(con, item);
        } finally {
            cleanup(con);
        }
    }

    /**
     * @return a map of item GUIDs to the item GUID they depends on but that doesn't exist in the library
     */
    @Override
    public Map<Guid, Set<RequiredItem>> listAllUnsatisfiedDependencies() throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "listAllUnsatisfiedDependencies()");
        }

        Connection con = null;

        try {
            con = getConnection();

            return m_persister.listAllUnsatisfiedDependencies(con);
        } finally {
            cleanup(con);
        }
    }

    /**
     * Lists the children of a item
     * 
     * @param parent
     *            the parent item id
     * @param types
     *            the types to list (if not set all types)
     * @param fields
     *            the fields to read
     * @param caller
     *            the caller
     * @return the list of children
     * @throws StorageException
     */
    @Override
    public List<StorageItem> listChildren(final Guid parent,
            final List<StorageItemType> types,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        return listChildren(parent, types, fields, caller, false);
    }

    /**
     * Lists the children of a item
     * 
     * @param parent
     *            the parent item id
     * @param types
     *            the types to list (if not set all types)
     * @param fields
     *            the fields to read
     * @param caller
     *            the caller
     * @param includeHiddenItems
     *            include hidden items
     * @return the list of children
     * @throws StorageException
     */
    @Override
    public List<StorageItem> listChildren(final Guid parent,
            final List<StorageItemType> types,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller,
            final boolean includeHiddenItems) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(
                s_log,
                CLASS,
                "listChildren(Guid parent, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                parent, types, fields, caller);
        }
        if (parent == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The parent cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        Connection con = null;
        try {
            // A null type list becomes an empty set and is passed on as such.
            Set<StorageItemType> typeSet = (types == null) ? new HashSet<StorageItemType>() : new HashSet<StorageItemType>(types);
            con = getConnection();
            // Non-administrators with READ but not WRITE on the parent get a filtered listing,
            // where each child's own permissions decide whether it is shown.
            boolean needsReadAccess = false;
            boolean userIsAdmin = m_acl.isLibraryAdministrator(caller);
            Set<Permission> parentPermissions = null;
            // Administrators need permissions computed only when PERMISSIONS is requested, and
            // they are granted every permission.
            if (fields.contains(Fields.PERMISSIONS) || !userIsAdmin) {
                if (userIsAdmin) {
                    parentPermissions = EnumSet.allOf(Permission.class);
                } else {
                    AccessControlEntry ace = m_acl.getEffectivePermissions(con, parent, caller);
                    parentPermissions = ace.getPermissions();
                    if (parentPermissions.contains(Permission.READ)) {
                        needsReadAccess = !parentPermissions.contains(Permission.WRITE);
                    } else {
                        // createStorageException always throws, so a caller without READ on the
                        // parent never gets past here.
                        createStorageException(parent, caller);
                    }
                }
            }
            String parentPath = null;
            if (fields.contains(Fields.PATH)) {
                parentPath = guidToPath(con, parent);
            }
            Map<Guid, AccessControlEntry> permissionsMap = Collections.emptyMap();
            Map<Guid, Set<RequiredItem>> requiredItems = Collections.emptyMap();
            Map<Guid, Properties> properties = Collections.emptyMap();
            List<StorageItem> children = new ArrayList<StorageItem>();
            Set<Guid> childGuids = null;
            if (needsReadAccess) {
                // In the filtered listing, non-folder children are listed directly and later take
                // the parent's permissions. Folder children are gathered from the
                // explicit-permission map plus the folders with no explicit permissions.
                StorageItemType folderType = loadType("tortenex.folder");
                HashSet<StorageItemType> typesNotFolders =
                    new HashSet<StorageItemType>(typeSet.isEmpty() ? m_persister.getAllTypes() : typeSet);
                typesNotFolders.remove(folderType);
                if (typesNotFolders.size() > 0) {
                    children = m_persister.listChildren(con, parent, typesNotFolders, includeHiddenItems);
                }
                if (typeSet.isEmpty() || typeSet.contains(folderType)) {
                    permissionsMap = m_acl.getExplicitPermissionsForChildren(con, parent, caller, true);

                    List<Guid> items = new ArrayList<Guid>();
                    Iterator<Guid> iterator = permissionsMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        Guid folderGuid = iterator.next();
                        items.add(folderGuid);
                    }
                    List<Guid> foldersNoAcl = m_acl.getFoldersNoExplicitPermissionsForChildren(con, parent);
                    items.addAll(foldersNoAcl);
                    if (items.size() > 0) {
                        List<StorageItem> tryLoadItems = m_persister.tryLoadItems(con, items);
                        for (StorageItem si : tryLoadItems) {
                            // tryLoadItems applies no hidden filter, so it is applied here.
                            if (si.isHidden() && !includeHiddenItems) {
                                continue;
                            }
                            children.add(si);
                        }
                    }
                }
                // Dependencies are looked up only for the children actually collected.
                childGuids = new HashSet<Guid>();
                for (StorageItem si : children) {
                    childGuids.add(si.getId());
                }
                if (fields.contains(Fields.DEPENDENDENCIES)) {
                    requiredItems = m_persister.listAllDependencies(con, childGuids, null);
                }
            } else {
                children = m_persister.listChildren(con, parent, typeSet, includeHiddenItems);
                // Only non-administrators need the explicit map. Administrators take the full
                // permission set through parentPermissions.
                if (!userIsAdmin && fields.contains(Fields.PERMISSIONS)) {
                    permissionsMap = m_acl.getExplicitPermissionsForChildren(con, parent, caller, false);
                }
                if (fields.contains(Fields.DEPENDENDENCIES)) {
                    requiredItems = m_persister.listAllDependenciesForChildren(con, parent);
                }
                if (fields.contains(Fields.PROPERTIES)) {
                    properties = m_persister.loadPropertiesForChildren(con, parent);
                }
            }
            List<StorageItem> result = new ArrayList<StorageItem>();
            ArrayList<StorageItem> itemsToLoadPropertiesFor = new ArrayList<StorageItem>();
            for (StorageItem child : children) {
                Guid id = child.getId();
                Set<Permission> permissions = EnumSet.noneOf(Permission.class);
                // A folder with its own explicit entry uses that entry; every other child inherits
                // the parent's effective permissions. When neither PERMISSIONS nor filtering
                // applies, permissions stays empty and is not used.
                if (fields.contains(Fields.PERMISSIONS) || needsReadAccess) {
                    if (child.getItemType().isFolder() && !userIsAdmin && permissionsMap.containsKey(id)) {
                        permissions = permissionsMap.get(id).getPermissions();
                    } else {
                        permissions = parentPermissions;
                    }
                }
                // Children without READ are dropped from a filtered listing.
                if (needsReadAccess && !permissions.contains(Permission.READ)) {
                    continue;
                }
                if (fields.contains(Fields.PATH)) {
                    child.setPath(Path.pushRight(parentPath, child.getTitle()));
                }
                // Filtered listings defer property loading until the surviving children are known.
                // Unfiltered listings use the bulk map, with an empty Properties for children that
                // have none.
                if (fields.contains(Fields.PROPERTIES)) {
                    if (!needsReadAccess) {
                        if (properties.containsKey(id)) {
                            child.setProperties(properties.get(id));
                        } else {
                            child.setProperties(new Properties());
                        }

                    } else {
                        itemsToLoadPropertiesFor.add(child);
                    }
                }
                if (fields.contains(Fields.DEPENDENDENCIES)) {
                    if (requiredItems.containsKey(id)) {
                        child.setRequiredItems(requiredItems.get(id));
                    } else {
                        child.setRequiredItems(new HashSet<RequiredItem>());
                    }
                }
                if (fields.contains(Fields.PERMISSIONS)) {
                    child.setPermissions(permissions);
                }
                result.add(child);
            }
            if (fields.contains(Fields.PROPERTIES) && itemsToLoadPropertiesFor.size() > 0) {
                m_persister.loadProperties(con, itemsToLoadPropertiesFor);
            }
            // The connection is released before access logging. Clearing con keeps the finally
            // block from cleaning it up twice.
            cleanup(con);
            con = null;

            for (StorageItem item : result) {
                accessLog(item, "Metadata loaded");
            }

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Lists the dependent items (the items that require the listed items) given the required list of item types.
     * 
     * @param items
     *            the items to list dependent items for
     * @param types
     *            the types to list (if not set all types)
     * @param fields
     *            the fields to read
     * @param caller
     *            the caller
     * @return a map of list of items keyed by the ids of the items they require
     * @throws StorageException
     */
    @Override
    public Map<Guid, List<StorageItem>> listDependentItems(final List<Guid> items,
            final List<StorageItemType> types,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(
                s_log,
                CLASS,
                "listDependentItems(List<Guid> items, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                items, types, fields, caller);
        }
        if (items == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        Connection con = null;
        try {
            Set<StorageItemType> typeSet = (types == null) ? new HashSet<StorageItemType>() : new HashSet<StorageItemType>(types);
            con = getConnection();

            // Keyed by the required item; each value lists the ids that depend on it.
            Map<Guid, List<Guid>> dependentItemsMap =
                m_persister.listDependentItems(con, new HashSet<Guid>(items), typeSet);

            Map<Guid, List<StorageItem>> result = new HashMap<Guid, List<StorageItem>>();

            for (Entry<Guid, List<Guid>> entry : dependentItemsMap.entrySet()) {
                // Dependents the caller cannot read are dropped silently rather than failing the
                // call.
                List<StorageItem> dependentItems = loadItems(con, entry.getValue(), fields, caller);
                for (StorageItem dependentItem : dependentItems) {
                    accessLog(dependentItem, "Metadata loaded");
                }
                result.put(entry.getKey(), dependentItems);
            }

            return result;
        } finally {
            cleanup(con);
        }
    }

    @Override
    public List<String> listImportExportLog(final Guid id, final UserPrincipalImpl user) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "listImportExportLog(Guid id, UserPrincipalImpl user)", id, user);
        }
        if (!m_acl.isLibraryAdministrator(user)) {
            throw new StorageException(Fault.INSUFFICIENT_ACCESS, "user: " + user
                + " is not a member of the library administrator group");
        }
        if (s_log.isTraceEnabled()) {
            s_log.trace("Retrieving log for id: " + id);
        }
        try {
            ImportManager im =
                new ImportManager(m_configurationProperties, this, m_persister, m_userDirectory, m_importListenerTypes);
            return im.listImportExportLog(id);
        } catch (Throwable e) {
            s_log.error("Problem listing status", e);
            // Any failure is reported as IO_ERROR.
            throw new StorageException(Fault.IO_ERROR, "Problem importing", e);
        }
    }

    /**
     * Lists the required items given the dependent list of item types.
     * 
     * @param items
     *            the items to list items required for
     * @param types
     *            the types to list (if not set all types)
     * @return a map of list of items keyed by the ids of the items they are required by
     * @throws StorageException
     */
    @Override
    public Map<Guid, Set<RequiredItem>> listRequiredItems(final List<Guid> items,
            final List<StorageItemType> types) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "listRequiredItems(List<Guid> items, List<StorageItemType> types)", items,
                types);
        }
        if (items == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be null.");
        }
        Connection con = null;
        try {
            Set<StorageItemType> typeSet = (types == null) ? new HashSet<StorageItemType>() : new HashSet<StorageItemType>(types);
            con = getConnection();
            return m_persister.listAllDependencies(con, new HashSet<Guid>(items), typeSet);
        } finally {
            cleanup(con);
        }
    }

    /**
     * Lists the remapped dependent items.
     * 
     * @param item
     *            the item to list the remapped dependent items for
     * @param caller
     *            the caller
     * @return a map of the dependencies<br>
     *         key: the old (previously remapped) ID <br>
     *         value: the new ID
     * @throws StorageException
     */
    @Override
    public Map<Guid, Guid> listRemappedDependencies(final Guid item, final TortenexPrincipalImpl caller)
            throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "listRemappedDependencies(Guid item, TortenexPrincipalImpl caller)", item, caller);
        }
        Connection con = null;
        try {
            con = getConnection();
            // Missing READ is reported as a missing item for every caller, anonymous ones
            // included.
            if (!hasAccess(con, caller, item, Permission.READ)) {
                s_log.debug("The user does not have read access to item " + item);
                throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
            }
            return m_persister.findRemappedDependencies(con, item);
        } finally {
            cleanup(con);
        }
    }

    /** Lists a server directory. */
    @Override
    public ListDirectoryResponse listServerDirectory(final String path, final UserPrincipalImpl user)
            throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "listServerDirectory(String path, UserPrincipalImpl user)", path, user);
        }
        if (!m_acl.isLibraryAdministrator(user)) {
            throw new StorageException(Fault.INSUFFICIENT_ACCESS, "user: " + user
                + " is not a member of the library administrator group");
        }
        try {
            ImportManager im =
                new ImportManager(m_configurationProperties, this, m_persister, m_userDirectory, m_importListenerTypes);
            return im.listServerDirectory(path);
        } catch (Throwable e) {
            String message = "Problem listing server directory";
            s_log.error(message, e);
            throw new StorageException(Fault.IO_ERROR, message, e);
        }
    }

    /**
     * List the types which can be seen from the protocol(s) provided by the given application.
     * 
     * @param application
     *            the application
     */
    @Override
    public List<StorageItemType> listVisibleTypes(String application) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "listVisibleTypes(String application)", application);
        }
        // An unknown application, or one with no types, gives an empty list. Otherwise the result
        // is a read-only view of the shared list.
        List<StorageItemType> visibleTypes = m_visibleTypesMap.get(application);
        if (CollectionUtil.isEmpty(visibleTypes)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(visibleTypes);
    }

    /**
     * Loads the content.
     * 
     * @param item
     *            the item GUID
     * @param caller
     *            the caller
     * @return the content
     * @throws StorageException
     */
    @Override
    public Attachment loadContent(final Guid item, final TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "loadContent(Guid item, TortenexPrincipalImpl caller)", item, caller);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        Connection con = null;
        try {
            con = getConnection();
            // createStorageException always throws, so nothing is loaded without READ.
            if (!hasAccess(con, caller, item, Permission.READ)) {
                createStorageException(item, caller);
            }
            // Database time is read while the connection is still held, then used after it is
            // released.
            Date now = m_persister.getCurrentUtcTime(con);
            StorageItem storedItem = m_persister.loadItem(con, item);
            // Size 0 means the item has no content.
            if (storedItem.getSize() == 0) {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item does not have any content.");
            }
            // Analysis states are readable only by their creator.
            verifyAnalysisStateOwnershipReadAccess(storedItem, caller);
            Attachment content = loadContent(con, storedItem);
            // Released before updateAccessed, which takes its own autocommit connection, so the
            // request does not hold two pool connections at once.
            cleanup(con);
            con = null;

            updateAccessed(now, asSet(item));

            accessLog(storedItem, "Content loaded");
            return content;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Loads the content belonging to the listed items.
     * 
     * @param storageItems
     *            the set of items
     * @param caller
     *            the caller
     * @return a list of ids and contents
     * @throws StorageException
     */
    @Override
    public Map<StorageItem, Attachment> loadContents(final List<StorageItem> storageItems, final TortenexPrincipalImpl caller)
            throws StorageException {

        if (storageItems == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }

        // Works on a copy, so iterator.remove does not change the caller's list.
        ArrayList<StorageItem> items = new ArrayList<StorageItem>(storageItems);

        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "loadContents(List<StorageItem> items, TortenexPrincipalImpl caller)", items, caller);
        }
        Connection con = null;
        final AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
        // Collects every requested id, cached or not, so all of them get their accessed timestamp
        // updated.
        HashSet<Guid> itemsAsGuids = new HashSet<Guid>();
        try {
            final Map<StorageItem, Attachment> result = new HashMap<StorageItem, Attachment>();
            con = getConnection();
            Iterator<StorageItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                final StorageItem item = iterator.next();
                itemsAsGuids.add(item.getId());
                // Permission, size and ownership checks run for every item before the cache is
                // consulted, so cached content is still gated by them.
                if (!hasAccess(con, caller, item.getId(), Permission.READ)) {
                    createStorageException(item.getId(), caller);
                }
                if (item.getSize() == 0) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item does not have any content.");
                }
                verifyAnalysisStateOwnershipReadAccess(item, caller);

                if (m_contentCachingEnabled) {
                    final Attachment content = attachmentManager.getCachedAttachment(item.getCacheKey(), item.getModified());
                    if (content != null) {
                        result.put(item, content);
                        iterator.remove(); // Items with cached content are not loaded from the database.
                    }
                }
            }

            // Only items without cached content remain here.
            if (items.size() > 0) {

                final Map<StorageItem, Attachment> loadedContent = m_persister.loadContent(con, items);

                result.putAll(loadedContent);

                // Cache the loaded content
                if (m_contentCachingEnabled) {
                    Iterator<Entry<StorageItem, Attachment>> it = loadedContent.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<StorageItem, Attachment> pair = it.next();
                        final StorageItem si = pair.getKey();
                        // Stored under the same cache key and modified time that the lookup above
                        // uses.
                        attachmentManager.cacheAttachment(pair.getValue(), si.getCacheKey(), si.getModified(), 10);
                    }
                }
            }

            Date now = m_persister.getCurrentUtcTime(con);
            cleanup(con);
            con = null;

            updateAccessed(now, new HashSet(itemsAsGuids));

            // After the removals only items loaded from the database remain, so only they get a
            // "Content loaded" entry.
            for (StorageItem item : items) {
                accessLog(item, "Content loaded");
            }

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Loads the item.
     * 
     * @param item
     *            the item
     * @param fields
     *            the fields to load
     * @param caller
     *            the caller
     * @return the item
     * @throws StorageException
     */
    @Override
    public StorageItem loadItem(final Guid item, final EnumSet<Fields> fields, final TortenexPrincipalImpl caller)
            throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(
                s_log,
                CLASS,
                "loadItem(Guid item, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                item,
                fields,
                caller);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }

        Connection con = null;
        try {
            con = getConnection();
            StorageItem storageItem = loadItem(con, item, fields, caller, true);

            // The accessed time is updated only when content was loaded.
            if (storageItem.isSet(Fields.CONTENT)) {
                Date now = m_persister.getCurrentUtcTime(con);
                cleanup(con);
                con = null;
                // Update the 'last accessed' timestamp.
                updateAccessed(now, asSet(item));
            }

            accessLogLoaded(Arrays.asList(storageItem));

            return storageItem;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Loads the ancestors of an item, the first element in the list is the parent of the item given as parameter, the
     * next element the grand parent etc. The list does not include the item itself.
     * 
     * @param itemID
     *            the item's ID
     * @param fields
     *            properties, dependencies, etc
     * @param caller
     *            the caller (for permission checks)
     * @return the list of ancestor StorageItems
     */
    @Override
    public List<StorageItem> loadAncestors(final Guid itemID,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "loadAncestors(Guid itemID, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                    itemID,
                    fields,
                    caller);
        }
        if (itemID == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item ID cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }

        Connection con = null;
        try {
            // The root returns an empty list without a connection or permission check.
            if (isRootItem(itemID)) {
                // There are no ancestors of the root item.
                return new ArrayList<StorageItem>();
            }

            con = getConnection();
            final List<StorageItem> items = m_persister.loadAncestors(con, itemID);
            // filter removes PERMISSIONS from the set it is given, so it works on a copy and the
            // caller's set is left as it was.
            final EnumSet<Fields> modifiableFieldsSet = EnumSet.copyOf(fields);

            // Ancestors the caller cannot read are left out rather than failing the call.
            final List<StorageItem> result = filter(con, items, modifiableFieldsSet, caller, true, false);
            setFields(con, result, modifiableFieldsSet, caller);

            if (fields.contains(Fields.CONTENT)) {
                // Update the 'last accessed' timestamp.
                final Date now = m_persister.getCurrentUtcTime(con);
                cleanup(con);
                con = null;
                updateAccessed(now, result);
            }

            accessLogLoaded(result);

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Loads the number of unique requested items in one go. Does not throw if items do not exist.
     * 
     * @param itemIDs
     *            ids of the items to load
     * @param fields
     *            fields to set or remove
     * @param caller
     *            user to use for filtering
     * @return a list of StorageItems with the requested fields set or removed
     * @throws StorageException
     *             if something is wrong
     */
    @Override
    public List<StorageItem> loadItems(final List<Guid> itemIDs,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "loadItems(List<Guid> itemIDs, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                    itemIDs,
                    fields,
                    caller);
        }
        if (itemIDs == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of item IDs cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }

        Connection con = null;
        try {
            con = getConnection();

            List<StorageItem> result = loadItems(con, itemIDs, fields, caller);

            // No items means nothing to log or touch.
            if (result.isEmpty()) {
                return result;
            }

            if (fields.contains(Fields.CONTENT)) {
                // Update the 'last accessed' timestamp.
                final Date now = m_persister.getCurrentUtcTime(con);
                cleanup(con);
                con = null;
                updateAccessed(now, result);
            }

            accessLogLoaded(result);

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Only items whose content was loaded count as accessed.
     */
    private void updateAccessed(final Date timestamp, final List<StorageItem> items) throws StorageException {
        if (!m_updateAccessed) {
            return;
        }

        final HashSet<Guid> ids = new HashSet<Guid>();

        for (StorageItem item : items) {
            if (item.isSet(Fields.CONTENT)) {
                ids.add(item.getId());
            }
        }

        updateAccessed(timestamp, ids);
    }

    /**
     * Uses its own autocommit connection straight from the data source, not the thread-local one.
     * Inside an explicit transaction this update is committed at once, and rollbackTransaction
     * does not undo it.
     */
    private void updateAccessed(final Date timestamp, final Set<Guid> items) throws StorageException {
        if (!m_updateAccessed) {
            return;
        }

        Connection con = null;

        try {
            con = m_dataSource.getConnection();
            con.setAutoCommit(true);

            m_persister.updateAccessed(con, timestamp, items);
        } catch (SQLException ex) {
            throw new StorageException(Fault.DATABASE_ERROR, ex);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    s_log.error("Unable to close connection.", ex);
                }
            }
        }
    }

    @Override
    public StorageItemType loadType(final String label) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "loadType(String label)", label);
        }
        if (label == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The label cannot be null.");
        }
        return m_persister.getItemType(label);
    }

    /**
     * Mark the item as imported, this means that the search index can be updated for this item.
     * 
     * @param item
     *            the item's ID
     * @param jobID
     *            the import transaction ID
     */
    @Override
    public void markAsImported(final Guid item, final Guid jobID) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "markAsImported(Guid item, Guid jobID)", item, jobID);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        Connection con = null;
        try {
            con = getConnection();
            // jobID only tags the log entry.
            ImportManager.impexlogDebug(jobID, String.valueOf(item) + " has been post processed");
            m_persister.markAsImported(con, item);
            commit(con);
        } finally {
            cleanup(con);
        }
    }

    /**
     * Registers a listener for post move calls.
     * 
     * @param types
     *            the item types to listen for
     * @param listener
     *            the listener
     */
    @Override
    public void addMoveListener(final List<StorageItemType> types, final MoveListener listener) {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "addMoveListener(List<StorageItemType> types, ImportListener listener)", types, listener);
        }
        // Null or empty means every type the persister returns at registration. Registering again
        // replaces the earlier list.
        List<StorageItemType> theTypes = types;
        if ((theTypes == null) || (theTypes.size() == 0)) {
            theTypes = m_persister.getAllTypes();
        }

        m_moveListeners.put(listener, theTypes);
    }

    /**
     * Move the items to the destination folder using the conflict resolution.
     * 
     * @param items
     *            the items
     * @param destination
     *            the destination folder
     * @param conflictResolution
     *            the conflict resolution
     * @param fields
     *            the fields you want the list of new items to contain fields for
     * @param caller
     *            the caller
     * @return the list of items
     * @throws StorageException
     * @see #addMoveListener
     */
    @Override
    public List<StorageItem> moveItems(final List<Guid> items,
            final Guid destination,
            final ConflictResolution conflictResolution,
            final EnumSet<Fields> fields,
            final UserPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "moveItems(List<Guid> items, Guid destination, ConflictResolution conflictResolution, EnumSet<Fields> fields, UserPrincipalImpl caller)",
                    items, destination, conflictResolution, fields, caller);
        }
        if (items == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The items cannot be null.");
        }
        if (destination == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The destination cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        Connection con = null;
        try {
            ArrayList<StorageItem> result = new ArrayList<StorageItem>();
            List<StorageItem> storedItems = new ArrayList<StorageItem>();
            Guid lastItemMoved = null;
            con = getConnection();
            StorageItem destinationItem = m_persister.loadItem(con, destination);
            if (!destinationItem.getItemType().isContainer()) {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Can only move items to containers");
            }
            // Items already in the destination are skipped but stay in storedItems, so they are
            // still access-logged and passed to move listeners.
            for (Guid item : items) {
                StorageItem storedItem = m_persister.loadItem(con, item);
                storedItems.add(storedItem);
                if (storedItem.getParentId().equals(destination)) {
                    s_log.debug("moveItem. Origin and destination are the same, returning.");
                    continue;
                }
                if (m_persister.isAncestor(con, item, destination)) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Trying to move '" + m_persister.guidToPath(con, item)
                        + "' to sub-folder '" + m_persister.guidToPath(con, destination) + "'");
                }
                // The persister may return an id other than the one moved. Only an unchanged id is
                // reloaded into the result, and the returned id is what ancestor touching uses.
                lastItemMoved = m_persister.moveItem(con, item, destination, conflictResolution, caller);
                // Touch the ancestors of the original position
                m_persister.touchAncestors(con, caller, lastItemMoved, storedItem.getParentId(), true);
                if (lastItemMoved.equals(item)) {
                    // Reloaded with permission verification inside the transaction. If the caller
                    // cannot read a moved item, the exception makes the whole move roll back.
                    result.add(loadItem(con, item, fields, caller, true));
                }
            }
            // The destination is touched once, using the last returned id, and not at all if every
            // item was already there.
            if (lastItemMoved != null) {
                // Touch the ancestors of the destination
                m_persister.touchAncestors(con, caller, lastItemMoved, destination, true);
            }
            // Commit comes before access logging and listeners, so both see only committed moves.
            commit(con);
            for (StorageItem storedItem : storedItems) {
                accessLog(storedItem, "Item moved");
            }
            triggerMoveListeners(storedItems, caller);
            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Runs after commit. Moving a folder changes the path of everything beneath it, so both path
     * caches are emptied completely, not just for the moved ids.
     */
    private void triggerMoveListeners(final List<StorageItem> storedItems, final UserPrincipalImpl user) {

        if (storedItems.size() == 0) {
            return;
        }

        // clear the guid to path and path to guid cache
        if (m_guidToPathCache != null) {
            m_guidToPathCache.evictAllItems();
            m_pathToGuidCache.evictAllItems();
        }

        if (m_moveListeners.size() == 0) {
            // no registered listeners, return before the work begins
            return;
        }

        // Groups the moved items by type, so each listener gets only the types it registered for.
        HashMap<StorageItemType, List<StorageItem>> typesItemMap = new HashMap<StorageItemType, List<StorageItem>>();
        for (StorageItem storageItem : storedItems) {
            if (!typesItemMap.containsKey(storageItem.getItemType())) {
                typesItemMap.put(storageItem.getItemType(), new ArrayList<StorageItem>(Arrays.asList(storageItem)));
            } else {
                typesItemMap.get(storageItem.getItemType()).add(storageItem);
            }
        }

        // list to add the set of items to send to a MoveListener
        LinkedList<StorageItem> itemsToSendToMoveListener = new LinkedList<StorageItem>();

        for (Entry<MoveListener, List<StorageItemType>> moveEntry : m_moveListeners.entrySet()) {

            // for each MoveListener, loop through all types it looks for
            List<StorageItemType> types = moveEntry.getValue();
            for (StorageItemType storageItemType : types) {
                List<StorageItem> listOfItmes = typesItemMap.get(storageItemType);
                if (listOfItmes != null) {
                    itemsToSendToMoveListener.addAll(listOfItmes);
                }
            }

            // The same list object goes to every listener and is cleared after each call, so a
            // listener must not keep a reference to it. Listener exceptions are logged and
            // swallowed because the move is already committed.
            if (!itemsToSendToMoveListener.isEmpty()) {
                try {
                    moveEntry.getKey().onMovedItems(itemsToSendToMoveListener, user);
                } catch (Exception e) {
                    // Do not allow plug-ins to cause failures in the repository.
                    s_log.error("A call to onMoveItems failed!.", e);
                }

                // prepare for the next MoveListener
                itemsToSendToMoveListener.clear();
            }
        }
    }

    /**
     * Runs after commit. Only the saved item's own cached path entries are dropped, and a listener
     * exception never fails the save.
     */
    private void triggerSaveListeners(final StorageItem savedItem) {
        if (savedItem == null) {
            return;
        }

        // Remove the changed item from the path caches.
        if (m_guidToPathCache != null) {
            String path = m_guidToPathCache.remove(savedItem.getId());
            if (path != null) {
                m_pathToGuidCache.remove(savedItem.getItemType().getId().toString() + "::" + path);
            }
        }

        if (m_saveListeners.size() == 0) {
            // no registered listeners, return before the work begins
            return;
        }
        for (Entry<SaveListener, List<StorageItemType>> saveEntry : m_saveListeners.entrySet()) {

            // for each saveListener, check if it listens for the type of the saved item
            List<StorageItemType> types = saveEntry.getValue();
            if (types.contains(savedItem.getItemType())) {
                try {
                    saveEntry.getKey().onSaveItem(savedItem);
                } catch (Exception e) {
                    // Do not allow plug-ins to cause failures in the repository.
                    s_log.error("A call to onSaveItem failed!.", e);
                }

            }

        }
    }

    /**
     * Checks if the user has access to the item.
     * 
     * @param caller
     *            the user to check
     * @param item
     *            the item to check access for
     * @param permission
     *            the permission requested
     * @return true if the user has access
     */
    @Override
    public boolean hasAccess(final TortenexPrincipalImpl caller, final Guid item, final Permission permission)
            throws StorageException {
        Connection con = null;
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (permission == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The permission cannot be null.");
        }
        try {
            con = getConnection();
            return hasAccess(con, caller, item, permission);
        } finally {
            cleanup(con);
        }
    }

    /**
     * Translates path to GUID
     * 
     * @param path
     *            the path
     * @param type
     *            the type to restrict the path resolution to
     * @param caller
     *            the caller
     * @return the GUID for the item
     * @throws StorageException
     */
    @Override
    public Guid pathToGuid(final String path, final StorageItemType type, final TortenexPrincipalImpl caller)
            throws StorageException {
        return pathToGuid(path, type, caller, true);
    }

    /**
     * Translates path to GUID
     * 
     * @param path
     *            the path
     * @param type
     *            the type to restrict the path resolution to
     * @param caller
     *            the caller
     * @param verifyPermissions
     *            verify permissions
     * @return the GUID for the item
     * @throws StorageException
     */
    @Override
    public Guid pathToGuid(final String path,
            final StorageItemType type,
            final TortenexPrincipalImpl caller,
            final boolean verifyPermissions) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "pathToGuid(String path, StorageItemType type, TortenexPrincipalImpl caller)", path, type, caller);
        }
        if (type == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The type cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (!Path.isPath(path)) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Incorrect path " + path);
        }
        // "/" resolves to the root with no type lookup, database access or permission check.
        if ("/".equals(path)) {
            StorageItem root = m_persister.getRoot();
            return root.getId();
        }

        Connection con = null;
        try {
            loadType(type.getPrefixedLabel());
            con = getConnection();

            Guid guid = null;

            if (m_pathToGuidCache != null) {
                // The key combines type id and path, so the same path resolves separately per
                // type: type id T and "/a/b" give "T::/a/b". Only found ids are cached, so a path
                // that does not exist is looked up again on every call.
                String cacheKey = type.getId().toString() + "::" + path;
                guid = m_pathToGuidCache.get(cacheKey);

                if (guid == null) {
                    guid = m_persister.pathToGuid(con, path, type);

                    if (guid != null) {
                        m_pathToGuidCache.put(cacheKey, guid);
                    }
                }
            } else {
                guid = m_persister.pathToGuid(con, path, type);
            }

            // READ is checked on every call, cached or not, because the cache holds ids for all
            // callers. An unreadable item returns null, just like a missing one.
            if (!verifyPermissions || guid == null || hasAccess(con, caller, guid, Permission.READ)) {
                return guid;
            }
            s_log.debug("The user does not have read access to item " + guid);
            return null;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Saves the item.
     * 
     * @param item
     *            the item
     * @param requisites
     *            the special requisites to handle
     * @param fields
     *            the fields you want the created item to contain fields for
     * @param createNew
     *            if true a new item is created
     * @param caller
     *            the caller
     * @return the StorageItem
     * @throws StorageException
     */
    @Override
    public StorageItem saveItem(final StorageItem item,
            final EnumSet<Requisite> requisites,
            final EnumSet<Fields> fields,
            final boolean createNew,
            final UserPrincipalImpl caller) throws StorageException {
        return saveItem(item, requisites, fields, createNew, caller, true, true);
    }

    /**
     * Saves the item.
     * 
     * @param item
     *            the item
     * @param requisites
     *            the special requisites to handle
     * @param fields
     *            the fields you want the created item to contain fields for
     * @param createNew
     *            if true a new item is created
     * @param caller
     *            the caller
     * @param verifyPermissions
     *            to do permissons checking
     * @param touchAllAncestors
     *            marks the item and all its ancestors as modified now()
     * @return the StorageItem
     * @throws StorageException
     */
    @Override
    public StorageItem saveItem(final StorageItem item,
            final EnumSet<Requisite> requisites,
            final EnumSet<Fields> fields,
            final boolean createNew,
            final UserPrincipalImpl caller,
            final boolean verifyPermissions,
            final boolean touchAllAncestors) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                .entering(
                    s_log,
                    CLASS,
                    "saveItem(StorageItem item, EnumSet<Requisite> requisites, EnumSet<Fields> fields, boolean createNew, UserPrincipalImpl caller)",
                    item, requisites, fields, createNew, caller);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }

        long preSize = 0;
        Connection con = null;
        try {

            // modifiedBy is set on the caller's object before any check or write.
            item.setModifiedBy(caller.getGuid());
            Guid id = item.getId();

            s_log.trace("saveItem() - waiting for connection.");
            con = getConnection();
            s_log.trace("saveItem() - connection retrieved.");

            // All three authorization checks run before anything is written.
            verifyInformationModelLicense(item, caller);
            verifyScriptTrustDeclarations(con, item, createNew, caller);
            verifyCustomQueryTrustDeclarations(con, item, createNew, caller);

            // creates a new item if arg createNew else update the item
            if (createNew) {
                // Types listed in m_mustHaveContent cannot be created without content.
                if (!(item.isSet(Fields.CONTENT)) && m_mustHaveContent.contains(item.getItemType())) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item must have content.");
                }
                item.setCreatedBy(caller.getGuid());
                s_log.trace("saveItem() - inserting item.");
                m_persister.insertItem(con, item, verifyPermissions);
                s_log.trace("saveItem() - done inserting item.");
            } else {
                // The stored item is loaded to enforce ownership and to keep type and parent
                // unchanged. Moving must go through moveItems.
                StorageItem storedItem = m_persister.loadItem(con, id);
                verifyAnalysisStateOwnershipWriteAccess(storedItem, caller);
                if (!item.getItemType().equals(storedItem.getItemType())) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Update cannot change the item type");
                }
                if (!item.getParentId().equals(storedItem.getParentId())) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT, "Update cannot move the item");
                }
                // The old size is needed only for the action log, so it is read only when that
                // category is enabled.
                if (ActionLog.isCategoryEnabled("library")) {
                    preSize = storedItem.getSize();
                }
                // On update, content is written before the item row. On create, it is written
                // after the item is inserted.
                if (item.isSet(Fields.CONTENT)) {
                    s_log.trace("saveItem() - updating content.");
                    m_persister.updateContent(con, id, item.getContent());
                    s_log.trace("saveItem() - done updating content.");
                }
                s_log.trace("saveItem() - updating item.");
                m_persister.updateItem(con, item, verifyPermissions);
                s_log.trace("saveItem() - done updating item.");
            }
            if (item.isSet(Fields.DEPENDENDENCIES)) {
                s_log.trace("saveItem() - handling dependencies.");
                Set<RequiredItem> unsatisfied = m_persister.setRequiredItems(con, item.getId(), item.getRequiredItems());
                // With REQUIRED_ITEMS requested and any dependency unresolved, this returns null
                // without committing. On a pool connection the finally block rolls back the insert
                // or update. Inside an explicit transaction the writes stay pending on the
                // thread-local connection.
                if ((requisites.contains(Requisite.REQUIRED_ITEMS) && unsatisfied.size() > 0)) {
                    return null;
                }
                s_log.trace("saveItem() - done handling dependencies.");
            }
            if (createNew) {
                if (item.isSet(Fields.PROPERTIES)) {
                    s_log.trace("saveItem() - inserting properties.");
                    m_persister.insertProperties(con, id, item.getProperties());
                    s_log.trace("saveItem() - done inserting properties.");
                }
                if (item.isSet(Fields.CONTENT)) {
                    s_log.trace("saveItem() - inserting content.");
                    m_persister.insertContent(con, id, item.getContent());
                    s_log.trace("saveItem() - done inserting content.");
                }
            } else {
                if (item.isSet(Fields.PROPERTIES)) {
                    s_log.trace("saveItem() - updating properties.");
                    m_persister.updateProperties(con, id, item.getProperties());
                    s_log.trace("saveItem() - done updating properties.");
                }
            }
            s_log.trace("saveItem() - updating search index.");
            // Runs after properties are written, using the properties carried by the submitted
            // item.
            m_persister.updateSearchIndex(con, item, item.getProperties());
            s_log.trace("saveItem() - done updating search index.");
            // Touching all ancestors can be expensive, so we have a flag for this:
            m_persister.touchAncestors(con, caller, item.getId(), item.getParentId(), touchAllAncestors);
            // Anything that fails after this commit no longer undoes the save.
            commit(con);

            s_log.trace("saveItem() - loading item.");
            // load the item
            StorageItem savedItem = loadItem(con, id, fields, caller, false);
            s_log.trace("saveItem() - done loading item.");
            // The access entry uses the submitted item, not savedItem.
            accessLog(item, "Item saved");

            if (item.isSet(Fields.CONTENT)) {
                if (m_contentCachingEnabled) {
                    AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();
                    // Cache the content of the saved item
                    final String cacheKey = item.getCacheKey(); // In cache assume id + modified are correct.
                    final Attachment content = item.getContent();
                    // The cached entry uses the modified time read back from the database, not the
                    // submitted one.
                    attachmentManager.cacheAttachment(content, cacheKey, savedItem.getModified(), 10);
                }
            }

            if (ActionLog.isCategoryEnabled("library")) {
                if (createNew) {
                    // A created item is logged with a previous size of 0.
                    ActionLog.logLibraryCreateItem(true, savedItem.getId(), LibraryUtil.itemToTypeString(savedItem), 0L,
                        savedItem.getSize());
                } else {
                    ActionLog.logLibrarySaveContent(true, savedItem.getId(), LibraryUtil.itemToTypeString(savedItem), preSize,
                        savedItem.getSize());
                }
            }

            triggerSaveListeners(savedItem);

            return savedItem;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Searches the library.
     * 
     * @param parameters
     *            the search parameters
     * @param fields
     *            the fields you want the list of items to contain fields for
     * @param caller
     *            the caller
     * @return the list of items found
     * @throws StorageException
     *             Always returns a list of StorageItems, never null. If no items can be found or matches the expression, an
     *             empty list is returned.
     */
    @Override
    public List<StorageItem> search(final SearchParameters parameters,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(
                s_log,
                CLASS,
                "search(SearchParameters parameters, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                parameters,
                fields,
                caller);
        }
        if (parameters == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The parameters cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }
        Connection con = null;
        try {
            con = getConnection();
            // The persister and setFields work on a copy, so the caller's set is left as it was.
            final EnumSet<Fields> modifiableFieldsSet = EnumSet.copyOf(fields);
            final List<StorageItem> result = m_persister.search(con, parameters, modifiableFieldsSet, caller);

            if (result.isEmpty()) {
                return result;
            }

            setFields(con, result, modifiableFieldsSet, caller);

            if (fields.contains(Fields.CONTENT)) {
                // Update the 'last accessed' timestamp.
                final Date now = m_persister.getCurrentUtcTime(con);
                cleanup(con);
                con = null;
                updateAccessed(now, result);
            }

            accessLogLoaded(result);

            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Sets the required items.
     * 
     * @param item
     *            the id of the item to set the required items for
     * @param required
     *            the list of required items represented as RequiredItems
     * @return the list of unresolved items
     * @throws StorageException
     */
    @Override
    public Set<RequiredItem> setRequiredItems(final Guid item, final Set<RequiredItem> required)
            throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS,
                "setRequiredItems(Guid item, List<RequiredItem> required)", item, required);
        }
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (required == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The required item cannot be null.");
        }
        Connection con = null;
        try {
            con = getConnection();
            Set<RequiredItem> unresolved = m_persister.setRequiredItems(con, item, required);
            commit(con);
            return unresolved;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Deletes the items if possible (it might not be possible is something has been remapped from the items or if it is
     * impossible to remove the items with out breaking dependencies).
     * 
     * @param items
     *            the items to delete
     * @param caller
     *            the caller
     * @return true if successful
     * @throws StorageException
     *             if something went wrong
     */
    @Override
    public boolean tryDeleteItems(final List<Guid> items, final UserPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "tryDeleteItems(List<Guid> items, UserPrincipalImpl caller)", items,
                caller);
        }
        return doDeleteItems(items, caller, false, true, true);
    }

    /**
     * Deletes the items (internal implemenation).
     * 
     * @param items
     *            the items to delete
     * @param caller
     *            the caller
     * @param allowDanglingReferences
     *            allow items with dangling references to be deleted
     * @param verifyPermissions
     *            verify permissions
     * @param touchAllAncestors
     *            touch all ancestors
     * @return true if successful
     * @throws StorageException
     *             if something went wrong
     */
    private boolean doDeleteItems(final List<Guid> items,
            final UserPrincipalImpl caller,
            final boolean allowDanglingReferences,
            final boolean verifyPermissions,
            final boolean touchAllAncestors) throws StorageException {
        if (s_log.isTraceEnabled()) {
            s_log.trace("Deleting items: " + items);
        }
        if (items == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The items cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        if (items.isEmpty()) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The list of items cannot be empty.");
        }
        Connection con = null;
        try {
            List<StorageItem> storedItems = new ArrayList<StorageItem>();
            con = getConnection();
            // clear the guid to path and path to guid cache when the items are deleted.
            if ((items != null) && (items.size() > 0) && (m_guidToPathCache != null)) {
                m_guidToPathCache.evictAllItems();
                m_pathToGuidCache.evictAllItems();
            }

            // Items are read before deletion for the access log. Ids that no longer exist are
            // skipped here but still passed to the persister.
            for (Guid item : items) {
                StorageItem storedItem = m_persister.tryLoadItem(con, item);
                if (storedItem != null) {
                    storedItems.add(storedItem);
                }
            }
            boolean successful = m_persister.deleteItems(con, items, caller, allowDanglingReferences, verifyPermissions, touchAllAncestors);
            // An unsuccessful delete is not committed, and cleanup rolls it back.
            if (successful) {
                commit(con);
                for (StorageItem storedItem : storedItems) {
                    accessLog(storedItem, "Item deleted");
                }
            }
            return successful;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Library administrators always have access, with no database lookup.
     */
    private boolean hasAccess(final Connection con,
            final TortenexPrincipalImpl caller,
            final Guid item,
            final Permission permission) throws StorageException {
        boolean hasAccess = true;
        if (!m_acl.isLibraryAdministrator(caller)) {
            AccessControlEntry ace = m_acl.getEffectivePermissions(con, item, caller);
            hasAccess = ace.containsPermission(permission);
        }
        return hasAccess;
    }

    private StorageItem loadItem(final Connection con,
            final Guid item,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller,
            final boolean verifyPermissions) throws StorageException {

        // throwOnInsufficientAcccess is true, so an unreadable item throws instead of vanishing.
        // An empty result therefore means the item does not exist.
        List<StorageItem> items = loadItems(con, Arrays.asList(item), fields, caller, verifyPermissions, true);

        if (items.isEmpty()) {
            throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
        }

        return items.get(0);
    }

    /**
     * Always throws. Anonymous callers get INSUFFICIENT_ACCESS. Everyone else gets
     * ITEM_DOES_NOT_EXIST, the same fault as for a missing item, so a lack of READ does not reveal
     * that the item exists.
     */
    private static void createStorageException(final Guid item, final TortenexPrincipalImpl caller)
            throws StorageException {
        if ("ANONYMOUS".equals(caller.getDomainName())) {
            s_log.debug("The anonymous user does not have read access to item " + item);
            throw new StorageException(Fault.INSUFFICIENT_ACCESS);
        }
        s_log.debug("The user does not have read access to item " + item);
        throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
    }

    /**
     * Permissions are verified, but unreadable items are dropped rather than thrown for.
     */
    private List<StorageItem> loadItems(final Connection con,
            final List<Guid> itemIDs,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        return loadItems(con, itemIDs, fields, caller, true, false);
    }

    private List<StorageItem> loadItems(final Connection con,
            final List<Guid> itemIDs,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller,
            final boolean verifyPermissions,
            final boolean throwOnInsufficientAcccess) throws StorageException {

        // Ids that do not exist are skipped rather than failing.
        List<StorageItem> items = m_persister.tryLoadItems(con, itemIDs);

        if (items.isEmpty()) {
            return items;
        }

        // filter removes PERMISSIONS from the set, so it gets a copy.
        final EnumSet<Fields> modifiableFieldsSet = EnumSet.copyOf(fields);
        final List<StorageItem> result =
            filter(con, items, modifiableFieldsSet, caller, verifyPermissions, throwOnInsufficientAcccess);

        setFields(con, result, modifiableFieldsSet, caller);

        return result;
    }

    private void setFields(final Connection con,
            final List<StorageItem> items,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (fields.contains(Fields.PATH)) {
            // Lives only for this call and saves database lookups for items sharing a parent.
            // Example: once "/x/a" is resolved, "/x" is stored for its parent, and a sibling
            // titled "b" then gets "/x/b" without a lookup.
            HashMap<Guid, String> pathCache = new HashMap<Guid, String>();
            for (StorageItem item : items) {
                String path;
                if (pathCache.containsKey(item.getId())) {
                    // We know the item path. No need to do anything else.
                    s_log.trace("Path cache hit (item ID)");
                    path = pathCache.get(item.getId());
                    // Also seeds the parent's path, for later siblings.
                    if (item.getParentId() != null && !pathCache.containsKey(item.getParentId())) {
                        pathCache.put(item.getParentId(), Path.parentPath(path));
                    }
                } else if (pathCache.containsKey(item.getParentId())) {
                    // We know the parent path. Append item title to parent path.
                    s_log.trace("Path cache hit (parent ID)");
                    path = Path.pushRight(pathCache.get(item.getParentId()), item.getTitle());
                    pathCache.put(item.getId(), path);
                } else {
                    // We do not know either item path or parent path. Get item path and parent path.
                    path = guidToPath(con, item.getId());
                    pathCache.put(item.getId(), path);
                    // An item without a parent id adds no parent entry.
                    if (item.getParentId() != null) {
                        pathCache.put(item.getParentId(), Path.parentPath(path));
                    }
                }
                item.setPath(path);
            }
        }
        if (fields.contains(Fields.CONTENT)) {
            for (StorageItem item : items) {
                // Items of size 0 get no content. The ownership check runs before each load.
                if (item.getSize() > 0) {
                    verifyAnalysisStateOwnershipReadAccess(item, caller);
                    item.setContent(loadContent(con, item));
                }
            }
        }
        if (fields.contains(Fields.PROPERTIES)) {
            m_persister.loadProperties(con, items);
        }
        if (fields.contains(Fields.DEPENDENDENCIES)) {
            m_persister.loadDependencies(con, items);
        }
    }

    private boolean isRootItem(final Guid itemId) {
        return m_persister.getRoot().getId().equals(itemId);
    }

    /**
     * Load the attachment from the database or from cache (if content caching is enabled)
     * 
     * @param con
     * @param item
     * @throws StorageException
     */
    private Attachment loadContent(Connection con, StorageItem item) throws StorageException {
        // With caching on, the per-key lock makes one thread at a time load and cache a given
        // attachment. Concurrent requests for the same uncached content then hit the database
        // once.
        Attachment content = null;
        if (m_contentCachingEnabled) {
            final AttachmentManager attachmentManager = AttachmentManagerFactory.getAttachmentManager();

            final String cacheKey = item.getCacheKey(); // In cache assume id + modified are correct.

            try {
                if (attachmentConcurrencyLock != null) {
                    s_log.trace("Acquiring lock for cache key {}", cacheKey);
                    attachmentConcurrencyLock.acquireItemLock(cacheKey); // Serialize loading and caching of content. One
                                                                         // at a time for each cache key.
                    s_log.trace("Lock acquired for cache key {}", cacheKey);
                }
                // The cache is checked again under the lock, so a thread that waited finds what
                // the first thread stored.
                content = attachmentManager.getCachedAttachment(cacheKey, item.getModified());
                if (content == null) {
                    s_log.trace("No cached content found for cache key {}", cacheKey);
                    content = m_persister.loadContent(con, item.getId(), item.getItemType().isAnalysis());
                    attachmentManager.cacheAttachment(content, cacheKey, item.getModified(), 10);
                } else {
                    s_log.trace("Using cached content for cache key {}", cacheKey);
                }
            } catch (InterruptedException e) {
                // Return a connection timeout exception up to the caller.
                throw new StorageException(Fault.CONNECTION_TIMEOUT, e, new Object[] {e.getMessage()});
            } finally {
                if (attachmentConcurrencyLock != null) {
                    s_log.trace("Releasing lock for cache key {}", cacheKey);
                    attachmentConcurrencyLock.releaseItemLock(cacheKey);
                }
            }
        } else {
            content = m_persister.loadContent(con, item.getId(), item.getItemType().isAnalysis());
        }
        return content;
    }

    @Override
    protected void destroyImpl() {
        // Interrupts running import and export jobs. Both path caches are then emptied and
        // destroyed.
        m_executor.shutdownNow();
        if (m_pathToGuidCache != null) {
            m_pathToGuidCache.evictAllItems();
            ItemCacheManager.getInstance().destroyItemCache(m_pathToGuidCache);
        }
        if (m_guidToPathCache != null) {
            m_guidToPathCache.evictAllItems();
            ItemCacheManager.getInstance().destroyItemCache(m_guidToPathCache);
        }
    }

    @Override
    protected void initImpl() throws ServerInitializationException {
        Connection con = null;

        try {
            con = getConnection();

            // The map must contain "server.must_have_content", because addAll(null) throws
            // NullPointerException.
            m_visibleTypesMap.putAll(m_persister.listAllVisibleTypes(con));
            m_mustHaveContent.addAll(m_visibleTypesMap.get("server.must_have_content"));
        } catch (StorageException ex) {
            throw new ServerInitializationException("Failed to initialize the LibraryManager", ex);
        } finally {
            cleanup(con);
        }
    }

    /**
     * The thread-local connection is left alone. It belongs to beginTransaction or
     * acquireConnection and is ended by commitTransaction, rollbackTransaction or
     * releaseConnection. Other connections are rolled back and closed; after a commit the rollback
     * has nothing to undo.
     */
    private void cleanup(final Connection con) {
        if ((con != null) && !con.equals(ConnectionUtil.getThreadLocalConnection())) {

            try {
                // A rollback failure is logged at debug, and closing is still attempted.
                con.rollback();
            } catch (SQLException ignore) {
                s_log.debug("Unable to rollback while cleaning up connection.", ignore);
            }

            try {
                con.close();
            } catch (SQLException ex) {
                s_log.error("Unable to close connection", ex);
            }
        }
    }

    private void commit(final Connection con) throws StorageException {
        // While an explicit transaction is active this does nothing, and commitTransaction commits
        // the work instead.
        if (t_explicitTransactionStarted.get().booleanValue()) {
            // If an explicit transaction is started then commits are not allowed until
            // the transaction is committed
            return;
        }

        try {
            con.commit();
        } catch (SQLException ex) {
            throw new StorageException(Fault.DATABASE_ERROR, ex);
        } finally {
            // After a real commit, successful or not, the thread's flag is reset to FALSE.
            t_explicitTransactionStarted.remove();
        }
    }

    /**
     * A connection bound to the thread by beginTransaction or acquireConnection is reused, so all
     * calls on that thread share it. Otherwise a fresh pool connection with autocommit off is
     * taken.
     */
    private Connection getConnection() throws StorageException {
        Connection con = ConnectionUtil.getThreadLocalConnection();

        if (con == null) {
            con = getConnectionFromPool();
        }

        return con;
    }

    /**
     * Runs an import on an executor thread, following the same steps as importItemSynchronous.
     * Failures can only be logged because no caller is waiting.
     */
    private class ImportThread implements Runnable {
        private final ImportManager m_im;
        private final String m_path;
        private final Guid m_location;
        private final ConflictResolution m_mode;
        private final boolean m_includeAccessRights;
        private final UserPrincipalImpl m_user;
        private final List<StorageItemType> m_types;
        private final boolean m_pruneEmptyDirectories;

        ImportThread(final ImportManager im,
                final String path,
                final Guid location,
                final List<StorageItemType> types,
                final ConflictResolution mode,
                final boolean pruneEmptyDirectories,
                final boolean includeAccessRights,
                final UserPrincipalImpl user) {
            m_im = im;
            m_path = path;
            m_types = types;
            m_location = location;
            m_mode = mode;
            m_pruneEmptyDirectories = pruneEmptyDirectories;
            m_includeAccessRights = includeAccessRights;
            m_user = user;
        }

        @Override
        public void run() {
            try {
                // Set up the thread specific impex log info for this job
                m_im.setImpexLogThreadSpecificInfo();

                ImportManager.impexlogInfo(m_im.getID(), "Starting import of: " + m_path);
                Map<Guid, Guid> oldToNewGuid =
                    m_im.importFile(m_path, m_location, m_types, m_mode, m_pruneEmptyDirectories, m_includeAccessRights, m_user);

                if (oldToNewGuid == null) {
                    oldToNewGuid = new HashMap<Guid, Guid>();
                }

                if (!m_mode.equals(ConflictResolution.KEEP_BOTH)) {
                    // If we delete an item or replace it, there is no way that
                    // we could have renamed anything so don't use the oldToNewGuid
                    // mapping
                    oldToNewGuid = new HashMap<Guid, Guid>();
                }

                for (Entry<ImportListener, List<StorageItemType>> entry : m_importListeners.entrySet()) {
                    SearchParameters sp = new SearchParameters();
                    HashSet<StorageItemType> types = new HashSet<StorageItemType>();
                    types.addAll(entry.getValue());
                    sp.setTypes(types);
                    sp.setExpression("not importmarker:null");
                    sp.setMaximumNumberOfResults(0);
                    try {
                        List<StorageItem> items =
                            search(sp, EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), m_libraryAdministrator);
                        if (items.size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Post processing ");
                            sb.append(items.size());
                            sb.append(" imported items of types: ");
                            int i = 1;
                            for (StorageItemType type : types) {
                                sb.append(type.getDisplayName());
                                if (i++ < types.size()) {
                                    sb.append(", ");
                                }
                            }
                            sb.append(".");
                            ImportManager.impexlogInfo(m_im.getID(), sb.toString());
                            entry.getKey().handleItems(items, oldToNewGuid, m_user, m_im.getID());
                        }
                    } catch (StorageException e) {
                        s_log.error("Failed to search for imported items during import.", e);
                    }
                }
                ImportManager.impexlogInfo(m_im.getID(), "Import done");
            } catch (Throwable e) {
                // Any Throwable is recorded in the job log and nothing is rethrown.
                ImportManager.impexlogError(m_im.getID(), "Problem importing", e);
                s_log.error("Problem importing", e);
            }
        }
    }

    /**
     * Runs an export on an executor thread. Failures are only logged.
     */
    private class ExportThread implements Runnable {
        private final ImportManager m_im;
        private final String m_path;
        private final Guid m_location;
        private final List<StorageItemType> m_types;
        private final boolean m_includeAccessRights;
        private final UserPrincipalImpl m_user;

        private ExportThread(final ImportManager im,
                final String path,
                final Guid location,
                final List<StorageItemType> types,
                final boolean includeAccessRights,
                final UserPrincipalImpl user) {
            m_im = im;
            m_path = path;
            m_location = location;
            m_types = types;
            m_includeAccessRights = includeAccessRights;
            m_user = user;
        }

        @Override
        public void run() {
            // Set up the thread specific impex log info for this job
            m_im.setImpexLogThreadSpecificInfo();
            ImportManager.impexlogInfo(m_im.getID(), "Starting export to " + m_path);
            // Only the export itself is inside the try. A failure in the two calls above escapes
            // to the executor thread.
            try {
                m_im.export(m_path, m_location, m_types, m_includeAccessRights, m_user, m_exportListeners);
                ImportManager.impexlogInfo(m_im.getID(), "Export done");
            } catch (Throwable e) {
                String message = "Problem exporting";
                ImportManager.impexlogError(m_im.getID(), message, e);
                s_log.error(message, e);
            }
        }
    }

    @Override
    public void beginTransaction() throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "beginTransaction()");
        }

        Connection con = null;

        // Binds a pool connection to this thread with autocommit off and marks an explicit
        // transaction. Later calls on the thread share it, and their internal commits are
        // suppressed until commitTransaction or rollbackTransaction.
        try {
            con = ConnectionUtil.acquireConnectionFromPool(m_dataSource);
            con.setAutoCommit(false);
            t_explicitTransactionStarted.set(Boolean.TRUE);
        } catch (SQLException ex) {
            // On failure the thread binding is released and the flag stays unset.
            if (con != null) {
                ConnectionUtil.releaseConnection();
            }
            // SQLSTATE HYT00 is the standard timeout-expired state. It is reported as
            // CONNECTION_TIMEOUT; anything else is reported as DATABASE_ERROR.
            if ("HYT00".equals(ex.getSQLState())) {
                throw (new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage()));
            }
            throw (new StorageException(Fault.DATABASE_ERROR, ex));
        }
    }

    @Override
    public void commitTransaction() throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "commitTransaction()");
        }

        // Requires both a thread-local connection and the explicit-transaction flag; otherwise
        // IllegalStateException.
        Connection con = ConnectionUtil.getThreadLocalConnection();

        if (con == null) {
            throw new IllegalStateException("No thread local connection available.");
        } else if (!t_explicitTransactionStarted.get().booleanValue()) {
            t_explicitTransactionStarted.remove();
            throw new IllegalStateException("No transaction started.");
        }

        try {
            con.commit();
        } catch (SQLException ex) {
            throw new StorageException(Fault.DATABASE_ERROR, ex);
        } finally {
            // The flag and the connection are released even when the commit fails.
            t_explicitTransactionStarted.remove();
            ConnectionUtil.releaseConnection();
        }
    }

    @Override
    public void rollbackTransaction() throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "rollbackTransaction()");
        }

        Connection con = ConnectionUtil.getThreadLocalConnection();

        if (con != null) { // Allow for redundant rollbacks; just ignore them
            try {
                // A bound connection without an explicit transaction is an error, but the finally
                // block still clears the flag and releases the connection.
                if (!t_explicitTransactionStarted.get().booleanValue()) {
                    t_explicitTransactionStarted.remove();
                    throw new IllegalStateException("No transaction started.");
                }
                con.rollback();
            } catch (SQLException ex) {
                throw new StorageException(Fault.DATABASE_ERROR, ex);
            } finally {
                t_explicitTransactionStarted.remove();
                ConnectionUtil.releaseConnection();
            }
        }
    }

    @Override
    public void acquireConnection() throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "acquireConnection()");
        }

        // Binds a pool connection to the thread without an explicit transaction. Calls on this
        // thread use it, and their commits go through. The caller must call releaseConnection,
        // because cleanup never closes it.
        try {
            ConnectionUtil.acquireConnectionFromPool(m_dataSource);
        } catch (SQLException ex) {
            if ("HYT00".equals(ex.getSQLState())) {
                throw (new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage()));
            }
            throw (new StorageException(Fault.DATABASE_ERROR, ex));
        }
    }

    @Override
    public void releaseConnection() {
        if (s_log.isTraceEnabled()) {
            LogManager.entering(s_log, CLASS, "releaseConnection()");
        }

        ConnectionUtil.releaseConnection();
    }

    private Connection getConnectionFromPool() throws StorageException {
        Connection con = null;

        // Autocommit is off, so nothing is stored until commit(), and cleanup rolls back whatever
        // was not committed.
        try {
            con = m_dataSource.getConnection();
            con.setAutoCommit(false);
            return con;
        } catch (SQLException ex) {
            if (con != null) {
                ConnectionUtil.close(con, null, null);
            }
            if ("HYT00".equals(ex.getSQLState())) {
                throw (new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage()));
            }
            throw (new StorageException(Fault.DATABASE_ERROR, ex));
        }
    }

    @Override
    public List<StorageItem> loadRequiredItems(Guid guid, List<StorageItemType> types,
            EnumSet<Fields> fields, TortenexPrincipalImpl caller) throws StorageException {
        if (s_log.isTraceEnabled()) {
            LogManager
                    .entering(
                            s_log,
                            CLASS,
                            "loadRequiredItems(Guid guid, List<StorageItemType> types, EnumSet<Fields> fields, TortenexPrincipalImpl caller)",
                            guid,
                            fields,
                            caller);
        }
        if (guid == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The guid cannot be null.");
        }
        if (fields == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The fields to set cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }

        Connection con = null;
        try {
            con = getConnection();
            final EnumSet<Fields> modifiableFieldsSet = EnumSet.copyOf(fields);
            // Null types become an empty set.
            final List<StorageItem> requiredItems = m_persister.loadRequiredItems(con, guid, toSet(types), modifiableFieldsSet);

            if (requiredItems.isEmpty()) {
                return requiredItems;
            }

            // Required items the caller cannot read are dropped.
            final List<StorageItem> result = filter(con, requiredItems, modifiableFieldsSet, caller, true, false);
            setFields(con, result, modifiableFieldsSet, caller);
            if (fields.contains(Fields.CONTENT)) {
                final Date now = m_persister.getCurrentUtcTime(con);
                cleanup(con);
                con = null;
                updateAccessed(now, result);
            }
            accessLogLoaded(result);
            return result;
        } finally {
            cleanup(con);
        }
    }

    /**
     * Filters the list of items by removing items the user does not have read permission on. The PERMISSIONS field is
     * set when the fields parameter contains PERMISSIONS.
     * 
     * @param con
     *            Database connection.
     * @param items
     *            The list of items to be filtered and to set permissions on.
     * @param fields
     *            List of fields indicating if Fields.PERMISSIONS is set or not. When this methods returns Fields.PERMISSIONS
     *            will be removed. Other fields and fields associated with the items themselves are not changed.
     * @param caller
     *            Caller This is used to determine the permissions of the caller.
     * @param verifyPermissions
     *            Set false to avoid checking permissions.
     * @param throwOnInsufficientAcccess
     *            Set true if an exception should be thrown.
     * @return New list containing only the items the user has read permission on.
     * @throws StorageException
     */
    private List<StorageItem> filter(final Connection con,
            final List<StorageItem> items,
            final EnumSet<Fields> fields,
            final TortenexPrincipalImpl caller,
            final boolean verifyPermissions,
            final boolean throwOnInsufficientAcccess) throws StorageException {
        // Avoid unnecessary processing (short circuit return).
        if (!verifyPermissions && !fields.contains(Fields.PERMISSIONS)) {
            // Returns a new list even here, so callers may change the result without touching the
            // input.
            return new ArrayList<StorageItem>(items);
        }

        // Check if the caller is a library administrator.
        boolean isLibraryAdministrator = m_acl.isLibraryAdministrator(caller);

        // If the caller is not a library administrator then resolve user group membership.
        // This is necessary to determine permissions on items for non administrator users.
        List<GroupPrincipalImpl> groups = null;

        // Groups are resolved once per call and reused for each item's permission lookup.
        // Directory timeouts map to CONNECTION_TIMEOUT and other directory failures to
        // INTERNAL_ERROR.
        if (!isLibraryAdministrator) {
            try {
                groups = m_userDirectory.getGroupsRecursive(caller);
            } catch (ConnectionTimeoutDirectoryException e) {
                throw new StorageException(Fault.CONNECTION_TIMEOUT, e, new Object[] {e.getMessage()});
            } catch (DirectoryException e) {
                throw new StorageException(Fault.INTERNAL_ERROR, e, new Object[] {e.getMessage()});
            }
        }

        // Add items the user has read permission to to the result.
        final List<StorageItem> result = new ArrayList<StorageItem>();

        for (final StorageItem item : items) {
            // Set item permissions.
            if (fields.contains(Fields.PERMISSIONS) || (!isLibraryAdministrator)) {
                Set<Permission> permissions;

                if (isLibraryAdministrator) {
                    permissions = EnumSet.allOf(Permission.class);
                } else {
                    // ACL is evaluated at the item level.
                    permissions = m_acl.getEffectivePermissions(con, item.getId(), caller, groups, false).getPermissions();
                }

                // If the caller does not have read permission on the item then skip adding it to the result.
                if (verifyPermissions && !permissions.contains(Permission.READ) && !isRootItem(item.getId())) {

                    // The root item is never filtered out. With throwOnInsufficientAcccess,
                    // createStorageException throws instead of skipping the item.
                    if (throwOnInsufficientAcccess) {
                        createStorageException(item.getId(), caller);
                    }
                    continue;
                }

                if (fields.contains(Fields.PERMISSIONS)) {
                    item.setPermissions(permissions);
                }
            }

            // If the caller is allowed to read the item the item is added.
            result.add(item);
        }

        fields.remove(Fields.PERMISSIONS);

        return result;
    }

    /**
     * Looks up the user principal of the given user and domain and gets the user's home folder. If the domain argument
     * is empty, the default domain will be substituted.
     * 
     * @param currentUser
     * @param user
     * @param domain
     * @return the GUID of the user folder
     * @throws StorageException
     */
    @Override
    public Guid getOrCreateUserFolder(final UserPrincipalImpl currentUser,
            final String user,
            final String domain) throws StorageException {
        UserPrincipalImpl userPrincipal;
        try {
            // An empty domain means the default domain, and a user not found in another domain is
            // looked up again in the default one. Directory failures become INTERNAL_ERROR; a user
            // found in neither domain gives ITEM_DOES_NOT_EXIST.
            final String defaultDomain = m_userDirectory.getDefaultDomainName();
            String theDomain = domain;
            if (StringUtil.isEmpty(theDomain)) {
                theDomain = defaultDomain;
            }
            userPrincipal = m_userDirectory.getUserPrincipal(user, theDomain);
            if ((userPrincipal == null) && !theDomain.equals(defaultDomain)) {
                userPrincipal = m_userDirectory.getUserPrincipal(user, defaultDomain);
            }
            if (userPrincipal == null) {
                throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, "User not found:" + user + "@" + theDomain);
            }
        } catch (DirectoryException e) {
            throw new StorageException(Fault.INTERNAL_ERROR, e, new Object[] {
                    "An error occurred during user lookup."});
        }
        // The overload returns null, so even a user who is found yields null.
        return getOrCreateUserFolder(currentUser, userPrincipal);
    }

    /**
     * Gets the user's home folder. Library user folders are disabled, so no folder is returned.
     * 
     * @param currentUser
     * @param userPrincipal
     * @return always null
     * @throws StorageException
     */
    @Override
    public Guid getOrCreateUserFolder(final UserPrincipalImpl currentUser,
            final UserPrincipalImpl userPrincipal) throws StorageException {
        return null;
    }

    /**
     * Only to be used for creating a new user folder, where nothing has been created prevously. This method will create
     * a folder with the user's composite name in the user folder and set permissions so that only the user has
     * read/write/execute.
     * 
     * @param user
     *            User principal of user
     * @param caller
     *            User creating the new user folder
     * @return the new user's folder.
     * @throws StorageException
     */
    private Guid createUserFolder(final UserPrincipalImpl user, final UserPrincipalImpl caller) throws StorageException {
        StorageItem folderItem = new StorageItem(new Guid(), user.getCompositeName(), null, folderType, null,
                usersFolderId, 0, false);

        folderItem.setCreatedBy(caller.getGuid());
        folderItem.setModifiedBy(caller.getGuid());
        final StorageItem savedItem =
                saveItem(folderItem, EnumSet.of(Requisite.NONE), EnumSet.of(Fields.DEFAULT), true, caller, false, false);
        final Guid folderId = savedItem.getId();
        EnumSet<Permission> userFolderPermissions = EnumSet.of(Permission.READ, Permission.WRITE, Permission.EXECUTE);
        final List<AccessControlEntry> accessList = new ArrayList<AccessControlEntry>();
        final AccessControlEntry entry = new AccessControlEntry(folderId, userFolderPermissions, user);
        accessList.add(entry);
        m_acl.setPermissions(folderId, accessList, m_libraryAdministrator);
        return folderId;
    }

    /**
     * Find the users folder. Library user folders are disabled, so no folder is returned.
     * 
     * @return always null
     * @throws StorageException
     */
    private Guid getUsersFolder() throws StorageException {
        return null;
    }

    /**
     * Verifies if the user has permission to add to declare trust for a Python script given the restrictions in the role.
     * 
     * @param con
     *            - the database connection
     * @param item
     *            - the item to add
     * @param createNew
     *            - a new item is created
     * @param caller
     *            - the caller
     * @throws StorageException
     *             thrown if the user not has permissions
     */
    private void verifyScriptTrustDeclarations(final Connection con,
            final StorageItem item,
            final boolean createNew,
            final UserPrincipalImpl caller) throws StorageException {
        // Only trust entries not already on the stored item need the script author role. Example:
        // stored {h1}, submitted {h1, h2}; only h2 is checked.
        if (item.isSet(Fields.PROPERTIES)) {
            Set<String> trustedScripts = item.getProperties().getValues("TrustedScripts");
            if (!CollectionUtil.isEmpty(trustedScripts)) {
                // Works on a copy, so removeAll does not change the item's properties.
                trustedScripts = new HashSet<String>(trustedScripts);
                // remove already trusted scripts that may have been added in a previous operation
                if (!createNew) {
                    final GroupPrincipalImpl libraryAdministratorGroup = PrincipalConstants.getLibraryAdministratorGroup();
                    // The stored item is read as the library administrator group with verification
                    // off, so the comparison uses the real stored properties whatever the caller
                    // may read.
                    StorageItem existingItem =
                        loadItem(con, item.getId(), EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), libraryAdministratorGroup,
                            false);
                    Set<String> previouslyTrustedScripts =
                        existingItem.getProperties().getValues("TrustedScripts");
                    if (!CollectionUtil.isEmpty(previouslyTrustedScripts)) {
                        trustedScripts.removeAll(previouslyTrustedScripts);
                    }
                }
                if (trustedScripts.size() > 0) {
                    if (!m_userDirectory.getRoleManager().isScriptAuthor(caller)) {
                        s_log.warn("Unauthorized attempt to add trust for a script by user " + caller);
                        // Individual hashes are logged only at debug.
                        if (s_log.isDebugEnabled()) {
                            for (final String trustedScript : trustedScripts) {
                                s_log.debug("Unauthorized attempt to add trust for a script with hash " + trustedScript
                                    + " by user " + caller);
                            }
                        }
                        throw new StorageException(Fault.INSUFFICIENT_ACCESS);
                    }
                }
            }
        }
    }

    /**
     * Verifies if the user has permission to add to declare trust for a custom query given the restrictions in the role.
     * 
     * @param con
     *            - the database connection
     * @param item
     *            - the item to add
     * @param createNew
     *            - a new item is created
     * @param caller
     *            - the caller
     * @throws StorageException
     *             - thrown if the user not has permissions
     */
    private void verifyCustomQueryTrustDeclarations(final Connection con,
            final StorageItem item,
            final boolean createNew,
            final UserPrincipalImpl caller) throws StorageException {
        if (item.isSet(Fields.PROPERTIES)) {
            // Same rule as for scripts: only custom query trust entries not already stored need
            // the custom query author role.
            Set<String> trustedCustomQueries = item.getProperties().getValues("TrustedCustomQueries");
            if (!CollectionUtil.isEmpty(trustedCustomQueries)) {
                trustedCustomQueries = new HashSet<String>(trustedCustomQueries);
                // remove already trusted custom queries that may have been added in a previous operation
                if (!createNew) {
                    final GroupPrincipalImpl libraryAdministratorGroup = PrincipalConstants.getLibraryAdministratorGroup();
                    StorageItem existingItem =
                        loadItem(con, item.getId(), EnumSet.of(Fields.DEFAULT, Fields.PROPERTIES), libraryAdministratorGroup,
                            false);
                    Set<String> previouslyTrustedCustomQueries =
                        existingItem.getProperties().getValues("TrustedCustomQueries");
                    if (!CollectionUtil.isEmpty(previouslyTrustedCustomQueries)) {
                        trustedCustomQueries.removeAll(previouslyTrustedCustomQueries);
                    }
                }
                if (trustedCustomQueries.size() > 0) {
                    if (!m_userDirectory.getRoleManager().isCustomQueryAuthor(caller)) {
                        s_log.warn("Unauthorized attempt to add trust for a custom query by user " + caller);
                        if (s_log.isDebugEnabled()) {
                            for (final String trustedCustomQuery : trustedCustomQueries) {
                                s_log.debug("Unauthorized attempt to add trust for a custom query with hash "
                                    + trustedCustomQuery + " by user " + caller);
                            }
                        }
                        throw new StorageException(Fault.INSUFFICIENT_ACCESS);
                    }
                }
            }
        }
    }

    private void verifyInformationModelLicense(final StorageItem item, final UserPrincipalImpl caller)
            throws StorageException {
        try {
            // Information link elements need the creator license and are not also checked for the
            // modeler license. Other information model elements need the modeler license. All
            // other types pass.
            if (item.getItemType().isInformationLinkElement()) {
                if (m_licenseManager.isInformationLinkCreator(caller)) {
                    return;
                }
                throw new StorageException(Fault.INSUFFICIENT_ACCESS);
            } else if (item.getItemType().isInformationModelElement()) {
                if (!m_licenseManager.isInformationModeler(caller)) {
                    throw new StorageException(Fault.INSUFFICIENT_ACCESS);
                }
            }
        } catch (LicenseException e) {
            // License lookup failures become INTERNAL_ERROR, not INSUFFICIENT_ACCESS.
            throw new StorageException(Fault.INTERNAL_ERROR, e);
        }
    }

    private String guidToPath(Connection con, Guid item) throws StorageException {
        // Only non-null paths are cached. Entries may be evicted by save, move and delete.
        if (m_guidToPathCache != null) {
            String path = m_guidToPathCache.get(item);

            if (path == null) {
                path = m_persister.guidToPath(con, item);
                if (path != null) {
                    m_guidToPathCache.put(item, path);
                }
            }

            return path;
        }

        return m_persister.guidToPath(con, item);
    }

    private static void verifyAnalysisStateOwnershipReadAccess(final StorageItem item,
            final TortenexPrincipalImpl caller) throws StorageException {
        // Only analysis states are restricted; every other type returns at once.
        if (!"tortenex.analysisstate".equals(item.getItemType().getPrefixedLabel())) {
            return;
        }
        // Only the creator may read. createStorageException throws.
        if (!(caller.getGuid().equals(item.getCreatedBy()))) {
            s_log.warn("Unauthorized attempt to read an analysis state (" + item.getId() + ") by user " + caller);
            createStorageException(item.getId(), caller);
        }
        // A modifiedBy that differs from createdBy is treated as tampering, and the state is
        // refused even to its creator.
        if (!(item.getCreatedBy().equals(item.getModifiedBy()))) {
            s_log.warn("An analysis state (" + item.getId() + ") seems to have been tampered with by user "
                + item.getModifiedBy());
            createStorageException(item.getId(), caller);
        }
    }

    private static void verifyAnalysisStateOwnershipWriteAccess(final StorageItem item,
            final TortenexPrincipalImpl caller) throws StorageException {
        if (!"tortenex.analysisstate".equals(item.getItemType().getPrefixedLabel())) {
            return;
        }
        // Only the creator may modify. Unlike a read, a refused write is reported as
        // INSUFFICIENT_ACCESS with the item id.
        if (!(caller.getGuid().equals(item.getCreatedBy()))) {
            s_log.warn("Unauthorized attempt to modify an analysis state (" + item.getId() + ") by user " + caller);
            throw new StorageException(Fault.INSUFFICIENT_ACCESS, item.getId());
        }
    }

    private static <T> HashSet<T> asSet(final T entry) {
        HashSet<T> set = new HashSet<T>();
        set.add(entry);

        return set;
    }

    /**
     * Null gives an empty set.
     */
    private static <T> HashSet<T> toSet(final Collection<T> entries) {
        HashSet<T> set = new HashSet<T>();

        if (entries != null) {
            set.addAll(entries);
        }
        return set;
    }

}
