/*
 * Builds the relative login-page URL that reports a web authentication failure. The URL carries
 * the error code, the optional provider and the optional target URL as encoded query parameters,
 * and ends with an "#/error" fragment.
 */
package com.tortenex.server.security.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class WebAuthUtil {
    private static final String UTF_8 = "UTF-8";

    private WebAuthUtil() {
        // Not to be instantiated
    }

    /**
     * Each non-null parameter after the first is joined with "&". For example, USER_DENIED with
     * provider "My IdP" and target "/a b" gives
     * "/tortenex/login.html?error=user_denied&provider=My%20IdP&targetUrl=%2Fa%20b#/error".
     */
    public static String createErrorUrl(WebAuthErrorType errorType, String provider, String targetUrl) {
        StringBuilder sb = new StringBuilder("/tortenex/login.html"); //$NON-NLS-1$
        sb.append("?"); //$NON-NLS-1$

        appendParameter(sb, "error", errorType.getErrorCode()); //$NON-NLS-1$
        if(provider != null) {
            sb.append("&"); //$NON-NLS-1$
            appendParameter(sb, "provider", provider); //$NON-NLS-1$
        }

        if(targetUrl != null) {
            sb.append("&"); //$NON-NLS-1$
            appendParameter(sb, "targetUrl", targetUrl); //$NON-NLS-1$
        }

        // Routing parameter for the error view
        sb.append("#/error"); //$NON-NLS-1$

        return sb.toString();
    }

    private static StringBuilder appendParameter(StringBuilder sb, String key, String value) {
        try {
            // URLEncoder form-encodes a space as "+" and a literal plus as "%2B", so replacing
            // every "+" with "%20" changes only the spaces.
            sb.append(URLEncoder.encode(key, UTF_8).replaceAll("\\+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append('=');
            sb.append(URLEncoder.encode(value, UTF_8).replaceAll("\\+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$
            return sb;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not supported", e); //$NON-NLS-1$
        }
    }
}
