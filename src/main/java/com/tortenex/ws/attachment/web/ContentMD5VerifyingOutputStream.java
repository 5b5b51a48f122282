/*
 * Wraps an output stream so that, when hash verification is on and the header map holds the
 * configured Content-MD5 name, every written byte also feeds an MD5 digest. Callers write all
 * data, then call verify, which compares the Base64 form of the digest with the header value and
 * raises a 400 on mismatch. With verification off or no header, writes pass straight through and
 * verify does nothing.
 */
package com.tortenex.ws.attachment.web;

import com.tortenex.server.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Output stream that computes an MD5 digest of the written data and checks it
 * against the Content-MD5 header value, if one was supplied and verification is enabled.
 */
public final class ContentMD5VerifyingOutputStream extends OutputStream {

    private final OutputStream m_os;
    private final MessageDigest m_digest;
    private final String m_md5FromHeader;

    public ContentMD5VerifyingOutputStream(OutputStream os, boolean verifyHashes,
            Map<String, String> headers, String contentMd5HeaderName) throws IOException {
        // The header is looked up under the configured name only.
        if (verifyHashes && headers.containsKey(contentMd5HeaderName)) {
            try {
                // a part header of a multipart form comes as its whole line, "Content-MD5: <digest>"
                m_md5FromHeader = headers.get(contentMd5HeaderName).replaceFirst("(?i)^content-md5:", "").trim();
                m_digest = MessageDigest.getInstance("MD5");
                m_os = new DigestOutputStream(os, m_digest);
            } catch (NoSuchAlgorithmException e) {
                // Wrapped as IOException so callers handle a missing MD5 provider on their
                // existing I/O failure path.
                throw new IOException("Unable to create a message digest", e);
            }
        } else {
            m_md5FromHeader = null;
            m_digest = null;
            m_os = os;
        }
    }

    public void verify() throws AttachmentServletProcessingException {
        if (m_md5FromHeader != null) {
            // digest() finishes and resets the digest, so verify is meaningful only once, after
            // the last write; the 16 MD5 bytes encode to a 24-character Base64 string.
            String calculatedMd5 = Base64.encodeBytes(m_digest.digest());
            // Exact, case-sensitive comparison; the header value was already trimmed in the
            // constructor.
            if (!m_md5FromHeader.equals(calculatedMd5)) {
                throw new AttachmentServletProcessingException(HttpServletResponse.SC_BAD_REQUEST,
                        "The Content-MD5 specified did not match what was received. Expected digest: '"
                                + m_md5FromHeader + "', actual digest: '" + calculatedMd5 + "'");
            }
        }
    }

    /**
     * Every write overload delegates to m_os, so the digest sees the same bytes the wrapped stream
     * receives.
     */
    @Override
    public void write(int b) throws IOException {
        m_os.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        m_os.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        m_os.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        m_os.flush();
    }

    @Override
    public void close() throws IOException {
        m_os.close();
    }
}
