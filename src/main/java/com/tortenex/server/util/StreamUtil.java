package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.SecurityUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * Class containing some static utility methods related to streams.
 */
public final class StreamUtil {
	
	private static final String CLASS = StreamUtil.class.getName();
	private static final Logger LOGGER = LogManager.getLogger(CLASS);
	
	private StreamUtil() {
	}
	
	/**
	 * Closes the stream, logging any errors encountered.
	 * @param stream the stream to close
	 */
	public static void close(Closeable stream) {
		// null is a no-op. Only IOException is caught and logged. Other exceptions from close
		// propagate.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				LOGGER.warn("Unable to close stream", ex); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sends a string to the client in HTML format.
	 *
	 * @param s The string to send.
	 * @param response The response to send the error message to.
	 *
	 * @return Whether the string was sent or not.
	 */
	public static boolean sendHTMLString(String s, HttpServletResponse response) {
		boolean ok = true;

		// Caching headers and the content type must be set before the writer commits the response.
		SecurityUtils.disableCaching(response);

		response.setContentType("text/html; charset=utf-8");

		try {
			// Using print writer to avoid exceptions on failure.
			PrintWriter output = response.getWriter();
			output.print(s);
			output.close();

			// PrintWriter swallows write errors. checkError is the only way to see them, and it
			// still reports them after close.
			if (output.checkError()) {
				ok = false;
				LOGGER.error("Failed to send error message: " + s);
			}
		} catch (IOException ex) {
			ok = false;
			LOGGER.error("Failed to send error message: " + s, ex);
		}
		return ok;
	}

}
