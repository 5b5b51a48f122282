package com.tortenex.ws.library.acl;

import com.tortenex.server.util.Guid;
import com.tortenex.ws.userdir.GroupPrincipalRef;
import com.tortenex.ws.userdir.TortenexPrincipalRef;
import com.tortenex.ws.userdir.UserPrincipalRef;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** WS layer class for handling the AccessControlEntry. */
@XmlType(name = "AccessControlEntry", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@XmlSeeAlso({ GroupPrincipalRef.class, UserPrincipalRef.class })
public final class AccessControlEntryRef {

  // The declared type is TortenexPrincipalRef. The group and user subclasses named in @XmlSeeAlso
  // are registered with JAXB, so either kind can be bound here.
  @XmlElement(name = "principal", required = true)
  private TortenexPrincipalRef m_principal;

  @XmlElement(name = "item", required = true)
  private Guid m_item;

  @XmlElement(name = "inheritedFrom", required = false)
  private Guid m_inheritedFrom;

  @XmlElement(name = "permissions", required = true)
  private Set<Permission> m_permissions;

  // JAXB needs a no-argument constructor to unmarshal requests. The fields are then filled through
  // their annotations, not through the other constructor.
  public AccessControlEntryRef() { /* Required default constructor */
  }

  /**
   * Creates an access control entry.
   * 
   * @param item
   *          the item this access control entry applies to
   * @param permissions
   *          the permissions granted to the principal
   * @param userRef
   *          the principal the permissions are granted to
   * @param inheritedFrom
   *          the parent item to inherit from, or null
   */
  public AccessControlEntryRef(Guid item, Collection<Permission> permissions,
      TortenexPrincipalRef userRef, Guid inheritedFrom) {
    m_item = item;
    // As in AccessControlEntry, an empty permission collection that is not an EnumSet throws
    // IllegalArgumentException here.
    m_permissions = EnumSet.copyOf(permissions);
    m_principal = userRef;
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
  public TortenexPrincipalRef getPrincipal() {
    return m_principal;
  }

}
