package com.tortenex.server.jaas;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.apache.logging.log4j.Logger;

/**
 * Simple logging class created to allow a reduction in the amount of code in authn module classes.
 */
public class StateLogger {

	/**
	 * Flag controlling whether things are logged or not
	 */
	private boolean m_enabled = false;

	/**
	 * Log4j logger to be used
	 */
	private final Logger m_log;

	/**
	 * Logging is off by default. Output needs setEnabled(true) and debug level on the logger.
	 */
	public StateLogger(Logger logger) {
		m_log = logger;
	}

	/**
	 * Takes effect on the next call and can be toggled at any time.
	 */
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	/**
	 * Method called when entering a routine
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 */
	public void entering(String className, String method) {
		// Both checks come before building the message, so a disabled logger does no string
		// concatenation.
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Entering method " + className + "." + method + "()");
		}
	}
	
	/**
	 * Method called when entering a routine, with additional status information
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param status Additional status information
	 */
	public void entering(String className, String method, Map status) {
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Entering method " + className + "." + method + "(): " + outputStatus(status));
		}
	}
	
	/**
	 * Method called when exiting a routine
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 */
	public void exiting(String className, String method) {
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Exiting method " + className + "." + method + "()");
		}
	}

	/**
	 * Method called when exiting a routine, with additional status information
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param status Additional status information
	 */
	public void exiting(String className, String method, Map status) {
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Exiting method " + className + "." + method + "(): " + outputStatus(status));
		}
	}

	/**
	 * Method called when exiting a routine. Only applies to methods with boolean return types.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param exitFlag The exit flag to be logged
	 */
	public void exiting(String className, String method, boolean exitFlag) {
		if (m_enabled && m_log.isDebugEnabled()) {
			// The '#' prefix marks the returned value, setting it apart from the status block that
			// follows in the variant taking a Map.
			m_log.debug("Exiting method " + className + "." + method + "(): #" + exitFlag);
		}
	}

	/**
	 * Method called when exiting a routine, with additional status information. Only applies to methods with boolean return types.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param exitFlag The exit flag to be logged
	 * @param status Additional status information
	 */
	public void exiting(String className, String method, boolean exitFlag, Map status) {
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Exiting method " + className + "." + method + "(): #" + exitFlag + ": " + outputStatus(status));
		}
	}

	/**
	 * Method called when exiting a routine. This method is the generalized version of the boolean equivalent.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param returnValue The object to be logged
	 */
	public void exiting(String className, String method, Object returnValue) {
		if (m_enabled && m_log.isDebugEnabled()) {
			// A boolean argument selects the boolean overload. An exception argument selects the
			// Throwable overload, so this one gets neither.
			m_log.debug("Exiting method " + className + "." + method + "(): #" + returnValue);
		}
	}

	/**
	 * Method called when exiting a routine, with additional status information. This method is the generalized version of the boolean equivalent.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param returnValue The object to be logged
	 * @param status Additional status information
	 */
	public void exiting(String className, String method, Object returnValue, Map status) {
		if (m_enabled && m_log.isDebugEnabled()) {
			m_log.debug("Exiting method " + className + "." + method + "(): #" + returnValue + ": " + outputStatus(status));
		}
	}

	/**
	 * Method called when exiting a routine with an exception.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param t The throwable to be logged
	 */
	public void exiting(String className, String method, Throwable t) {
		if (m_enabled && m_log.isDebugEnabled()) {
			// The throwable is passed separately, so Log4j prints its stack trace rather than only
			// its toString.
			m_log.debug("Exiting method " + className + "." + method + "(): ", t);
		}
	}

	/**
	 * Method called when exiting a routine with an exception, with additional status information.
	 * 
	 * @param className The class containing the routine
	 * @param method The routine name
	 * @param t The throwable to be logged
	 * @param status Additional status information
	 */
	public void exiting(String className, String method, Throwable t, Map status) {
		if (m_enabled && m_log.isDebugEnabled()) {
			// The status text comes first. The stack trace of t follows the message.
			m_log.debug("Exiting method " + className + "." + method + "(): " + outputStatus(status) + ": ", t);
		}
	}

	/**
	 * Formats the contents of a status Map for logging
	 * 
	 * @param status The Map containing the status
	 * @return The formatted string
	 */
	private String outputStatus(Map status) {
		// Keys must be Strings or the cast throws ClassCastException, and a null map throws
		// NullPointerException. An empty map gives "[]", and {a=1, b=2} gives "[a=1, b=2]" in the
		// map's own iteration order.
		StringBuilder sb = new StringBuilder();

		sb.append('[');
		Iterator it = status.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			sb.append(key).append('=').append(value);
			// Separators go only between entries, never after the last one.
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Logs the contents of a Subject, listing usernames and supplied groups
	 * 
	 * @param subject The subject to be logged
	 */
	public void dumpSubject(Subject subject) {
		if (m_enabled && m_log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Subject contains: ");

			Set principals = subject.getPrincipals();
			Iterator iterator = principals.iterator();
			boolean first = true;
			// This check exists only to print "No principals" for an empty set.
			if (iterator.hasNext()) {
				while (iterator.hasNext()) {
					Principal p = (Principal)iterator.next();
					if (!first) {
						sb.append(", ");
					}
					first = false;
					// The test needs a positive index, so it matches only when the class name does
					// not start with the marker. For "x.JAASUserPrincipal" the index is 6. User is
					// tested before group, so a name holding both markers is logged as a user.
					if (p.getClass().getName().indexOf("UserPrincipal") > 0) {
						sb.append("User Principal: ");
						sb.append(p.getName());
					} else if (p.getClass().getName().indexOf("GroupPrincipal") > 0) {
						sb.append("Group Principal: ");
						sb.append(p.getName());
					} else {
						// Principals that match neither marker still have their names logged.
						sb.append("Unknown Principal: ");
						sb.append(p.getName());
					}
				}
			} else {
				sb.append("No principals");
			}
			m_log.debug(sb.toString());
		}
	}

}
