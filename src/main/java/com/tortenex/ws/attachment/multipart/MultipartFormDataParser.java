package com.tortenex.ws.attachment.multipart;

import com.tortenex.logging.LogManager;
import com.tortenex.ws.attachment.web.AttachmentServletProcessingException;
import com.tortenex.ws.attachment.web.ContentMD5VerifyingOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.apache.logging.log4j.Logger;

/**
 * Parses multipart/form-data requests and returns a MultipartFormData object.
 *
 */
public class MultipartFormDataParser {

	private static final String CLASS = MultipartFormDataParser.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);

	private static final String CONTENT_DISPOSITION_HEADER = "content-disposition";
	private static final String CONTENT_TYPE_HEADER = "content-type";

	private static final String MFD_CONTENT_TYPE = "multipart/form-data";

	/**
	 * 4096 bytes. readLine returns at most this much, so a longer line arrives in several pieces.
	 */
	private static final int BUFFER_SIZE = 0x1000;

	private final File m_tempDir;
	/**
	 * These boundary fields and m_finished are set anew by each parse call and shared by its
	 * helpers.
	 */
	private String m_startBoundary;
	private String m_endBoundary;
	private int m_endBoundarySize;
	private boolean m_finished;

    /**
     * Creates a new MultipartFormDataParser object without a temp directory. Only the streaming parse method can be
     * used with such a parser.
     *
     * @throws IOException
     */
    public MultipartFormDataParser() throws IOException {
        this(null);
    }

    /**
     * Creates a new MultipartFormDataParser object.
     *
     * @param dir
     *            Temp directory, may be null
     * @throws IOException Thrown when temp directory does not exist
     */
    public MultipartFormDataParser(final File dir) throws IOException {
        if ((dir != null) && !dir.isDirectory()) {
            throw new IOException("Directory does not exist: " + dir);
        }
        m_tempDir = dir;
    }

	public MultipartFormData parse(final String contentType, final ServletInputStream inputStream) throws IOException {
		// The form-data parse may page parts out to disk, so it needs a temp directory. The
		// streaming parse does not.
		if(m_tempDir == null) {
			throw new IllegalStateException("No temp directory has been provided");
		}
		verifyContentTypeAndCalculateBoundaries(contentType);
		return parse(inputStream);
	}

    public void parse(final String contentType, final ServletInputStream inputStream, final OutputStream os,
            final boolean verifyHashes, final String contentMd5HeaderName) throws IOException,
            AttachmentServletProcessingException {
        verifyContentTypeAndCalculateBoundaries(contentType);
		parse(inputStream, os, verifyHashes, contentMd5HeaderName);
	}

    private void verifyContentTypeAndCalculateBoundaries(final String contentType) throws IOException {
        if (!containsMultipartFormData(contentType)) {
			throw new IOException("Content-Type is not " + MFD_CONTENT_TYPE);
		}

		final String boundary = getBoundary(contentType);
        s_log.debug("Detected content-type " + contentType + " and extracted boundary " + boundary);

		// Calculate the boundaries that will delimit the different parts
		m_startBoundary = "--" + boundary;
		// Example: boundary "abc" gives the start "--abc" and the end "--abc--".
		m_endBoundary = m_startBoundary + "--";
		// Lines longer than this size plus CRLF cannot be a boundary, so parsePartBody only
		// decodes and compares shorter lines.
		m_endBoundarySize = m_endBoundary.getBytes("UTF-8").length;
	}

    private void parse(final ServletInputStream is, final OutputStream os, final boolean verifyHashes,
            final String contentMd5HeaderName) throws IOException, AttachmentServletProcessingException {
        // Everything before the first start boundary is discarded.
        if (!skipFirstBoundary(is)) {
			throw new IOException("Body does not contain any boundary");
		}

		// parsePartBody sets this when it reads the closing boundary, which ends the loop.
		m_finished = false;
		while (!m_finished) {
            final Map<String, String> headers = parseHeaders(is);
            // Every part is written to the same stream, one after another. Each part gets its own
            // verifier built from that part's headers.
            final ContentMD5VerifyingOutputStream verifyingOutputStream = new ContentMD5VerifyingOutputStream(os,
                    verifyHashes, headers, contentMd5HeaderName);
            parsePartBody(verifyingOutputStream, is);
			verifyingOutputStream.flush();
			// Verification comes after the flush, so every byte of the part has passed through the
			// verifier.
			verifyingOutputStream.verify();
		}
	}

	private MultipartFormData parse(final ServletInputStream is) throws IOException {
		if (!skipFirstBoundary(is)) {
			throw new IOException("Body does not contain any boundary");
		}

		final ArrayList<Part> parts = new ArrayList<Part>();
		m_finished = false;
		while (!m_finished) {
			final Part part;
			try {
				part = parsePart(is);
			} catch (final IOException e) {
				new MultipartFormData(parts).destroy();
				throw e;
			}
			parts.add(part);
            s_log.debug("Parsed " + MFD_CONTENT_TYPE + " part: " + part);
		}

		return new MultipartFormData(parts);
	}

	private Part parsePart(final ServletInputStream is) throws IOException {
		// Keys are lower-cased header names. Each value is the whole header line, name included.
		final Map<String, String> headers = parseHeaders(is);

		// Get headers
		final String contentDispositionHeader = headers.get(CONTENT_DISPOSITION_HEADER);
		if (contentDispositionHeader == null) {
			throw new IOException("Part has no Content-Disposition header");
		}
		final String contentTypeHeader = headers.get(CONTENT_TYPE_HEADER);

		// Get content disposition attributes
		final String name = getName(contentDispositionHeader);
		final String filename = getFilename(contentDispositionHeader);

		// Create an output stream that is size aware of the incoming data
		final PagingOutputStream pos = new PagingOutputStream(m_tempDir, filename);

        // Read all data on the servlet input stream until the next boundary is reached and write it to the paging
        // output stream
		try {
			parsePartBody(pos, is);
		} catch (final IOException e) {
			pos.close();
			if (pos.isPagedOut()) {
				pos.getFile().delete();
			}
			throw e;
		}
		pos.close();


		// Create the part from the in-memory bytes or the paged-out file
		Part part;
		if (pos.isPagedOut()) {
			part = new Part(name,filename,pos.getFile());
		} else {
			part = new Part(name,filename,pos.getBytes());
		}
		// Only the text between the ':' and the first ';' is kept, so "Content-Type: text/plain;
		// x=y" is stored as "text/plain".
		part.setContentType(getHeaderValue(contentTypeHeader));
		part.setHeaders(headers);

		//If it is a file part, page it out into a temporary file
		if (part.isFilePart() && !part.isPagedOut()) {
			part.pageOut(m_tempDir);
		}

		return part;
	}

	/**
	 * Parses the body of a multipart/form-data part by reading on the input stream until the next boundary is found
	 * and writes the content to the provided output stream.
	 *
	 * @param os
	 * @param is
	 * @throws IOException
	 */
	private void parsePartBody(final OutputStream os, final ServletInputStream is) throws IOException {
		// Each line is held back one step. The CRLF before a boundary belongs to the delimiter and
		// not to the body, so the held line is written without its last two bytes when a boundary
		// follows.
		long size = 0;
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		byte[] prevBuf = new byte[BUFFER_SIZE];
		int prevLen = 0;

		while (true) {
			len = is.readLine(buf, 0, buf.length);

			// Make sure the end of the body was not reached
			if (len <= 0) {
				throw new IOException("Unexpected end of stream after byte #" + size);
			}

			// If the buffer is empty or does not look like a beginning or an end of a boundary, we don't need to worry
			// about boundaries
            if (len > m_endBoundarySize + 2) {
				// We know buf can not possible contain neither a start or end boundary
                // so all we should do is make sure we write any remaining data in prevBuf to the output stream
			}
			// We have something in the buffer that looks like a boundary
			else {
				// Only short lines get here. Trimming removes the CRLF and any spaces before the
				// comparison.
				final String line = new String(buf, 0, len, "UTF-8").trim();

				// Start boundary, write buffer and return
				if (line.equals(m_startBoundary)) {
					// Example: the held line "ab\r\n" followed by "--abc" writes just "ab".
					os.write(prevBuf, 0, prevLen - 2);
					return;
				}
                // End boundary, write buffer, set finished and return
                else if (line.equals(m_endBoundary)) {
					m_finished = true;
					// Write the remaining bytes of the previous line
                    os.write(prevBuf, 0, prevLen - 2);
					return;
				}
				// We probably buffered something that must be written as no boundary was found
			}

			// Write the buffer that is not a boundary if it exists
			if (prevLen > 0) {
				// The held line is not followed by a boundary, so its CRLF is body data and is
				// written in full.
				os.write(prevBuf, 0, prevLen);
			}

			// Swaps the buffers so the next read does not overwrite the held line, with no new
			// allocation.
			final byte[] buf2 = prevBuf;
			prevBuf = buf;
			buf = buf2;
			prevLen = len;
			// size only feeds the end-of-stream error message.
			size += len;
		}
	}

	/**
	 * Returns false when the stream ends before a line that, once trimmed, equals the start
	 * boundary.
	 */
	private boolean skipFirstBoundary(final ServletInputStream is) throws IOException {
		final byte[] buf = new byte[BUFFER_SIZE];
		while (true) {
			final int len = is.readLine(buf, 0, buf.length);
			if (len <= 0) {
				return false;
			}
			final String line = new String(buf, 0, len, "UTF-8");
			if (line.trim().equals(m_startBoundary)) {
				return true;
			}
		}
	}

	public static boolean containsMultipartFormData(final String contentType){
		if (contentType == null) return false;
		// Compares only the media type, ignoring case. "Multipart/Form-Data; boundary=x" matches.
		return getHeaderValue(contentType).equalsIgnoreCase(MFD_CONTENT_TYPE);
	}

	private static String getBoundary(final String contentType) {
		return getHeaderAttribute(contentType, "boundary");
	}

	private static String getName(final String disposition) {
		// The disposition value is the whole header line, so it must start with the header name
		// itself.
		if (!disposition.toLowerCase().startsWith(CONTENT_DISPOSITION_HEADER)) {
			return null;
		}
		return getHeaderAttribute(disposition, "name");
	}

	private static String getFilename(final String disposition) {
		if (!disposition.toLowerCase().startsWith(CONTENT_DISPOSITION_HEADER)) {
			return null;
		}
		final String filename = getHeaderAttribute(disposition, "filename");
		if (filename == null) {
			return null;
		}

		// Strip any Windows-style or Unix-style directory path
		final int index = Math.max(filename.lastIndexOf('\\'), filename.lastIndexOf('/'));
		return index < 0 ? filename : filename.substring(index + 1);
	}

	private static HashMap<String,String> parseHeaders(final ServletInputStream is) throws IOException {
		final HashMap<String,String> headers = new HashMap<String, String>();
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		int line = 0;
		// Headers end only at a line that is exactly CRLF.
		while (!isLineSeparator(buf, (len = is.readLine(buf, 0, buf.length)))) {
			line++;
			if (len < 0) {
				throw new IOException("Unexpected end of stream while parsing part headers, line #" + line);
			}

			final String header = new String(buf, 0, len, "UTF-8");
			// With a repeated header name, the later line replaces the earlier one. A line with no
			// ':' is stored under a null key.
			headers.put(getHeaderName(header),header);
		}

		return headers;
	}

	private static boolean isLineSeparator(final byte[] buf, final int len) {
		// check if the CRLF line separator is contained in chars
		return (len == 2) && (buf[0] == '\r') && (buf[1] == '\n');
	}

	private static String getHeaderName(final String header) {
		if (header == null){
			return null;
		}
		int index = header.indexOf(':');
		if(index < 0) {
			return null;
		}
		return header.substring(0, index).trim().toLowerCase();
	}

	private static String getHeaderValue(String header) {
		if (header == null){
			return null;
		}

		int index = header.indexOf(':');
		// Also accepts a bare value with no "name:" prefix, which is how the request Content-Type
		// is passed in. A header ending in ':' gives null.
		if (index > 0) {
			if(index == header.length() -1) {
				return null;
			}
			header = header.substring(index + 1);
		}

		index = header.indexOf(';');
		if (index > 0) {
			header = header.substring(0, index);
		}

		return header.trim();
	}

	private static String getHeaderAttribute(final String header, final String attrName) {
		if (header == null) {
			return null;
		}

		// Remove the header name if it exists
		int index = header.indexOf(';');

		if (index < 0) {
			return null;
		}

		// Find the attribute
		final String attrStart = attrName + "=";
		// Keeps the leading ';', so the first pass of the loop steps past it.
		String subparts = header.substring(index).trim();

		while (subparts.length() > 0) {
			final String subpartsLowerCase = subparts.toLowerCase();
			// Attribute names match ignoring case. The value keeps its case and stops at the next
			// ';'. name="a" yields a.
			if (subpartsLowerCase.startsWith(attrStart)) {
				// It is the beginning of the string, return the result
				index = subparts.indexOf(";");
				if (index > 0) {
					subparts = subparts.substring(0, index);
				}
				final String attrValue = subparts.substring(attrName.length() + 1);
				return escapeQuotes(attrValue).trim();
            } else {
				//Move to the next part
				index = subparts.indexOf(";");
				if(index < 0) {
					return null;
				}
				if(index >= subparts.length()) {
					return null;
				}
				subparts = subparts.substring(index + 1).trim();
			}
		}
		return null;
	}

	private static String escapeQuotes(final String s) {
		// Strips one pair of matching double or single quotes. A value with mismatched quotes is
		// returned as it is.
		if( (s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
