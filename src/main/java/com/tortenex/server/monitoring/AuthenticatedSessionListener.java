/*
 * Counts authenticated HTTP sessions. When a security-context attribute is added to a session, a
 * monitor object is stored in the same session, and the servlet container's binding callbacks on
 * that monitor raise and lower a shared concurrent-event metric. The count therefore follows the
 * monitor's lifetime in the session rather than the security context's.
 */
package com.tortenex.server.monitoring;

import java.io.Serializable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The listener that creates and attaches a session monitor to authenticated sessions.
 */
public class AuthenticatedSessionListener implements HttpSessionAttributeListener {
	/**
	 * {@inheritDoc}
	 */
	public void attributeAdded(final HttpSessionBindingEvent event) {
		// Only an addition under this exact name counts. Replacing an existing security context
		// goes to attributeReplaced, which does nothing.
		if ("tortenex.security-context".equals(event.getName())) {
			HttpSession session = event.getSession();
			// If a monitor is already stored under this name, the container unbinds the old one
			// and binds the new one, so the count ends where it started.
			session.setAttribute("tortenex.session-monitor", new AuthenticatedSessionMonitor());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void attributeRemoved(final HttpSessionBindingEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void attributeReplaced(final HttpSessionBindingEvent event) {
	}

	/**
	 * The HttpSessionBindingListener that counts all authenticated sessions.
	 * 
	 */
	private static class AuthenticatedSessionMonitor implements HttpSessionBindingListener, Serializable {
		private static final long serialVersionUID = -1855907612759710966L;
		/**
		 * Static, so it is not part of the serialized session state; each JVM resolves the key
		 * itself when the class loads.
		 */
		private static final MetricKey KEY = ServerMetricsManager.getKey("authenticated-sessions");

		/**
		 * Creates an AuthenticatedSessionMonitor.
		 */
		AuthenticatedSessionMonitor() {
		}

		/**
		 * {@inheritDoc}
		 */
		public void valueBound(final HttpSessionBindingEvent event) {
			ServerMetricsManager manager = ServerMetricsManager.getInstance();
			ConcurrentEventMetric numAuthenticatedSessions = manager.getConcurrentEventMetric(KEY);
			// Runs when the container binds the monitor into the session.
			numAuthenticatedSessions.increment();
		}

		/**
		 * {@inheritDoc}
		 */
		public void valueUnbound(final HttpSessionBindingEvent event) {
			ServerMetricsManager manager = ServerMetricsManager.getInstance();
			ConcurrentEventMetric numAuthenticatedSessions = manager.getConcurrentEventMetric(KEY);
			// Runs when the monitor leaves the session, including on invalidation, and pairs with
			// the increment made when it was bound.
			numAuthenticatedSessions.decrement();
		}
	}
}
