package com.tortenex.ws.attachment.multipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The data lives either in memory in m_bytes or on disk in m_file. isPagedOut tells which one is
 * in use.
 */
public class Part {

	private final String m_name;
	private String m_filename;

	private String m_contentType;

	private File m_file;
	private byte[] m_bytes;

	private Map<String,String> m_headers;

	/**
	 * Constructor for parameter parts.
	 * @param name
	 * @param bytes
	 */
	Part(final String name, final byte[] bytes) {
		this(name,null,bytes);
	}

	/**
	 * Constructor for file parts.
	 * @param name
	 * @param filename
	 * @param bytes
	 */
	Part(final String name, final String filename, final byte[] bytes) {
		m_name = name;
		m_filename = filename;
		m_bytes = bytes;
	}

	/**
	 * Constructor for parameter parts.
	 * @param name
	 * @param file
	 */
	Part(final String name, final File file) {
		this(name,null,file);
	}

	/**
	 * Constructor for file parts.
	 * @param name
	 * @param filename
	 * @param file
	 */
	Part(final String name, final String filename, final File file) {
		m_name = name;
		m_filename = filename;
		m_file = file;
	}

	public String getName() {
		return m_name;
	}

	public String getFilename() {
		return m_filename;
	}

	public boolean isFilePart() {
		// Only the presence of a filename decides this, so an empty filename still counts.
		return m_filename != null;
	}

	public void setContentType(final String contentType) {
		m_contentType = contentType;
	}

	public String getContentType() {
		return m_contentType;
	}

	public void setHeaders(final Map<String,String> headers) {
		m_headers = headers;
	}

	public Map<String,String> getHeaders() {
		return m_headers;
	}

    /**
     * Returns true if data is paged out to disk. If true, a temporary file can be retrieved with {@link #getFile()}.
     *
     * @return True if data is paged out to disk
     */
	public boolean isPagedOut() {
		return m_file != null;
	}

    /**
     * Pages out to disk in the specified directory.
     *
     * @param dir
     *            Directory to create file in
     * @throws IOException
     */
    public void pageOut(final File dir) throws IOException {
		if(!isPagedOut()) {
			PagingOutputStream pos = null;
			try {
				// A limit of 0 writes straight to a new file in dir.
				pos = new PagingOutputStream(dir, m_filename, 0);
				final InputStream is = new ByteArrayInputStream(m_bytes);
				pos.readAll(is);
				pos.close();
				// The file can only be read after close. The in-memory bytes are dropped once they
				// are on disk, and the close in finally then does nothing.
				m_file = pos.getFile();
				m_bytes = null;
			} finally {
				if(pos != null) {
					pos.close();
				}
			}
		}
	}

    /**
     * Renames the data.
     *
     * @param dir
     *            Directory
     * @param filename
     *            New name of the file.
     */
    public boolean renameTo(final File dir, final String filename) {
		if(isPagedOut()) {
			// Rename the file
			final File destFile = new File(dir,filename);
			if(m_file.renameTo(destFile)) {
				m_file = destFile;
				return true;
			}
			return false;
		} else {
			// Page out to disk in the new location
			final String oldFilename = m_filename;
			// In-memory data is paged out under the new name. The old name is restored if paging
			// out fails, so a false result leaves the part as it was.
			m_filename = filename;
			try{
				pageOut(dir);
				return true;
			} catch(final IOException e) {
				m_filename = oldFilename;
				return false;
			}
		}
	}

    /**
     * Saves the part attachment to the specified directory and filename.
     *
     * @param dir
     *            Directory
     * @param filename
     *            Filename
     * @throws IOException
     */
	public void writeTo(final File dir, final String filename) throws IOException {
		PagingOutputStream pos = null;
		InputStream is = null;
		try {
			// A limit of 0 writes straight to a file created in dir from filename.
			pos = new PagingOutputStream(dir, filename, 0);
			is = isPagedOut() ? new FileInputStream(m_file) : new ByteArrayInputStream(m_bytes);
			pos.readAll(is);
		} finally {
			// The input is closed before the output, and any error closing the input is ignored.
			if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {
                    // Ignore
                }
			}
			if (pos != null) {
				pos.close();
			}
		}
	}

    /**
     * Returns the file containing the data, or null if the data is in memory.
     *
     * @return Temp file
     */
    public File getFile() {
        return m_file;
    }

    /**
     * Returns the byte array, or null if the data is paged out to disk.
     *
     * @return Byte array
     */
    public byte[] getBytes() {
        return m_bytes;
    }

    /**
     * Returns the size of the data.
     *
     * @return Size of data
     */
    public long getSize() {
        // Disk size for paged-out data, array length otherwise.
        return isPagedOut() ? m_file.length() : m_bytes.length;
    }

    @Override
    public String toString() {
        return "[Name='" + m_name + "', Filename='" + m_filename + "', Content-Type='" + m_contentType + "', Data size=" +
                (isPagedOut() ? m_file.length() : m_bytes.length) + "]";
    }
}
