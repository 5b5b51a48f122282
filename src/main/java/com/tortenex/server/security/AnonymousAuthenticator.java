/*
 * At construction, and only when "security.anonymous-auth.enabled" is true (default false), the
 * class checks for the guest account in the ANONYMOUS domain. A missing account stops startup with
 * ServerInitializationException; a disabled account is only logged as an error, so startup
 * continues. Each authenticate call ignores the request and returns a new anonymous auth context.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Verifies that an anonymous account ('guest') is set up when anonymous authentication is enabled.
 */
public class AnonymousAuthenticator {

  private static final Logger s_log = LogManager.getLogger(AnonymousAuthenticator.class.getName());

  /**
   * Starts at 0, so the first authenticate call gets suffix "1". Being atomic, concurrent calls
   * each get a distinct number.
   */
  private final AtomicInteger m_counter = new AtomicInteger();

  public AnonymousAuthenticator(final ConfigurationProperties config, final UserDirectoryImpl userDirectory) throws ServerInitializationException {
    try {
      boolean anonymousAuthEnabled = config.getBoolean("security.anonymous-auth.enabled", Boolean.valueOf(false));
      if (anonymousAuthEnabled) {
        UserPrincipalImpl guestUser = userDirectory.getUserPrincipal("guest", "ANONYMOUS");
        if (guestUser != null) {
          if (!guestUser.isEnabled()) {
            s_log.error(String
                .format("Anonymous Authentication is enabled but the %s account is disabled. Please enable it to make Anonymous Authentication work.",
                    getGuestAccountName()));
          }
        } else {
          throw new ServerInitializationException(String.format("The %s account wasn't found", getGuestAccountName()));
        }
      }
    } catch (DirectoryException dex) {
      // A DirectoryException from the guest lookup is wrapped so that callers only have to handle
      // the initialization exception.
      throw new ServerInitializationException(String.format("Error loading the %s account", getGuestAccountName()), dex);
    }
  }

  public InternalAuthContext authenticate(HttpServletRequest request) {
    return new AnonymousSecurityContext.AuthContext(String.valueOf(m_counter.incrementAndGet()));
  }

  private static String getGuestAccountName() {
    return LdapDomainName.formatIgnoringInternalDomain("guest", "ANONYMOUS");
  }
}
