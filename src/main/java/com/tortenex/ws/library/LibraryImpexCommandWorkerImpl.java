/*
 * Runs one library import or export for a stand-alone command tool, using state kept in the
 * instance's fields. Each public entry point first calls init. init records the file name, writes
 * the file's parent directory into the supplied configuration, builds the managers the library
 * needs and initializes the XML serializer and information model by reflection. setItemType then
 * turns the user's item type into the storage item types to transfer. Finally importItem or
 * exportItem resolves the library path and starts the job, so these steps must run in that order.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.config.tool.CommandWorkerException;
import com.tortenex.server.config.tool.LibraryImpexCommandWorker;
import com.tortenex.server.config.tool.StandAloneApplicationContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.AccessControlManagerFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class LibraryImpexCommandWorkerImpl implements LibraryImpexCommandWorker {
    /**
     * Chooses which prefix and which valid-type set setItemType and getItemTypesList work with.
     */
    private static enum Operation {
        IMPORT, EXPORT
    };

    private static Logger s_log = LogManager.getLogger(LibraryImpexCommandWorkerImpl.class.getName());
    /**
     * createItemTypesSet puts storage type names that start with this prefix into
     * m_validImportTypes, and setItemType adds it in front of the user's item type, so an import
     * of "x" is looked up as "client.import.x".
     */
    private static final String IMPORT_ITEM_TYPE_PREFIX = "client.import.";
    private static final String EXPORT_ITEM_TYPE_PREFIX = "client.export.";
    /**
     * Appended to the export prefix, this names the visible type whose members become the
     * single-item choices, keyed by label.
     */
    private static final String ALL_ITEMS = "all_items";

    /**
     * Set only on import; KEEP_NEW also decides whether init creates a bookmark manager.
     */
    private ConflictResolution m_conflictResolutionMode;
    private boolean m_pruneEmptyDirectories;
    private boolean m_includeAccessRights;
    /**
     * Holds only the last name part of the command's file path; the directory part goes to
     * library.import-export-path in m_configProps.
     */
    private String m_relativeFilePath;
    private LibraryManagerImpl m_libraryManager;
    private UserPrincipalImpl m_userPrincipal;
    private String m_libraryPath;
    private WritableConfigurationProperties m_configProps;
    private Set<String> m_validExportTypes = new HashSet<String>();
    private Set<String> m_validImportTypes = new HashSet<String>();
    /**
     * Starts empty. A folder-content type replaces it with the listed types, while a single-item
     * type is added to whatever list is current.
     */
    private List<StorageItemType> m_itemTypesList = new ArrayList<StorageItemType>();
    private String m_itemType; // import/export item type without prefix
    /**
     * Label-to-type index of the types listed under client.export.all_items; when a label appears
     * more than once, put keeps the last type listed.
     */
    private HashMap<String, StorageItemType> m_singleStorageItemTypes;

    /**
     * Matches the mode against ConflictResolution constant names case-insensitively, so "keep_new"
     * gives KEEP_NEW. An unknown name raises CommandWorkerException whose message lists every
     * constant.
     */
    private void setConflictResolutionMode(String conflictResolutionMode) throws CommandWorkerException {
        try {
            m_conflictResolutionMode = ConflictResolution.valueOf(conflictResolutionMode.toUpperCase());
            s_log.debug("Conflict resolution mode set: " + m_conflictResolutionMode);
        } catch (IllegalArgumentException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Not a correct conflict resolution value: " + conflictResolutionMode
                    + ". Possible values are: ");
            ConflictResolution[] crArray = ConflictResolution.values();
            for (int i = 0; i < crArray.length; i++) {
                // The separator goes before each entry but the first, so three constants A, B, C
                // print as "A, B, C".
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(crArray[i]);
            }
            throw new CommandWorkerException(sb.toString(), e);
        }
    }

    @Override
    public void importLibraryItem(String conflictResolutionMode, String itemType,
            WritableConfigurationProperties configProps, DataSourceManager dataSourceManager,
            UserDirectoryImpl userDirectory, UserPrincipalImpl user, String fileToImportPath,
            boolean pruneEmptyDirectiores, boolean includeAccessRights, String libraryPath)
            throws CommandWorkerException {
        this.m_pruneEmptyDirectories = pruneEmptyDirectiores;
        // Runs before init so a bad mode is rejected before any manager is built; the next line
        // reads the parsed value.
        setConflictResolutionMode(conflictResolutionMode);
        // Only KEEP_NEW imports register a BookmarkManager in the stand-alone application context.
        boolean createBookmarkManager = this.m_conflictResolutionMode == ConflictResolution.KEEP_NEW;
        this.init(configProps, dataSourceManager, userDirectory, user, fileToImportPath, includeAccessRights,
                libraryPath, createBookmarkManager);
        // setItemType uses m_libraryManager and the valid-type sets that init builds, so it must
        // follow init.
        this.setItemType(Operation.IMPORT, itemType);
        importItem();
    }

    /**
     * Export takes no conflict mode or pruning flag, so init is told not to create a bookmark
     * manager, and m_conflictResolutionMode keeps its current value.
     */
    @Override
    public void exportLibraryItem(String itemType, WritableConfigurationProperties configProps,
            DataSourceManager dataSourceManager, UserDirectoryImpl userDirectory, UserPrincipalImpl user,
            String fileToExportPath, boolean includeAccessRights, String libraryPath)
            throws CommandWorkerException {
        this.init(configProps, dataSourceManager, userDirectory, user, fileToExportPath, includeAccessRights,
                libraryPath, false);
        this.setItemType(Operation.EXPORT, itemType);
        exportItem();
    }

    /**
     * Builds the objects in dependency order: attachment manager, access control manager,
     * persister, then library manager. Each failure is wrapped in CommandWorkerException with its
     * cause. The library manager is initialized before createItemTypesSet queries it. The user is
     * stored only after every step succeeds.
     */
    private void init(WritableConfigurationProperties configProps, DataSourceManager dataSourceManager,
            UserDirectoryImpl userDirectory, UserPrincipalImpl user, String fileToImportPath,
            boolean includeAccessRights, String libraryPath, boolean createBookmarkManager)
            throws CommandWorkerException {
        this.m_configProps = configProps;
        this.m_includeAccessRights = includeAccessRights;
        this.m_libraryPath = libraryPath;

        try {
            // The file path is split into a directory and a file name. The directory is stored as
            // library.import-export-path in the caller's configuration, and the file name is
            // passed to the library manager. For example, "/data/out/lib.zip" gives "/data/out"
            // and "lib.zip". A bare file name resolves against the current directory.
            File javaFilePath = new File(fileToImportPath);
            String parentPath = javaFilePath.getAbsoluteFile().getParent();
            this.m_relativeFilePath = javaFilePath.getName();
            s_log.debug("Relative file path " + m_relativeFilePath + ". Parent file path " + parentPath);
            // Changes the caller's configuration object, which the factories and managers below
            // are also given.
            this.m_configProps.setProperty("library.import-export-path", parentPath);
        } catch (ConfigurationException e) {
            throw new CommandWorkerException("The library.import-export-path could not be set.", e);
        }

        AttachmentManagerFactory attachmentManagerFactory = new AttachmentManagerFactory(m_configProps);
        try {
            attachmentManagerFactory.init();
        } catch (ServerInitializationException e) {
            throw new CommandWorkerException("AttachtmentManager could not be initialized.", e);
        }
        AttachmentManager attachmentManager = attachmentManagerFactory.getInstance();
        RoleManager roleManager = userDirectory.getRoleManager();
        AccessControlManagerFactory accessControlManagerFactory = new AccessControlManagerFactory(
                dataSourceManager, userDirectory, roleManager);

        AccessControl accessControlManager;
        try {
            accessControlManager = accessControlManagerFactory.createAccessControlManager();
        } catch (ServerInitializationException e) {
            throw new CommandWorkerException(
                    "Internal server error: Access control manager could not be created.", e);
        }

        PersisterFactory persisterFactory = new PersisterFactory(dataSourceManager, accessControlManager,
                attachmentManager, configProps);
        Persister persister;
        try {
            persister = persisterFactory.createPersister();
        } catch (ServerInitializationException e) {
            throw new CommandWorkerException("Internal server error: Persister could not be created.", e);
        }

        try {
            m_libraryManager = new LibraryManagerImpl(m_configProps, dataSourceManager, persister,
                    userDirectory);
            s_log.debug("Library manager created successfully.");
            m_libraryManager.init();
            createItemTypesSet();

            if (createBookmarkManager) {
                // Bootstrap the stand-alone application context
                StandAloneApplicationContext applicationContext = StandAloneApplicationContext.initialize();

                // Add the bookmarkManager to the application context.
                BookmarkManager bookmarkManager = new BookmarkManager(m_libraryManager, attachmentManager,
                        userDirectory, dataSourceManager);
                bookmarkManager.init();
                applicationContext.addBean("bookmarkManager", bookmarkManager);
            }

            // XMLSerializerInitializer is created and initialized through reflection
            s_log.debug("Starting to initialize XMLSerializerInitializer with reflection.");
            // Finds the serializer initializer by name at run time and constructs it with the
            // configuration. Its init is looked up with getDeclaredMethod on its direct
            // superclass, not on the class itself.
            Class<?> xmlSerializerInitializerClass = Class
                    .forName("com.tortenex.ws.xml.XMLSerializerInitializer");
            Constructor<?> xmlSerializerInitializerConstructor = xmlSerializerInitializerClass
                    .getConstructor(ConfigurationProperties.class);
            Object xmlSerializerInitializer = xmlSerializerInitializerConstructor
                    .newInstance(m_configProps);
            Method xmlInitMethod = xmlSerializerInitializerClass.getSuperclass().getDeclaredMethod("init");
            xmlInitMethod.invoke(xmlSerializerInitializer);

            // InformationModel is created and initialized through reflection
            Class<?> informationModelClass = Class.forName("com.tortenex.ws.im.InformationModel");
            Method createInstanceMethod = informationModelClass.getMethod("createInstance",
                    LibraryManager.class, ConfigurationProperties.class, DataSourceManager.class);
            // createInstance is called as a static method, so the receiver is null; it gets the
            // library manager built above, and the object it returns is then initialized.
            Object informationModel = createInstanceMethod.invoke(null, m_libraryManager, configProps,
                    dataSourceManager);
            Method initMethod = informationModelClass.getMethod("init");
            initMethod.invoke(informationModel, (Object[]) null);
        } catch (StorageException | IllegalStateException | ServerInitializationException
                | ClassNotFoundException | NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | InstantiationException e) {
            // Reflection errors and initialization errors alike become the cause of one
            // CommandWorkerException.
            throw new CommandWorkerException(e);
        }
        this.m_userPrincipal = user;
    }

    /**
     * Import targets must be folders. The library path is resolved only with the folder type, and
     * a path that does not resolve is rejected before any job starts.
     */
    private void importItem() throws CommandWorkerException {
        try {
            StorageItemType storageItemType = m_libraryManager
                    .loadType("tortenex.folder");
            s_log.debug("Import file path: " + this.m_relativeFilePath + ". Library path: "
                    + m_libraryPath + " Library-import-export-path: "
                    + m_configProps.getString("library.import-export-path"));
            Guid location = m_libraryManager.pathToGuid(m_libraryPath, storageItemType, m_userPrincipal);
            if (location == null) {
                throw new CommandWorkerException("Not a valid library path: " + m_libraryPath
                        + ". The library path must be folder.");
            }
            // Starts the job with the types chosen by setItemType and the final flag false, where
            // the web service passes true; the returned job id is only logged.
            Guid jobId = m_libraryManager.importItem(m_relativeFilePath, location, this.m_itemTypesList,
                    this.m_conflictResolutionMode, this.m_pruneEmptyDirectories,
                    this.m_includeAccessRights, m_userPrincipal, false);

            s_log.debug("Library item imported successfully. Job id: " + jobId);
        } catch (StorageException e) {
            throw new CommandWorkerException(e);
        }
    }

    /**
     * Tries the library path as a folder first. If that fails, it retries the path with the first
     * single-item type whose label equals the user's item type. For example, item type "x" on a
     * path that is not a folder resolves through the type labelled "x".
     */
    private void exportItem() throws CommandWorkerException {
        try {
            StorageItemType storageItemType = m_libraryManager
                    .loadType("tortenex.folder");
            s_log.debug("Export file path: " + this.m_relativeFilePath + ". Library path: "
                    + m_libraryPath + " Library-import-export-path: "
                    + m_configProps.getString("library.import-export-path"));
            Guid location = m_libraryManager.pathToGuid(m_libraryPath, storageItemType, m_userPrincipal);

            if (location == null) {
                List<StorageItemType> visibleTypes = m_libraryManager
                        .listVisibleTypes(EXPORT_ITEM_TYPE_PREFIX + ALL_ITEMS);
                for (StorageItemType sit : visibleTypes) {
                    String label = sit.getLabel();
                    if (label.equals(this.m_itemType)) {
                        s_log.debug("Single item type found, label: " + label);
                        location = m_libraryManager.pathToGuid(m_libraryPath, sit, m_userPrincipal);
                        break;
                    }
                }
            }

            // Reached when neither the folder type nor a matching label resolves the path; the
            // message adds the valid export choices.
            if (location == null) {
                throw new CommandWorkerException("Path and item type does not match or item does not exist. "
                        + getItemTypesList(Operation.EXPORT));
            }

            s_log.debug("Item types list: " + this.m_itemTypesList);
            // An empty list is still passed on, and the warning records that all item types are
            // then used.
            if (this.m_itemTypesList.isEmpty()) {
                s_log.warn("Item types list is empty, all item types is used.");
            }

            Guid jobId = m_libraryManager.exportItem(m_relativeFilePath, location, this.m_itemTypesList,
                    this.m_includeAccessRights, m_userPrincipal, false);

            s_log.debug("Library item exported successfully. Job id: " + jobId);
        } catch (StorageException e) {
            throw new CommandWorkerException(e);
        }
    }

    /**
     * Resolves the item type in two stages. First the prefixed name is checked against the
     * folder-content types; for example, export "x" is tried as "client.export.x", and a hit
     * replaces the list with that type's visible members. Otherwise the bare name is looked up
     * among the single-item labels, which come from the export listing even for import.
     */
    private void setItemType(Operation operation, String itemType)
            throws CommandWorkerException {
        this.m_itemType = itemType;
        s_log.debug("Item type from user: " + m_itemType);
        Set<String> itemTypesList;
        String padding = "";
        switch (operation) {
            case IMPORT:
                itemTypesList = this.m_validImportTypes;
                padding = IMPORT_ITEM_TYPE_PREFIX;
                break;
            case EXPORT:
                itemTypesList = this.m_validExportTypes;
                padding = EXPORT_ITEM_TYPE_PREFIX;
                break;
            // Both constants are handled above; this branch lets the compiler treat itemTypesList
            // as definitely assigned.
            default:
                throw new CommandWorkerException("Not a valid operation: " + operation.toString());
        }
        String visibleType = padding + m_itemType;
        if (itemTypesList.contains(visibleType)) {
            this.m_itemTypesList = m_libraryManager.listVisibleTypes(visibleType);
            s_log.debug("Import/Export type: " + visibleType);
            return;
        }
        s_log.debug("Item type: " + m_itemType + " is not a type for importing/exporting folder content");
        if (this.m_singleStorageItemTypes.containsKey(m_itemType)) {
            this.m_itemTypesList.add(this.m_singleStorageItemTypes.get(m_itemType));
            s_log.debug("Single export item type: " + m_itemType);
            return;
        }
        throw new CommandWorkerException("Not a valid item type: " + m_itemType + ". "
                + getItemTypesList(operation));
    }

    /**
     * Sorts every storage type name into the import or export set by prefix and ignores all other
     * names. A name with the import prefix is never checked for the export prefix. It then indexes
     * the types visible under client.export.all_items by label. The sets are added to, not
     * cleared.
     */
    private void createItemTypesSet() throws StorageException {
        Set<String> allStorageItemTypes = this.m_libraryManager.listStorageItemTypes();
        for (String itemType : allStorageItemTypes) {
            if (itemType.startsWith(IMPORT_ITEM_TYPE_PREFIX)) {
                this.m_validImportTypes.add(itemType);
            } else if (itemType.startsWith(EXPORT_ITEM_TYPE_PREFIX)) {
                this.m_validExportTypes.add(itemType);
            }
        }

        this.m_singleStorageItemTypes = new HashMap<String, StorageItemType>();
        for (StorageItemType storageItemType : this.m_libraryManager.listVisibleTypes(EXPORT_ITEM_TYPE_PREFIX
                + ALL_ITEMS)) {
            this.m_singleStorageItemTypes.put(storageItemType.getLabel(), storageItemType);
        }
    }

    /**
     * Builds help text by keeping the part of each prefixed name after its last dot, so
     * "client.export.x" prints as "x". For export it also appends the single-item labels. The
     * order follows HashSet iteration.
     */
    private String getItemTypesList(Operation operation) throws CommandWorkerException {
        Set<String> arrayToEcho;
        switch (operation) {
            case IMPORT:
                arrayToEcho = this.m_validImportTypes;
                break;
            case EXPORT:
                arrayToEcho = this.m_validExportTypes;
                break;
            default:
                throw new CommandWorkerException("Not a valid operation: " + operation.toString());
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Valid values for folder content are: [");
        int i = 0;
        for (String itemTypesWithPrefix : arrayToEcho) {
            String[] splittedType = itemTypesWithPrefix.split("\\.");
            // split drops trailing empty strings, so a name made only of dots gives an empty array
            // and nothing is printed for it.
            if (splittedType.length > 0) {
                String itemType = splittedType[splittedType.length - 1];
                sb.append(itemType);
            }
            // The counter rises for every entry, so only the last one gets no separator; three
            // entries print two commas.
            if (i++ < (arrayToEcho.size() - 1)) {
                sb.append(", ");
            }
        }
        sb.append("]");
        if (Operation.EXPORT.equals(operation)) {
            sb.append("\nValid values for a single item are: ");
            sb.append(this.m_singleStorageItemTypes.keySet().toString());
        }
        return sb.toString();
    }
}
