package com.tortenex.ws.attachment.web;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.MIMEUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.attachment.multipart.MultipartFormDataParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Handler for HTTP post, get and delete requests related to attachments.
 */
public class AttachmentServletRequestHandler {
    private static final Logger LOGGER = LogManager
            .getLogger(AttachmentServletRequestHandler.class.getName());
    /** Buffer size to use for copying between streams */
    public static final int STREAM_COPY_BUFFER_SIZE = 32 * 1024; // 32 KiB
    private final AttachmentManager attachmentManager;
    private final String m_contentMd5HeaderName;
    private final boolean m_verifyHashes;

    /**
     * Initiates the handler.
     * @param attachmentManager the attachment manager, responsible for searching for attachments.
     * @param useLowerCaseHeaderNames if true the Content-MD5 header name is set to
     *        lower case "content-md5" and is otherwise the default "Content-MD5"
     * @param verifyHashes specify whether to verify the MD5 hashes of the post request or not
     */
    public AttachmentServletRequestHandler(AttachmentManager attachmentManager,
            boolean useLowerCaseHeaderNames, boolean verifyHashes) {
        this.attachmentManager = attachmentManager;
        this.m_contentMd5HeaderName = useLowerCaseHeaderNames ? "content-md5" : "Content-MD5";
        this.m_verifyHashes = verifyHashes;
    }

    /**
     * Handles HTTP post-requests.
     * @param aid the id of the attachment to address. If null, a new attachment will be returned.
     * @param contentType Mime type for the attachment
     * @param inputStream The stream with data uploaded.
     * @param characterEncoding Character encoding of data, e.g. UTF-8
     * @param contentEncoding The type of encoding of the content, e.g. gzip.
     * @param headers A map containing the headers specified by the web service client.
     * @param principal the client sending the request
     * @throws AttachmentServletProcessingException if request could not be completed or if the
     *         attachment posted to has an owner other than the principal
     * @return the attachment posted to (if aid != null) or a new attachment
     */
    public Attachment handlePost(Guid aid, String contentType,
            ServletInputStream inputStream, String characterEncoding, String contentEncoding,
            HashMap<String, String> headers, Principal principal) throws AttachmentServletProcessingException {
        if (aid != null) {
            Attachment att = getAttachmentById(aid);
            if (att == null) {
                throw new AttachmentServletProcessingException(HttpServletResponse.SC_NOT_FOUND,
                        "Attachment not found: " + aid);
            }
            checkOwner(att, principal, "append to");
            try {
                appendPostedAttachment(contentType, inputStream, att, headers);
                return att;
            } catch (IOException ioe) {
                LOGGER.error("AttachmentServlet: Failed to append data to " + aid, ioe);
                throw new AttachmentServletProcessingException(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Failed to append data to attachment");
            }
        }
        Attachment att = readPostedAttachment(contentType, inputStream, characterEncoding,
                contentEncoding, headers);
        if (att == null) {
            throw new AttachmentServletProcessingException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Could not read data from HTTP Post request");
        }
        return att;
    }

    private void appendPostedAttachment(String contentType, ServletInputStream inputStream,
            Attachment att, HashMap<String, String> headers) throws IOException,
            AttachmentServletProcessingException {
        OutputStream os = appendOutputStream(att);
        try {
            ContentMD5VerifyingOutputStream verifyingOutputStream = new ContentMD5VerifyingOutputStream(
                    os, m_verifyHashes, headers, m_contentMd5HeaderName);
            if (MultipartFormDataParser.containsMultipartFormData(contentType)) {
                readMultiPartAttachment(contentType, inputStream, verifyingOutputStream);
            } else {
                copyStream(inputStream, verifyingOutputStream);
            }

            verifyingOutputStream.verify();
        } finally {
            StreamUtil.close(os);
        }
    }

    private void readMultiPartAttachment(String contentType, ServletInputStream inputStream,
            OutputStream outputStream) throws IOException, AttachmentServletProcessingException {
        // Content type contains multipart/form-data and therefore needs to be parsed
        new MultipartFormDataParser().parse(contentType, inputStream, outputStream,
                m_verifyHashes, m_contentMd5HeaderName);
    }

    /**
     * Copies the contents of the specified input stream to the output stream.
     * @param is The input stream to read from
     * @param os the output stream to write to
     * @throws IOException if there was a problem reading to or writing from the streams
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[STREAM_COPY_BUFFER_SIZE];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    private Attachment readPostedAttachment(String contentType, ServletInputStream inputStream,
            String characterEncoding, String contentEncoding, HashMap<String, String> headers)
            throws AttachmentServletProcessingException {
        Attachment att = null;

        AttachmentOutputStream aos = null;
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reading of posted attachment started.");
            }
            long t0 = System.currentTimeMillis();
            aos = createOutputStream();

            // write data to attachment output stream directly or via a multi-part parser.
            ContentMD5VerifyingOutputStream verifyingOutputStream = new ContentMD5VerifyingOutputStream(
                    aos, m_verifyHashes, headers, m_contentMd5HeaderName);
            if (MultipartFormDataParser.containsMultipartFormData(contentType)) {
                readMultiPartAttachment(contentType, inputStream, verifyingOutputStream);
            } else {
                copyStream(inputStream, verifyingOutputStream);
            }
            verifyingOutputStream.verify();

            String ct = contentType;
            String charEnc = characterEncoding;
            if (ct != null && charEnc != null) {
                ct = MIMEUtil.getMediaTypeFromContentType(ct);
            }
            aos.setCharacterEncoding(charEnc);
            aos.setContentType(ct);
            aos.setContentEncoding(contentEncoding);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Content-MD5".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                aos.addAdditionalHeader(entry.getKey(), entry.getValue());
            }

            att = aos.toAttachment();
            aos = null; // remove from "finally/close" possible.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder()
                        .append("Read attachment properties: Content-Type: ")
                        .append(att.getContentType())
                        .append(", ").append("Content-Length: ")
                        .append(att.getContentLength())
                        .append(", ").append("Character-Encoding: ")
                        .append(att.getCharacterEncoding())
                        .append(", ").append("Content-Encoding: ")
                        .append(att.getContentEncoding())
                        .toString());
            }
            long t1 = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder().append("Read posted attachment (")
                        .append(att.getContentLength())
                        .append(" bytes)")
                        .append(" in ").append(t1 - t0)
                        .append(" ms").toString());
            }
        } catch (IOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("AttachmentServlet, failed to read posted attachment", e);
            } else {
                LOGGER.warn("AttachmentServlet, failed to read posted attachment: " + e.getMessage());
            }
        } finally {
            StreamUtil.close(aos);
        }

        return att;
    }

    /**
     * Handles a get request related to a certain attachment
     * @param cmd the attachment command, currently 'get' is the only accepted format
     * @param aid the globally unique attachment id
     * @param remove remove attachment from attachment manager when request is complete
     * @param principal the client sending the request
     * @param outputWriter the writer used to send the attachment response
     * @throws AttachmentServletProcessingException if the attachment cannot be found or downloaded or if
     *         owner and principal do not match
     */
    public void handleGet(String cmd, Guid aid, boolean remove, Principal principal,
            AttachmentOutputWriter outputWriter)
            throws AttachmentServletProcessingException {

        checkAttachmentId(aid);
        if ("get".equalsIgnoreCase(cmd)) {
            Attachment att = getAttachmentById(aid);
            if (att == null) {
                throw new AttachmentServletProcessingException(HttpServletResponse.SC_NOT_FOUND,
                        "Attachment not found: " + aid);
            }
            if (!att.isDownloadable()) {
                LOGGER.warn("An attempt was made by " + principal
                        + " to download an attachment that may not be downloaded: "
                        + aid);
                throw new AttachmentServletProcessingException(HttpServletResponse.SC_FORBIDDEN,
                        aid.toString());
            }
            if (att.getOwner() == null) {
                LOGGER.warn("An attempt was made to download an attachment for which access control was not enabled: "
                        + aid);
                throw new AttachmentServletProcessingException(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR, aid.toString());
            }
            if (!att.getOwner().equals(principal)) {
                LOGGER.warn("An attempt was made by " + principal
                        + " to download an attachment for which the user does not have access: "
                        + aid);
                throw new AttachmentServletProcessingException(HttpServletResponse.SC_FORBIDDEN,
                        aid.toString());
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Writing attachment " + att.getId());
            }
            long t0 = System.currentTimeMillis();
            boolean successful = outputWriter.sendAttachmentResponse(att);
            long t1 = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(new StringBuilder().append("Wrote attachment ")
                        .append(att.getId())
                        .append(" (").append(att.getContentLength())
                        .append(" bytes)").append(" in ").append(t1 - t0)
                        .append(" ms").toString());
            }
            if (successful && remove) {
                destroyAttachment(att);
            }
        }
    }

