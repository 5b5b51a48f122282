/*
 * Exposes library operations as a document-literal SOAP service. Most web methods share one
 * pattern: they build a field set that always holds DEFAULT plus any requested fields, call the
 * LibraryManager with the caller from getCaller(), turn the returned StorageItems into
 * LibraryItems through LibraryServiceUtil, and route StorageException and RuntimeException through
 * toLibraryException with the operation name. When the "library" action-log category is on, the
 * copy, delete, move and load methods do extra item lookups and write one log entry per item.
 * Entries for a multi-item request share a fresh grouping id. Item types visible to this service
 * are fixed at construction and gate content downloads and attachment-backed saves, which go
 * through doSave.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValueCollection;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

@WebService(targetNamespace = "http://vendor.example/ws/2008/12/library.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class LibraryService extends AbstractLibraryService {

    /**
     * Purpose string passed to listVisibleTypes once, in the constructor, to decide which item
     * types this service may download or save with content.
     */
    private static final String LIBRARY_APPLICATION_NAME = "server.downloadable.library_service";

    /**
     * Returned by getLogger and also used here for content-load timing and missing-attachment
     * warnings.
     */
    private static final Logger s_log = LogManager.getLogger(LibraryService.class.getName());


    private final LibraryManager m_libraryManager;
    private final AttachmentManager m_attachmentManager;
    private final LibraryServiceUtil m_util;


    /**
     * Copied into a HashSet once in the constructor and never refreshed, so it reflects the
     * visible types as they were when this instance was built.
     */
    private final HashSet<StorageItemType> m_visibleTypes;

    /**
     * The manager must be usable during construction, because the visible-type set is read from it
     * before any request is served.
     */
    public LibraryService(LibraryManager libraryManager, AttachmentManager attachmentManager, UserDirectoryImpl userDirectory) {
        m_libraryManager = libraryManager;
        m_attachmentManager = attachmentManager;
        // Only the utility receives the user directory.
        m_util = new LibraryServiceUtil(userDirectory);

        m_visibleTypes = new HashSet<StorageItemType>(m_libraryManager.listVisibleTypes(LIBRARY_APPLICATION_NAME));
    }

    @WebMethod
    public List<LibraryItem> copyItems(@WebParam(name = "items") List<Guid> items, @WebParam(name = "destination") Guid destination, @WebParam(name = "conflictResolution") ConflictResolution conflictResolution,
                                       @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            // EnumSet.of(DEFAULT) means DEFAULT is always requested. A null fields list yields
            // DEFAULT alone, and duplicate entries collapse into the set.
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }
            // The copy runs first, so if it throws, no log entries are written.
            List<StorageItem> storageItems = m_libraryManager.copyItems(items, destination, conflictResolution, fieldsSet, getCaller());
            if (ActionLog.isCategoryEnabled("library")) {
                // One shared id ties a batch together: three items give three entries carrying the
                // same new Guid, while a single item gets null.
                String groupingId = items.size() > 1 ? new Guid().toString() : null;
                for (Guid item : items) {
                    EnumSet<Fields> defaultFieldsSet = EnumSet.of(Fields.DEFAULT);
                    // Reloads each source item by its original id (not the copy) with only DEFAULT
                    // fields, solely to get its type string for the log.
                    StorageItem itemInLibrary = m_libraryManager.loadItem(item, defaultFieldsSet, getCaller());
                    ActionLog.logLibraryCopyItem(true, item.toString(), m_libraryManager.guidToPath(item), LibraryUtil.itemToTypeString(itemInLibrary), destination.toString(),
                            m_libraryManager.guidToPath(destination), groupingId);
                }
            }
            // The returned list describes the copies as the manager produced them, not the source
            // items.
            return m_util.toLibraryItems(storageItems);
        } catch (StorageException ex) {
            // Both exception kinds become a LibraryException tagged with the operation name, so
            // callers see one fault type.
            throw toLibraryException(ex, "copyItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "copyItems");
        }
    }

    @WebMethod
    public void deleteItems(@WebParam(name = "items") List<Guid> items) throws LibraryException {
        try {
            if (ActionLog.isCategoryEnabled("library")) {
                // Paths and items are gathered before deletion, so the log can still describe each
                // item as it was before removal.
                Map<Guid,String> guidToPathMap = new HashMap<Guid,String>();
                Map<Guid,StorageItem> guidToStorageItemMap = new HashMap<Guid,StorageItem>();
                EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);

                for (Guid item : items) {
                    guidToPathMap.put(item, m_libraryManager.guidToPath(item));
                    StorageItem itemInLibrary = m_libraryManager.loadItem(item, fieldsSet, getCaller());
                    guidToStorageItemMap.put(item, itemInLibrary);
                }

                // If this throws, the catch blocks convert the error and no delete entries are
                // logged.
                m_libraryManager.deleteItems(items, getCaller());

                // Entries are logged with success true, because reaching this point means
                // deleteItems returned normally.
                String groupingId = items.size() > 1 ? new Guid().toString() : null;
                for (Guid item : items) {
                    ActionLog.logLibraryDeleteItem(true, item.toString(), guidToPathMap.get(item),LibraryUtil.itemToTypeString(guidToStorageItemMap.get(item)) , groupingId);
                }
            } else {
                // Without logging, no lookups are made and the delete is the only manager call.
                m_libraryManager.deleteItems(items, getCaller());
            }
        } catch (StorageException ex) {
            throw toLibraryException(ex, "deleteItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "deleteItems");
        }
    }

    @WebMethod
    public String guidToPath(@WebParam(name = "item") Guid item) throws LibraryException {
        try {
            // No caller is passed, unlike most other operations here.
            return m_libraryManager.guidToPath(item);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "guidToPath");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "guidToPath");
        }
    }

    @WebMethod
    public Collection<RequiredItemsKeyValuePair> listAllUnsatisfiedDependencies() throws LibraryException {
        try {
            // Wraps the manager's map as key-value pairs so it can be serialised as a list over
            // SOAP.
            return new KeyValueCollection<>(RequiredItemsKeyValuePair.class, m_libraryManager.listAllUnsatisfiedDependencies());
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listAllUnsatisfiedDependencies");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listAllUnsatisfiedDependencies");
        }
    }

    @Deprecated
    @WebMethod
    public List<StorageItemType> listAvailableTypes(@WebParam(name = "purpose") String purpose) throws LibraryException {
        try {
            // Returns the manager's answer for any purpose string the client sends, unlike the
            // fixed purpose used for m_visibleTypes. Only RuntimeException is converted here.
            return m_libraryManager.listVisibleTypes(purpose);
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listAvailableTypes");
        }
    }

    @WebMethod
    public List<LibraryItem> listChildren(@WebParam(name = "parent") Guid parent, @WebParam(name = "types") List<StorageItemType> types, @WebParam(name = "fields") List<Fields> fields)
            throws LibraryException {
        try {
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }
            // The requested types list is passed through unchanged to filter the children.
            List<StorageItem> storageItems = m_libraryManager.listChildren(parent, types, fieldsSet, getCaller());
            return m_util.toLibraryItems(storageItems);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listChildren");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listChildren");
        }
    }

    @WebMethod
    public Collection<DependentItemsKeyValuePair> listDependentItems(@WebParam(name = "items") List<Guid> items, @WebParam(name = "types") List<StorageItemType> types,
                                                                     @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }
            Map<Guid, List<StorageItem>> dependentItemsMap = m_libraryManager.listDependentItems(items, types, fieldsSet, getCaller());
            // Built entry by entry so each value list can be converted from StorageItems to
            // LibraryItems.
            KeyValueCollection<DependentItemsKeyValuePair, Guid, List<LibraryItem>> kvc = new KeyValueCollection<DependentItemsKeyValuePair, Guid, List<LibraryItem>>(DependentItemsKeyValuePair.class);
            for (java.util.Map.Entry<Guid, List<StorageItem>> entry : dependentItemsMap.entrySet()) {
                Guid key = entry.getKey();
                List<LibraryItem> value = m_util.toLibraryItems(entry.getValue());
                // Keys are the dependency items from the manager's map, each mapped to its
                // converted dependents.
                kvc.put(key, value);
            }
            return kvc;
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listDependentItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listDependentItems");
        }
    }

    @WebMethod
    public Collection<GuidKeyValuePair> listRemappedDependencies(@WebParam(name = "item") Guid item) throws LibraryException {
        try {
            Map<Guid, Guid> remappedDependencies = m_libraryManager.listRemappedDependencies(item, getCaller());
            // Keys and values are both Guids, copied from the manager's map into serialisable
            // pairs.
            return new KeyValueCollection<GuidKeyValuePair, Guid, Guid>(GuidKeyValuePair.class, remappedDependencies);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "listRemappedDependencies");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "listRemappedDependencies");
        }
    }

    @WebMethod
    public Collection<VisibleTypesKeyValuePair> loadVisibleTypes(@WebParam(name = "purposes") List<String> purposes) throws LibraryException {
        try {
            KeyValueCollection<VisibleTypesKeyValuePair, String, List<StorageItemType>> kvp = new KeyValueCollection<VisibleTypesKeyValuePair, String, List<StorageItemType>>(VisibleTypesKeyValuePair.class);
            // One pair per purpose, in the order given. A null purposes list throws
            // NullPointerException, which the RuntimeException handler converts.
            for (String purpose : purposes) {
                kvp.add(new VisibleTypesKeyValuePair(purpose, m_libraryManager.listVisibleTypes(purpose)));
            }
            return kvp;
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "loadVisibleTypes");
        }
    }

    @WebMethod
    public Guid loadContent(@WebParam(name = "item") Guid item) throws LibraryException {
        try {
            // Fetched once and reused for the item load, the content load and the attachment
            // owner.
            UserPrincipalImpl caller = getCaller();
            EnumSet<Fields> field = EnumSet.of(Fields.DEFAULT);

            if (ActionLog.isCategoryEnabled("library")) {                
                // The PATH field is only requested when logging is on.
                field.add(Fields.PATH);
            }
            StorageItem storedItem = m_libraryManager.loadItem(item, field, caller);

            // Checked before any content is loaded, so an item of a type this service doesn't show
            // never produces an attachment.
            if (!m_visibleTypes.contains(storedItem.getItemType())) {
               throw new LibraryException(LibraryException.Keys.ILLEGAL_TYPE, storedItem.getItemType().getLabel());
            }
            // Only the content load is timed; the item lookup before it is excluded.
            long t0 = System.currentTimeMillis();
            Attachment content = m_libraryManager.loadContent(item, caller);
            long t1 = System.currentTimeMillis();
            s_log.debug("Loaded library content (" + content.getContentLength() + " bytes) in " + (t1 - t0) + " ms");
            // The content is handed back as an attachment owned by the caller and marked
            // downloadable. The method returns its id rather than the bytes.
            content.setOwner(caller);
            content.setDownloadable(true);
            if (ActionLog.isCategoryEnabled("library")) {
                // A single item needs no grouping id, hence null.
                ActionLog.logLibraryLoadContent(true, storedItem.getId(), LibraryUtil.itemToTypeString(storedItem), (t1 - t0), content.getContentLength(), null);
            }
            return content.getId();
        } catch (StorageException ex) {
            throw toLibraryException(ex, "loadContent");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "loadContent");
        }
    }

    @WebMethod
    public List<LibraryItem> loadItems(@WebParam(name = "items") List<Guid> items, @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }
            // Loads are logged only when the caller explicitly asked for CONTENT. A null fields
            // list therefore never logs, even with the category enabled.
            boolean doActionLogging = ActionLog.isCategoryEnabled("library") && fields != null && fields.contains(Fields.CONTENT);
            if (doActionLogging) {
                // PATH is added only for logging, so the returned items can carry more fields than
                // the caller requested.
                fieldsSet.add(Fields.PATH);
            }
            long t0 = System.currentTimeMillis();
            List<StorageItem> storageItems = m_libraryManager.loadItems(items, fieldsSet, getCaller());
            long t1 = System.currentTimeMillis();
            // Each entry records the whole batch duration: if three items load in 120 ms, all
            // three entries show 120.
            if (doActionLogging && storageItems.size() > 0) {
                // The grouping decision follows the requested id count, not the number of items
                // actually returned.
                final String groupingID = items.size() > 1 ? new Guid().toString() : null;
                for (StorageItem si : storageItems) {
                    // Each entry reports the item's stored size from getSize() rather than a
                    // measured transfer length.
                    ActionLog.logLibraryLoadContent(true, si.getId(), LibraryUtil.itemToTypeString(si), (t1 - t0), si.getSize(), groupingID);                    
                }
            }
            return m_util.toLibraryItems(storageItems);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "loadItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "loadItems");
        }
    }

    @WebMethod
    public List<StorageItemType> loadTypes(@WebParam(name = "labels") List<String> labels) throws LibraryException {
        try {
            // Pre-sized to the label count, since exactly one type is added per label.
            List<StorageItemType> result = new ArrayList<StorageItemType>(labels.size());
            for (String label : labels) {
                // A label with no dot gets the "tortenex." prefix, so "folder" becomes
                // "tortenex.folder". A label with any dot is passed on unchanged.
                String labelWithPrefix = label.indexOf('.') < 0 ? "tortenex." + label : label;
                // Labels are resolved one at a time, so the first failure aborts the whole request
                // and no partial list is returned.
                result.add(m_libraryManager.loadType(labelWithPrefix));
            }
            return result;
        } catch (StorageException ex) {
            throw toLibraryException(ex, "loadTypes");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "loadTypes");
        }
    }

    @WebMethod
    public List<LibraryItem> moveItems(@WebParam(name = "items") List<Guid> items, @WebParam(name = "destination") Guid destination, @WebParam(name = "conflictResolution") ConflictResolution conflictResolution,
                                       @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }

            // Entries are written before moveItems runs, while each item can still be loaded at
            // its source location. They carry success true whatever the move later does.
            if (ActionLog.isCategoryEnabled("library")) {
                EnumSet<Fields> defaultFieldsSet = EnumSet.of(Fields.DEFAULT);
                String groupingID = items.size() > 1 ? new Guid().toString() : null;
                for (Guid item : items) {
                    StorageItem itemInLibrary = m_libraryManager.loadItem(item, defaultFieldsSet, getCaller());
                    // Unlike the copy entry, this one passes the Guids themselves and no paths.
                    ActionLog.logLibraryMoveItem(true, item, LibraryUtil.itemToTypeString(itemInLibrary), destination, groupingID);
                }
            }

            // The result list is built from the full field set the caller asked for.
            List<StorageItem> storageItems = m_libraryManager.moveItems(items, destination, conflictResolution, fieldsSet, getCaller());
            return m_util.toLibraryItems(storageItems);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "moveItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "moveItems");
        }
    }

    @WebMethod
    public Guid pathToGuid(@WebParam(name = "path") String path, @WebParam(name = "type") StorageItemType type) throws LibraryException {
        try {
            // The type argument goes to the manager together with the path.
            return m_libraryManager.pathToGuid(path, type, getCaller());
        } catch (StorageException ex) {
            throw toLibraryException(ex, "pathToGuid");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "pathToGuid");
        }
    }

    @WebMethod
    public LibraryItem saveItem(@WebParam(name = "item") LibraryItem item, @WebParam(name = "attachmentID") Guid attachmentID, @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            // false selects Requisite.NONE in doSave, so the item is saved without requiring its
            // dependencies to be present.
            return doSave(item, attachmentID, fields, false);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "saveItem");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "saveItem");
        }
    }

    @WebMethod
    public List<LibraryItem> search(@WebParam(name = "parameters") SearchParameters parameters, @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }
            List<StorageItem> storageItems = m_libraryManager.search(parameters, fieldsSet, getCaller());
            // Converted item by item with toLibraryItem, so the result has exactly one entry per
            // storage item, in the same order.
            List<LibraryItem> result = new ArrayList<LibraryItem>(storageItems.size());
            for (int i = 0; i < storageItems.size(); i++) {
                result.add(m_util.toLibraryItem(storageItems.get(i)));
            }
            return result;
        } catch (StorageException ex) {
            throw toLibraryException(ex, "search");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "search");
        }
    }

    @WebMethod
    public boolean tryDeleteItems(@WebParam(name = "items") List<Guid> items) throws LibraryException {
        try {
            // Same lookup-then-act order as deleteItems, but each entry records the boolean
            // outcome instead of a fixed true.
            if (ActionLog.isCategoryEnabled("library")) {
                Map<Guid,String> guidToPathMap = new HashMap<Guid,String>();
                Map<Guid,StorageItem> guidToStorageItemMap = new HashMap<Guid,StorageItem>();
                EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);

                for (Guid item : items) {
                    guidToPathMap.put(item, m_libraryManager.guidToPath(item));
                    StorageItem itemInLibrary = m_libraryManager.loadItem(item, fieldsSet, getCaller());
                    guidToStorageItemMap.put(item, itemInLibrary);
                }
                boolean result = m_libraryManager.tryDeleteItems(items, getCaller());

                String groupingId = items.size() > 1 ? new Guid().toString() : null;
                for (Guid item : items) {
                    ActionLog.logLibraryDeleteItem(result, item.toString(), guidToPathMap.get(item), LibraryUtil.itemToTypeString(guidToStorageItemMap.get(item)), groupingId);
                }
                return result;
            } else {
             // The boolean is returned directly, with no item lookups.
             return m_libraryManager.tryDeleteItems(items, getCaller());
            }
        } catch (StorageException ex) {
            throw toLibraryException(ex, "tryDeleteItems");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "tryDeleteItems");
        }
    }

    @WebMethod
    public LibraryItem trySaveItem(@WebParam(name = "item") LibraryItem item, @WebParam(name = "attachmentID") Guid attachmentID, @WebParam(name = "fields") List<Fields> fields) throws LibraryException {
        try {
            // true selects Requisite.REQUIRED_ITEMS, so the save depends on required items being
            // present.
            return doSave(item, attachmentID, fields, true);
        } catch (StorageException ex) {
            throw toLibraryException(ex, "trySaveItem");
        } catch (RuntimeException ex) {
            throw toLibraryException(ex, "trySaveItem");
        }
    }

    @Override
    protected Logger getLogger() {
        return s_log;
    }

    /**
     * Shared by saveItem and trySaveItem. It resolves an optional uploaded attachment, converts
     * the item, saves it through the manager and always releases the attachment. The flag chooses
     * which requisites the manager enforces.
     */
    private LibraryItem doSave(LibraryItem item, Guid attachmentID, List<Fields> fields, boolean dependenciesMustBeMet) throws LibraryException, StorageException {
        Attachment content = null;

        try {

            if (attachmentID != null) {
                content = m_attachmentManager.getAttachment(attachmentID);
                // An unknown attachment id fails with ILLEGAL_ARGUMENT. content stays null here,
                // so the finally block has nothing to release.
                if (content == null) {
                    s_log.warn("No attachment with ID " + attachmentID + " found");
                    throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT, "The attachment does not exist");
                }
                // Locked before the type check, so even a rejected item reaches the finally block
                // with a locked attachment to unlock and destroy.
                m_attachmentManager.lock(content);
                // The visible-type check applies only when content is uploaded; metadata-only
                // saves skip it.
                if(!m_visibleTypes.contains(item.getItemType())){
                    throw new LibraryException(LibraryException.Keys.ILLEGAL_TYPE, item.getItemType().getLabel());
                }
            }

            EnumSet<Fields> fieldsSet = EnumSet.of(Fields.DEFAULT);
            if (fields != null) {
                fieldsSet.addAll(fields);
            }

            // A null id or the EMPTY_GUID marks a new item. Any other id updates an existing one.
            boolean createNew = (item.getId() == null || LibraryServiceUtil.EMPTY_GUID.equals(item.getId()));

            if (content != null) {
                // Points the item at the uploaded attachment before conversion, replacing any
                // content id the client supplied.
                item.setContent(content.getId());
            }
            StorageItem si = m_util.toStorageItem(m_attachmentManager, item);
            // Exactly one requisite is passed: REQUIRED_ITEMS when dependencies must be met,
            // otherwise NONE.
            EnumSet<Requisite> requisites = dependenciesMustBeMet ? EnumSet.of(Requisite.REQUIRED_ITEMS) : EnumSet.of(Requisite.NONE);
            StorageItem result = m_libraryManager.saveItem(si, requisites, fieldsSet, createNew, getCaller());

            // A null save result is passed back to the client as null rather than converted.
            if (result == null) {
                return null;
            }

            return m_util.toLibraryItem(result);
        } finally {
            // The uploaded attachment is consumed by the save and discarded afterwards
            if (content != null) {
                // Unlocked before it is destroyed. This runs whether the save returned, returned
                // null or threw.
                m_attachmentManager.unlock(content);
                m_attachmentManager.destroyAttachment(content);
            }
        }
    }
}
