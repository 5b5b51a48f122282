package com.tortenex.ws.library.acl;

import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.StorageException;

import java.sql.Connection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * AccessControl defines the set of supported access control methods for library
 * items.
 * 
 */
public interface AccessControl {

  /**
   * Removes all explicitly assigned permissions from the library item and all
   * its descendants. Will recursively set all descendants to inherit from
   * parent.
   * 
   * @throws StorageException
   *           if an error occurs
   */
  public void clearAllPermissions(Guid item, boolean recurse, TortenexPrincipalImpl caller)
      throws StorageException;

  /**
   * hasPermissions returns true if the current principal is allowed to access
   * ALL of the items with ALL of the supplied actions
   * 
   * @param items
   *          - the items that permissions should be checked on
   * @param permissions
   *          - the permissions to check for
   * 
   * @return true if all items is accessible with the supplied permissions
   * 
   * @throws StorageException
   *           if there is a problem while checking for permissions
   * 
   */
  public boolean hasPermissions(List<Guid> items, TortenexPrincipalImpl principal,
      EnumSet<Permission> permissions)
      throws StorageException;

  /**
   * hasPermissions returns true if the current principal is allowed to access
   * the item with the supplied permissions
   * 
   * @param item
   *          - the item that permissions should be checked on
   * @param permissions
   *          - the permissions to check for
   * 
   * @return true if item is accessible with the supplied permissions
   * 
   * @throws StorageException
   *           if there is a problem while checking for permissions
   */
  public boolean hasPermissions(Guid item, TortenexPrincipalImpl principal,
      EnumSet<Permission> permissions)
      throws StorageException;

  /**
   * Returns what actions that the principal tried to apply to an object has
   * access to. The principal is found as a matching library user, or the union
   * of all library groups that the user might have access to.
   * 
   * @param con
   *          a valid connection to a database, this method will never call
   *          {@link Connection#close()} on the supplied connections
   * @param item
   *          the item which we want to figure out permissions for
   * @param principal
   *          the principal we want to check for
   * @return an AccessControlEntry containing all the permissions associated
   *         with the action that a principal tried to apply to an object
   * @throws StorageException
   *           if an sql exception occurs during the retrieval of permissions
   */
  public AccessControlEntry getEffectivePermissions(Connection con, Guid item,
      TortenexPrincipalImpl principal) throws StorageException;

  /**
   * Returns what actions that the principal tried to apply to an object has
   * access to. The principal is found as a matching library user, or the union
   * of all library groups that the user might have access to.
   * 
   * @param con
   *          a valid connection to a database, this method will never call
   *          {@link Connection#close()} on the supplied connections
   * @param item
   *          the item which we want to figure out permissions for
   * @param principal
   *          the principal to check for
   * @param groups
   *          the groups of which this principal is a member
   * @param verifyItemExists
   *          verify that the item exists
   * @return an AccessControlEntry containing all the permissions associated
   *         with the action that a principal tried to apply to an object
   * @throws StorageException
   *           if an sql exception occurs during the retrieval of permissions
   * @throws StorageException
   *           if the item does not exist
   */
  public AccessControlEntry getEffectivePermissions(Connection con, Guid item,
      TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups,
      boolean verifyItemExists) throws StorageException;

  /**
   * Returns an AccessControlEntry containing all the permissions associated
   * with the action that the current principal tried to apply to an object.
   * 
   * @param item
   *          the action which we want to check permissions for
   * @return an AccessControlEntry containing all the permissions associated
   *         with the action that a principal tried to apply to an object
   * @throws StorageException
   *           if an error occurs while checking for permissions
   */
  public List<AccessControlEntry> getEffectivePermissions(Guid item) throws StorageException;

  /**
   * Returns an AccessControlEntry containing all the permissions associated
   * with the action that a given principal tried to apply to an object.
   * 
   * @param item
   *          the action which we want to check permissions for
   * @param principal
   *          the principal to check for
   * @return an AccessControlEntry containing all the permissions associated
   *         with the action that a principal tried to apply to an object
   * @throws StorageException
   *           if an error occurs while checking for permissions
   */
  public AccessControlEntry getEffectivePermissions(Guid item, TortenexPrincipalImpl principal)
      throws StorageException;

