package com.tortenex.ws.attachment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Logger;

/**
 * Output stream for attachments. Writes directly to either byte buffer or file depending on if the
 * content exceeds the configured size limit.
 */
public class AttachmentOutputStream extends OutputStream {
    /** Byte buffer size if no positive memory limit is given (content goes to a temp file from the start). */
    public static final int DEFAULT_BUFFER_SIZE = 60000;

    private static final String CLASS = AttachmentOutputStream.class.getName();

    /**
     * The logger for this class
     */
    private static final Logger s_log = LogManager.getLogger(CLASS);

    /** Temp file if size limit has been reached. */
    private File m_file;

    /** Size limit in bytes. */
    private final int m_limit;

    private FileChannel channel;
    private FileOutputStream fileOutputStream;

    /**
     * Holds all content while in memory. After paging out it batches writes to the channel and may
     * be reallocated larger.
     */
    private ByteBuffer buffer;

    /** Number of bytes written to the internal byte buffer or temp file. */
    private final LongAdder m_bytesWritten = new LongAdder();

    /** Number of bytes written to the request OutputStream. */
    private final LongAdder m_contentBytesWritten = new LongAdder();

    /** Reference to the attachment after it has been created. */
    private Attachment m_attachment;

    /** The attachment manager instance that will create the attachment for us. */
    private final AttachmentManagerImpl m_attachmentManager;

    private final DigestOutputStream m_hashStream;

    private final SecretKey m_key;

    private final IvParameterSpec m_ivSpec;

    private String m_contentType;

    private String m_characterEncoding;

    private String m_contentEncoding;

    private final HashMap<String, String> m_additionalHeaders = new HashMap<String, String>();

    private OutputStream m_outputStream;

