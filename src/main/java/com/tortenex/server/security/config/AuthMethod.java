/*
 * Enumerates the authentication methods the security configuration can name, and gives each a
 * label through a switch on the constant.
 */
package com.tortenex.server.security.config;

/**
 * The collection of supported authentication methods.
 */
public enum AuthMethod {
    USERNAME_PASSWORD, CLIENT_CERT, NTLM, KERBEROS, EXTERNAL, ANONYMOUS, OIDC, CUSTOM_WEB_AUTH, BACKEND_IMPERSONATION, PERSISTENT_SESSION, IMPERSONATION;

    /**
     * Each constant maps to a fixed text, so renaming a constant does not change its label, but a
     * new constant needs its own case here.
     */
    public String getDisplayName() {
        switch (this) {

        case USERNAME_PASSWORD:
            return "username/password";

        case CLIENT_CERT:
            return "X.509 Client Certificates over TLS";

        case NTLM:
            return "NTLM";

        case KERBEROS:
            return "Kerberos";

        case EXTERNAL:
            return "External";

        case ANONYMOUS:
            return "Anonymous";

        case OIDC:
            return "OpenID Connect";

        case CUSTOM_WEB_AUTH:
            return "Custom Web Authentication";

        case BACKEND_IMPERSONATION:
            return "Backend Impersonation";

        case PERSISTENT_SESSION:
            return "Persistent session (remember me)";

        case IMPERSONATION:
            return "Impersonation";

        // All eleven constants have cases above, so this branch runs only for a constant added
        // without a case, and it throws rather than returning null.
        default:
            // Must never happen!
            throw new RuntimeException("Internal error: unexpected enum value: " + this);
        }
    }
}
