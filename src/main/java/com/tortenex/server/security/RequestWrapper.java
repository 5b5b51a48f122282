/*
 * Wraps an incoming servlet request so that the authentication method, user principal, remote user
 * name and role checks come from the security context that RequestContext holds for the current
 * request. The principal, remote user and auth method are each null when the current request has
 * no security context. Role checks go to the roleManager bean of the web application context.
 */
package com.tortenex.server.security;

import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.TortenexPrincipal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Request wrapper that resolves the authentication method, user principal and role membership
 * from the security context of the current request.
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    /**
     * Package-private, so only code in this package can create the wrapper.
     */
    RequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public AuthMethod getAuthMethod() {
        InternalSecurityContext securityContext = getSecurityContext();
        return securityContext != null ? securityContext.getAuthMethod() : null;
    }

    public String getRemoteUser() {
        TortenexPrincipal p = getUserPrincipal();
        // The name is taken from the same principal that getUserPrincipal resolves, so both calls
        // always agree.
        return p != null ? p.getName() : null;
    }

    @Override
    public TortenexPrincipal getUserPrincipal() {
        InternalSecurityContext securityContext = getSecurityContext();
        return securityContext != null ? securityContext.getPrincipal() : null;
    }

    public boolean isUserInRole(String role) {
        ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // The bean is fetched on every call, and a request without a principal passes null, which
        // the role manager decides on.
        return ((RoleManager) context.getBean("roleManager")).isUserInRole(getUserPrincipal(), role);
    }

    private InternalSecurityContext getSecurityContext() {
        return RequestContext.getCurrent().getSecurityContext();
    }
}
