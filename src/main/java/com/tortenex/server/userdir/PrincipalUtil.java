/*
 * Resolves a login name to a user principal and formats a user's name for display, handing the
 * name parsing and formatting to LdapDomainName.
 */
package com.tortenex.server.userdir;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;

public final class PrincipalUtil {
    private PrincipalUtil() {}

    public static UserPrincipalImpl getUserPrincipal(UserDirectoryImpl userDirectory, ConfigurationProperties configProps, String username) throws DirectoryException {
        // Parsing is on unless this setting is false. When parsing is off, or when the name yields
        // no user-and-domain pair, the whole string is looked up as a user name in the directory's
        // default domain.
        boolean parseUsernames = configProps.getBoolean("security.parse-user-and-domain-name", Boolean.TRUE);

        CompositeName userAndDomainName = (parseUsernames ? LdapDomainName.parseUserAndDomainName(username) : null);

        if (userAndDomainName != null) {
            // The parsed domain is canonicalized against the directory's LDAP provider before the
            // lookup, and only the name part is passed as the user name.
            String canonicalizedDomainName = LdapDomainName.canonicalizeDomainName(userAndDomainName.getDomainName(), userDirectory.getLdapProvider());
            return userDirectory.getUserPrincipal(userAndDomainName.getName(), canonicalizedDomainName);
        } else {
            return userDirectory.getUserPrincipal(username, userDirectory.getDefaultDomainName());
        }
    }

    public static String getDisplayFriendlyUsername(UserPrincipalImpl user) {
        return LdapDomainName.formatIgnoringInternalDomain(user.getName(), user.getDomainName());
    }
}
