/*
 * Static helpers that find the security configuration matching a request through a RequestMatcher.
 * They also pull the auth and user-data constraints out of a configuration, returning null at any
 * missing link instead of throwing.
 */
package com.tortenex.server.security;

import com.tortenex.server.security.config.AuthConstraint;
import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.server.security.config.SecurityConstraint;
import com.tortenex.server.security.config.UserDataConstraint;

import javax.servlet.http.HttpServletRequest;

final class SecurityConfigUtil {
    /**
     * Private constructor with static members only, so the class is never instantiated.
     */
    private SecurityConfigUtil() {
    }

    public static AuthConstraint getAuthConstraint(SecurityConfig config) {
        // Either a null config or a config without a SecurityConstraint yields null, so the result
        // of a failed match can be passed in directly.
        SecurityConstraint constraint = config != null ? config.getSecurityConstraint() : null;
        return constraint != null ? constraint.getAuthConstraint() : null;
    }

    public static UserDataConstraint getUserDataConstraint(SecurityConfig config) {
        SecurityConstraint constraint = config != null ? config.getSecurityConstraint() : null;
        return constraint != null ? constraint.getUserDataConstraint() : null;
    }

    public static SecurityConfig getSecurityConfig(HttpServletRequest request, RequestMatcher requestMatcher) {
        // The matcher gets the web-app-relative URL from HttpUtils and the request's HTTP method,
        // and a null result means no pattern matched for that method.
        String requestURL = HttpUtils.getWebAppRequestURL(request);
        String requestMethod = request.getMethod();
        return getSecurityConfig(requestMatcher, requestURL, requestMethod);
    }

    public static SecurityConfig getSecurityConfig(RequestMatcher requestMatcher, String requestURL, String requestMethod) {
        return requestMatcher.findMatchingSecurityConfig(requestURL, requestMethod);
    }
}
