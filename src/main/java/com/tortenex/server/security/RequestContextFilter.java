package com.tortenex.server.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tortenex.logging.LogManager;
import com.tortenex.server.LifecycleUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 *
 * This filter stores the current thread's HTTP servlet request in
 * the ThreadLocal RequestContext instance as soon as a request is received,
 * and clears it as soon as the request finishes executing.
 * It also binds the current authenticated user (if available) to
 * the current thread for use throughout the application layers.
 */
public final class RequestContextFilter extends AbstractFilter {
	
	private static final Logger s_log = LogManager.getLogger(RequestContextFilter.class.getName());
	
	private static final String CONFIG_NODE = "status-controller.enabled";
	
	private final int m_backendPort;
	private final int m_registrationPort;
	
	private final boolean m_serverHealthUrlEnabled;
	
	
	public RequestContextFilter(ConfigurationProperties configuration, ConnectorConfiguration connectorConfiguration) throws ServerInitializationException {
		// Disabled unless explicitly configured.
		m_serverHealthUrlEnabled = configuration.getBoolean(CONFIG_NODE, Boolean.FALSE);
		s_log.debug("Server health URL enabled: " + m_serverHealthUrlEnabled);
		m_backendPort = connectorConfiguration.getBackendPort();
		m_registrationPort = connectorConfiguration.getRegistrationPort();
		// A port of 0 means the port could not be determined. It would never match a request's
		// local port, so startup fails instead.
		if (m_backendPort == 0) {
			throw new ServerInitializationException("Unable to determine the backend port");
		}
		if (m_registrationPort == 0) {
			throw new ServerInitializationException("Unable to determine the registration port");
		}
	}
	
	
	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		
		// Wrapped before being stored, so the RequestContext and the rest of the chain see the
		// same wrapper objects.
		RequestWrapper requestWrapper = new RequestWrapper(request);
		ResponseWrapper responseWrapper = new ResponseWrapper(response);
		
		doFilter(requestWrapper, responseWrapper, chain);
	}
	
	
	private void doFilter(RequestWrapper request, ResponseWrapper response, FilterChain chain) throws ServletException, IOException {
		
		try {
			//Short-circuit if the server controller status URL is configured
			if (m_serverHealthUrlEnabled
					&& "/tortenex/rest/status/getStatus".equals(request.getRequestURI())
					&& "GET".equals(request.getMethod())) {
				// Handled before the RequestContext is populated, so no session is created. The
				// finally block still runs.
				LifecycleUtil.LifecycleStatus status = LifecycleUtil.getLifecycleStatus();
				response.setContentType("application/json");
				ObjectMapper objectMapper = new ObjectMapper();
				// Writes the status name as a JSON string. The HTTP code is 200 only while
				// RUNNING, otherwise 503; it is set first, as writing closes the stream and so
				// commits the response.
				response.setStatus(status == LifecycleUtil.LifecycleStatus.RUNNING ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				objectMapper.writeValue(response.getOutputStream(), status.toString());
				return;
			}
			
			// Otherwise, populate the RequestContext and move along
			RequestContext rc = RequestContext.getCurrent();
			rc.setRequestAndResponse(request, response);
			rc.setServerConnector(parseServerConnector(request));
			
			// Calling getSession() here creates a session if none exists yet.
			SessionUtil.setupLogging(request, SessionUtil.getSecurityContext(request.getSession()));
			chain.doFilter(request, response);
		}
		finally {
			// Runs even when the chain throws, so request, user and logging state do not leak into
			// the thread's next request.
			RequestContext.reset();
			SessionUtil.resetLogging();
		}
	}
	
	/**
	 * Decided only by the local port. Any port other than the backend or registration port counts
	 * as frontend, and if both ports are equal, BACKEND wins.
	 */
	private ServerConnector parseServerConnector(HttpServletRequest request) {
		int port = request.getLocalPort();
		if (m_backendPort == port) {
			return ServerConnector.BACKEND;
		}
		if (m_registrationPort == port) {
			return ServerConnector.REGISTRATION;
		}
		return ServerConnector.FRONTEND;
	}
	
}
