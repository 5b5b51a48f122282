package com.tortenex.server.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * FasterCIS - A faster implementation than CipherInputStream of an input stream with a cipher wrapped around it.
 */

public final class FasterCIS extends FilterInputStream {

    public static final int DEFAULT_BUFFER_SIZE = 8192;

    private final Cipher m_cipher;

    /**
     * m_outBuffer holds m_outBufferSize bytes of cipher output. Bytes before m_outBufferOffset are
     * already consumed.
     */
    private byte[] m_inBuffer;
    private byte[] m_outBuffer;
    private int m_outBufferSize;
    private int m_outBufferOffset;

    private boolean m_isDone = false;

    /**
     * Creates a new input stream whose data is encrypted or decrypted by the given cipher, using the default buffer
     * size.
     *
     * @param in an input stream.
     * @param cipher the cipher.
     */
    public FasterCIS(InputStream in, Cipher cipher) {
        this(in, cipher, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a new input stream whose data is encrypted or decrypted by the given cipher.
     *
     * @param in an input stream.
     * @param cipher the cipher.
     * @param bufferSize the size of the input buffer, in bytes. This should be a positive integer.
     */
    public FasterCIS(InputStream in, Cipher cipher, int bufferSize) {
        super(in);
        if (cipher == null) {
            throw new IllegalArgumentException("The cipher cannot be null");
        }
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("The buffer size must be a positive integer");
        }
        m_cipher = cipher;
        m_inBuffer = new byte[bufferSize];
        // Sized so the output of one full input buffer fits. It grows below when needed.
        m_outBuffer = new byte[m_cipher.getOutputSize(bufferSize)];
    }

    @Override
    public int available() throws IOException {
        // Counts only cipher output already buffered, never the wrapped stream, so it is 0 until
        // the first read.
        return m_outBufferSize - m_outBufferOffset;
    }

    @Override
    public void close() throws IOException {
        super.close();
        m_inBuffer = null;
        m_outBuffer = null;
    }

    @Override
    public boolean markSupported() {
        // Cipher state cannot be rewound, so mark and reset are unsupported.
        return false;
    }

    /**
     * Reads the next byte of data from this input stream.
     *
     * @return the next byte of data, or -1 if the end of the stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        if (ensureDataAvailable()) {
            // Masking maps a byte to 0-255, so 0xFF reads as 255 and -1 stays reserved for end of
            // stream.
            return m_outBuffer[m_outBufferOffset++] & 0xff;
        }
        return -1;
    }

    /**
     * Reads up to len bytes of data from this input stream into an array of bytes.
     *
     * @param b the buffer into which the data is read.
     * @param off the start offset of the data.
     * @param len the maximum number of bytes to read.
     * @return the actual number of bytes read, or -1 if the end of the stream is reached.
     * @exception IOException if an I/O error occurs.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns at most what is buffered, so it may return fewer than len bytes before the end.
        if (ensureDataAvailable()) {
            int availableData = available();
            int toRead = availableData <= len ? availableData : len;
            System.arraycopy(m_outBuffer, m_outBufferOffset, b, off, toRead);
            m_outBufferOffset += toRead;
            return toRead;
        }
        return -1;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        if (ensureDataAvailable()) {
            int availableData = available();
            // toSkip never exceeds the buffered count, so the implicit narrowing to int in +=
            // loses nothing. Skipping stops at the end of the buffer.
            long toSkip = availableData <= n ? availableData : n;
            m_outBufferOffset += toSkip;
            return toSkip;
        }
        return 0;
    }

    /**
     * Ensures that there is enough data available in the output buffer before the output buffer can be read.
     *
     * @return true if there is data available, false otherwise.
     * @exception IOException if an I/O error occurs.
     */
    private boolean ensureDataAvailable() throws IOException {
        if (m_outBufferOffset < m_outBufferSize) {
            return true;
        }
        if (m_isDone) {
            return false;
        }
        // update can return zero bytes while a block cipher holds a partial block. Reading
        // therefore continues until there is output or the input ends.
        do {
            // super.read goes straight to the wrapped stream, bypassing this class's own read
            // methods.
            int read = super.read(m_inBuffer, 0, m_inBuffer.length);
            m_outBufferOffset = 0;
            // At end of input, doFinal flushes held bytes and handles padding. Its output may be
            // empty.
            if (read == -1) {
                m_isDone = true;
                try {
                    m_outBufferSize = m_cipher.doFinal(m_outBuffer, 0);
                } catch (IllegalBlockSizeException e) {
                    throw new IOException("Failed to finish the cipher operation", e);
                } catch (ShortBufferException e) {
                    throw new IOException("Failed to finish the cipher operation", e);
                } catch (BadPaddingException e) {
                    throw new IOException("Failed to finish the cipher operation", e);
                }
            } else {
                try {
                    // The output size includes bytes held from earlier updates. The buffer grows
                    // when needed and never shrinks.
                    int requiredBufferSize = m_cipher.getOutputSize(read);
                    if (requiredBufferSize > m_outBuffer.length) {
                        m_outBuffer = new byte[requiredBufferSize];
                    }
                    m_outBufferSize = m_cipher.update(m_inBuffer, 0, read, m_outBuffer, 0);
                } catch (ShortBufferException e) {
                    // The exception is thrown when the output buffer is too small to hold
                    // the bytes that would be generated, and should not happen.
                    throw new IOException("Failed to update the cipher", e);
                }
            }
            // Repeat until there is some data to return or we have reached the end of the stream
        } while (m_outBufferSize == 0 && !m_isDone);
        // This is false only after end of input with no final output left.
        return m_outBufferSize > m_outBufferOffset;
    }

}
