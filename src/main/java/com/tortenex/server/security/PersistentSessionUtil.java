/*
 * Reads, writes and clears the SF_REMEMBER_ME cookie, whose value is the Base64 form of a session
 * ID and a token joined by a colon. constructCookieValue builds that value, and parseCookieValue,
 * reached through getCookie, splits it back into a PersistentSessionCookie. clearCookie reuses
 * setCookie with a null value and a zero lifetime.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.StringUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

final class PersistentSessionUtil {
    private static final String   COOKIE_NAME   = "SF_REMEMBER_ME";
    private static final String   SEPARATOR = ":";

    private static final Logger   s_log = LogManager.getLogger(PersistentSessionUtil.class.getName());

    private PersistentSessionUtil() {
        // intentionally empty
    }

    /**
     * Sets the persistent sessions cookie with a specified expirationTime of 0,
     * thus triggering the client browser to remove the persistent cookie.
     * 
     * @param request
     * @param response
     * @param domain
     * @param userRootContextPath
     */
    static void clearCookie(final HttpServletRequest request, final HttpServletResponse response, final String domain,
            boolean userRootContextPath)
    {
        setCookie(request, response, null, 0, domain, userRootContextPath);
    }

    static void setCookie(final HttpServletRequest request, final HttpServletResponse response, final String value,
            final int expirationTime, final String domain, boolean userRootContextPath)
    {
        Cookie cookie = new Cookie(COOKIE_NAME, value);
        if (!StringUtil.isEmpty(domain))
            cookie.setDomain(domain);
        // With a context path of "/app" the cookie path is "/app/"; the root option widens it to
        // the whole host.
        if (userRootContextPath)
            cookie.setPath("/");
        else
            cookie.setPath(request.getContextPath() + "/");
        // A max age of 0 makes the browser delete the cookie, which clearCookie relies on.
        cookie.setMaxAge(expirationTime);
        cookie.setHttpOnly(true);
        // The Secure flag follows the current request, so a cookie set over plain HTTP is not
        // restricted to HTTPS.
        cookie.setSecure(request.isSecure());
        response.addCookie(cookie);
    }

    static PersistentSessionCookie getCookie(final HttpServletRequest request) {
        final Cookie[] cookies = request.getCookies();
        if (cookies != null)
            for (int i = 0; i < cookies.length; i++) {
                final Cookie cookie = cookies[i];
                // The first cookie with this name wins; if its value does not parse, null is
                // returned even when a later cookie has the same name.
                if (COOKIE_NAME.equals(cookie.getName()))
                    return parseCookieValue(cookie.getValue());
            }
        return null;
    }
    
    static String constructCookieValue(final String sessionId, final String token) {
        StringBuilder sb = new StringBuilder(sessionId.length() + SEPARATOR.length() + token.length());
        sb.append(sessionId);
        sb.append(SEPARATOR);
        sb.append(token);
        return Base64.encode(sb.toString());
    }

    private static PersistentSessionCookie parseCookieValue(final String value) {
        final String decodedString = Base64.decode(value);
        // Hex IDs and tokens contain no colon, so a valid value splits into exactly 2 parts. split
        // drops trailing empty strings, so "abc:" yields 1 part and gives null.
        final String[] parts = decodedString.split(SEPARATOR);
        if (parts.length != 2) {
            s_log.debug("Unable to parse persistent session cookie, unexpected number of parts: " + parts.length);
            return null;
        }

        return new PersistentSessionCookie(parts[0], parts[1]);
    }
}