    /**
     * Constructor.
     *
     * @param memoryLimit size limit in bytes, if this is exceeded the stream will page out to a temp
     *            file
     * @param attachmentManager instance of the attachment manager
     * @param key encryption key to use (or null)
     * @param calculateHash if true an MD5 checksum will be calculated
     */
    public AttachmentOutputStream(long memoryLimit, AttachmentManagerImpl attachmentManager, SecretKey key, boolean calculateHash) throws IOException {
        m_attachmentManager = attachmentManager;
        // A non-positive limit means no in-memory storage. The buffer then only batches writes to
        // a temp file created at once.
        boolean isInMemory = memoryLimit > 0;
        m_limit = (int) (isInMemory ? memoryLimit : DEFAULT_BUFFER_SIZE);
        buffer = ByteBuffer.allocate(m_limit);
        if (!isInMemory)
        	createTempFile();

        // Chain the streams
        OutputStream outputStream = new InternalOutputStream();
        m_key = key;
        if (key != null) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Setting up encryption");
            }
            try {
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                final SecureRandom random = new SecureRandom();
                // A fresh random IV for each stream. It is passed on with the key when the
                // attachment is created, since CBC decryption needs both.
                final byte[] ivBytes = new byte[cipher.getBlockSize()];
                random.nextBytes(ivBytes);
                m_ivSpec = new IvParameterSpec(ivBytes);
                cipher.init(Cipher.ENCRYPT_MODE, key, m_ivSpec);
                outputStream = new CipherOutputStream(outputStream, cipher);
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException("Error while setting up encryption", e);
            } catch (final InvalidKeyException e) {
                throw new IOException("Error while setting up encryption", e);
            } catch (final NoSuchPaddingException e) {
                throw new IOException("Error while setting up encryption", e);
            } catch (final InvalidAlgorithmParameterException e) {
                throw new IOException("Error while setting up encryption", e);
            }
        } else {
        	m_ivSpec = null;
        }

        if (calculateHash) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Setting up hash sum calculation");
            }
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                m_hashStream = new DigestOutputStream(outputStream, digest);
                outputStream = m_hashStream;
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException("Error while setting up hash sum calculation", e);
            }
        } else {
        	m_hashStream = null;
        }

        // The chain is built inside out, so from the caller's side it is digest, then cipher, then
        // the internal stream. The MD5 is therefore taken over the plain content before
        // encryption.
        m_outputStream = outputStream;
    }

    /**
     * @return number of bytes written to the OutputStream without any extra chunking, encoding and
     *         similar overhead.
     */
    public long bytesWritten() {
        // Plain content size. With AES/CBC/PKCS5Padding the stored size is the next multiple of
        // 16, e.g. 10 bytes are stored as 16 and 16 bytes as 32.
        return m_contentBytesWritten.longValue();
    }

    /**
     * Closes the stream and creates the attachment.
     *
     * @return a valid attachment
     * @throws IOException if an error occurred while writing data to the stream
     */
    public Attachment toAttachment() throws IOException {
        // close must come first. Closing the cipher stream writes the final padded block, and the
        // internal stream writes any buffered bytes to the temp file. Only after that are the
        // digest and byte counts complete.
        close();
        final String md5 = m_hashStream == null ? null : Base64.encodeBytes(m_hashStream.getMessageDigest().digest());

        if (m_file == null) {
            // With no temp file, every stored byte is still in the buffer from position 0, so the
            // first m_bytesWritten bytes are the content. With encryption this count includes
            // padding and can exceed bytesWritten().
            final byte[] data = Arrays.copyOf(buffer.array(), (int) m_bytesWritten.intValue());
            m_attachment = createAttachmentFromByteArray(data, md5, m_contentBytesWritten.longValue(), m_key, m_ivSpec);
        } else {
            if (md5 != null) {
                m_additionalHeaders.put("Content-MD5", md5);
            }
            m_attachment = m_attachmentManager.createAttachment(m_file, m_contentType, m_characterEncoding, m_contentEncoding, m_additionalHeaders,
                m_contentBytesWritten.longValue(), m_key, m_ivSpec);
        }
        return m_attachment;
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ensureNotClosed();

        m_outputStream.write(b, off, len);
        // Counted only after the write returns. This is the plain content size, before any cipher
        // padding.
        m_contentBytesWritten.add(len);
    }

    @Override
    public void write(int b) throws IOException {
        ensureNotClosed();

        m_outputStream.write(b);
        m_contentBytesWritten.increment();
    }

    @Override
    public void flush() throws IOException {
        ensureNotClosed();

        m_outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        if (m_outputStream != null) {
            try {
                // A failed flush is only logged, so that close still runs and the cipher can
                // finish its last block.
                m_outputStream.flush(); // just to be sure
            } catch (final IOException e) {
                s_log.debug("Error while flushing the output stream", e);
            }
            m_outputStream.close();
            // Marks the stream closed: close becomes idempotent, and later writes or flushes
            // throw.
            m_outputStream = null;
        }
    }

    private void ensureNotClosed() throws IOException {
        if (m_outputStream == null)
            throw new IOException("Stream closed");
    }

    protected Attachment createAttachmentFromByteArray(final byte[] data, final String md5, final long actualContentSize, final SecretKey key, final IvParameterSpec ivSpec)
            throws IOException {
        if (md5 != null) {
            m_additionalHeaders.put("Content-MD5", md5);
        }
        return m_attachmentManager.createAttachment(data, m_contentType, m_characterEncoding, m_contentEncoding, m_additionalHeaders, actualContentSize, key, ivSpec);
    }

    public void readAll(InputStream is, int bufferSize) throws IOException {
        // bufferSize must be positive.
        final byte[] buf = new byte[bufferSize];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            write(buf, 0, len);
        }
    }

    public void readAll(InputStream is) throws IOException {
        readAll(is, 32768);
    }

    /**
     * @return the content type
     */
    public String getContentType() {
        return m_contentType;
    }

    /**
     * @param type the content type
     * @throws IllegalStateException if the attachment has already been created
     */
    public void setContentType(final String type) {
        if (m_attachment != null)
            throw new IllegalStateException("The attachment has already been created");
        m_contentType = type;
    }

    /**
     * @return the character encoding
     */
    public String getCharacterEncoding() {
        return m_characterEncoding;
    }

    /**
     * @param encoding the character encoding
     * @throws IllegalStateException if the attachment has already been created
     */
    public void setCharacterEncoding(final String encoding) {
        if (m_attachment != null)
            throw new IllegalStateException("The attachment has already been created");
        m_characterEncoding = encoding;
    }

    /**
     * @return the content encoding
     */
    public String getContentEncoding() {
        return m_contentEncoding;
    }

    /**
     * @param encoding the content encoding
     * @throws IllegalStateException if the attachment has already been created
     */
    public void setContentEncoding(final String encoding) {
        if (m_attachment != null)
            throw new IllegalStateException("The attachment has already been created");
        m_contentEncoding = encoding;
    }

    public void addAdditionalHeader(final String name, final String value) {
        // Rejected in any letter case because these values come from the dedicated fields, the
        // content size or the hash computed in toAttachment.
        if ("content-type".equalsIgnoreCase(name) || "content-encoding".equalsIgnoreCase(name) || "character-encoding".equalsIgnoreCase(name) || "content-length".equalsIgnoreCase(name)
                || "content-md5".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("Use standard methods for header " + name);
        }
        m_additionalHeaders.put(name, value);
    }

    /**
     * @return the currently defined additional headers, if any. The map is a copy and thus safe to
     *         caller.
     */
    public Map<String, String> getAdditionalHeaders() {
        return new HashMap<String, String>(m_additionalHeaders);
    }

    private void createTempFile() throws IOException {
        s_log.trace("Creating new temp file");
        this.m_file = this.m_attachmentManager.createTempFile();
        // The channel comes from this stream, so closing the stream also closes the channel.
        this.fileOutputStream = new FileOutputStream(m_file);
        this.channel = fileOutputStream.getChannel();
    }

    /**
     * Internal output stream that manages paging to file. Not responsible for encryption or hash
     * calculation, supposed to be wrapped by other streams.
     */
    private class InternalOutputStream extends OutputStream {
        public InternalOutputStream() {
        }

        public void close() throws IOException {
            s_log.trace("Closing internal output stream");
            if (channel != null) {
                // Only the file case needs draining; in-memory content stays in the buffer for
                // toAttachment. Nulling the channel makes a second close a no-op.
                buffer.flip();
                while (buffer.hasRemaining()) {
                	channel.write(buffer);
                }
                StreamUtil.close(fileOutputStream);
                channel = null;
                fileOutputStream = null;
            }
        }

        public void flush() throws IOException {
            // Forces bytes already handed to the channel to the device; bytes still sitting in the
            // buffer are not written by flush.
            if (channel != null)
            	channel.force(false);
        }

        public void write(final byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Switch to the temp file before the write lands, so a write that would overflow the
            // buffer is never split between memory and disk.
            ensureCapacity(len);
            doWrite(b, off, len);
            m_bytesWritten.add(len);
        }

        /**
         * If len does not fit, ensureCapacity has already created the channel, because remaining()
         * < len means position + len > limit. Earlier buffered bytes are drained to the file first
         * to keep their order. Example: with limit 1000, position 900 and len 200, the 900 bytes
         * go to disk and then the 200 are buffered.
         */
        protected void doWrite(final byte[] b, final int off, final int len) throws IOException {
            if (buffer.remaining() >= len)
                buffer.put(b, off, len);
            else {
                // The len byte will not fit in the buffer, so the only way to go now is the disk
                buffer.flip();
                // channel.write may write only part of the buffer, hence the loop.
                while (buffer.hasRemaining())
                    channel.write(buffer);
                buffer.clear();
                // A single write larger than the buffer replaces it with one of exactly len bytes,
                // which stays in use for later writes.
                if (buffer.limit() < len)
                    buffer = ByteBuffer.allocate(len);
                buffer.put(b, off, len);
            }
        }

        public void write(final int b) throws IOException {
            ensureCapacity(1);
            if (buffer.remaining() > 0)
                buffer.put((byte) b);
            else
                doWrite(new byte[] { (byte) b }, 0, 1);
            m_bytesWritten.increment();
        }

        private void ensureCapacity(final int length) throws IOException {
            // Once the temp file exists, the stream never goes back to memory.
            if (channel == null && buffer.position() + length > buffer.limit())
                createTempFile();
        }
    }
}
