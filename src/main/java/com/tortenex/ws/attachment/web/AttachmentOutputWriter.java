package com.tortenex.ws.attachment.web;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.HttpUtils;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.ws.attachment.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.logging.log4j.Logger;

/**
 * Writes data retrieved from an attachment to an http servlet output stream.
 */
public class AttachmentOutputWriter {

    private final HttpServletResponse res;
    private final HttpServletRequest req;
    /** Logger for this class */
    private static final Logger LOGGER = LogManager.getLogger(AttachmentOutputWriter.class.getName());

    public AttachmentOutputWriter(HttpServletResponse res, HttpServletRequest req) {
        this.res = res;
        this.req = req;
    }

    /**
     * Sends an attachment response. Stores the data along with related http headers.
     * @param att the attachment from which data should be retrieved
     * @return false if failed to write data, true otherwise
     */
    public boolean sendAttachmentResponse(Attachment att) {
        setHeaders(att);
        return writeDataToOutputStream(att);
    }

    /**
     * Sets all http headers related to this attachment.
     * @param att the attachment from which the headers are retrieved.
     */
    protected void setHeaders(Attachment att) {
        String ce = att.getContentEncoding();
        String ct = calculateContentType(att);
        res.setContentType(ct);
        if (ce != null) {
            if (!"gzip".equalsIgnoreCase(ce) || HttpUtils.isGzipSupported(req)) {
                res.setHeader("Content-Length", Long.toString(att.getContentLength()));
                res.setHeader("Content-Encoding", ce);
            }
        } else {
            res.setHeader("Content-Length", Long.toString(att.getContentLength()));
        }
        // Disable caching of attachments.
        res.setDateHeader("Expires", 0);
        setAdditionalHeaders(att);
    }

    protected String calculateContentType(Attachment att) {
        String ct = att.getContentType();
        String che = att.getCharacterEncoding();
        if (ct == null) {
            if (che == null) {
                ct = "application/octet-stream";
            } else {
                ct = "text/plain";
            }
        }
        if (che != null) {
            ct = ct + "; charset=" + che;
        }
        return ct;
    }

    /**
     * Sets additional headers supplied by the web service client.
     * @param att the attachment from which the headers are retrieved
     */
    protected void setAdditionalHeaders(Attachment att) {
        Set<Map.Entry<String, String>> entrySet = att.getAdditionalHeaders().entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String name = entry.getKey();
            if (name != null) {
                name = name.replaceAll("[\\r\\n]", "");
            }
            String value = entry.getValue();
            if (value != null) {
                value = value.replaceAll("[\\r\\n]", "");
            }
            if ("Content-MD5".equalsIgnoreCase(name)
                    && "gzip".equalsIgnoreCase(att.getContentEncoding()) && !HttpUtils.isGzipSupported(req)) {
                continue;
            }
            res.setHeader(name, value);
        }
    }

    /**
     * @param att the attachment from which data should be retrieved
     * @return true if successful, false otherwise
     */
    protected boolean writeDataToOutputStream(Attachment att) {
        InputStream is = null;
        OutputStream os = null;
        boolean clientCancel = false;
        try {
            long t0 = System.currentTimeMillis();
            is = att.getInputStream();
            long t1 = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retrieved attachment inputstream for attachment " + att.getId()
                        + " in " + (t1 - t0) + " ms");
            }
            os = res.getOutputStream();
            if ("gzip".equalsIgnoreCase(att.getContentEncoding())
                    && !HttpUtils.isGzipSupported(req)) {
                is = new GZIPInputStream(is, 4096);
            }
            StreamPumper.pump(is, os);
            return true;
        } catch (ClientAbortException e) {
            // This ClientAbortException is a good indication that the client
            // reset the connection.
            clientCancel = true;
            LOGGER.debug("Client reset the connection", e);
            return false;
        } catch (IOException e) {
            // This catch clause must be placed after the ClientAbortException catch
            // so that client aborts are only logged at debug level
            LOGGER.error("Failed to send attachment response", e);
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioEx) {
                    if (clientCancel) {
                        LOGGER.debug("Could not close output stream, client cancel", ioEx);
                    } else {
                        LOGGER.warn("Could not close output stream", ioEx);
                    }
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioEx) {
                    if (clientCancel) {
                        LOGGER.debug("Could not close input stream, client cancel", ioEx);
                    } else {
                        LOGGER.warn("Could not close input stream", ioEx);
                    }
                }
            }
        }
    }
}
