/*
 * Applies a configured idle timeout to every HTTP session as it is created. The minutes value is
 * read once in the constructor and kept in seconds. Session destruction needs no action.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.Logger;

public class SessionTimeoutSessionListener implements HttpSessionListener {


    private static final Logger s_log = LogManager.getLogger(SessionTimeoutSessionListener.class.getName());

    private final int m_idleTimeoutSeconds;


    public SessionTimeoutSessionListener(ConfigurationProperties config) {
        int idleTimemoutMinutes = config.getInteger("security.idle-session-timeout", -1);
        // Positive minutes become seconds, for example 30 gives 1800. Zero and negative values
        // pass through unchanged, so the default -1 stays -1.
        m_idleTimeoutSeconds = idleTimemoutMinutes > 0 ? idleTimemoutMinutes * 60 : idleTimemoutMinutes;
        s_log.debug("Session idle timeout (seconds): " + m_idleTimeoutSeconds);
    }


    @Override
    public void sessionCreated(HttpSessionEvent se) {

        // A negative value (-1 when the property is unset) leaves the container's own timeout in
        // place. Zero is applied as-is, and the Servlet API treats zero as a session that never
        // times out.
        if (m_idleTimeoutSeconds >= 0) {
            se.getSession().setMaxInactiveInterval(m_idleTimeoutSeconds);
        }

    }


    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        // Do nothing
    }

}
