/*
 * Translates library data between the public web-service types and the storage layer's internal
 * types, in both directions. Inbound, ACL entry collections, property collections and
 * conflict-resolution choices become AccessControlEntry lists, Properties and ConflictResolution
 * values. Outbound, StorageItems and access control entries become LibraryItems and an
 * AclEntryCollection. The instance methods need the user directory given at construction, because
 * ACL principals are looked up by name and item creators and modifiers by id, while the static
 * methods map values with no lookups.
 */
package com.tortenex.ws.pub;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.library.ConflictResolution;
import com.tortenex.ws.library.Properties;
import com.tortenex.ws.library.StorageException;
import com.tortenex.ws.library.StorageException.Fault;
import com.tortenex.ws.library.StorageItem;
import com.tortenex.ws.library.acl.AccessControlEntry;
import com.tortenex.ws.library.acl.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * A library utility class
 */
final class LibraryConversionUtil
{
    private static final Logger s_log = LogManager.getLogger(LibraryConversionUtil.class.getName());
    /**
     * Used by getPrincipal to look up principals by name and by getUserPrincipal to look them up
     * by id; only the instance methods touch it.
     */
    private final UserDirectoryImpl m_userDirectory;

    /**
     * Creates a new {@link LibraryConversionUtil} instance.
     * 
     * @param userDirectory the user directory
     */
    LibraryConversionUtil(final UserDirectoryImpl userDirectory)
    {
        m_userDirectory = userDirectory;
    }

