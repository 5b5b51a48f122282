/*
 * Implements the security web service: whoAmI reports the caller's name and domain from the
 * current request context, and logout invalidates the caller's existing HTTP session. A
 * RuntimeException in either method is logged and reported only as a generic
 * "Server.InternalError" fault.
 */
package com.tortenex.ws.pub;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.userdir.UserPrincipalImpl;

import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

@WebService(
        endpointInterface = "com.tortenex.ws.pub.SecurityService",
        targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/login.xsd",
        serviceName = "SecurityService",
        portName = "SecurityServicePort" )
public class SecurityServiceImpl implements SecurityService {

    private static final Logger s_log;

    static {
        s_log = LogManager.getLogger(SecurityServiceImpl.class.getName());
    }

    @Override
    public UserName whoAmI() throws SecurityServiceException {
        try {
            // A principal that is not a UserPrincipalImpl throws ClassCastException here, and the
            // catch below turns it into the internal error fault.
            UserPrincipalImpl user = (UserPrincipalImpl) RequestContext.getCurrent().getPrincipal();
            if (user == null) {
                s_log.warn("Authenticated principal is null for SecurityService, which should require authentication");
                // SecurityServiceException is checked, not a RuntimeException, so this one leaves
                // the method directly rather than through handleException.
                throw new SecurityServiceException("Internal Error", "Server.InternalError");
            }
            UserName userName = new UserName(user.getName(), user.getDomainName());
            if (s_log.isDebugEnabled()) {
                s_log.debug("whoAmI returned " + userName);
            }
            return userName;
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    @Override
    public void logout() throws SecurityServiceException {
        try {
            HttpServletRequest request = RequestContext.getCurrent().getHttpServletRequest();
            // getSession(false) returns null instead of creating a session, so a logout without a
            // session does nothing and never creates one.
            HttpSession session = request.getSession(false);
            if (session != null) {
                s_log.debug("Invalidating session");
                session.invalidate();
            }
        } catch (RuntimeException e) {
            throw handleException(e);
        }
    }

    private static SecurityServiceException handleException(RuntimeException e) {
        s_log.error("A runtime exception occurred.", e);
        return new SecurityServiceException("Internal Error", "Server.InternalError");
    }

}
