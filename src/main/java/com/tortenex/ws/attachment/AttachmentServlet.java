package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.attachment.web.AttachmentOutputWriter;
import com.tortenex.ws.attachment.web.AttachmentServletProcessingException;
import com.tortenex.ws.attachment.web.AttachmentServletRequestHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AttachmentServlet extends HttpServlet {
    public static final String MESSAGE_ATTACHMENT_SERVLET_STATUS_OK = "AttachmentServlet up and running\n";

    /**
     * The fully qualified name of this class
     */
    private static final String CLASS = AttachmentServlet.class.getName();

    /**
     * The logger for this class
     */
    private static Logger s_log = LogManager.getLogger(CLASS);

    static final long serialVersionUID = -2932641516418669046L;

    // get / remove parameters

    /** Parameter name for command (get, remove, status) */
    public static final String CMD_PARAM = "cmd";

    /** Parameter value identifying the get command */
    public static final String CMD_GET_PARAM_VALUE = "get";

    /** Parameter value identifying the remove command */
    public static final String CMD_REMOVE_PARAM_VALUE = "remove";

    /** Parameter value identifying the status command */
    public static final String CMD_STATUS_PARAM_VALUE = "status";

    /** Parameter used to specify the attachment id (guid) */
    public static final String AID_PARAM = "aid";

    /** Parameter used to remove the attachment after a get */
    public static final String REMOVE_PARAM = "remove";

    /** Message returned when an attachment as been removed */
    public static final String MESSAGE_PREFIX_ATTACHMENT_REMOVED = "Attachment removed: ";

    /** Use lower case in http header names */
    private boolean m_useLowerCaseHeaderNames = false;

    /** Verify hashes */
    private boolean m_verifyHashes;

    /**
     * Get the attachment manager
     *
     * @return the attachment manager instance
     */
    public AttachmentManager getAttachmentManager() {
            return AttachmentManagerFactory.getAttachmentManager();
    }

    /**
     * Initializses the servlet.
     *
     * @throws ServletException if an error occurs
     */
    @Override
    public synchronized void init() throws ServletException {
        s_log.debug("Initializing " + CLASS);

        ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        ConfigurationProperties config = context.getBean("configurationProperties", ConfigurationProperties.class);
        // Defaults: header names keep their case, and hashes are verified.
        m_useLowerCaseHeaderNames = config.getBoolean("attachment.lowercase-headernames", false);
        m_verifyHashes = config.getBoolean("attachment.verify-hashes", true);
    }

    /**
     * Called by the servlet container to indicate to a servlet that the servlet is being taken out
     * of service.
     */
    @Override
    public synchronized void destroy() {
        s_log.debug("Destroying " + CLASS);
    }

    /**
     * Services the post requests from the client. Used to post the attachment to the server.
     *
     * @param req the HttpServletRequest
     * @param res the HttpServletResponse
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) {
        try {
            String aidParam = req.getParameter(AID_PARAM);
            // The aid is optional on post, and a null is handed to the handler. A runtime
            // exception from parsing it ends as a 500 through the outer catch.
            Guid aid = aidParam == null ? null : new Guid(aidParam);
            if (s_log.isDebugEnabled()) {
                s_log.debug("AttachmentServlet, post with " + AID_PARAM + "=" + aid);
            }

            // A handler is built for each request from the current settings.
            AttachmentServletRequestHandler handler = new AttachmentServletRequestHandler(this.getAttachmentManager(), this.getUseLowerCaseHeaderNames(), this
                    .getVerifyHashes());

            try {
                Attachment att = handler.handlePost(aid, req.getContentType(), req.getInputStream(), req.getCharacterEncoding(), req.getHeader("Content-Encoding"),
                        this.getAllHeaders(req), req.getUserPrincipal());

                // send the response
                sendStringResponse(att.getId().toString(), res);
            } catch (AttachmentServletProcessingException e) {
                // Handler failures carry their own HTTP status. Other IO or runtime failures
                // become a generic 500 without detail.
                sendErrorResponse(e.getMessage(), e.getHttpStatusCode(), res);
            }
        } catch (IOException | RuntimeException e) {
            s_log.error("Unexpected error occurred, sending error response", e);
            sendErrorResponse("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, res);
        }
    }

    /**
     * Gets a map of all headers sent in the request.
     *
     * @param req the HttpServletRequest
     * @return the map where the key/value is the header name/value
     */
    @SuppressWarnings("unchecked")
    protected HashMap<String, String> getAllHeaders(final HttpServletRequest req) {
        HashMap<String, String> res = new HashMap<String, String>();

        Enumeration e = req.getHeaderNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (this.getUseLowerCaseHeaderNames()) {
                name = name.toLowerCase();
            }
            if (isValidPostedAdditionalHeader(name)) {
                // The servlet API looks up header names case-insensitively, and only the first
                // value of a repeated header is kept. Names that convert to the same key, such as
                // "x-content-md5" and "content-md5", overwrite each other in enumeration order.
                res.put(convertHeaderName(name), req.getHeader(name));
                if (s_log.isDebugEnabled()) {
                    s_log.debug("Additional header appended: " + name + "=" + req.getHeader(name));
                }
            }
        }

        return res;
    }

    /**
     * Services the get requests from the client. Used to get an attachment from the server.
     *
     * @param req the HttpServletRequest
     * @param res the HttpServletResponse
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) {
        try {
            String cmd = req.getParameter(CMD_PARAM);
            String aid = req.getParameter(AID_PARAM);
            String paramRemove = req.getParameter(REMOVE_PARAM);
            // A missing remove parameter means remove after get. Any value other than "true", in
            // any case, keeps the attachment.
            boolean remove = paramRemove != null ? "true".equalsIgnoreCase(paramRemove) : true; // remove
                                                                                                // by
                                                                                                // default

            AttachmentServletRequestHandler handler = new AttachmentServletRequestHandler(this.getAttachmentManager(), this.getUseLowerCaseHeaderNames(), this
                    .getVerifyHashes());

            // No cmd or "status" returns the status text, and "remove" deletes. Every other value,
            // not just "get", is treated as a get and passed to the handler as given.
            if (CMD_STATUS_PARAM_VALUE.equalsIgnoreCase(cmd) || cmd == null) {
                sendStringResponse(getStatus(), res);
            } else {
                try {
                    if (CMD_REMOVE_PARAM_VALUE.equalsIgnoreCase(cmd)) {
                        handler.handleDelete(new Guid(aid), req.getUserPrincipal());
                        sendStringResponse(MESSAGE_PREFIX_ATTACHMENT_REMOVED + aid, res);
                    } else {
                        // get is the default action
                        handler.handleGet(cmd, new Guid(aid), remove, req.getUserPrincipal(), new AttachmentOutputWriter(res, req));
                    }

                } catch (AttachmentServletProcessingException e) {
                    sendErrorResponse(e.getMessage(), e.getHttpStatusCode(), res);
                }

            }
        } catch (RuntimeException e) {
            s_log.error("Unexpected error occurred, sending error response", e);
            sendErrorResponse("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, res);
        }
    }

    /**
     * Returns a message describing the servlet status
     *
     * @return a message describing the servlet status
     */
    private String getStatus() {
        return AttachmentServlet.MESSAGE_ATTACHMENT_SERVLET_STATUS_OK;
    }

    /**
     * @return if all headers should be treated as lower case
     */
    private synchronized boolean getUseLowerCaseHeaderNames() {
        // Synchronized like init, so request threads see the values init wrote.
        return m_useLowerCaseHeaderNames;
    }

    /**
     * @return if hashes should be verified
     */
    private synchronized boolean getVerifyHashes() {
        return m_verifyHashes;
    }

    /**
     * Converts a HTTP additional header to a name suitable for returning as an additional when
     * fetching the attachmetn again. This converts x-foo -> foo if needed.
     *
     * @param name the name received in the request
     * @return the desired name for the response
     */
    private static String convertHeaderName(String name) {
        if (!isValidPostedAdditionalHeader(name)) {
            throw new IllegalArgumentException("Invalid header name");
        }
        // Only the lowercase prefix is stripped: "x-foo" becomes "foo", and "Content-Disposition"
        // is unchanged.
        return name.startsWith("x-") ? name.substring(2) : name;
    }

    /**
     * Does the servlet allow this additional header to be posted? We accept Content-Disposition and
     * Content-MD5, as well as custom headers if they are prefixed with 'x-'.
     *
     * @param header the header
     * @return true if it is allowed
     */
    private static boolean isValidPostedAdditionalHeader(String header) {
        // The two standard names match in any case, but the "x-" prefix check is case sensitive. A
        // header sent as "X-Foo" is accepted only when lowercase header names are enabled.
        return header.equalsIgnoreCase("Content-Disposition") || header.equalsIgnoreCase("Content-MD5") || header.startsWith("x-");
    }

    /**
     * Sends the specified string response to the client. Used to send status information.
     *
     * @param s the string to send to the client
     * @param res the HttpServletResponse
     */
    protected void sendStringResponse(String s, HttpServletResponse res) {
        PrintWriter out = null;

        try {
            // The charset must be set before getWriter for the writer to encode UTF-8.
            res.setContentType("text/plain; charset=utf-8");
            SecurityUtils.disableCaching(res);

            out = res.getWriter();
            out.print(s);
        } catch (IOException e) {
            // Failures are only logged, so the client may get a partial or empty response.
            s_log.error("Failed to send string response: " + s, e);
        } finally {
            StreamUtil.close(out);
        }
    }

    /**
     * Sends the specified error message to the client.
     *
     * @param msg The error message
     * @param statusCode the error code
     * @param response HttpServletResponse
     */
    protected static void sendErrorResponse(String msg, int statusCode, HttpServletResponse response) {
        try {
            // sendError throws IllegalStateException once the response is committed, e.g. after a
            // get has started streaming. It is caught and logged so that error handling itself
            // never throws.
            response.sendError(statusCode, msg);
        } catch (Exception e) {
            s_log.error("Failed to send HTTP status code " + statusCode + " with message '" + msg + "'", e);
        }
    }
}
