package com.tortenex.ws.library.acl;

import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable access control entry.
 * 
 * 
 */
public final class AccessControlEntry {

  private final TortenexPrincipalImpl m_principal;

  private final Guid m_item;

  private final Guid m_inheritedFrom;

  private final EnumSet<Permission> m_permissions;

  /**
   * Creates an access control entry.
   * 
   * @param item
   *          the item this access control entry applies to
   * @param permissions
   *          the permissions granted to the principal
   * @param principal
   *          the principal the permissions are granted to
   */
  public AccessControlEntry(Guid item, Collection<Permission> permissions,
      TortenexPrincipalImpl principal) {
    m_item = item;
    // EnumSet.copyOf takes a copy, so later changes to the caller's collection do not reach this
    // entry. It throws IllegalArgumentException for an empty collection that is not itself an
    // EnumSet, and NullPointerException for null.
    m_permissions = EnumSet.copyOf(permissions);
    m_principal = principal;
    // Entries built through this public constructor always report a null inherited-from item. Only
    // the package-private constructor below can set one.
    m_inheritedFrom = null;
  }

  /**
   * Creates an access control entry.
   * 
   * @param item
   *          the item this access control entry applies to
   * @param permissions
   *          the permissions granted to the principal
   * @param principal
   *          the principal the permissions are granted to
   * @param inheritedFrom
   *          the parent item to inherit from, or null
   */
  AccessControlEntry(Guid item, Collection<Permission> permissions,
      TortenexPrincipalImpl principal,
      Guid inheritedFrom) {
    m_item = item;
    m_permissions = EnumSet.copyOf(permissions);
    m_principal = principal;
    m_inheritedFrom = inheritedFrom;
  }

  /** @return this access control entry's item */
  public Guid getItem() {
    return m_item;
  }

  /** @return the item the permissions are inherited from */
  public Guid getItemInheritedFrom() {
    return m_inheritedFrom;
  }

  /** @return this access control entry's permissions */
  public Set<Permission> getPermissions() {
    return m_permissions;
  }

  /** @return this access control entry's principal */
  public TortenexPrincipalImpl getPrincipal() {
    return m_principal;
  }

  /**
   * True if this access control entry contains the parameters permission.
   * 
   * @param permission
   *          permission to test for.
   * 
   * @return true if this permissions contains the param. permission
   */
  public boolean containsPermission(Permission permission) {
    return m_permissions.contains(permission);
  }

}
