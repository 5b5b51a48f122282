/*
 * Decides, before a Spring MVC handler runs, whether the request may reach it, and sends an HTTP
 * error when it may not. preHandle first checks the CSRF token for protected handlers on the
 * FRONTEND connector, then checks authorization by handler type: annotated controller methods or
 * HttpRequestHandler classes. Authorization comes from annotations or from the name-keyed sets
 * built in the constructor. A handler that declares no constraints at all is denied with a 500. A
 * declared role list is satisfied by the first role the user holds.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Handler interceptor that verifies that the current request is allowed to reach a particular
 * authorized resource.
 */
public class SecurityInterceptor extends HandlerInterceptorAdapter {
	
	private static final Logger s_log = LogManager.getLogger(SecurityInterceptor.class.getName());

	/**
	 * Class names of handlers that skip both the authorization check and the CSRF check, matched
	 * by exact fully qualified name.
	 */
	private final HashSet<String> m_handlersWithNoAuthConstraints = new HashSet<String>();
	private final HashMap<String, String[]> m_handlersWithAuthConstraints = new HashMap<String, String[]>(); 
	private final boolean m_csrfProtectionEnabled;
	private final RoleManager m_roleManager;

	/**
	 * Constructs a new instance.
	 */
	public SecurityInterceptor(ConfigurationProperties configProps, RoleManager roleManager) {
		s_log.debug("Initializing the security interceptor");
		
		// Defaults to true, so CSRF checking stays on unless the property is explicitly set to
		// false.
		m_csrfProtectionEnabled = configProps.getBoolean("security.csrf-protection.enabled", true);
		s_log.debug("CSRF protection for REST services is " + (m_csrfProtectionEnabled ? "enabled" : "disabled"));

		m_roleManager = roleManager;
		
		/*
		 * Special handlers where static content can be accessed by any (authenticated or
		 * unauthenticated) client.
		 */
		
		m_handlersWithNoAuthConstraints.add("org.springframework.web.servlet.resource.ResourceHttpRequestHandler");
	}
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		String requestURL = HttpUtils.getWebAppRequestURL(request);
		
		// The CSRF check runs before authorization, so a request without a valid token gets 403
		// even if it targets a handler with no authorization constraints.
		if (m_csrfProtectionEnabled && !isCsrfTokenValid(request, handler)) {
			if (s_log.isWarnEnabled() )
				s_log.warn("Request for URL " + requestURL + " is denied because the request does not contain the required CSRF token");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		}
	
		if (handler instanceof HandlerMethod)
			return verifyAuthConstraintsForHandlerMethod(request, response, requestURL, (HandlerMethod)handler);
		else if (handler instanceof HttpRequestHandler)
			return verifyAuthConstraintsForHttpRequestHandler(request, response, requestURL, (HttpRequestHandler)handler);

