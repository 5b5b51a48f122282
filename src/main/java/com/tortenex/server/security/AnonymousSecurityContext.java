/*
 * AuthContext fixes the display string for one anonymous login from "guest" plus a suffix and the
 * ANONYMOUS domain. toSecurityContext then passes that string into the security context, whose
 * toString returns it. The constructor is private, so AuthContext is the only way to create one.
 */
package com.tortenex.server.security;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.config.AuthMethod;

/**
 * A security context that has authenticated as an anonymous user
 */
public final class AnonymousSecurityContext extends InternalSecurityContext {

  private final String m_stringRepresentation;

  private AnonymousSecurityContext(final SecurityContext publicSecurityContext, final String stringRepresentation) {
    super("guest", "ANONYMOUS", AuthMethod.ANONYMOUS, publicSecurityContext);
    m_stringRepresentation = stringRepresentation;
  }

  @Override
  public String toString() {
    return m_stringRepresentation;
  }

  static class AuthContext extends InternalAuthContext {

    private final String m_stringRepresentation;

    AuthContext(final String nameSuffix) {
      super("guest", "ANONYMOUS", null, null);
      // Example: suffix "3" gives the username part "guest3", which is then formatted with the
      // ANONYMOUS domain.
      m_stringRepresentation = LdapDomainName.formatIgnoringInternalDomain(getUsername() + nameSuffix, getDomainName());
    }

    @Override
    public InternalSecurityContext toSecurityContext() {
      return new AnonymousSecurityContext(getPublicSecurityContext(), m_stringRepresentation);
    }
  }
}