  /**
   * Returns an AccessControlEntry containing all the permissions associated
   * with the parent of an action that a given principal tried to apply to an
   * object.
   * 
   * @param con
   *          a valid connection to a database, this method will never call
   *          {@link Connection#close()} on the supplied connections
   * @param item
   *          the action which we want to check permissions for
   * @param principal
   *          the principal to check for
   * @return an AccessControlEntry containing all the permissions associated
   *         with the parent of an action that a principal tried to apply to an
   *         object, null is returned if the parentId is null (top level item)
   * @throws StorageException
   *           if an error occurs while checking for permissions
   * @throws StorageException
   *           with a Fault.ITEM_DOES_NOT_EXIST if the item does not exist
   */
  public AccessControlEntry getEffectivePermissionsForParent(Connection con, Guid item,
      TortenexPrincipalImpl principal) throws StorageException;

  /**
   * Returns all explicitly defined permissions for a specific item.
   * 
   * @param item
   *          the action which we want to check permissions for
   * @return a list of access control entries for the item
   * @throws StorageException
   *           if an error occurs while checking for permissions
   */
  public List<AccessControlEntry> getExplicitPermissions(Guid item) throws StorageException;

  /**
   * Returns all explicitly defined permissions for all items beneath a certain
   * parent.
   * 
   * @param con
   *          a valid connection to a database, this method will never call
   *          {@link Connection#close()} on the supplied connections
   * @param parentId
   *          the action the we want to check permissions for
   * @param principal
   *          if the principal is supplied, only permissions that might apply to
   *          that principal will be returned
   * @param recursive
   *          if this value is true, explicit permissions will be returned for
   *          all descending children
   * @return a map of items and their associated permissions. If a principal
   *         argument is supplied then only permissions that might be affected
   *         by that principals permission set will be returned.
   * @throws StorageException
   *           if an error occurs during the access permissions retrieval
   */
  public Map<Guid, AccessControlEntry> getExplicitPermissionsForChildren(Connection con,
      Guid parentId, TortenexPrincipalImpl principal, boolean recursive) throws StorageException;

  /**
   * Get all children in the hierarchy that are folders with no explicit
   * permission assigned.
   * 
   * @param con
   *          valid sql connection do database
   * @param itemId
   *          parent id
   * @return list of folder IDs with no explicit permissions.
   * @throws StorageException
   *           on error.
   */
  public List<Guid> getFoldersNoExplicitPermissionsForChildren(Connection con, Guid itemId)
      throws StorageException;

  /**
   * Get the library administrator group.
   * 
   * @return group
   */
  public GroupPrincipalImpl getLibraryAdministratorGroup();

  /**
   * Get the {@link UserDirectoryImpl} used by this access control
   * implementation
   * 
   * @return the user directory
   */
  public UserDirectoryImpl getUserDirectory();

  /**
   * Does the user have administrator rights?
   * 
   * @param principal
   *          to check for
   * @return true if the user is an admin
   * @throws StorageException
   *           on error.
   */
  public boolean isLibraryAdministrator(TortenexPrincipalImpl principal) throws StorageException;

  /**
   * Initializes the permissions of the supplied item.
   * 
   * @param itemId
   *          the item to check
   */
  public void init(Guid itemId);

  /**
   * Removes all explicitly assigned permissions for the principal from the
   * library item.
   * 
   * @throws StorageException
   *           in an exception occurs
   */
  public void removePermissions(Guid item, TortenexPrincipalImpl principal,
      TortenexPrincipalImpl caller)
      throws StorageException;

  /**
   * Replaces the permissions for the given library item.
   * 
   * @param con
   *          a valid connection to a database, this method will never call
   *          {@link Connection#close()} on the supplied connections
   * @throws StorageException
   *           thrown by implementations when an error occurs
   */
  public void setPermissions(Connection con, Guid item, List<AccessControlEntry> aces, TortenexPrincipalImpl caller)
      throws StorageException;

  /**
   * Replaces the permissions for the given library item.
   * 
   * @throws StorageException
   *           thrown by implementations when an error occurs
   */
  public void setPermissions(Guid item, List<AccessControlEntry> aces, TortenexPrincipalImpl caller)
      throws StorageException;
}