		// For any other handler type, access is denied without calling response.sendError, so no
		// error status is set here.
		s_log.error("Denying access to URL " + requestURL + ", because it has an unknown handler class: " + handler.getClass().getName());
		return false;
	}
	
	private boolean isCsrfTokenValid(HttpServletRequest request, Object handler) {
		// Only requests arriving through the FRONTEND connector are subject to CSRF checks;
		// REGISTRATION and BACKEND requests always pass.
		if (RequestContext.getCurrent().getServerConnector() != ServerConnector.FRONTEND)
			return true;
	
		if (isHandlerCsrfProtected(request, handler))
			return CsrfToken.isCurrentTokenValid(request);
		return true;
	}

	private boolean isHandlerCsrfProtected(HttpServletRequest request, Object handler) {
		if (handler instanceof HandlerMethod) {
			HandlerMethod handlerMethod = (HandlerMethod)handler;
			// A method-level @NoCsrfProtection exempts just that method; the bean class annotation
			// at 370 exempts every method of the controller.
			if (handlerMethod.getMethodAnnotation(NoCsrfProtection.class) != null)
				return false;
			Class<?> beanType = handlerMethod.getBeanType();
			if (beanType.getAnnotation(NoCsrfProtection.class) != null)
				return false;
			return true;
		} else if (handler instanceof HttpRequestHandler) {
			HttpRequestHandler reguestHandler = (HttpRequestHandler)handler;
			@SuppressWarnings("unchecked")
			Class<? extends HttpRequestHandler> handlerClass = (Class<? extends HttpRequestHandler>)reguestHandler.getClass();
			String handlerClassName = handlerClass.getName();
			// Handlers exempt from authorization, such as the static resource handler, are also
			// exempt from CSRF checks.
			if (m_handlersWithNoAuthConstraints.contains(handlerClassName))
				return false;
			if (handlerClass.getAnnotation(NoCsrfProtection.class) != null)
				return false;
			// A handler implementing CsrfProtected decides per request, so one handler can require
			// the token for some requests and not others.
			if (reguestHandler instanceof CsrfProtected) {
				CsrfProtected csrfProtected = (CsrfProtected)reguestHandler;
				return csrfProtected.isCsrfProtected(request);
			}
			return true;
		} else
			return true;
	}
	
	private boolean verifyAuthConstraintsForHandlerMethod(HttpServletRequest request, HttpServletResponse response, String requestURL, HandlerMethod handlerMethod) throws IOException {
		// Method annotations win over class annotations: @NoAuthorizationConstraints on the method
		// allows access, and @AuthorizationConstraints on the method is used even if the class
		// carries @NoAuthorizationConstraints.
		if (handlerMethod.getMethodAnnotation(NoAuthorizationConstraints.class) != null) {
			if (s_log.isTraceEnabled())
				s_log.trace("Allowing access to URL " + requestURL + ", because the handler method " + toString(handlerMethod) + " explicitly have no authorization constraints");
			return true;
		}
		
		AuthorizationConstraints authConstraints = handlerMethod.getMethodAnnotation(AuthorizationConstraints.class);
		if (authConstraints == null) {
			Class<?> beanType = handlerMethod.getBeanType();
			if (beanType.getAnnotation(NoAuthorizationConstraints.class) != null) {
				if (s_log.isTraceEnabled())
					s_log.trace("Allowing access to URL " + requestURL + ", because the handler bean " + beanType + " explicitly have no authorization constraints");
				return true;
			}
			authConstraints = beanType.getAnnotation(AuthorizationConstraints.class);
			if (authConstraints != null)
				s_log.trace("The handler method has authorization constraints inherited from its class");
		}
		
		// Access is denied by default: a handler with neither annotation on the method or its
		// class gets a 500 rather than open access.
		if (authConstraints == null) {
			s_log.error("Denying access, because the handler method " + toString(handlerMethod) + " has no @NoAuthorizationConstraints or @AuthorizationConstraints annotations");
			response.sendError(500);
			return false;
		}

		Principal principal = request.getUserPrincipal();
		// Principal checks come after the no-constraints cases, so unauthenticated clients can
		// still reach handlers marked @NoAuthorizationConstraints.
		if (principal == null) {
			s_log.error("Denying access to URL " + requestURL + ", because the client is not authenticated");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		} else if (!(principal instanceof UserPrincipalImpl)) {
			s_log.error("Denying access to URL " + requestURL + ", because the user principal is not a " + UserPrincipalImpl.class.getName() + " instance");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return false;
		}
		
		UserPrincipalImpl user = (UserPrincipalImpl)principal;
		
		if (s_log.isTraceEnabled())
			s_log.trace("Checking authorization constraints for handler method " + toString(handlerMethod));
		// Any single matching role grants access. Example: roles {"Administrator", "Script
		// Author"} asks RoleManager about Administrator, then Script Author, and allows on the
		// first true. An empty roles array falls through to 403.
		for (String roleName : authConstraints.roles()) {
			boolean isInRole;
			// The "Authenticated" pseudo-role matches every authenticated UserPrincipalImpl
			// without a RoleManager lookup.
			if (roleName.equals(SecurityRole.AUTHENTICATED_USER))
				isInRole = true;
			else
				isInRole = m_roleManager.isUserInRole(user, roleName);
			if (isInRole) {
				if (s_log.isTraceEnabled())
					s_log.trace("Allowing access to URL " + requestURL + ", because the user " + user + " has the role " + roleName);
				return true;
			} else {
				if (s_log.isTraceEnabled())
					s_log.trace("The user " + user + " does not have the role " + roleName);
			}
		}
		
		if (s_log.isDebugEnabled())
			s_log.debug("Denying access to URL " + requestURL + " because the user does not have any of the required roles: " + Arrays.toString(authConstraints.roles()));
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
	
	private boolean verifyAuthConstraintsForHttpRequestHandler(HttpServletRequest request, HttpServletResponse response, String requestURL, HttpRequestHandler handler) throws IOException {
		@SuppressWarnings("unchecked")
		Class<? extends HttpRequestHandler> handlerClass = (Class<? extends HttpRequestHandler>)handler.getClass();
		String handlerClassName = handlerClass.getName();
		if (m_handlersWithNoAuthConstraints.contains(handlerClassName)) {
			if (s_log.isTraceEnabled())
				s_log.trace("Allowing access to URL " + requestURL + ", because the handler " + handlerClassName + " explicitly (through configuration) has no authorization constraints");
			return true;
		} else if (handlerClass.getAnnotation(NoAuthorizationConstraints.class) != null) {
			if (s_log.isTraceEnabled())
				s_log.trace("Allowing access to URL " + requestURL + ", because the handler " + handlerClassName + " explicitly (through annotations) has no authorization constraints");
			return true;
		}
		
		// Roles found here take priority over the class's @AuthorizationConstraints annotation,
		// which is read only when no entry exists.
		String[] roles = m_handlersWithAuthConstraints.get(handlerClassName);
		if (roles != null) {
			if (s_log.isTraceEnabled())
				s_log.trace("Found configured authorization constraints for handler " + handlerClassName);
		} else {
			AuthorizationConstraints authConstraints = handlerClass.getAnnotation(AuthorizationConstraints.class);
			roles = authConstraints != null ? authConstraints.roles() : null;
		}
		
		if (roles == null) {
			s_log.error("Denying access, because the handler " + handlerClassName + " has no @NoAuthorizationConstraints or @AuthorizationConstraints annotations");
			response.sendError(500);
			return false;
		}

		Principal principal = request.getUserPrincipal();
		if (principal == null) {
			s_log.error("Denying access to URL " + requestURL + ", because the client is not authenticated");
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return false;
		} else if (!(principal instanceof UserPrincipalImpl)) {
			s_log.error("Denying access to URL " + requestURL + ", because the user principal is not a " + UserPrincipalImpl.class.getName() + " instance");
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return false;
		}
		
		UserPrincipalImpl user = (UserPrincipalImpl)principal;
		
		if (s_log.isTraceEnabled())
			s_log.trace("Checking authorization constraints for handler class " + handlerClassName);
		// Same rule as for handler methods: the first held role allows access, and "Authenticated"
		// matches any authenticated principal.
		for (String roleName : roles) {
			boolean isInRole;
			if (roleName.equals(SecurityRole.AUTHENTICATED_USER))
				isInRole = true;
			else
				isInRole = m_roleManager.isUserInRole(user, roleName);
			if (isInRole) {
				if (s_log.isTraceEnabled())
					s_log.trace("Allowing access to URL " + requestURL + ", because the user " + user + " has the role " + roleName);
				return true;
			} else {
				if (s_log.isTraceEnabled())
					s_log.trace("The user " + user + " does not have the role " + roleName);
			}
		}
		
		if (s_log.isDebugEnabled())
			s_log.debug("Denying access to URL " + requestURL + " because the user does not have any of the required roles: " + Arrays.toString(roles));
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}
	
	/**
	 * Builds a log label from the simple declaring class name and fully qualified parameter types.
	 * Example: a method get(String, int) on FooController gives
	 * "FooController.get(java.lang.String, int)".
	 */
	private static String toString(HandlerMethod handlerMethod) {
		Method m = handlerMethod.getMethod();
		StringBuilder sb = new StringBuilder(128);
		sb.append(m.getDeclaringClass().getSimpleName()).append(".").append(m.getName());
		sb.append("(");
		Class<?>[] pts = m.getParameterTypes();
		for (int i = 0; i < pts.length; i++) {
			sb.append(pts[i].getName());
			if (i + 1 < pts.length)
				sb.append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
}
