package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.ConnectedClient;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValueCollection;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.userdir.UserPrincipalRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * The purpose of this class is to provide utility methods to the library service implementation.
 * It provides conversions between the DTO found in the web service contract and the DAO found in
 * the storage interfaces.
 * 
 */
public final class LibraryServiceUtil {

    private static final String CLASS = LibraryServiceUtil.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

    /*
     * Instance fields
     */
    private final UserDirectoryImpl m_userDirectory;

    /** A GUID representing an empty or un-initialized ID value. */
    public static final Guid EMPTY_GUID = new Guid("00000000-0000-0000-0000-000000000000");

    /**
     * The default set of fields to include from the Library.
     */
    public static final EnumSet<Fields> DEFAULT_FIELDS = EnumSet.of(Fields.DEFAULT);

    /**
     * This constructor initializes a utility instance for the library service.
     * @param userDirectory The user directory to use when looking up information.
     */
    public LibraryServiceUtil(UserDirectoryImpl userDirectory) {
        // The directory is only used for non-null principal IDs when converting storage items to
        // library items.
        m_userDirectory = userDirectory;
    }

    /**
     * This method is used to transform a collection of storage items into
     * library items.
     * 
     * @param storageItems The collection of storage items to transform.
     * 
     * @return The library item collection.
     * 
     * @throws StorageException Thrown if a problem occurs when transforming the items.
     */
    public List<LibraryItem> toLibraryItems(List<StorageItem> storageItems) throws StorageException {

        // A list to put the library items in.
        List<LibraryItem> result = new ArrayList<LibraryItem>(storageItems.size());

        // Transform the items to library items and add them to the result.
        for (StorageItem storageItem : storageItems)
            result.add(toLibraryItem(storageItem));

        // Return the library items.
        return result;
    }

    /**
     * This method is used to transform a storage item into a library item.
     * 
     * @param storageItem The storage item to transform.
     * 
     * @return The library item obtained after the transformation.
     * 
     * @throws StorageException Thrown if a problem occurs when transforming the item.
     */
    public LibraryItem toLibraryItem(StorageItem storageItem) throws StorageException {

        // Get references to the created and modified by principals.
        UserPrincipalRef createdBy = toUserPrincipalRef(m_userDirectory, storageItem.getCreatedBy());
        // A null ID or a principal missing from the directory gives a null reference, and
        // directory failures surface as StorageException.
        UserPrincipalRef modifiedBy = toUserPrincipalRef(m_userDirectory, storageItem.getModifiedBy());

        // Clients older than 4.5 cannot handle sizes above Integer.MAX_VALUE.
        long size = storageItem.getSize();
        // Only sizes above Integer.MAX_VALUE consult the request context, so smaller items are
        // converted without looking up the connected client.
        if (size > Integer.MAX_VALUE) {
            ConnectedClient client = RequestContext.getCurrent().getConnectedClient();
            // A client that reports no technical version is treated as able to handle large sizes,
            // and only versions below 4.5 are truncated.
            if (client.getTechnicalVersion() != null && client.getTechnicalVersion().compareTo(ConnectedClient.VERSION_4_5_0) < 0) {
                s_log.debug("The content size of library item " + storageItem.getId()
                        + " exceeds the maximum value that pre-4.5 clients can handle, truncating to 2.0 GB");
                // Integer.MAX_VALUE is 2,147,483,647 bytes, so an item of 3,000,000,000 bytes is
                // reported to an old client as 2,147,483,647.
                size = Integer.MAX_VALUE; // 2.0 GB
            }
        }

        // Create the library item, including any optional properties.
        LibraryItem libraryItem = new LibraryItem(storageItem.getId(), storageItem.getTitle(),
                storageItem.getDescription(), storageItem.getItemType(), storageItem.getFormatVersion(),
                createdBy, storageItem.getCreated(), modifiedBy, storageItem.getModified(),
                storageItem.getAccessed(), storageItem.getParentId(), size, storageItem.isHidden());

        // Optional fields are copied only when the storage item marks them as set, so unrequested
        // fields stay unset on the library item and are not sent as empty.
        if (storageItem.isSet(Fields.PATH))
            libraryItem.setPath(storageItem.getPath());
        if (storageItem.isSet(Fields.PERMISSIONS))
            libraryItem.setPermissions(storageItem.getPermissions());
        if (storageItem.isSet(Fields.PROPERTIES))
            libraryItem.setProperties(new KeyValueCollection<>(PropertyKeyValuePair.class, storageItem.getProperties()
                    .getProperties()));
        // DEPENDENDENCIES controls whether the required items are copied.
        if (storageItem.isSet(Fields.DEPENDENDENCIES))
            libraryItem.setRequiredItems(storageItem.getRequiredItems());

        // The returned item carries the possibly truncated size, not the stored size.
        return libraryItem;
    }

