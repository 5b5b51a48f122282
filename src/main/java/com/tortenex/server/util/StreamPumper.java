package com.tortenex.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class contains static utility functions to pump bytes from an
 * InputStream to a specified OutputTream.
 */
public final class StreamPumper {

	// We use a default of 4K which is similar to what's used in a normal file system.
	private static final int DEFAULT_BUF_SIZE = 4096;

	private StreamPumper() {
		// Not allowed
	}

	/**
	 * Pumps from the input stream to the output stream. The input stream is closed, the output stream is not.
	 *
	 * Warning: This method uses a fixed size buffer of 4K.
	 * Use the other method signature to use a specific buffer size.
	 *
	 * @param is The input stream whose bytes to pump.
	 * @param os The output stream to write to.
	 *
	 * @throws IOException If the read or write fails.
	 */
	public static void pump(InputStream is, OutputStream os)
	throws IOException {
		// Let the more long-namned method deal with the details
		pump(is, os, DEFAULT_BUF_SIZE, true, false);
	}

	
	/**
	 * Pumps from the input stream to the output stream. The input stream is closed, the output stream is not.
	 *
	 * @param is The input stream whose bytes to pump.
	 * @param os The output stream to write to.
	 * @param bufSize The size of the internal buffer used when pumping.
	 *
	 * @throws IOException If the read or write fails.
	 */
	public static void pump(InputStream is, OutputStream os, int bufSize)
	throws IOException {
		// Let the more long-namned method deal with the details
		pump(is, os, bufSize, true, false);
	}

	
	/**
	 * Pumps from the input stream to the output stream. Both streams are closed.
	 *
	 * @param is The input stream whose bytes to pump.
	 * @param os The output stream to write to.
	 *
	 * @throws IOException If the read or write fails.
	 */
	public static void pumpAndClose(InputStream is, OutputStream os)
	throws IOException {
		// Let the more long-namned method deal with the details
		pump(is, os, DEFAULT_BUF_SIZE, true, true);
	}

	/**
	 * Pumps from the input stream to the output stream. Neither stream is closed.
	 *
	 * @param is The input stream whose bytes to pump.
	 * @param os The output stream to write to.
	 *
	 * @throws IOException If the read or write fails.
	 */
	public static void pumpWithoutClosing(InputStream is, OutputStream os)
	throws IOException {
		// Let the more long-namned method deal with the details
		pump(is, os, DEFAULT_BUF_SIZE, false, false);
	}

	
	/**
	 * Pumps from the input stream to the output stream.
	 *
	 * @param is The input stream whose bytes to pump.
	 * @param os The output stream to write to.
	 * @param bufSize The size of the internal buffer used when pumping.
	 * @param closeInputStream Whether to close the input stream when done or not.
	 * @param closeOutputStream Whether to close the output stream when done or not.
	 *
	 * @throws IOException If the read or write fails.
	 */
	public static void pump(InputStream is, OutputStream os, int bufSize, boolean closeInputStream, boolean closeOutputStream)
	throws IOException {
		try {
			// Use a byte buffer of the specified size.
			byte[] buf   = new byte[bufSize];
			int    len   = 0;

			// Read from the input stream into the buffer, and write
			// to the output stream. When pumping is done, len becomes -1 and
			// the loop ends.
			while((len = is.read(buf)) != -1) {
				// Only len bytes are written, since a read may fill just part of the buffer.
				os.write(buf, 0, len);
			}
		} finally {
			// Closing in finally closes the selected streams even when a read or write fails.
			// Close failures are logged by StreamUtil.close, not thrown. An output stream that is
			// left open is not flushed here.
			if(closeInputStream) {
				StreamUtil.close(is);
			}
			if(closeOutputStream) {
				StreamUtil.close(os);
			}
		}
	}
}
