package com.tortenex.ws.attachment.web;

/**
 * Thrown when the attachment servlet cannot handle a request; carries the HTTP status code
 * that is sent back to the client together with the message.
 */
public class AttachmentServletProcessingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int m_httpStatusCode;

    public AttachmentServletProcessingException(int httpStatusCode, String message) {
        super(message);
        m_httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return m_httpStatusCode;
    }
}