    /**
     * This method is used to transform a collection of ClientServer library items into
     * JIP server storage items.
     * 
     * @param attachmentManager The attachment manager that contains stored files required when transforming the
     * item.
     * @param libraryItems The collection of library items to transform or <code>null</code> if no transformation
     * is to take place.
     * 
     * @return The storage item collection, or an empty collection if the input value is <code>null</code>.
     * 
     * @throws StorageException Thrown if a problem occurs when transforming the items.
     * @throws LibraryException Thrown if a transformation cannot be performed because of an incorrect or
     * illegal value specified in the arguments.
     */
    public List<StorageItem> toStorageItems(AttachmentManager attachmentManager, List<LibraryItem> libraryItems) throws StorageException, LibraryException {

        // Return an empty collection if the list was null.
        if (libraryItems == null)
            return new ArrayList<StorageItem>();

        // A list to put the storage items in.
        List<StorageItem> result = new ArrayList<StorageItem>(libraryItems.size());

        // Transform the items to storage items and add them to the result.
        for (LibraryItem libraryItem : libraryItems) {

            // Transform the library item to a storage item and add it to the collection.
            result.add(toStorageItem(attachmentManager, libraryItem));
            
        }

        // Return the storage items.
        return result;
    }

    /**
     * This method is used to transform a ClientServer library item into a JIP Server storage item.
     * 
     * @param attachmentManager The attachment manager containing the stored library item content.
     * @param libraryItem The library item to transform.
     * 
     * @return The storage item obtained after the transformation.
     * 
     * @throws StorageException Thrown if a problem occurs when transforming the item.
     * @throws LibraryException Thrown if a transformation cannot be performed because of an incorrect or
     * illegal value specified in the arguments.
     */
    public StorageItem toStorageItem(AttachmentManager attachmentManager, LibraryItem libraryItem) throws StorageException, LibraryException {

        // Get the ID on the request, or generate a new one if the ID is empty or not set.
        Guid id = (libraryItem.getId() != null && !EMPTY_GUID.equals(libraryItem.getId())) ? libraryItem.getId() : new Guid();

        // Get the attachment or null.
        Attachment content = null;
        // The size comes only from the attachment length and never from a size on the library
        // item, so without the content field the size is 0.
        if (libraryItem.isSet(Fields.CONTENT)) {
            content = attachmentManager.getAttachment(libraryItem.getContent());
        }

        // Get the content size. Leave zero if the attachment is null.
        long size = (content == null) ? 0 : content.getContentLength();

        // Create the storage item, taking the hidden flag from the library item.
        StorageItem storageItem = new StorageItem(id, libraryItem.getTitle(), libraryItem.getDescription(), libraryItem.getItemType(),
                libraryItem.getFormatVersion(), libraryItem.getParentId(), size, libraryItem.isHidden());

        // Apply the content if set.
        if (content != null)
            storageItem.setContent(content);

        // Set any optional properties.
        if (libraryItem.isSet(Fields.PROPERTIES)) {

            // Include all properties except empty and null values.
            Properties properties = new Properties();
            // A set PROPERTIES field with a null collection still yields an empty Properties.
            Collection<PropertyKeyValuePair> props = libraryItem.getProperties();
            if (props != null) {
                for (PropertyKeyValuePair entry : props) {
                    String name = entry.getKey();
                    Collection<String> values = entry.getValue();
                    // A key with a null value collection is skipped, and so is a key whose values
                    // are all null or blank, because it adds no pair.
                    if (values == null)
                        continue;
                    for (String value : values) {
                        // Whitespace-only values count as empty and are dropped.
                        if (value == null || value.trim().isEmpty())
                            continue;
                        // Both key and value are trimmed, so " color " with " red " is stored as
                        // "color" and "red".
                        properties.add(name.trim(), value.trim());
                    }
                }
            }
            // The properties are set even when nothing survives filtering, so an empty Properties
            // replaces any existing ones.
            storageItem.setProperties(properties);
        }

        if (libraryItem.isSet(Fields.DEPENDENDENCIES)) {

            // Set the required items.
            HashSet<RequiredItem> requiredItems = new HashSet<RequiredItem>();
            // When the dependencies field is set but the list is null, an empty set is stored,
            // which leaves the item with no required items.
            if (libraryItem.getRequiredItems() != null) {

                // Verify the integrity of the required items.
                for (RequiredItem requiredItem : libraryItem.getRequiredItems()) {
                    // All required items are checked before any are added, so one null ID rejects
                    // the whole item and no partial set is stored.
                    if (requiredItem.getItem() == null)
                        throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT, "The ID of a required item cannot be null.");
                }

                // Add the required items.
                requiredItems.addAll(libraryItem.getRequiredItems());
            }
            // The set removes duplicate required items, as decided by RequiredItem equality.
            storageItem.setRequiredItems(requiredItems);
        }

