/*
 * Static helpers that keep the per-request security context, HTTP session attributes and thread
 * logging info in step. setSecurityContext always puts the context on the current RequestContext.
 * When asked, it also stores it in the session, remembers the outgoing user's name and regenerates
 * the internal session id when the user changes. It then calls setupLogging and can record the
 * login time. logout runs through the same path with a null context and can also invalidate both
 * the HTTP session and the persistent session. getInternalSessionId prefers a per-request id set
 * by setInternalSessionid over the id stored in the session.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

public final class SessionUtil {

    private static final String CLASS = SessionUtil.class.getName();

    private static final Logger s_log = LogManager.getLogger(CLASS);

    /**
     * Separate logger for session lifecycle entries; setupLogging writes "Session created" here.
     */
    private static final Logger s_sessionsLog = LogManager.getLogger("com.tortenex.server.security.SESSIONS");

    /**
     * Session attribute holding the toString of the last replaced security context whose domain
     * was not ANONYMOUS.
     */
    public static final String PREVIOUSLY_AUTHENTICATED_USER_KEY = "tortenex.previously-authenticated-user";
    public static final String SECURITY_CONTEXT_SESSION_KEY = "tortenex.security-context";

    /**
     * This key is used both as a session attribute, holding the generated id, and as a request
     * attribute, holding the per-request id set by setInternalSessionid.
     */
    public static final String INTERNAL_SESSION_ID_SESSION_KEY = "tortenex.internal-session";

    public static final String FORM_AUTH_TARGET_URL = "tortenex.form-auth.target-url";
    public static final String FORM_AUTH_ERROR_PAGE = "tortenex.form-auth.error-page";

    private static final SecureRandom s_secureRandom = new SecureRandom();

    /**
     * Shared across all sessions and counts up from 0 each time this class is loaded;
     * generateSessionNumber reads it.
     */
    private static final AtomicLong s_sessionCounter = new AtomicLong();


    private SessionUtil() {
        // Prevent instantiation of utility class
    }


    /**
     * Returns null both for a null session and when no context has been stored.
     */
    static InternalSecurityContext getSecurityContext(HttpSession session) {
        if (session == null) {
            return null;
        }
        return (InternalSecurityContext) session.getAttribute(SECURITY_CONTEXT_SESSION_KEY);
    }


    static String getPreviouslyAuthenticatedUser(HttpSession session) {
        if (session == null) {
            return null;
        }
        return (String) session.getAttribute(PREVIOUSLY_AUTHENTICATED_USER_KEY);
    }


    /**
     * Stores the context in the session but does not record a login time.
     */
    public static void setSecurityContext(InternalSecurityContext securityContext) {
        setSecurityContext(securityContext, false, true);
    }


    /**
     * The log flag only matters when storeInSession is also true, because the login time is
     * recorded only when both are set.
     */
    public static void setSecurityContext(InternalSecurityContext securityContext, boolean log, boolean storeInSession) {
        RequestContext requestContext = RequestContext.getCurrent();
        // This is set on the current request whatever storeInSession is.
        requestContext.setSecurityContext(securityContext, false);
        HttpServletRequest request = requestContext.getHttpServletRequest();

        // A session is created even when storeInSession is false, because setupLogging below needs
        // one.
        HttpSession session = request.getSession(true);
        if (storeInSession) {
            // This is read before the attributes are overwritten, so it names the user from before
            // the context now being replaced.
            String previousUser = getPreviouslyAuthenticatedUser(session);
            InternalSecurityContext oldSecurityContext = (InternalSecurityContext) session.getAttribute(
                    SECURITY_CONTEXT_SESSION_KEY);
            if (oldSecurityContext != null) {
                s_log.debug("Replacing old security context {} with new security context {}",
                        oldSecurityContext,
                        securityContext);

                String oldDomainName = oldSecurityContext.getDomainName();
                // An anonymous outgoing context clears the remembered name instead of recording
                // it.
                if ("ANONYMOUS".equals(oldDomainName)) {
                    session.removeAttribute(PREVIOUSLY_AUTHENTICATED_USER_KEY);
                } else {
                    session.setAttribute(PREVIOUSLY_AUTHENTICATED_USER_KEY, oldSecurityContext.toString());
                }
            } else if (securityContext != null) {
                s_log.trace("Removing the name of the previously authenticated user");
                session.removeAttribute(PREVIOUSLY_AUTHENTICATED_USER_KEY);
            }

            session.setAttribute(SECURITY_CONTEXT_SESSION_KEY, securityContext);

            // Trace: user1 logs out, so the context goes to null and the remembered name becomes
            // "user1". When user1 logs in again, previousUser is "user1" and equals the new
            // context's toString, so the id is kept. If user2 logs in instead, the strings differ
            // and a new id is generated.
            if (securityContext != null && !securityContext.toString().equals(previousUser)) {
                SessionUtil.generateInternalSessionId(session);    // Change the token sent to the backend whenever the user changes
            }
        }

        // Runs whether or not the context was stored, and with a null context the principal is
        // logged as "unknown".
        SessionUtil.setupLogging(request, securityContext);

        // A null context or a principal that is not a UserPrincipalImpl is only logged. A
        // DirectoryException is logged and not rethrown.
        if (storeInSession && log) {
            if (securityContext == null) {
                s_log.debug("Not possible to record login time for a failed authentication attempt");
            } else if (!(securityContext.getPrincipal() instanceof UserPrincipalImpl)) {
                s_log.error("Cannot record login time for non-user principal: "
                        + securityContext.getPrincipal().getClass());
            } else {
                try {
                    UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent()
                            .getSpringBean("userDirectory");
                    userDirectory.updateLastLoginTime((UserPrincipalImpl) securityContext.getPrincipal());
                } catch (DirectoryException e) {
                    s_log.error("Error recording login time for user " + securityContext.getPrincipal(), e);
                }
            }
        }
    }


    /**
     * The context is cleared first, which records the outgoing user as the previously
     * authenticated user. With invalidateSession, the HTTP session is invalidated if present and
     * the persistent session is invalidated in every case.
     */
    public static void logout(boolean invalidateSession) {
        SessionUtil.setSecurityContext(null);
        if (invalidateSession) {
            RequestContext rc = RequestContext.getCurrent();
            HttpServletRequest request = rc.getHttpServletRequest();
            HttpSession session = request.getSession(false);
            if (session != null) {
                s_log.debug("Invalidating the session");
                try {
                    session.invalidate();
                } catch (IllegalStateException e) {
                    s_log.trace("Could not invalidate session", e);
                }
            }
            PersistentSessionManager psm = getPersistentSessionManager(request);
            psm.invalidateCurrentSession();
        }
    }


    /**
     * Looks up the bean in the Spring web application context of the request's servlet context.
     */
    private static PersistentSessionManager getPersistentSessionManager(HttpServletRequest request) {
        WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(request
                .getServletContext());
        return (PersistentSessionManager) context.getBean("persistentSessionManager");
    }


    /**
     * Applies only to non-null, non-anonymous contexts on the FRONTEND connector; other contexts
     * are returned unchanged. The timeout is in milliseconds and counts from the context's
     * creation time. Example: created at 1,000,000 with a timeout of 3,600,000, it expires once
     * the current time passes 4,600,000. It then logs out without invalidating the session and
     * returns null.
     */
    public static InternalSecurityContext handleAbsoluteSessionTimeouts(InternalSecurityContext securityContext,
            long timeout) {
        if (securityContext == null) {
            return securityContext;
        }

        if (securityContext instanceof AnonymousSecurityContext) {
            return securityContext;
        }

        if (RequestContext.getCurrent().getServerConnector() != ServerConnector.FRONTEND) {
            return securityContext;
        }

        if (securityContext.getCreationTime() + timeout < System.currentTimeMillis()) {
            s_log.debug("Absolute session timeout");
            SessionUtil.logout(false);
            return null;
        }

        return securityContext;
    }


    public static void renewSessionIfNeeded(HttpServletRequest request) {
        // Creates a session if none exists. A session created during this request keeps its id;
        // only an existing session gets a new id.
        HttpSession session = request.getSession();
        if (!session.isNew()) {
            s_log.debug("Renewing the session ID");
            request.changeSessionId();
        }
    }


    /**
     * Needs a Spring request bound to the current thread, because currentRequestAttributes throws
     * otherwise. It may create a session. It returns null when neither the request nor the session
     * holds an id.
     */
    public static String getInternalSessionId() {
        ServletRequestAttributes requstAttributes = (ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes();
        HttpServletRequest request = requstAttributes.getRequest();

        String internalSessionId = (String) request.getAttribute(INTERNAL_SESSION_ID_SESSION_KEY);
        if (internalSessionId == null) {
            internalSessionId = (String) request.getSession(true).getAttribute(INTERNAL_SESSION_ID_SESSION_KEY);
        }
        return internalSessionId;
    }


    public static void setupLogging(HttpServletRequest request, InternalSecurityContext securityContext) {
        HttpSession session = request.getSession(true);

        String sessionNumber = null;
        Guid sessionId = null;
        boolean newSession = false;
        // The check and set of both attributes happen together for threads that share this session
        // object, so the number and the Guid are each assigned once.
        synchronized (session) {
            sessionNumber = (String) session.getAttribute("tortenex.session-number");
            sessionId = (Guid) session.getAttribute("session.id");

            if (sessionNumber == null) {
                sessionNumber = generateSessionNumber();
                session.setAttribute("tortenex.session-number", sessionNumber);
                // Only the request that assigns the number sees newSession as true, so "Session
                // created" is logged once per session.
                newSession = true;
            }
            if (sessionId == null) {
                sessionId = new Guid();
                session.setAttribute("session.id", sessionId);
                s_log.trace("Created a new action logging session id {}", sessionId);
            }
        }

        String principalName = "unknown";
        if (securityContext != null) {
            principalName = securityContext.toString();
            // The request attribute is set only when a context exists; the thread info falls back
            // to "unknown".
            request.setAttribute("tortenex.user", principalName);
        }

        String requestID = RequestContext.getCurrent().getId();
        request.setAttribute("tortenex.request-id", requestID);


        LogManager.setThreadSpecificInfo("principal.name", principalName);
        LogManager.setThreadSpecificInfo("tortenex.session-number", sessionNumber);
        LogManager.setThreadSpecificInfo("client.ip", request.getRemoteAddr());

        // This produces a combined tag such as "user1, #7, #" followed by the request id.
        LogManager.setThreadSpecificInfo(principalName + ", #" + sessionNumber + ", #"
                + requestID);

        if (newSession) {
            s_sessionsLog.info("Session created. Client IP: {}, User-Agent: {}",
                    new Supplier[]{() -> request.getRemoteAddr(), () -> request.getHeader("user-agent")});
            s_log.debug("Session created.");
        }
    }


    /**
     * Clears the thread-specific entries that setupLogging sets.
     */
    public static void resetLogging() {
        LogManager.setThreadSpecificInfo(CLASS);
        LogManager.setThreadSpecificInfo("principal.name", null);
        LogManager.setThreadSpecificInfo("tortenex.session-number", null);
        LogManager.setThreadSpecificInfo("client.ip", null);
        LogManager.setThreadSpecificInfo(null);
    }


    /**
     * Yields sequential decimal strings "0", "1", "2" and so on.
     */
    private static String generateSessionNumber() {
        return Long.toString(s_sessionCounter.getAndIncrement());
    }


    private static void generateInternalSessionId(HttpSession session) {
        // 16 random bytes become 32 lowercase hex characters.
        byte[] bytes = new byte[16];
        s_secureRandom.nextBytes(bytes);
        String internalSessionId = SessionUtil.toHex(bytes);
        s_log.debug("Generated a new 'internal session id'");
        session.setAttribute(INTERNAL_SESSION_ID_SESSION_KEY, internalSessionId);
    }


    /**
     * Sets the id only on this request, not in the session; getInternalSessionId checks it first.
     */
    static void setInternalSessionid(HttpServletRequest request, String internalSessionId) {
        s_log.trace("Setting the 'internal session ID' for this backend request");
        request.setAttribute(INTERNAL_SESSION_ID_SESSION_KEY, internalSessionId);
    }


    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension, so byte -1 (0xFF) gives "ff" and byte 10 gives
            // "0a", with the high nibble first.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit((bytes[i] & 0xF), 16));
        }
        return sb.toString();
    }

}
