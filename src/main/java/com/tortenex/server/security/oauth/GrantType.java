package com.tortenex.server.security.oauth;

import java.util.Locale;

/**
 * toString gives the lower-case wire name, for example AUTHORIZATION_CODE becomes
 * "authorization_code".
 */
enum GrantType {
    /** The authorization code grant type. */
    AUTHORIZATION_CODE,

    /** The clients credentials grant type. */
    CLIENT_CREDENTIALS,

    /** The resource owner password credentials grant type - resource owner exchanges credentials for tokens. */
    PASSWORD,

    /** The implicit grant type - tokens are returned in the redirect URI. */
    IMPLICIT,

    /** The refresh token grant type - used to exchange a refresh token for a new access token. */
    REFRESH_TOKEN;

    @Override
    public String toString() {
        // Locale.ENGLISH keeps case mapping independent of the server's default locale.
        return name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Converts a case-insensitive string value to a {@code GrantType}
     *
     * @param name the name
     * @return the parsed grant type
     * @throws IllegalArgumentException if the value represents an unknown grant type
     * @throws NullPointerException if {@code name} is null
     */
    public static GrantType parse(String name) {
        // Inverse of toString: "Refresh_Token" parses to REFRESH_TOKEN.
        return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

}
