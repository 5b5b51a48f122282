/*
 * Stores and evaluates access rights for library items in the LIB_ACCESS table, where each row
 * grants one permission character to one user or one group on one item. Rows are read back and
 * collapsed into a set of permissions per principal, then either returned per principal or merged
 * into a single entry for a user and all of its recursively resolved groups. Public methods that
 * take no connection open their own with auto-commit off, run their checks and writes, commit, and
 * always end in cleanup, which rolls back anything left uncommitted. Methods that take a
 * connection leave the transaction to the caller. Subclasses supply the effective-permission
 * queries, the clearing of rows and the mapping of SQL errors to faults, and init must run before
 * any method that uses the root item or the two well-known groups.
 */
package com.tortenex.ws.library.acl;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;
import com.tortenex.ws.library.StorageException;
import com.tortenex.ws.library.StorageException.Fault;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Subclasses implement the four abstract methods, which run their SQL on a connection they are
 * handed; this base class owns connection handling, validation, the root-item rules and the
 * batched inserts.
 */
abstract class AbstractAccessControl implements AccessControl {

    /**
     * Number of queued inserts after which the pending JDBC batch is sent. For example, 2500
     * permission rows are sent as 1000 at the 1000th row, 1000 at the 2000th, and the remaining
     * 500 by the final executeBatch.
     */
    private static final int MAX_BATCH_SIZE = 1000;
    private static final String CLASS = AbstractAccessControl.class.getName();
    private static final Logger s_log = LogManager.getLogger(CLASS);

   
    /**
     * Closes the result set, then the statement, then the connection, each in its own try so that
     * a failure on one still lets the rest close. The connection is rolled back before closing, so
     * any work that was not committed is discarded; after a commit the rollback has nothing left
     * to undo. Callers that do not own the connection pass null for it so that only their
     * statement and result set are released.
     */
    static void cleanup(Connection con, Statement stmt, ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                s_log.error("Error closing result set", e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                s_log.error("Error closing statement", e);
            }
        }
        if (con != null) {
            try {
                con.rollback();
            } catch (SQLException e) {
                //Most drivers will not allow a rollback if the connection is in autocommit
                //or already committed. Thus, just log the exception on debug in case it happens.
                s_log.debug("Unable to rollback transaction while cleaning up.", e);
            }
            try {
                con.close();
            } catch (SQLException e) {
                s_log.error("Unable to close connection", e);
            }
        }
    }

    /**
     * These three fields are set only by init and stay null until then; clearAllPermissions,
     * removePermissions, setPermissions and isLibraryAdministrator dereference them.
     */
    private Guid m_rootId;
    private GroupPrincipalImpl m_everyoneGroup;
    private GroupPrincipalImpl m_libraryAdministratorGroup;

    private final DataSource m_dataSource;
    private final UserDirectoryImpl m_userDirectory;
    private final RoleManager m_roleManager;

    AbstractAccessControl(DataSource dataSource, UserDirectoryImpl userDirectory,
                          RoleManager roleManager) {
        m_dataSource = dataSource;
        m_userDirectory = userDirectory;
        m_roleManager = roleManager;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void clearAllPermissions(Guid item,
                                    boolean recursive,
                                    TortenexPrincipalImpl caller) throws StorageException {
        // The owner check, the clearing, the log entry, the re-creation of the root defaults and
        // the commit all share one connection. An exception at any step skips the commit, and
        // cleanup then rolls the whole change back.
        Connection con = null;
        try {
            con = getConnection();

            // Throws INSUFFICIENT_ACCESS unless the caller is a library administrator or holds
            // OWNER on the item, possibly through inheritance.
            hasAccess(con, caller, item, Permission.OWNER);

            //If recursive mode is set, clear on all children as well
            clearAllPermissions(con, item, recursive);

            if (ActionLog.isCategoryEnabled("library")) {
                ActionLog.logLibraryClearPermissions(true, item, recursive);
            }

            //If the root the correct permissions should be added
            if (m_rootId.equals(item)) {
                // Clearing the root would otherwise leave it with no rows at all, so the defaults
                // are written back in the same transaction: everyone gets READ and EXECUTE, and
                // the library administrator group gets every permission.
                List<AccessControlEntry> aces = new ArrayList<AccessControlEntry>();
                aces.add(new AccessControlEntry(item, EnumSet.of(Permission.READ,
                                                                 Permission.EXECUTE),
                                                m_everyoneGroup));

                aces.add(new AccessControlEntry(item, EnumSet.allOf(Permission.class),
                                                m_libraryAdministratorGroup));
                setPermissions(con, aces);
            }

            // Committed only after every step above succeeded.
            commit(con);
        } finally {
            cleanup(con, null, null);
        }
    }

    /**
     * Deletes rows on the connection it is given and does not commit; the public
     * clearAllPermissions and setPermissions commit or roll back around it.
     */
    abstract void clearAllPermissions(Connection con, Guid item, boolean recursive)
    throws StorageException;

    /**
     * Commits the transaction on the given connection.
     */
    void commit(Connection con) throws StorageException {
        try {
            con.commit();
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        }
    }
    
    /**
     * Callers that pass a principal read only element 0 of the result, so for that case the list
     * must hold at least one entry. getEffectivePermissions(Guid) passes a null principal and null
     * groups and returns the whole list, one entry per principal.
     */
    abstract List<AccessControlEntry> doGetEffectivePermissions(Connection con,
                                                                Guid item,
                                                                TortenexPrincipalImpl principal,
                                                                List<GroupPrincipalImpl> groups,
                                                                boolean verifyItemExists)
    throws StorageException;

    /**
     * Same contract as doGetEffectivePermissions, but used by getEffectivePermissionsForParent,
     * which likewise reads element 0.
     */
    abstract List<AccessControlEntry> doGetEffectivePermissionsForParent(Connection con,
                                                                         Guid item,
                                                                         TortenexPrincipalImpl principal,
                                                                         List<GroupPrincipalImpl> groups,
                                                                         boolean verifyItemExists)
    throws StorageException;

    /**
     * Extracts a list of ACEs for the desired principal.
     *
     * @param item      Item we want to extract ACEs for
     * @param principal Principal we want permissions for
     * @param groups    Groups the principal is a member of
     * @param rs        JDBC result set from which ACEs will be read
     * @return the extracted ACEs
     */
    List<AccessControlEntry> extractEffectivePermissons(Guid item,
                                                        TortenexPrincipalImpl principal,
                                                        List<GroupPrincipalImpl> groups,
                                                        ResultSet rs)
    throws SQLException, StorageException {

        //First collapse the ACL to get permission mapped for each principal.
        HashMap<String, EnumSet<Permission>> rightsMap = new HashMap<String, EnumSet<Permission>>();
        // Stays null only if the result set has no rows at all. When rows exist, the value of the
        // last row read is used as the inheriting item for every entry built below.
        String inheritedFromString = null;
        while (rs.next()) {
            inheritedFromString = rs.getString(1);

            String userId = rs.getString(2);  //May be null in case of groups
            String groupId = rs.getString(3); //May be null in case of users

            // A row carries either a user id or a group id, so whichever is present becomes the
            // key; user and group ids share one map.
            String principalId = userId == null ? groupId : userId;

            EnumSet<Permission> permissions = rightsMap.get(principalId);
            if (permissions == null) {
                permissions = EnumSet.noneOf(Permission.class);
                rightsMap.put(principalId, permissions);
            }

            // Only the first character of the PERMISSION column is used. Several rows for the same
            // principal collapse into its one EnumSet, and a repeated character has no effect.
            permissions.add(Permission.valueOf(rs.getString(4).charAt(0)));
        }

        // An empty result set is reported as ITEM_DOES_NOT_EXIST rather than as an empty list.
        if (inheritedFromString == null) {
            s_log.error("Could not extract effective permissions for " + item);
            throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
        }

        return extractEffectivePermissons(rightsMap, Guid.parseGuid(inheritedFromString),
                                          item, principal, groups);
    }

    /**
     * Builds entries from a rights map in one of two modes. With a null principal it returns one
     * entry per principal found in the directory, each with inheritedFrom as both item and source.
     * With a principal it returns one entry for the requested item holding the union of the user's
     * and its groups' rights. An empty map yields an empty list in both modes.
     */
    List<AccessControlEntry> extractEffectivePermissons(Map<String, EnumSet<Permission>> rightsMap,
                                                        Guid inheritedFrom,
                                                        Guid item,
                                                        TortenexPrincipalImpl principal,
                                                        List<GroupPrincipalImpl> groups)
    throws StorageException {
        try {
            //Next convert the map to a list of user and group ACEs
            List<AccessControlEntry> aces = new ArrayList<AccessControlEntry>();
            if (rightsMap.size() > 0) {
                if (principal == null) {
                    //Look up all the principals and add an ACE for each one of them
                    for (Entry<String, EnumSet<Permission>> permissions : rightsMap.entrySet()) {
                        // The map key is parsed back into a Guid to look up the principal; keys
                        // with no matching principal are skipped instead of failing the call.
                        TortenexPrincipalImpl sp =
                                m_userDirectory.getPrincipal(Guid.parseGuid(permissions.getKey()));
                        if (sp != null) { //Sanity check -- this should only fail if the database is corrupt or
                            //if a user or group has been removed from an external user directory
                            aces.add(new AccessControlEntry(inheritedFrom, permissions.getValue(),
                                                            sp, inheritedFrom));
                        }
                    }
                } else {
                    //Create a single ACE merging the permissions for the destined user and its groups
                    //1. User permissions
                    EnumSet<Permission> effectiveRights = EnumSet.noneOf(Permission.class);
                    EnumSet<Permission> permissions = rightsMap.get(principal.getGuid().toString());
                    if (permissions != null) {
                        effectiveRights.addAll(permissions);
                    }

                    //2. Permissions for each of the groups
                    for (GroupPrincipalImpl group : groups) {
                        permissions = rightsMap.get(group.getGuid().toString());

                        if (permissions != null) {
                            effectiveRights.addAll(permissions);
                        }
                    }

                    //Create a single ACE merging the permissions
                    aces.add(new AccessControlEntry(item, effectiveRights, principal, inheritedFrom));
                }
            }
            return aces;
        } catch (ConnectionTimeoutDirectoryException ex) {
            throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage());
        } catch (DirectoryException ex) {
            throw new StorageException(Fault.INTERNAL_ERROR, ex, ex.getMessage());
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean hasPermissions(List<Guid> items,
                                  TortenexPrincipalImpl principal,
                                  EnumSet<Permission> permissions) throws StorageException {
        //TODO: Add a more optimal implementation
        Connection con = null;
        // Every item must hold every requested permission; the loop returns false at the first
        // item that lacks one. An empty item list returns true. So does an empty permission set,
        // because the inner loop never runs.
        try {
            con = getConnection();
            for (Guid item : items) {
                // Each item is evaluated on the same connection, with a full effective-permission
                // lookup per item.
                AccessControlEntry ace = getEffectivePermissions(con, item, principal);
                for (Permission permission : permissions) {
                    if (ace == null || !ace.containsPermission(permission)) {
                        //Principal is lacking some permission
                        return false;
                    }
                }
            }
            return true;
        } finally {
            cleanup(con, null, null);
        }

    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean hasPermissions(Guid item, TortenexPrincipalImpl principal,
                                  EnumSet<Permission> permissions) throws StorageException {
        // Wraps the single item in a list so both overloads share one evaluation path.
        List<Guid> guidList = new ArrayList<Guid>();
        guidList.add(item);
        return hasPermissions(guidList, principal, permissions);
    }

    /**
     * @inheritDoc
     */
    @Override
    public AccessControlEntry getEffectivePermissions(Connection con,
                                                      Guid item,
                                                      TortenexPrincipalImpl principal)
    throws StorageException {

        try {
            // The principal's groups are resolved recursively, so rights granted to a group that
            // contains another group also count. The lookup verifies that the item exists, and
            // only the merged entry at index 0 is returned.
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive(principal);
            List<AccessControlEntry> aces =
                    doGetEffectivePermissions(con, item, principal, groups, true);
            return aces.get(0);
        } catch (ConnectionTimeoutDirectoryException ex) {
            throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage());
        } catch (DirectoryException ex) {
            throw new StorageException(Fault.INTERNAL_ERROR, ex, ex.getMessage());
        }
    }
    /**
     * @inheritDoc
     */
    @Override
    public AccessControlEntry getEffectivePermissions(Connection con,
                                                      Guid item,
                                                      TortenexPrincipalImpl principal,
                                                      List<GroupPrincipalImpl> groups,
                                                      boolean check)
    throws StorageException {
        // Groups are required only when a principal is given; with a null principal the subclass
        // is expected to return per-principal entries, and only the first of them is returned
        // here.
        if (principal != null) {
            Robustness.validateArgumentNotNull("groups", groups);
        }

        List<AccessControlEntry> aces = doGetEffectivePermissions(con, item, principal, groups, check);
        return aces.get(0);
       
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public List<AccessControlEntry> getEffectivePermissions(Guid item) throws StorageException {
        Connection con = null;
        try {
            con = getConnection();
            // A null principal and null groups ask for the full list of effective entries, one per
            // principal, rather than a single merged entry.
            return doGetEffectivePermissions(con, item, null, null, true);
        } finally {
            cleanup(con, null, null);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public AccessControlEntry getEffectivePermissions(Guid item, TortenexPrincipalImpl principal)
    throws StorageException {
        Connection con = null;
        try {
            con = getConnection();
            // Delegates to the connection-taking overload on a connection it owns; cleanup closes
            // it whether or not the lookup succeeds.
            return getEffectivePermissions(con, item, principal);
        } finally {
            cleanup(con, null, null);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public AccessControlEntry getEffectivePermissionsForParent(Connection con,
                                                               Guid item,
                                                               TortenexPrincipalImpl principal)
    throws StorageException {
        try {
            // Same resolution as getEffectivePermissions, but the subclass evaluates the rights
            // that apply from the item's parent.
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive(principal);

            List<AccessControlEntry> aces =
                    doGetEffectivePermissionsForParent(con, item, principal, groups, true);

            return aces.get(0);

        } catch (ConnectionTimeoutDirectoryException ex) {
            throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage());
        } catch (DirectoryException ex) {
            throw new StorageException(Fault.INTERNAL_ERROR, ex, ex.getMessage());
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public List<AccessControlEntry> getExplicitPermissions(Guid item) throws StorageException {
        if (s_log.isTraceEnabled()) {
            s_log.trace("Retrieving explicit permissions on item: " + item);
        }

        // The null check comes before a connection is opened, so an invalid argument never touches
        // the database.
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = getConnection();

            // Checked first so that a missing item raises ITEM_DOES_NOT_EXIST, while an existing
            // item with no rows of its own returns an empty list.
            if (!itemExists(con, item)) {
                throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
            }

            // Reads only rows stored on this item itself; rights inherited from ancestors are not
            // included.
            pst = con.prepareStatement(" select USER_ID, GROUP_ID, PERMISSION " +
                    "from LIB_ACCESS " +
                    "where ITEM_ID = ? ");
            pst.setString(1, item.toString());

            rs = pst.executeQuery();

            HashMap<String, EnumSet<Permission>> permissionsMap =
                new HashMap<String, EnumSet<Permission>>();

            while (rs.next()) {
                String userId = rs.getString(1);  //May be null in case of groups
                String groupId = rs.getString(2); //May be null in case of users
                Permission permission = Permission.valueOf(rs.getString(3).charAt(0));

                // As in extractEffectivePermissons, the user id or else the group id keys the map,
                // and several permission rows per principal merge into one set.
                String principalGuid = (userId == null) ? groupId : userId;

                EnumSet<Permission> permissions = permissionsMap.get(principalGuid);
                if (permissions == null) {
                    permissions = EnumSet.noneOf(Permission.class);
                    permissionsMap.put(principalGuid, permissions);
                }

                permissions.add(permission);
            }

            List<AccessControlEntry> acl = new ArrayList<AccessControlEntry>();
            for (Entry<String, EnumSet<Permission>> entry : permissionsMap.entrySet()) {
                // Principals that the directory no longer returns are dropped from the result.
                TortenexPrincipalImpl principal = m_userDirectory.getPrincipal(Guid.parseGuid(entry.getKey()));
                if (principal != null) {
                    acl.add(new AccessControlEntry(item, entry.getValue(), principal));
                }
            }

            return acl;
        } catch (ConnectionTimeoutDirectoryException ex) {
            throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage());
        } catch (DirectoryException ex) {
            throw new StorageException(Fault.INTERNAL_ERROR, ex, ex.getMessage());
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            // This method opened the connection, so cleanup closes it as well; the work here is
            // read-only, so the rollback inside cleanup discards nothing.
            cleanup(con, pst, rs);
        }
    }

    /**
     * Appends one placeholder per parameter and trims the trailing comma and space. For 3 it
     * appends "(?, ?, ?)". The only caller invokes it with a non-empty group list, so the count is
     * at least one.
     */
    private void appendParameterList(StringBuilder query, int numberOfParameters) {
        query.append('(');
        for (int i = 0; i < numberOfParameters; i++) {
            query.append("?, ");
        }
        query.delete(query.length() - 2, query.length());
        query.append(')');
    }

    /**
     * @inheritDoc
     */
    @Override
    public Map<Guid, AccessControlEntry> getExplicitPermissionsForChildren(Connection con,
            Guid parent, TortenexPrincipalImpl principal, boolean forThisUserOnly)
            throws StorageException {

        // Works on the caller's connection and never closes it; cleanup at the end receives null
        // for the connection. Only direct children of parent whose type label is folder and that
        // have their own LIB_ACCESS rows appear in the result.
        PreparedStatement pst = null;
        ResultSet rs = null;

        if (con == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The connection cannot be null.");
        }
        if (parent == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The parent cannot be null.");
        }
        if (principal == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The principal cannot be null.");
        }

        try {
            List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive(principal);

            StringBuilder query =
                    new StringBuilder(" select acl.ITEM_ID, acl.USER_ID, acl.GROUP_ID, acl.PERMISSION ")
                            .append(" from LIB_ACCESS acl, LIB_ITEMS item, LIB_ITEM_TYPES itemtype ")
                            .append(" where acl.ITEM_ID = item.ITEM_ID and item.ITEM_TYPE = itemtype.TYPE_ID ")
                            .append(" and itemtype.LABEL = 'folder' and item.PARENT_ID = ? ");

            // With forThisUserOnly the rows are filtered in SQL to the principal and its groups.
            // Without it, the rows of every principal are fetched, but the merge below still keeps
            // only those of the principal and its groups, so the result is the same and only the
            // amount of data read differs.
            if (forThisUserOnly) {
                query.append(" and (acl.USER_ID = ? ");
                if (!CollectionUtil.isEmpty(groups)) {
                    query.append(" or acl.GROUP_ID in ");
                    appendParameterList(query, groups.size());
                }
                // Example with two groups: the filter becomes " and (acl.USER_ID = ?  or
                // acl.GROUP_ID in (?, ?)  ) ". Without groups, only the user comparison is inside
                // the parentheses.
                query.append(" ) ");
            }

            pst = con.prepareStatement(query.toString());

            // Parameter 1 is always the parent, so the user id takes index 2 and the group ids
            // follow from index 3.
            pst.setString(1, parent.toString()); //Ie SELECT ITEM_ID FROM LIB_ITEMS where PARENT_ID = ?

            if (forThisUserOnly) {
                pst.setString(2, principal.getGuid().toString());
                if (!CollectionUtil.isEmpty(groups)) {
                    // The group ids are bound in list order, starting at index 3, matching the
                    // placeholders added by appendParameterList.
                    int parameter = 3;
                    for (GroupPrincipalImpl group : groups) {
                        pst.setString(parameter++, group.getGuid().toString());
                    }
                }
            }

            rs = pst.executeQuery();

            //Table layout: Item,   User, Group, Permission
            //              item1 | u1  |       o
            //              item1 |     |  g1   o
            //              item1 |     |  g2   e
            //              item1 |     |  g3   e d

            HashMap<String, HashMap<String, EnumSet<Permission>>> rightsMap =
                new HashMap<String, HashMap<String, EnumSet<Permission>>>();

            // Rows are nested into child item, then principal id, then permission set, so each
            // child can be merged on its own.
            while (rs.next()) {
                String itemId = rs.getString(1);

                String userId = rs.getString(2);  //May be null in case of groups
                String groupId = rs.getString(3); //May be null in case of users

                String principalId = (userId == null) ? groupId : userId;

                HashMap<String, EnumSet<Permission>> principalToPermissionsMap = rightsMap.get(itemId);
                if (principalToPermissionsMap == null) {
                    principalToPermissionsMap = new HashMap<String, EnumSet<Permission>>();
                    rightsMap.put(itemId, principalToPermissionsMap);
                }

                EnumSet<Permission> permissions = principalToPermissionsMap.get(principalId);
                if (permissions == null) {
                    permissions = EnumSet.noneOf(Permission.class);
                    principalToPermissionsMap.put(principalId, permissions);
                }

                permissions.add(Permission.valueOf(rs.getString(4).charAt(0)));
            }

            Map<Guid, AccessControlEntry> aces = new HashMap<Guid, AccessControlEntry>();

            for (Entry<String, HashMap<String, EnumSet<Permission>>
                    > itemToPrincipalMap : rightsMap.entrySet()) {
                Guid currentItem = new Guid(itemToPrincipalMap.getKey());
                EnumSet<Permission> effectiveRights = EnumSet.noneOf(Permission.class);
                HashMap<String, EnumSet<Permission>> principalToPermissionsMap =
                        itemToPrincipalMap.getValue();

                // Each child's entry merges the user's rights and those of all its groups. A child
                // whose rows belong only to other principals still gets an entry, with an empty
                // set.
                EnumSet<Permission> permissions =
                        principalToPermissionsMap.get(principal.getGuid().toString());
                if (permissions != null) {
                    effectiveRights.addAll(permissions);
                }

                for (GroupPrincipalImpl group : groups) {
                    permissions = principalToPermissionsMap.get(group.getGuid().toString());
                    if (permissions != null) {
                        effectiveRights.addAll(permissions);
                    }
                }

                // These rights are stored on the child itself, so the child is recorded as both
                // the item and the source it inherits from.
                aces.put(currentItem, new AccessControlEntry(currentItem,
                                                             effectiveRights, principal, currentItem));

            }

            return aces;

        } catch (ConnectionTimeoutDirectoryException ex) {
            throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, ex.getMessage());
        } catch (DirectoryException ex) {
            throw new StorageException(Fault.INTERNAL_ERROR, ex, ex.getMessage());
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            // Only the statement and result set are closed; the connection stays open for the
            // caller.
            cleanup(null, pst, rs);
        }
    }

    /** 
     * List all folders that have no explicit permissions and that will inherit from the provided parent.
     */
    @Override
    public List<Guid> getFoldersNoExplicitPermissionsForChildren(Connection con, Guid parent) throws StorageException {
        // Lists the direct folder children of parent that have no LIB_ACCESS row of their own,
        // which complements getExplicitPermissionsForChildren. It uses the caller's connection,
        // leaves it open, and returns an empty list when no child qualifies.
        PreparedStatement pst = null;
        ResultSet rs = null;

        if (con == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The connection cannot be null.");
        }
        if (parent == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The parent cannot be null.");
        }

        try {

            StringBuilder query =
                    new StringBuilder(" select li.ITEM_ID")
                            .append(" from LIB_ITEMS li, LIB_ITEM_TYPES itemtype ")
                            .append(" where li.ITEM_TYPE = itemtype.TYPE_ID and itemtype.LABEL = 'folder' and li.PARENT_ID = ? ")
                            .append(" and not exists (select acl.ITEM_ID from LIB_ACCESS acl where acl.ITEM_ID = li.ITEM_ID) ");

            pst = con.prepareStatement(query.toString());

            pst.setString(1, parent.toString()); //Ie SELECT ITEM_ID FROM LIB_ITEMS where PARENT_ID = ?

            rs = pst.executeQuery();

            ArrayList<Guid> res = new ArrayList<Guid>();

            while (rs.next()) {
                res.add(new Guid(rs.getString(1)));
            }

            return res;
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            cleanup(null, pst, rs);
        }
    }

    /**
     * Initializes the root item and the well-known everyone and library administrator groups.
     */
    @Override
    public void init(Guid rootId) {
        // Must run before any permission change or administrator check, since those compare
        // against these fields.
        m_rootId = rootId;
        m_everyoneGroup = PrincipalConstants.getEveryoneGroup();
        m_libraryAdministratorGroup = PrincipalConstants.getLibraryAdministratorGroup();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void removePermissions(Guid item, TortenexPrincipalImpl principal,
                                  TortenexPrincipalImpl caller) throws StorageException {

        if (s_log.isTraceEnabled()) {
            s_log.trace("Removing permissions on item: " + item
                    + " for principal: " + principal);
        }

        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }
        if (principal == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The principal cannot be null.");
        }
        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }
        // The root's rows for everyone and for the library administrator group may not be deleted.
        // This keeps the same defaults that clearAllPermissions and setPermissions restore on the
        // root.
        if (m_rootId.equals(item) && (principal.equals(m_everyoneGroup)
                || principal.equals(m_libraryAdministratorGroup))) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                       "Cannot remove all permissions for the " + principal + " group on the root.");
        }

        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = getConnection();

            // Only an owner of the item or a library administrator may remove rights.
            hasAccess(con, caller, item, Permission.OWNER);

            //TODO: Add user/group existence check?
            if (principal instanceof GroupPrincipalImpl) {
                // A group principal matches on GROUP_ID and any other principal on USER_ID. Every
                // permission row of that principal on this item is deleted, and deleting zero rows
                // is not an error.
                pst = con.prepareStatement(" delete from LIB_ACCESS where ITEM_ID = ? and GROUP_ID = ? ");
            } else {
                pst = con.prepareStatement(" delete from LIB_ACCESS where ITEM_ID = ? and USER_ID = ? ");
            }

            pst.setString(1, item.toString());
            pst.setString(2, principal.getGuid().toString());

            pst.executeUpdate();

            if (ActionLog.isCategoryEnabled("library")) {
                ActionLog.logLibraryRemovePermission(true, item, principal);
            }

            // The delete and the log entry are committed together; on any exception cleanup rolls
            // the delete back.
            commit(con);
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            cleanup(con, pst, rs);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setPermissions(Connection con,
                               Guid item,
                               List<AccessControlEntry> aces,
                               TortenexPrincipalImpl caller) throws StorageException {
        // The checks run in order: null arguments, an empty list, folder type, owner rights, then
        // that every entry targets this item. isFolder raises ITEM_DOES_NOT_EXIST for a missing
        // item. This overload does not commit; the caller decides.
        if (item == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The item cannot be null.");
        }

        if (aces == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                       "The list of access control entries cannot be null.");
        }

        if (caller == null) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT, "The caller cannot be null.");
        }

        if (aces.isEmpty()) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                       "The list of access control entries cannot be empty.");
        }

        //Permissions can only be set on folders
        if (!isFolder(con, item)) {
            throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                       "Permissions can only be set on folders items.");
        }

        // Checked after the folder test, so a non-folder item is rejected as ILLEGAL_ARGUMENT
        // before any access evaluation.
        hasAccess(con, caller, item, Permission.OWNER);

        //Ensure that all ACEs belong to the target item.
        for (AccessControlEntry ace : aces) {
            if (!ace.getItem().equals(item)) {
                throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                           "Cannot set permissions on multiple items at the same time");
            }
        }

        List<AccessControlEntry> acesToSet = null;

        //Handle special case where we are updating the permissions on the root of the library.
            boolean everyoneGroupFound = false;
            // These flags are set only while scanning root entries; after the scan they decide
            // which of the two default entries must still be appended.
            boolean libraryAdministratorGroupFound = false;
        // On the root the given list is rewritten. Example: entries for everyone with {READ} and
        // for a user with {X} become everyone with {READ, EXECUTE}, the user with {X}, and the
        // library administrator group with every permission appended.
        if (m_rootId.equals(item)) {
            acesToSet = new ArrayList<AccessControlEntry>();

            for (AccessControlEntry ace : aces) {
                if (ace.getPrincipal().equals(m_everyoneGroup)) {
                    everyoneGroupFound = true;
                    if (!ace.containsPermission(Permission.EXECUTE)
                            || !ace.containsPermission(Permission.READ)) {

                        //We're setting permissions for the "everyone" group on the root
                        //item. In this case we force-add the minimum execute and read
                        //permissions. The library otherwise would be impossible to navigate.

                        EnumSet<Permission> everyonePermissions =
                                EnumSet.of(Permission.READ, Permission.EXECUTE);
                        // The union keeps any extra rights the caller gave everyone on top of the
                        // forced READ and EXECUTE.
                        everyonePermissions.addAll(ace.getPermissions());
                        acesToSet.add(new AccessControlEntry(item,
                                everyonePermissions,
                                                         m_everyoneGroup));
                    } else {
                        acesToSet.add(ace);
                    }
                } else if (ace.getPrincipal().equals(m_libraryAdministratorGroup)) {
                    libraryAdministratorGroupFound = true;
                    // Whatever was requested for the library administrator group on the root is
                    // replaced by every permission.
                    acesToSet.add(new AccessControlEntry(item, EnumSet.allOf(Permission.class),
                                                         m_libraryAdministratorGroup));
                } else {
                    acesToSet.add(ace);
                }
            }

            //see if everyone was set add permission if not set
            if (!everyoneGroupFound) {
                acesToSet.add(new AccessControlEntry(item,
                                EnumSet.of(Permission.READ, Permission.EXECUTE),
                                                     m_everyoneGroup));
            }

            //see if library administrator was set, if not add it
            if (!libraryAdministratorGroupFound) {
                acesToSet.add(new AccessControlEntry(item, EnumSet.allOf(Permission.class),
                                                     m_libraryAdministratorGroup));
            }

        } else {
            acesToSet = aces;
        }

        // The existing rows on this item alone are cleared, without descending to children, and
        // then the new list is inserted. If the insert fails, for instance on a duplicate
        // principal, the clear stays uncommitted along with it.
        clearAllPermissions(con, item, false);
        setPermissions(con, acesToSet);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setPermissions(Guid item, List<AccessControlEntry> aces, 
            TortenexPrincipalImpl caller) throws StorageException {
        // Runs the full validation and replacement on its own connection and commits once; any
        // failure leaves cleanup to roll back both the clear and the inserts.
        Connection con = null;
        try {
            con = getConnection();
            setPermissions(con, item, aces, caller);
            commit(con);
        } finally {
            cleanup(con, null, null);
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public boolean isLibraryAdministrator(TortenexPrincipalImpl principal) throws StorageException {
        //The library administrator group itself counts as a library administrator
        if (m_libraryAdministratorGroup.equals(principal)) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Principal " + principal
                            + " equals the library administrator group, returning true.");
            }
            return true;
        }
        //Any other group is not a library administrator.
        if (principal instanceof GroupPrincipalImpl) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Principal " + principal + " is a group, returning false.");
            }
            return false;
        }

        //Principal is a user principal and we must ask the role manager
        boolean isLibraryAdmin = m_roleManager.isLibraryAdministrator((UserPrincipalImpl) principal);
        if (s_log.isTraceEnabled()) {
            s_log.trace("Library Administrator membership determinined for principal "
                        + principal + " using the user directory. Returning " + isLibraryAdmin);
        }
        return isLibraryAdmin;
    }

    /**
     * @inheritDoc
     */
    @Override
    public GroupPrincipalImpl getLibraryAdministratorGroup() {
        return m_libraryAdministratorGroup;
    }

    /**
     * @inheritDoc
     */
    @Override
    public UserDirectoryImpl getUserDirectory() {
        return m_userDirectory;
    }

    /**
     * Auto-commit is switched off so that every statement on the connection forms one transaction,
     * ended by commit or by the rollback in cleanup. SQLState HYT00 is reported as
     * CONNECTION_TIMEOUT; every other failure is reported as DATABASE_ERROR.
     */
    private Connection getConnection() throws StorageException {
        Connection con = null;
        try {
            con = m_dataSource.getConnection();
            con.setAutoCommit(false);
            return con;
        } catch (SQLException ex) {
            // If the data source returned a connection but setAutoCommit failed, it is closed here
            // before the exception is rethrown.
            if (con != null) {
                cleanup(con, null, null);
            }
            if ("HYT00".equals(ex.getSQLState())) {
                throw new StorageException(Fault.CONNECTION_TIMEOUT, ex, new Object[] { ex.getMessage() });
            } else {
                throw new StorageException(Fault.DATABASE_ERROR, ex);
            }
        }
    }

    /**
     * Returns normally when access is granted and throws INSUFFICIENT_ACCESS otherwise. Library
     * administrators skip the lookup entirely. For anyone else the effective rights are used, so a
     * permission inherited from an ancestor is enough.
     */
    private void hasAccess(Connection con,
                           TortenexPrincipalImpl caller,
                           Guid item,
                           Permission permission)
    throws StorageException {

        //Verify that the caller has the permissions to alter permissions.
        if (!isLibraryAdministrator(caller)) {
            AccessControlEntry ace = getEffectivePermissions(con, item, caller);
            //Verify that the caller is allowed to alter the permissions of the given item.
            if (!ace.getPermissions().contains(permission)) {
                throw new StorageException(Fault.INSUFFICIENT_ACCESS);
            }
        }
    }

    /**
     * True when at least one row exists for the id. Only the statement and result set are closed;
     * the connection belongs to the caller.
     */
    boolean itemExists(Connection con, Guid item) throws StorageException {

        PreparedStatement pst = null;
        ResultSet rs = null;
        try {

            pst = con.prepareStatement(" select 1 from LIB_ITEMS where ITEM_ID = ? ");
            pst.setString(1, item.toString());

            rs = pst.executeQuery();

            return rs.next();

        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            cleanup(null, pst, rs);
        }

    }

    /**
     * Every SQLException in this class is mapped to a fault through this method.
     */
    abstract StorageException.Fault toExceptionFault(SQLException ex);

    /**
     * Returns whether the item's type label is exactly "folder". A missing item throws
     * ITEM_DOES_NOT_EXIST instead of returning false.
     */
    private boolean isFolder(Connection con, Guid item) throws StorageException {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst = con.prepareStatement(" select lit.LABEL "
                                       + "from LIB_ITEMS li, LIB_ITEM_TYPES lit "
                                       + "where li.ITEM_ID = ? "
                                       + " and li.ITEM_TYPE = lit.TYPE_ID ");
            pst.setString(1, item.toString());

            rs = pst.executeQuery();

            if (rs.next()) {
                return "folder".equals(rs.getString(1));
            } else {
                throw new StorageException(Fault.ITEM_DOES_NOT_EXIST, item);
            }
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            cleanup(null, pst, rs);
        }
    }

    /**
     * Inserts one LIB_ACCESS row per permission per entry, with no commit. A group entry fills
     * GROUP_ID and leaves USER_ID null; a user entry does the reverse. Example: a group given two
     * permissions produces two rows that differ only in PERMISSION.
     */
    private void setPermissions(Connection con, List<AccessControlEntry> aces) throws
            StorageException {

        if (s_log.isTraceEnabled()) {
            s_log.trace("Setting permissions");
        }
        PreparedStatement pst = null;
        try {

            // Principals are compared with their equals and hashCode, so a second entry for the
            // same user or group is rejected.
            HashSet<TortenexPrincipalImpl> detectDuplicates = new HashSet<TortenexPrincipalImpl>();
            pst = con.prepareStatement(" insert into LIB_ACCESS "
                                       + "(ITEM_ID,  USER_ID, GROUP_ID, PERMISSION) "
                                       + "values (?, ?, ?, ?) ");

            int numberOfPermissionsAdded = 0;
            /* Store the grouping id, to be able to associate multiple permissions stored in ACL to one action. GUID is stored as string. */
            String groupingId = null;
            // A single grouping id ties together every log entry written by this call; it stays
            // null when the library category is disabled.
            if (ActionLog.isCategoryEnabled("library")) {
                groupingId = new Guid().toString();
            }

            //TODO: Should we verify that the user/groups exist?
            for (AccessControlEntry ace : aces) {
                // A rejected duplicate aborts the call, but batches already sent remain in the
                // open transaction until the caller commits or cleanup rolls back.
                if (detectDuplicates.contains(ace.getPrincipal())) {
                    throw new StorageException(Fault.ILLEGAL_ARGUMENT,
                                               "Only one set of permissions per item and principal should be given.");
                } else {
                    detectDuplicates.add(ace.getPrincipal());
                }

                Set<Permission> permissions = ace.getPermissions();

                if (ace.getPrincipal() instanceof GroupPrincipalImpl) {
                    pst.setString(1, ace.getItem().toString());
                    pst.setString(3, ace.getPrincipal().getGuid().toString());
                    for (Permission permission : permissions) {
                        // JDBC keeps parameter values between addBatch calls, so the item and the
                        // principal column are bound once per entry and only the null column and
                        // the permission character are set again for each row.
                        pst.setNull(2, Types.CHAR);
                        pst.setString(4, permission.stringValue());
                        pst.addBatch();
                        ++numberOfPermissionsAdded;
                        // The batch is sent each time the running total across all entries reaches
                        // a multiple of MAX_BATCH_SIZE, which bounds how many rows are queued at
                        // once.
                        if (numberOfPermissionsAdded % MAX_BATCH_SIZE == 0) {
                            pst.executeBatch();
                        }
                        ActionLog.logLibrarySetGroupPermission(
                                true,
                                ace.getItem(),
                                ace.getPrincipal(),
                                permission.stringValue(),
                                groupingId);
                    }
                } else {
                    pst.setString(1, ace.getItem().toString());
                    pst.setString(2, ace.getPrincipal().getGuid().toString());
                    for (Permission permission : permissions) {
                        pst.setNull(3, Types.CHAR);
                        pst.setString(4, permission.stringValue());
                        pst.addBatch();
                        ++numberOfPermissionsAdded;
                        if (numberOfPermissionsAdded % MAX_BATCH_SIZE == 0) {
                            pst.executeBatch();
                        }
                        ActionLog.logLibrarySetUserPermission(
                                true,
                                ace.getItem(),
                                ace.getPrincipal(),
                                permission.stringValue(),
                                groupingId);
                    }
                }
            }

            // Sends whatever remains after the last full batch; when the total is an exact
            // multiple of MAX_BATCH_SIZE this batch is empty.
            pst.executeBatch();
        } catch (SQLException ex) {
            throw new StorageException(toExceptionFault(ex), ex);
        } finally {
            // Only the statement is closed; the connection stays with the caller.
            cleanup(null, pst, null);
        }
    }
}
