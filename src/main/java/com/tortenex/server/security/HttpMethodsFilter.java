/*
 * A servlet filter that lets a request through only when its HTTP method is on a configured
 * allow-list, and answers all other methods with 405. The constructor turns the configured names,
 * or GET, HEAD and POST when none are configured, into one boolean per method plus a
 * comma-separated Allow list. doFilter matches the request method case-insensitively against those
 * flags. An allowed OPTIONS request is answered here with 200 and the Allow header instead of
 * being passed down the chain.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public class HttpMethodsFilter extends AbstractFilter {

	private static final String GET_METHOD = "GET";
	private static final String HEAD_METHOD = "HEAD";
	private static final String POST_METHOD = "POST";
	private static final String PUT_METHOD = "PUT";
	private static final String DELETE_METHOD = "DELETE";
	private static final String TRACE_METHOD = "TRACE";
	private static final String OPTIONS_METHOD = "OPTIONS";
	private static final String CONNECT_METHOD = "CONNECT";

	private static final Logger s_log = LogManager.getLogger(HttpMethodsFilter.class.getName());

	private final boolean m_getMethodAllowed;
	private final boolean m_headMethodAllowed;
	private final boolean m_postMethodAllowed;
	private final boolean m_putMethodAllowed;
	private final boolean m_deleteMethodAllowed;
	private final boolean m_traceMethodAllowed;
	private final boolean m_optionsMethodAllowed;
	private final boolean m_connectMethodAllowed;
	private final String m_optionsResponse;

	public HttpMethodsFilter(ConfigurationProperties config) throws ServletException {

		// An empty list selects the defaults. Entries are trimmed and compared case-insensitively,
		// and any name outside the eight known methods aborts construction with ServletException.
		List<String> allowedMethods = config.getStringValues("security.allowed-http-methods.method-name");
		if (allowedMethods.isEmpty()) {
			// Default values
			allowedMethods = new ArrayList<>();
			allowedMethods.add(GET_METHOD);
			allowedMethods.add(HEAD_METHOD);
			allowedMethods.add(POST_METHOD);
		}

		boolean getMethodAllowed = false;
		boolean headMethodAllowed = false;
		boolean postMethodAllowed = false;
		boolean putMethodAllowed = false;
		boolean deleteMethodAllowed = false;
		boolean traceMethodAllowed = false;
		boolean optionsMethodAllowed = false;
		boolean connectMethodAllowed = false;
		final StringBuilder sb = new StringBuilder();
		// The Allow list follows configuration order and uses upper-case names: [" post", "get"]
		// gives "POST, GET". A repeated entry is appended again, so ["GET", "get"] gives "GET,
		// GET".
		for (String allowedMethod : allowedMethods) {

			// Always trim allowedMethod
			allowedMethod = allowedMethod.trim();

			if (GET_METHOD.equalsIgnoreCase(allowedMethod)) {
				getMethodAllowed = true;
				appendMethod(sb, GET_METHOD);
			} else if (HEAD_METHOD.equalsIgnoreCase(allowedMethod)) {
				headMethodAllowed = true;
				appendMethod(sb, HEAD_METHOD);
			} else if (POST_METHOD.equalsIgnoreCase(allowedMethod)) {
				postMethodAllowed = true;
				appendMethod(sb, POST_METHOD);
			} else if (PUT_METHOD.equalsIgnoreCase(allowedMethod)) {
				putMethodAllowed = true;
				appendMethod(sb, PUT_METHOD);
			} else if (DELETE_METHOD.equalsIgnoreCase(allowedMethod)) {
				deleteMethodAllowed = true;
				appendMethod(sb, DELETE_METHOD);
			} else if (TRACE_METHOD.equalsIgnoreCase(allowedMethod)) {
				traceMethodAllowed = true;
				appendMethod(sb, TRACE_METHOD);
			} else if (OPTIONS_METHOD.equalsIgnoreCase(allowedMethod)) {
				optionsMethodAllowed = true;
				appendMethod(sb, OPTIONS_METHOD);
			} else if (CONNECT_METHOD.equalsIgnoreCase(allowedMethod)) {
				connectMethodAllowed = true;
				appendMethod(sb, CONNECT_METHOD);
			} else {
				// Server config error
				throw new ServletException("Unsupported HTTP method: " + allowedMethod);
			}
		}
		m_getMethodAllowed = getMethodAllowed;
		m_headMethodAllowed = headMethodAllowed;
		m_postMethodAllowed = postMethodAllowed;
		m_putMethodAllowed = putMethodAllowed;
		m_deleteMethodAllowed = deleteMethodAllowed;
		m_traceMethodAllowed = traceMethodAllowed;
		m_optionsMethodAllowed = optionsMethodAllowed;
		m_connectMethodAllowed = connectMethodAllowed;
		m_optionsResponse = sb.toString();
		s_log.debug("Allowed HTTP methods: " + m_optionsResponse);
	}


	/**
	 * Puts ", " only between entries, so the list has no leading or trailing separator.
	 */
	private static void appendMethod(final StringBuilder sb, final String s) {
		if (sb.length() > 0)
			sb.append(", ");
		sb.append(s);
	}


	@Override
	public void destroy() {
		// Nothing to release
	}


	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {

		String method = request.getMethod();
		if (GET_METHOD.equalsIgnoreCase(method)) {
			if (m_getMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (HEAD_METHOD.equalsIgnoreCase(method)) {
			if (m_headMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (POST_METHOD.equalsIgnoreCase(method)) {
			if (m_postMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (PUT_METHOD.equalsIgnoreCase(method)) {
			if (m_putMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (DELETE_METHOD.equalsIgnoreCase(method)) {
			if (m_deleteMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (TRACE_METHOD.equalsIgnoreCase(method)) {
			if (m_traceMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else if (OPTIONS_METHOD.equalsIgnoreCase(method)) {
			// OPTIONS never reaches the rest of the chain; the response ends here with only the
			// status and the Allow header.
			if (m_optionsMethodAllowed) {
				response.setStatus(HttpServletResponse.SC_OK);
				response.setHeader("Allow", m_optionsResponse);
				return;
			}
		} else if (CONNECT_METHOD.equalsIgnoreCase(method)) {
			if (m_connectMethodAllowed) {
				chain.doFilter(request, response);
				return;
			}
		} else {
			// Methods outside the eight known ones are logged and then fall through to the 405
			// below, just like known methods that are not allowed.
			s_log.warn("Unsupported HTTP method " + method);
		}

		// Reached only when no branch above returned, whether the method is known but not allowed
		// or not known at all.
		sendErrorMessage(method, request.getRequestURI(), response);
	}


	/**
	 * The Allow header is set only when OPTIONS is itself allowed. An IOException while sending is
	 * logged and not rethrown, so doFilter returns normally.
	 */
	private void sendErrorMessage(String requestMethod, String requestURI, HttpServletResponse response) {

		String msg = "HTTP method " + requestMethod + " is not allowed for URI " + requestURI;
		s_log.warn(msg);

		try {
			if (m_optionsMethodAllowed)
				response.setHeader("Allow", m_optionsResponse);
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
		} catch (IOException e) {
			s_log.warn("Error sending response with status code " + HttpServletResponse.SC_METHOD_NOT_ALLOWED, e);
		}
	}

}
