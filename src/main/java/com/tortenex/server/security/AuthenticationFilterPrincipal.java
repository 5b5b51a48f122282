/*
 * Immutable Principal made of a username, a domain name, and an optional display name and e-mail
 * address, each trimmed when stored. The constructor rejects a username or domain that is null or
 * that StringUtil.isEmpty reports as empty. The display name and e-mail may be null, but they are
 * rejected when non-null and empty. getName builds its result on every call from username and
 * domain via LdapDomainName.formatIgnoringInternalDomain, while the other getters return the
 * stored parts unchanged.
 */
package com.tortenex.server.security;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.StringUtil;

import java.io.Serializable;
import java.security.Principal;

@Deprecated
public class AuthenticationFilterPrincipal implements Principal, Serializable {

  /**
   * Fixed so that serialized instances stay readable. Changing it makes previously serialized
   * principals fail to deserialize.
   */
  private static final long serialVersionUID = -667826212918153996L;

  private final String m_username;
  private final String m_domainName;
  private final String m_displayName;
  private final String m_emailAddress;

  /**
   * @param username The name of the user, not including domain
   * @param domainName The name of the domain
   * @param displayName A display name for the user, or null, if none is available
   * @param emailAddress An e-mail address, or null if none is available
   */
  @Deprecated
  public AuthenticationFilterPrincipal(String username, String domainName, String displayName, String emailAddress) {
    if (StringUtil.isEmpty(username)) {
      throw new IllegalArgumentException("The username must not be null or an empty string");
    }
    if (StringUtil.isEmpty(domainName)) {
      throw new IllegalArgumentException("The domain name must not be null or an empty string");
    }
    // Null is allowed and stored as null. Only a non-null value that StringUtil.isEmpty considers
    // empty is refused.
    if (displayName != null && StringUtil.isEmpty(displayName)) {
        throw new IllegalArgumentException("The display name must not be an empty string");
    }
    if (emailAddress != null && StringUtil.isEmpty(emailAddress)) {
        throw new IllegalArgumentException("The email address must not be an empty string");
    }
    // Trimming happens after validation, so a username of " alice " is stored and returned as
    // "alice".
    m_username = username.trim();
    m_domainName = domainName.trim();
    m_displayName = displayName != null ? displayName.trim() : null;
    m_emailAddress = emailAddress != null ? emailAddress.trim() : null;
  }

  @Override
  public String getName() {
    return LdapDomainName.formatIgnoringInternalDomain(m_username, m_domainName);
  }

  public String getUsername() {
    return m_username;
  }

  public String getDomainName() {
    return m_domainName;
  }

  public String getDisplayName() {
    return m_displayName;
  }

  public String getEmailAddress() {
    return m_emailAddress;
  }

  @Override
  public String toString() {
    // Prints null optional fields as the text 'null' inside the quotes.
    return getClass().getSimpleName() + "[" +
    		"username='" + m_username + "', " +
    		"domainName='" + m_domainName + "', " +
    		"displayName='" + m_displayName + "', " +
    		"email='" + m_emailAddress + "'" +
    		"]";
  }

}