    /**
     * Checks each entry in order and stops at the first bad one with ILLEGAL_ARGUMENT, so no
     * partial list is returned. It rejects, in turn, a missing principal name, a permission list
     * that maps to an empty set, and a name the directory cannot resolve, with the cheap checks
     * running before the directory call. Every resulting entry is bound to the same converted
     * itemId, and an empty entries list gives an empty result.
     */
    public List<AccessControlEntry> aclEntryCollectionToInternalFormat(final Guid itemId,
            final AclEntryCollection aclEntryCollection) throws StorageException
    {
        final List<AccessControlEntry> list = new ArrayList<AccessControlEntry>();
        for (final AclEntry entry : aclEntryCollection.getEntries())
        {
            final PrincipalName principalName = entry.getPrincipalName();
            if (principalName == null)
            {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "A principal name must be given");
            }
            // Duplicates collapse here, e.g. [READ, READ, WRITE] becomes {READ, WRITE}; only an
            // empty list ends up empty.
            final Collection<Permission> permissions = convert(entry.getPermissions());
            if (permissions.isEmpty())
            {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "A set of permissions must be given");
            }
            final TortenexPrincipalImpl principal = getPrincipal(principalName);
            if (principal == null)
            {
                // The name is formatted only for the message; getType() fills the first %s, e.g.
                // "group" for a GroupName, and the formatted name fills the second.
                final String formattedName = LdapDomainName.formatIgnoringInternalDomain(principalName.getName(),
                        principalName.getDomainName());
                throw new StorageException(Fault.ILLEGAL_ARGUMENT, "No %s principal with the name %s exists.",
                        principalName.getType(), formattedName);
            }
            else
            {
                list.add(new AccessControlEntry(ConversionUtil.convert(itemId), permissions, principal));
            }
        }
        return list;
    }

    /**
     * Converts in input order and aborts on the first StorageException; a null item becomes a null
     * entry. Each item costs up to two directory lookups.
     */
    public List<LibraryItem> itemsToPublicFormat(final List<StorageItem> items) throws StorageException
    {
        final List<LibraryItem> result = new ArrayList<LibraryItem>(items.size());
        for (final StorageItem storageItem : items)
        {
            result.add(itemToPublicFormat(storageItem));
        }

        return result;
    }

    /**
     * Creator and modifier are resolved by id through the directory, and an id the directory does
     * not know yields null rather than an error. The LibraryItem constructor then throws
     * IllegalArgumentException for a null id, a blank title, a negative size, or a null parent on
     * any item not titled root.
     */
    public LibraryItem itemToPublicFormat(final StorageItem item) throws StorageException
    {
        if (item == null)
        {
            return null;
        }
        final UserPrincipal createdBy = getUserPrincipal(item.getCreatedBy());
        final UserPrincipal modifiedBy = getUserPrincipal(item.getModifiedBy());
        return new LibraryItem(ConversionUtil.toPublicFormat(item.getId()), item.getTitle(), item.getDescription(),
                item.getItemType().getPrefixedLabel(), createdBy, item.getCreated(), modifiedBy, item.getModified(),
                item.getAccessed(), ConversionUtil.toPublicFormat(item.getParentId()), item.getSize(),
                convert(item.getProperties()));
    }

    /**
     * Any PrincipalName that is not a UserName, such as a GroupName, is looked up as a group. A
     * null result is passed back for the caller to report, and directory failures become
     * INTERNAL_ERROR with no message arguments.
     */
    private TortenexPrincipalImpl getPrincipal(final PrincipalName principalName) throws StorageException
    {
        try
        {
            if (principalName instanceof UserName)
            {
                return m_userDirectory.getUserPrincipal(principalName.getName(), principalName.getDomainName());
            }
            else
            {
                return m_userDirectory.getGroupPrincipal(principalName.getName(), principalName.getDomainName());
            }
        }
        catch (final DirectoryException e)
        {
            throw new StorageException(Fault.INTERNAL_ERROR, e, new Object[0]);
        }
    }

    private UserPrincipal getUserPrincipal(final com.tortenex.server.util.Guid userId) throws StorageException
    {
        if (userId == null)
        {
            return null;
        }
        try
        {
            final UserPrincipalImpl userPrincipal = m_userDirectory.getUserPrincipal(userId);
            // The guard keeps the string concatenation off the path when tracing is disabled.
            if (s_log.isTraceEnabled())
            {
                if (userPrincipal == null)
                {
                    s_log.trace("The user with ID [" + userId + "] was not found in the user directory.");
                }
                else
                {
                    s_log.trace("User " + userId + " found in the user directory.");
                }
            }
            return userPrincipal == null? null: ConversionUtil.toPublicFormat(userPrincipal);
        }
        catch (final ConnectionTimeoutDirectoryException e)
        {
            // Timeouts map to CONNECTION_TIMEOUT and every other directory failure maps to
            // INTERNAL_ERROR, so callers can tell the two apart. Both carry the id in the message
            // arguments.
            throw new StorageException(Fault.CONNECTION_TIMEOUT, e,
                    new Object[] {"Unable to retrieve the user principal with id: " + userId});
        }
        catch (final DirectoryException e)
        {
            throw new StorageException(Fault.INTERNAL_ERROR, e,
                    new Object[] {"Unable to retrieve the user principal with id: " + userId});
        }
    }

    /**
     * Builds one AclEntry per ACE in input order, naming the principal as a UserName or GroupName
     * and turning its permission set into a list. The inherited flag is reassigned on every pass,
     * so the returned value is the one computed for the last ACE. An empty ACE list gives no
     * entries and inherited false.
     */
    public static AclEntryCollection accessControlEntriesToPublicFormat(final com.tortenex.server.util.Guid item,
                                                                        final List<AccessControlEntry> aces)
    {
        final List<AclEntry> entries = new ArrayList<AclEntry>();
        boolean inherited = false;
        for (AccessControlEntry ace : aces)
        {
            // The entries carry the inherited-from item as their item, so compare the requested one.
            inherited = !item.equals(ace.getItemInheritedFrom());
            entries.add(new AclEntry(createPrincipalName(ace.getPrincipal()), convert(ace.getPermissions())));
        }
        return new AclEntryCollection(entries, inherited);
    }

    /**
     * Maps each public constant to the internal one of the same name. The default branch is
     * reached only if LibraryConflictResolution gains a constant with no case, and a null argument
     * fails in the switch with NullPointerException.
     */
    public static ConflictResolution conflictResolutionToInternalFormat(LibraryConflictResolution conflictResolution)
    {
        switch (conflictResolution)
        {
        case KEEP_NEW:
            return ConflictResolution.KEEP_NEW;
        case KEEP_BOTH:
            return ConflictResolution.KEEP_BOTH;
        case KEEP_OLD:
            return ConflictResolution.KEEP_OLD;
        default:
            throw new RuntimeException(
                "Internal server error: switch clause lacks at least one case statement for conflictResolution argument " +
                        conflictResolution);
        }
    }

    /**
     * A null collection gives empty Properties. An entry with an empty key or no values is skipped
     * whole, empty values are skipped one by one, and whatever remains is trimmed. For example,
     * key " color " with values {" red ", ""} adds only color=red. Skips are logged at debug and
     * not reported to the caller.
     */
    public static Properties propertiesToInternalFormat(final Collection<LibraryProperty> properties)
            throws StorageException
    {
        final Properties internalProperties = new Properties();
        if (properties != null)
        {
            for (final LibraryProperty property : properties)
            {
                final String key = property.getKey();
                if (StringUtil.isEmpty(key))
                {
                    s_log.debug("Empty property key - ignoring the property");
                }
                else
                {
                    final Set<String> values = property.getValues();
                    if (CollectionUtil.isEmpty(values))
                    {
                        s_log.debug("No property values - ignoring the property");
                    }
                    else
                    {
                        for (final String value : values)
                        {
                            if (StringUtil.isEmpty(value))
                            {
                                s_log.debug("Empty property value - ignoring the value");
                            }
                            else
                            {
                                internalProperties.add(key.trim(), value.trim());
                            }
                        }
                    }
                }
            }
        }
        return internalProperties;
    }

    /**
     * One LibraryProperty is built per key, carrying that key's value set; null Properties gives
     * an empty collection.
     */
    private static Collection<LibraryProperty> convert(final Properties properties)
    {
        Collection<LibraryProperty> publicProperties = new ArrayList<LibraryProperty>();
        if (properties != null)
        {
            for (Map.Entry<String, Set<String>> entry : properties.getProperties().entrySet())
            {
                LibraryProperty libraryProperty = new LibraryProperty(entry.getKey(), entry.getValue());
                publicProperties.add(libraryProperty);
            }
        }
        return publicProperties;
    }

    /**
     * The HashSet drops repeated permissions and input order; the default branch throws only for a
     * LibraryPermission constant with no case.
     */
    private static Collection<Permission> convert(final List<LibraryPermission> permissions)
    {
        final HashSet<Permission> internalFormat = new HashSet<Permission>();
        for (final LibraryPermission permission : permissions)
        {
            switch (permission)
            {
            case READ:
                internalFormat.add(Permission.READ);
                break;
            case WRITE:
                internalFormat.add(Permission.WRITE);
                break;
            case OWNER:
                internalFormat.add(Permission.OWNER);
                break;
            case EXECUTE:
                internalFormat.add(Permission.EXECUTE);
                break;
            default:
                throw new RuntimeException(
                    "Internal server error: switch clause lacks at least one case statement for permission argument " +
                            permission);
            }
        }
        return internalFormat;
    }

    /**
     * The list follows the set's iteration order.
     */
    private static List<LibraryPermission> convert(final Set<Permission> permissions)
    {
        final ArrayList<LibraryPermission> list = new ArrayList<LibraryPermission>();
        for (Permission permission : permissions)
        {
            switch (permission)
            {
            case READ:
                list.add(LibraryPermission.READ);
                break;
            case WRITE:
                list.add(LibraryPermission.WRITE);
                break;
            case OWNER:
                list.add(LibraryPermission.OWNER);
                break;
            case EXECUTE:
                list.add(LibraryPermission.EXECUTE);
                break;
            default:
                throw new RuntimeException(
                    "Internal server error: switch clause lacks at least one case statement for permission argument " +
                            permission);
            }
        }
        return list;
    }

    /**
     * Any principal other than a UserPrincipalImpl is named as a group.
     */
    private static PrincipalName createPrincipalName(final TortenexPrincipalImpl principal)
    {
        if (principal instanceof UserPrincipalImpl)
        {
            return new UserName(principal.getName(), principal.getDomainName());
        }
        else
        {
            return new GroupName(principal.getName(), principal.getDomainName());
        }
    }
}
