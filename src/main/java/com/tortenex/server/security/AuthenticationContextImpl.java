/*
 * Exposes selected properties of one HttpServletRequest to authentication code through the
 * WebAuthenticationContext interface. Most getters pass straight through to the wrapped request:
 * connection addresses and ports, cookies, headers, request attributes, locales, the query string
 * and session identifiers. Access to request parameters is controlled by a flag fixed at
 * construction. When the flag is false, each of the four parameter getters logs at TRACE and
 * throws IllegalStateException. The session context map comes from CustomWebAuthenticatorWrapper,
 * looked up with the same request.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Log file usage:
 * <ul>
 * <li>INFO - nothing</li>
 * <li>DEBUG - nothing</li>
 * <li>TRACE - wrong usage of this wrapper class</li>
 * </ul>
 */
public class AuthenticationContextImpl implements WebAuthenticationContext {

	/**
	 * Only used at TRACE level, to record a parameter getter being called while parameters are
	 * disabled.
	 */
	private static final Logger s_log = LogManager.getLogger(AuthenticationContextImpl.class);

	/**
	 * Public request attribute names. The string is the key itself, so changing one changes where
	 * any code using the constant stores or reads its value.
	 */
	public static final String IMPERSONATOR_ATTRIBUTE = "com.tortenex.server.security.impersonator";
	public static final String FORM_LOGIN_CUSTOM_PARAMETERS_ATTRIBUTE = "com.tortenex.server.security.custom-parameters";

	public static final String OIDC_ACCESS_TOKEN_ATTRIBUTE = "com.tortenex.server.security.oidc.access-token";
	public static final String OIDC_ID_TOKEN_ATTRIBUTE = "com.tortenex.server.security.oidc.id-token";
	public static final String OIDC_REFRESH_TOKEN_ATTRIBUTE = "com.tortenex.server.security.oidc.refresh-token";

	private final HttpServletRequest m_request;
	/**
	 * Set once in the constructor. When false, getParameter, getParameterNames, getParameterValues
	 * and getParameterMap all throw IllegalStateException instead of reading the request.
	 */
	private final boolean m_requestParametersAvailable;

	// used for authentication methods other than custom web authentication
	public AuthenticationContextImpl(HttpServletRequest request) {
		// Passes false, so every context built this way refuses parameter access.
		this(request, false);
	}

	// used for custom web authentication
	public AuthenticationContextImpl(HttpServletRequest request, boolean requestParametersAvailable) {
		m_request = request;
		m_requestParametersAvailable = requestParametersAvailable;
	}

	@Override
	public String getRemoteAddr() {
		return m_request.getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return m_request.getRemoteHost();
	}

	@Override
	public String getServerName() {
		return m_request.getServerName();
	}

	@Override
	public int getServerPort() {
		return m_request.getServerPort();
	}

	@Override
	public boolean isSecure() {
		return m_request.isSecure();
	}

	// header methods

	@Override
	public Cookie[] getCookies() {
		return m_request.getCookies();
	}

	@Override
	public long getDateHeader(String name) {
		return m_request.getDateHeader(name);
	}

	@Override
	public String getHeader(String name) {
		return m_request.getHeader(name);
	}

	@Override
	public Enumeration getHeaderNames() {
		return m_request.getHeaderNames();
	}

	@Override
	public Enumeration getHeaders(String name) {
		return m_request.getHeaders(name);
	}

	@Override
	public int getIntHeader(String name) {
		return m_request.getIntHeader(name);
	}

	// only request attributes are allowed

	@Override
	public Object getAttribute(String name) {
		return m_request.getAttribute(name);
	}

	@Override
	public Enumeration getAttributeNames() {
		return m_request.getAttributeNames();
	}

	// local methods

	@Override
	public String getLocalAddr() {
		return m_request.getLocalAddr();
	}

	@Override
	public String getLocalName() {
		return m_request.getLocalName();
	}

	@Override
	public int getLocalPort() {
		return m_request.getLocalPort();
	}

	// the remaining methods

	@Override
	public Locale getLocale() {
		return m_request.getLocale();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return m_request.getLocales();
	}

	@Override
	public int getRemotePort() {
		return m_request.getRemotePort();
	}

	@Override
	public String getRequestedSessionId() {
		return m_request.getRequestedSessionId();
	}

	@Override
	public String getSessionId() {
		// getSession() with no argument creates a session when the request has none. Unlike
		// getRequestedSessionId, which only reports the id the client sent, this call can
		// therefore create a new session and return its id.
		return m_request.getSession().getId();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return m_request.isRequestedSessionIdFromCookie();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return m_request.isRequestedSessionIdFromURL();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return m_request.isRequestedSessionIdValid();
	}

	@Override
	public String getQueryString() {
		return m_request.getQueryString();
	}

	@Override
	public String getParameter(String name) {
		// The check runs before the request is touched. Without it, asking for parameters on a
		// form POST would make the servlet container parse and consume the request body.
		if (!m_requestParametersAvailable) {
			s_log.trace("Call made to getParameter(String) although request parameters aren't available");
			throw new IllegalStateException("Request parameters are only available for requests to the Custom Web Authenticator return endpoint");
		}
		return m_request.getParameter(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (!m_requestParametersAvailable) {
			s_log.trace("Call made to getParameterNames() although request parameters aren't available");
			throw new IllegalStateException("Request parameters are only available for requests to the Custom Web Authenticator return endpoint");
		}
		return m_request.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		if (!m_requestParametersAvailable) {
			s_log.trace("Call made to getParameterValues(String) although request parameters aren't available");
			throw new IllegalStateException("Request parameters are only available for requests to the Custom Web Authenticator return endpoint");
		}
		return m_request.getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (!m_requestParametersAvailable) {
			s_log.trace("Call made to getParameterMap() although request parameters aren't available");
			throw new IllegalStateException("Request parameters are only available for requests to the Custom Web Authenticator return endpoint");
		}
		// Returns the request's own parameter map, not a copy made here.
		return m_request.getParameterMap();
	}

	@Override
	public Map<String, Object> getSessionContext() {
		// Not gated by the parameter flag. The map is whatever CustomWebAuthenticatorWrapper
		// associates with this request.
		return CustomWebAuthenticatorWrapper.getSessionContext(m_request);
	}
}
