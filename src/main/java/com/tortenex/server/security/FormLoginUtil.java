/*
 * Answers a request with an HTML page that sends the browser to the configured form login page.
 * redirectToFormLoginPage logs out the current session and disables caching on the response. It
 * then writes a snippet built from the servlet resource redirect.form.html, in which the
 * $loginPage$ placeholder is replaced by the login page path. The built snippet is kept in a
 * static field and reused.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public final class FormLoginUtil {

	private static final Logger s_log = LogManager.getLogger(FormLoginUtil.class);

	private static final String REDIRECT_FORM_HTML = "redirect.form.html";
	/**
	 * Null until the first redirect builds it, and then kept for the life of the class.
	 */
	private static String s_redirectToLoginPageScriptTag;

	private FormLoginUtil() {}

	public static void redirectToFormLoginPage(HttpServletRequest request, HttpServletResponse response, String formLoginPage) throws IOException, ServletException {
		s_log.debug("Requesting client to authenticate using the FORM authentication scheme");

		// Log out the current session before redirecting to the login page
		SessionUtil.logout(false);
		SecurityUtils.disableCaching(response);

		if (s_log.isTraceEnabled())
			s_log.trace(MessageFormat.format("Forwarding the request to the redirect form HTML at {0}, login page configured {1}", REDIRECT_FORM_HTML, formLoginPage));
		StreamUtil.sendHTMLString(getHtmlSnippet(request, formLoginPage), response);
	}


	/**
	 * Only the first call reads the resource and substitutes formLoginPage. Later calls return the
	 * stored string.
	 */
	private static String getHtmlSnippet(HttpServletRequest request, String formLoginPage) throws IOException {
		if (s_redirectToLoginPageScriptTag == null) {
			String formRedirectPage = getResourceAsString(REDIRECT_FORM_HTML, request);
			s_redirectToLoginPageScriptTag = StringUtil.replaceString(formRedirectPage, "\\$loginPage\\$", formLoginPage);
		}
		return s_redirectToLoginPageScriptTag;
	}


	/**
	 * Reads the whole resource into memory and decodes it as UTF-8; a missing resource raises
	 * IOException instead of yielding null.
	 */
	private static String getResourceAsString(String urn, HttpServletRequest request) throws IOException {
		InputStream is = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		is = request.getServletContext().getResourceAsStream(urn);
		if (is == null)
			throw new IOException("Failed to load resource: " + urn);
		StreamPumper.pumpAndClose(is, bout);
		return bout.toString("UTF-8");
	}

}