    /**
     * Verifies if the specified id is valid
     * @param aid the id to verify
     * @throws AttachmentServletProcessingException with HttpStatusCode 400 if the aid is not valid
     */
    protected void checkAttachmentId(Guid aid)
            throws AttachmentServletProcessingException {
        if (aid == null) {
            throw new AttachmentServletProcessingException(HttpServletResponse.SC_BAD_REQUEST,
                    "Attachment id not supplied");
        }
    }

    /**
     * Handles an HTTP delete request
     * @param aid the id of the attachment to be removed
     * @param principal the client sending the request
     * @throws AttachmentServletProcessingException if removal of attachment failed or if the
     *         attachment has an owner other than the principal
     */
    public void handleDelete(Guid aid, Principal principal) throws AttachmentServletProcessingException {
        checkAttachmentId(aid);
        Attachment att = getAttachmentById(aid);
        if (att != null) {
            checkOwner(att, principal, "remove");
            destroyAttachment(att);
        }
    }

    /**
     * Refuses, with 403, a principal other than the attachment's owner. Attachments without an
     * owner (uploads) are open to any client.
     */
    private void checkOwner(Attachment att, Principal principal, String action)
            throws AttachmentServletProcessingException {
        if (att.getOwner() != null && !att.getOwner().equals(principal)) {
            LOGGER.warn("An attempt was made by " + principal
                    + " to " + action + " an attachment for which the user does not have access: "
                    + att.getId());
            throw new AttachmentServletProcessingException(HttpServletResponse.SC_FORBIDDEN,
                    att.getId().toString());
        }
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    protected Attachment getAttachmentById(Guid aid) {
        return getAttachmentManager().getAttachment(aid);
    }

    protected void destroyAttachment(Attachment att) {
        getAttachmentManager().destroyAttachment(att);
    }

    protected OutputStream appendOutputStream(Attachment att) throws IOException {
        return getAttachmentManager().appendOutputStream(att);
    }

    protected AttachmentOutputStream createOutputStream() throws IOException {
        return getAttachmentManager().createOutputStream();
    }
}
