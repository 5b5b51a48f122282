package com.tortenex.server.security;

import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.util.Robustness;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides access to the current thread's HTTP servlet request information
 * for framework code that doesn't have access to the request.
 * <p>
 * Populated by RequestContextFilter.
 * <p>
 * Services which have direct access to the servlet request (e.g. Spring MVC)
 * should pass the needed information to lower layers, instead of exposing
 * this class, unless it is absolutely necessary such as connected clients.
 *
 */
public final class RequestContext {
	
	private static final ConnectedClient UNKNOWN_CLIENT = new ConnectedClient();
	
	/**
	 * A new id is drawn each time a thread creates a context, that is on the first getCurrent
	 * after a reset.
	 */
	private static final AtomicLong s_requestCounter = new AtomicLong();
	
	/**
	 * Created lazily, so getCurrent never returns null. After reset the next call builds a fresh
	 * context with a new id.
	 */
	private static ThreadLocal<RequestContext> s_instance = new ThreadLocal<RequestContext>() {
		
		@Override
		protected RequestContext initialValue() {
			return new RequestContext();
		}
		
	};
	
	
	/**
	 * Returns the {@code RequestContext} of the current request.
	 *
	 * @return the request context
	 */
	public static RequestContext getCurrent() {
		return s_instance.get();
	}
	
	
	private final String m_id;
	
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;
	private ServerConnector m_connector;
	
	private InternalSecurityContext m_securityContext;
	
	private RequestContext() {
		m_id = Long.toString(s_requestCounter.getAndIncrement());
	}
	
	/**
	 * Returns the {@code Principal} of the authenticated user.
	 *
	 * @return the authenticated {@code Principal}
	 */
	public TortenexPrincipalImpl getPrincipal() {
		InternalSecurityContext securityContext = getSecurityContext();
		if (securityContext == null) {
			return null;
		}
		return (TortenexPrincipalImpl) securityContext.getPrincipal();
	}
	
	/**
	 * Returns the {@code SecurityContext} of the user associated with the current {@code HttpSession}.
	 *
	 * @return the {@code SecurityContext}
	 */
	public InternalSecurityContext getSecurityContext() {
		return m_securityContext;
	}
	
	/**
	 * Returns the current {@code HttpSession} associated with this request.
	 * <p>
	 * If there is no current session, a new session is created only if the
	 * response is not yet committed; otherwise {@code null} is returned.
	 * Returns {@code null} if no request is associated with this context.
	 *
	 * @return the current (or new) {@code HttpSession}
	 */
	public HttpSession getSession() {
		if (m_request == null) {
			return null;
		}
		// A new session needs a cookie header, which cannot be added once the response is
		// committed. m_response is set and cleared together with m_request.
		boolean create = !m_response.isCommitted();
		return m_request.getSession(create);
	}
	
	/**
	 * Returns the {@code HttpServletRequest} object that invoked this filter.
	 *
	 * @return the HTTP servlet request invoking this filter
	 */
	public HttpServletRequest getHttpServletRequest() {
		return m_request;
	}
	
	/**
	 * Returns the {@code HttpServletResponse} object that responds to the request.
	 *
	 * @return the HTTP servlet response to this request
	 */
	public HttpServletResponse getHttpServletResponse() {
		return m_response;
	}
	
	/**
	 * Returns the connected client information.
	 *
	 * @return the connected client information
	 */
	public ConnectedClient getConnectedClient() {
		// May create a session as a side effect while the response is uncommitted. Without a
		// session or attribute, the shared UNKNOWN_CLIENT instance is returned.
		HttpSession session = getSession();
		if (session == null) {
			return UNKNOWN_CLIENT;
		}
		ConnectedClient client = (ConnectedClient) session.getAttribute("tortenex.connected-client");
		if (client == null) {
			return UNKNOWN_CLIENT;
		}
		return client;
	}
	
	/**
	 * Associates a thread with a request context.
	 *
	 * @param securityContext  the security context of requests executed in this thread
	 * @param clearRequestAndResponse if <tt>true</tt>, throw away the stored
	 *  servlet request, servlet response and server connector, otherwise keep them.
	 */
	public void setSecurityContext(InternalSecurityContext securityContext, boolean clearRequestAndResponse) {
		// The server connector is cleared together with the request and response.
		m_securityContext = securityContext;
		if (clearRequestAndResponse) {
			m_request = null;
			m_response = null;
			m_connector = null;
		}
	}
	
	/**
	 * Assigns an {@code HttpServletRequest} to this {@code RequestContext}
	 * with an {@code HttpServletResponse} responding to the request.
	 *
	 * @param request  the HTTP servlet request to be associated with this request context
	 * @param response  the HTTP servlet response to be associated with this request context
	 */
	public void setRequestAndResponse(HttpServletRequest request, HttpServletResponse response) {
		Robustness.validateArgumentNotNull("request", request);
		Robustness.validateArgumentNotNull("response", response);
		m_request = request;
		m_response = response;
		// getSession() without arguments creates a session if none exists. The security context is
		// replaced by the session's own, which may be null.
		setSecurityContext(SessionUtil.getSecurityContext(request.getSession()), false);
	}
	
	public ServerConnector getServerConnector() {
		return m_connector;
	}
	
	public void setServerConnector(ServerConnector connector) {
		m_connector = connector;
	}
	
	/**
	 * Returns the authenticated user principal from the current {@code RequestContext}.
	 *
	 * @return the current user principal
	 */
	public static UserPrincipalImpl getAuthenticatedPrincipal() {
		// Null when the current thread has no security context.
		return (UserPrincipalImpl) RequestContext.getCurrent().getPrincipal();
	}
	
	/**
	 * Resets the {@code RequestContext} of the current request.
	 */
	public static void reset() {
		// Called in a finally block by RequestContextFilter, so a pooled thread never carries a
		// request or user into its next request.
		s_instance.remove();
	}
	
	
	/**
	 * Returns the incremental request id of the current request.
	 *
	 * @return the unique request id
	 */
	public String getId() {
		return m_id ;
	}
	
}
