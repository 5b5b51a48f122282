package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.server.security.config.SecurityConstraint;
import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.security.config.WebResourceCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * A helper class to speed up security configuration lookup by pre-inspecting and organizing
 * the security configuration patterns by the type of the pattern, then examining for matches first by pattern type.
 * <p>
 * Emulates the Tomcat web application deployment descriptor rules for pattern matching.
 * <p>
 * Exact match has priority over everything else.
 * <p>
 * Prefix match based on the longest same path segment prefix wins, if multiple patterns match at the prefix match stage.
 * <p>
 * Prefix match has priority over extension match.
 * <p>
 * Extension matches: more than one pattern naive error, return one (of the) pattern(s) that match arbitrarily.
 */
public final class RequestMatcher {

    private static final Logger s_log = LogManager.getLogger(RequestMatcher.class.getName());

    // patterns are on the form "/account/*", "*.xls" and "/admin/systemSettings.tortenex"
    private final HashMap<String, WebResourceCollection> m_exactMatchPatterns = new HashMap<>();
    private final HashMap<String, WebResourceCollection> m_pathPrefixMatchPatterns = new HashMap<>();
    private final HashMap<String, WebResourceCollection> m_extensionMatchPatterns = new HashMap<>();

    /**
     * Maps each pattern to the config that declared it. A pattern's form decides its map, so the
     * three maps never share a key. Duplicates throw before the put, so no entry here is
     * overwritten.
     */
    private final HashMap<String, SecurityConfig> m_patternToConfig = new HashMap<>();

    /**
     * Sorts each URL pattern by form. A pattern repeated anywhere, even under a different config,
     * throws IllegalArgumentException, and no matcher is built.
     */
    public RequestMatcher(SecurityFilterConfig securityFilterConfig) {
        for (SecurityConfig securityConfig : securityFilterConfig.getSecurityConfigs()) {
            SecurityConstraint securityConstraint = securityConfig.getSecurityConstraint();
            List<WebResourceCollection> webResourceCollections = securityConstraint.getWebResourceCollections();

            for (WebResourceCollection wrc : webResourceCollections) {
                for (String urlPattern : wrc.getURLPatterns()){

                    if (urlPattern.startsWith("/") && urlPattern.endsWith("/*")) {
                        if (m_pathPrefixMatchPatterns.containsKey(urlPattern)) {
                            throw new IllegalArgumentException("Duplicate URL pattern: " + urlPattern);
                        }
                        m_pathPrefixMatchPatterns.put(urlPattern, wrc);
                    } else if (urlPattern.startsWith("*.")) {
                        if (m_extensionMatchPatterns.containsKey(urlPattern)) {
                            throw new IllegalArgumentException("Duplicate URL pattern: " + urlPattern);
                        }
                        m_extensionMatchPatterns.put(urlPattern, wrc);
                    } else {
                        // Any other form, with or without a leading slash, matches only as the
                        // exact string.
                        if (m_exactMatchPatterns.containsKey(urlPattern)) {
                            throw new IllegalArgumentException("Duplicate URL pattern: " + urlPattern);
                        }
                        m_exactMatchPatterns.put(urlPattern, wrc);
                    }

                    m_patternToConfig.put(urlPattern, securityConfig);
                }
            }
        }
    }

    /**
     *
     * @param requestURL - the request URL, excluding scheme, authority and any query string. Should use forward slashes.
     * @param requestMethod - the HTTP method for the request.
     * @return the {@linkplain SecurityConfig} matching the provided request URL and method. <code>null</code> if none matches.
     */
    public SecurityConfig findMatchingSecurityConfig(String requestURL, String requestMethod) {
        // Stages run exact, then prefix, then extension. If a stage's pattern lacks the method,
        // that stage yields null and the next stage is tried.
        String matchingUrlPattern = findExactMatch(requestURL, requestMethod);
        if (matchingUrlPattern == null) {
            matchingUrlPattern = findPathPrefixMatch(requestURL, requestMethod);
        }
        if (matchingUrlPattern == null) {
            matchingUrlPattern = findExtensionMatch(requestURL, requestMethod);
        }

        if (matchingUrlPattern != null) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Found URL pattern match " + matchingUrlPattern + " for URL " + requestURL);
            }

            return m_patternToConfig.get(matchingUrlPattern);
        } else {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Found no URL pattern match for URL " + requestURL);
            }

            return null;
        }
    }

    private String findExactMatch(String requestURL, String requestMethod) {
        WebResourceCollection wrc = m_exactMatchPatterns.get(requestURL);
        if (wrc != null && wrc.hasMethod(requestMethod)) {
            return requestURL;
        }

        return null;
    }

    private String findPathPrefixMatch(String requestURL, String requestMethod) {
        String selectedUrlPattern = null;

        for (Map.Entry<String, WebResourceCollection> entry : m_pathPrefixMatchPatterns.entrySet()) {
            String urlPattern = entry.getKey();
            boolean matches = false;
            if (urlPattern.length() == 2) {
                // Pattern is "/*" (only special case where pattern ends with the "/*", '/' char must be the 0:th char)
                // matches all
                matches = true;
            } else {
                int basePatternLength = urlPattern.length() - 2; // cut off last ('/*' excl.)

                // Test if all basePatternLength chars at start of pattern and request URL match.
                if (urlPattern.regionMatches(0, requestURL, 0, basePatternLength)) {
                    // OK, all non-root segments of pattern matches non-root segments of request URL
                    // (excl. last seg.). Last segment (and root seg.) is a match if
                    // request URL ends after basePatternLength index OR
                    // next request URL char is '/'.

                    if (requestURL.length() == basePatternLength) {
                        matches = true;
                    } else if (urlPattern.regionMatches(basePatternLength, requestURL, basePatternLength, 1)) {
                        // Compares the pattern's '/' at that index with the request's char.
                        // "/account/x" matches; "/accountx" does not.
                        matches = true;
                    }
                }
            }

            if (matches && entry.getValue().hasMethod(requestMethod)) {
                if (selectedUrlPattern == null) {
                    selectedUrlPattern = urlPattern;
                } else {
                    if (urlPattern.length() > selectedUrlPattern.length()) {
                        selectedUrlPattern = urlPattern;
                    }
                }
            }
        }

        return selectedUrlPattern;
    }

    private String findExtensionMatch(String requestURL, String requestMethod) {
        if (m_extensionMatchPatterns.isEmpty()) {
            return null;
        }

        int lastDot = requestURL.lastIndexOf('.');
        int lastSlash = requestURL.lastIndexOf('/');

        // The extension is only the text after a dot in the last segment, and it must be
        // non-empty. "/x.y/z" and "/z." have none.
        if (lastDot > lastSlash && (lastDot + 1) < requestURL.length()) {
            String extension = requestURL.substring(lastDot + 1);
            for (Map.Entry<String, WebResourceCollection> entry : m_extensionMatchPatterns.entrySet()) {
                String urlPattern = entry.getKey();
                // The pattern whose extension equals the request's extension decides. If its
                // collection lacks the method, no other extension pattern is tried.
                if (urlPattern.equals("*." + extension)) {
                    if (entry.getValue().hasMethod(requestMethod)) {
                        return urlPattern;
                    } else {
                        return null;
                    }
                }
            }
        }

        return null;
    }
}
