/*
 * Answers a GET that carries a ping parameter. If the current request already has a security
 * context, it writes the plain-text line pong with caching disabled. Otherwise it redirects to the
 * protected status URL. A request without ping is only logged at debug level, and any IOException
 * or RuntimeException becomes a 500 response.
 */
package com.tortenex.server.status;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.SecurityUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Servlet responding to a ping request.
 */
public class ServerStatusServlet extends HttpServlet {

	private static final Logger s_log = LogManager.getLogger(ServerStatusServlet.class.getName());

    /**
     * Serves pong on ping.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
    		// Only the parameter's presence is checked, so an empty value such as ?ping still
    		// takes this branch.
    		if (request.getParameter("ping") != null) {
    			// The security context comes from the per-request RequestContext; null means the
    			// request has not passed through the protected path yet.
    			InternalSecurityContext securityContext = RequestContext.getCurrent().getSecurityContext();
    			if (securityContext == null) {
    				// No security context yet; redirect to the protected status URL
    				response.sendRedirect("/tortenex/protected/serverstatus?ping");
    			}
    			else {
    				// Caching is disabled so that every ping reaches the server and reflects its
    				// current state rather than a stored copy.
    				SecurityUtils.disableCaching(response);
    				response.setContentType("text/plain; charset=utf-8");
    				PrintWriter out = response.getWriter();
    				out.println("pong");
    				out.close();
    			}
    		}
            else {
           		// Nothing is written to the response in this case.
           		s_log.debug("The ServerStatusServlet called without the 'ping' command");
            }
        }
        catch (IOException | RuntimeException e) {
        	s_log.error("Unexpected error occurred, sending error response", e);
        	// This also covers failures of sendRedirect and getWriter in the branches above.
        	sendError("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        }
    }
    
    /**
     * Any exception from sending the error is logged here and not rethrown, so doGet does not fail
     * while reporting an earlier failure.
     */
    private void sendError(String msg, int errNo, HttpServletResponse response) {
        try {
            response.sendError(errNo, msg);
        } catch (Exception e) {
            s_log.error("Failed to send HTTP status code " + errNo + " with message '" + msg + "'", e);
        }
    }
}