        // Return the storage item.
        return storageItem;
    }

    /**
     * This method is used to create a user reference from a principal ID and a user directory.
     * 
     * @param userDirectory The user directory which is used to lookup the user principal.
     * @param principal The GUID of the user principal to include in the reference.
     * 
     * @return The user principal reference, or <code>null</code> if the principal cannot be found.
     * 
     * @throws StorageException Thrown if an error occurred with the system.
     */
    private static UserPrincipalRef toUserPrincipalRef(UserDirectoryImpl userDirectory, Guid principal) throws StorageException {

        // Return null if the principal is null.
        if (principal == null)
            return null;

        // Timeouts map to CONNECTION_TIMEOUT and any other directory failure maps to
        // INTERNAL_ERROR, so callers can tell a retryable outage from other faults.
        try {

            // Get the principal from the user directory, or null if it does not exist.
            UserPrincipalImpl userPrincipal = (UserPrincipalImpl) userDirectory.getPrincipal(principal);

            // Log some info.
            if (s_log.isTraceEnabled())
                if (userPrincipal == null)
                    s_log.trace("The principal with ID [" + principal + "] was not found in the user directory.");
                else
                    s_log.trace("Principal " + principal + " found in the user directory.");

            // Return a reference to the user principal, or null if not found.
            return (userPrincipal == null) ? null : new UserPrincipalRef(userPrincipal);

        } catch (ConnectionTimeoutDirectoryException e) {

            // The user directory had a timeout.
            throw new StorageException(StorageException.Fault.CONNECTION_TIMEOUT, e, new Object[] { "Unable to retrieve the user principal with id: " + principal });

        } catch (DirectoryException e) {

            // The user directory encountered another problem.
            throw new StorageException(StorageException.Fault.INTERNAL_ERROR, e, new Object[] { "Unable to retrieve the user principal with id: " + principal });
        }
    }

    /**
     * This method is used to update existing properties with new properties.
     * 
     * @param oldProps The existing properties to update.
     * @param newProps The new properties to update the existing properties with.
     * 
     * @return The merged properties, or <code>null</code> if the existing properties is <code>null</code>.
     */
    public Properties updateProperties(Properties oldProps, Properties newProps) {

        // If the old props value is null, return so.
        if (oldProps == null)
            return null;

        // If the new props value is null, return the old props.
        if (newProps == null)
            return oldProps;

        // Create a map that can hold merged values.
        Map<String, Set<String>> mergedPropsMap = new HashMap<String, Set<String>>();

        // Update the values to the map.
        mergedPropsMap.putAll(oldProps.getProperties());
        // putAll replaces whole value sets by key and does not union them, so a key present in
        // newProps loses all its old values, and keys only in oldProps are kept. For example, old
        // {a=[1,2], b=[3]} merged with new {a=[4]} gives {a=[4], b=[3]}.
        mergedPropsMap.putAll(newProps.getProperties());

        // Return the merged properties.
        return new Properties(mergedPropsMap);
    }
}
