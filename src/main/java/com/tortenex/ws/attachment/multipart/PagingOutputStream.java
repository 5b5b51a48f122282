package com.tortenex.ws.attachment.multipart;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;

/**
 * Output stream that pages out to disk when necessary.
 *
 */
class PagingOutputStream extends OutputStream {

	private static final String CLASS = PagingOutputStream.class.getName();
	private static Logger s_log  = LogManager.getLogger(CLASS);

	/**
	 * 0x100000 = 1,048,576 bytes are kept in memory before paging out.
	 */
	private static final int DEFAULT_PAGEOUT_LIMIT = 0x100000;

	private final File m_dir;
	private final String m_filename;
	/**
	 * A limit of 0 means every byte goes straight to a file.
	 */
	private int m_limit;
	private long m_size;

	private File m_file;
	private ByteArrayOutputStream m_baos;
	private OutputStream m_output;

	/**
	 * Filled only by close, and only while the data is still in memory.
	 */
	private byte[] m_bytes;

	/**
	 * Constructor.
	 *
	 * @param dir Directory for temp files
	 * @param filename Name of temp file
	 * @throws IOException
	 */
	PagingOutputStream(final File dir, final String filename) throws IOException {
		this(dir, filename, DEFAULT_PAGEOUT_LIMIT);
	}

	/**
	 * Constructor.
	 *
	 * @param dir Directory for temp files
	 * @param filename Name of temp file
	 * @param limit Limit where paging out to disk occurs
	 * @throws IOException
	 */
    PagingOutputStream(final File dir, final String filename, final int limit) throws IOException {
		if ((dir == null) || !dir.exists() || !dir.isDirectory()) {
			throw new IOException("Directory does not exist: " + dir);
		}

		m_dir = dir;
		m_filename = filename;
		m_limit = limit;

		if (m_limit == 0) {
			// Write straight to file with no caching
			m_file = createPageOutFile();
			m_baos = null;
			m_output = new FileOutputStream(m_file);
		} else {
			// Cache in memory until the limit is exceeded
			m_file = null;
			m_baos = new ByteArrayOutputStream(m_limit);
			m_output = m_baos;
		}
	}

    /**
     * Returns the byte array, or null if the data is paged out on disk.
     *
     * @return Byte array
     * @throws IOException
     */
	public synchronized byte[] getBytes() throws IOException {
		// The bytes are only copied out of the buffer on close, so reading them while open is
		// refused.
		assertOutputStreamNotOpen();
		return m_bytes;
	}

    /**
     * Returns the file containing the data, or null if the data is in memory.
     *
     * @return Temp file
     * @throws IOException
     */
	public synchronized File getFile() throws IOException {
		assertOutputStreamNotOpen();
		return m_file;
	}

    /**
     * Returns true if the data is paged out on disk.
     *
     * @return Whether the data is paged out on disk
     */
	public synchronized boolean isPagedOut() {
		return (m_file != null);
	}

    /**
     * Changes the limit where paging out on disk occurs.
     *
     * @param limit Limit where paging out on disk occurs
     * @throws IOException
     */
	public synchronized void setPageOutLimit(final int limit) throws IOException {
		m_limit = limit;
		// If the buffered data already exceeds the new limit, it is paged out at once. This throws
		// once the stream is closed.
		ensureCapacity(0);
	}

    /**
     * Returns the size of the data.
     *
     * @return Size of data
     */
	public synchronized long size() {
		return m_size;
	}

	@Override
	public synchronized void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
		// Paging happens before the write, so the whole write goes to a single store. With
		// 1,048,000 bytes buffered, a 1,000-byte write first moves the buffer to a file.
		ensureCapacity(len);
		m_output.write(b, off, len);
		m_size += len;
	}

	@Override
	public synchronized void write(final int b) throws IOException {
		ensureCapacity(1);
		m_output.write(b);
		m_size++;
	}

	public void readAll(final InputStream is) throws IOException {
		final byte[] buf = new byte[4096];
		int len = 0;

		while ((len = is.read(buf)) != -1) {
			write(buf, 0, len);
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		m_output.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		// A second close does nothing.
		if (m_output != null) {
			closeOutputStream(m_output);
			m_output = null;
			if (m_baos != null) {
				m_bytes = m_baos.toByteArray();
				m_baos = null;
			}
		}
	}

	public synchronized boolean isOpen() {
		return m_output != null;
	}

	private static void closeOutputStream(final OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (final IOException ex) {
                s_log.debug("Unable to close output stream", ex);
			}
		}
	}

	private void assertOutputStreamOpen() throws IOException {
		if (m_output == null) {
			throw new IOException("OutputStream is closed");
		}
	}

	private void assertOutputStreamNotOpen() throws IOException {
		if (m_output != null) {
			throw new IOException("OutputStream is not closed");
		}
	}

	private void ensureCapacity(final int length) throws IOException {
		assertOutputStreamOpen();

		// Data exactly at the limit stays in memory. Paging happens at most once, since m_baos is
		// null afterwards and all later writes go to the file.
		if ((m_baos != null) && (length + m_baos.size() > m_limit)) {
			// Cache size limit exceeded - write data to temp file
			m_file = createPageOutFile();
			m_output = new FileOutputStream(m_file);
			m_baos.writeTo(m_output);
			closeOutputStream(m_baos);
			m_baos = null;
		}
	}

	private File createPageOutFile() throws IOException {
		if (m_filename != null) {
			return FileUtils.createTempFile(m_filename, m_dir);
		} else {
			return FileUtils.createTempFile("part", m_dir);
		}
	}
}
