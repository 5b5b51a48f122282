package com.tortenex.server.security;

import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Static helper methods for HTTP handling.
 */
public final class HttpUtils
{
	/**
	 * Enforce noninstantiability.
	 */
	private HttpUtils()
	{
	}
	
	/**
	 * Gets the application-relative request URL (servlet path plus path info).
	 * 
	 * @param request The servlet request.
	 * @return The application-relative URL.
	 */
	public static String getWebAppRequestURL(HttpServletRequest request)
	{
		// The servlet path and the path info together make up the request path inside the web
		// application, without the context path or the query string.
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		String requestURL;
		
		// Path info is null when the servlet mapping matched the whole path. Concatenating it
		// anyway would append the literal text "null".
		if (pathInfo == null)
			requestURL = servletPath;
		else
			requestURL = servletPath + pathInfo;
		
		// Only reached when both parts are null, because concatenating two strings never gives
		// null.
		if (requestURL == null)
			throw new IllegalStateException("The request URL is null");
		
		return requestURL;
	}
	
	/**
	 * Gets the value of a flag indicating whether the request should be
	 * processed as a form login attempt.
	 * 
	 * @param request The servlet request.
	 * @return A flag that is <b>true</b> if the request should be processed as
	 *         a form login attempt.
	 */
	public static boolean isFormLoginActionUrl(HttpServletRequest request)
	{
		String requestUrl = getWebAppRequestURL(request);
		// This is a suffix match, so "/any/prefix/sf_security_check" also counts. The query string
		// is not part of the path being tested.
		return requestUrl.endsWith("/sf_security_check");
	}
	
	/**
	 * Gets the value of a flag indicating whether the request should be
	 * processed as a request for the form login page.
	 * 
	 * @param request The servlet request.
	 * @param securityFilterConfig The security filter configuration.
	 * @return A flag that is <b>true</b> if the request should be processed as
	 *         a request for the form login page.
	 */
	public static boolean isFormLoginPageUrl(HttpServletRequest request, SecurityFilterConfig securityFilterConfig)
	{
		String requestUrl = getWebAppRequestURL(request);
		String formLoginPage = securityFilterConfig.getLoginConfig().getFormLoginConfig().getFormLoginPage();
		// The configured login page is matched as a suffix of the request path, the same way as
		// the form login action.
		return requestUrl.endsWith(formLoginPage);
	}

	public static boolean isExternalAuthLoginActionUrl(HttpServletRequest request) {
		return getWebAppRequestURL(request).endsWith("/sf_security_check_external_auth");
	}
	
	public static boolean isOAuth2AuthEndpointUrl(HttpServletRequest request) {
		return getWebAppRequestURL(request).endsWith("/oauth2/auth");
	}
	
	public static boolean isKerberosAuthNeeded(HttpServletRequest request) {
		// Kerberos authentication is needed only when the IMPERSONATE_USER header is absent or
		// empty.
		String impersonateInfo = request.getHeader("IMPERSONATE_USER");

		return StringUtil.isEmpty(impersonateInfo);
	}
	
	/**
	 * Produces an encoded Base64 basic authentication strings from user id and
	 * password credentials.
	 * 
	 * @param userId The user identifier.
	 * @param password The user password.
	 * @return The encoded string.
	 */
	public static String encodeBasicCredentials(String userId, String password)
	{
		// The user ID and password are joined as "user:password" before encoding. Decoding splits
		// at the first colon, so a colon is allowed in the password but not in the user ID. For
		// example, ("bob", "a:b") round-trips, while ("b:ob", "x") comes back as ("b", "ob:x").
		return Base64.encode(userId + ':' + password);
	}
	
	/**
	 * Decodes the specified Base64-encoded credentials strings into user id and
	 * password strings.
	 * 
	 * @param encBasicCredentials An encoded Base64 basic authentication string.
	 * @param simpleCharset The charset used to decode the credentials.
	 * @return An array containing the credentials (user Id first and then the
	 *         password).
	 */
	public static String[] decodeBasicCredentials(String encBasicCredentials, String simpleCharset)
	{
		try
		{
			String basicCredentials = Base64.decode(encBasicCredentials, simpleCharset);
			return parseBasicCredentials(basicCredentials);
		}
		catch (UnsupportedEncodingException ex)
		{
			// An unknown charset name does not fail the request; the credentials are decoded with
			// the no-charset overload instead.
			String basicCredentials = Base64.decode(encBasicCredentials);
			return parseBasicCredentials(basicCredentials);
		}
	}
	
	/**
	 * Gets the value of a flag indicating whether the request was initiated by
	 * an asynchronous AJAX call.
	 * 
	 * @param request The servlet request.
	 * @return A flag that is <b>true</b> if the request was initiated by an AJAX
	 *         call.
	 */
	public static boolean isRequestedWithXmlHttpRequest(HttpServletRequest request)
	{
		String xRequestedWith = request.getHeader("X-Requested-With");
		return "XMLHttpRequest".equalsIgnoreCase(xRequestedWith);
	}
	
	/**
	 * Gets the value of a flag indicating whether the request would prefer JSON.
	 * 
	 * @param request The servlet request.
	 * @return A flag that is <b>true</b> if the request prefers JSON.
	 */
	public static boolean requestsJson(HttpServletRequest request)
	{
		String acceptHeader = request.getHeader("accept");
		// Only the first media type in the Accept header is checked. "text/html, application/json"
		// gives false. Locale.ENGLISH keeps the lowercasing independent of the server locale.
		return acceptHeader != null && acceptHeader.toLowerCase(Locale.ENGLISH).startsWith("application/json");
	}

	/**
	 * Gets the value of a flag indicating whether GZIP compression is supported.
	 * 
	 * @param request The HTTP servlet request.
	 * @return A flag that is <b>true</b> if GZIP compression is supported.
	 */
	public static boolean isGzipSupported(HttpServletRequest request)
	{
		// A repeated Accept-Encoding header yields several values, and any one of them is enough.
		// The match is a case-sensitive substring test, so "GZIP" is not recognized and "gzip;q=0"
		// still counts as supported.
		Enumeration<String> headers = request.getHeaders("Accept-Encoding");
		while (headers.hasMoreElements())
		{
			String header = headers.nextElement();
			if (header.indexOf("gzip") != -1)
				return true;
		}
		return false;
	}
	
	public static URI createURI(String scheme, String host, int port, String path, Object... uriVariableValues)
	{
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.newInstance().scheme(scheme).host(host).path(path);
		
		// Default ports are left out of the URI
		if (!("https".equalsIgnoreCase(scheme) && port == 443) && !("http".equalsIgnoreCase(scheme) && port == 80))
			uriBuilder.port(port);
		
		UriComponents uriComponents = uriBuilder.build();
		if (!CollectionUtil.isEmpty(uriVariableValues))
			uriComponents = uriComponents.expand(uriVariableValues);
		
		return uriComponents.toUri();
	}
	
	/**
	 * Parse a decoded basic credentials string.
	 * 
	 * @param basicCredentials The decoded basic credentials string.
	 * @return An array containing the credentials (user Id first and then the
	 *         password).
	 */
	private static String[] parseBasicCredentials(String basicCredentials)
	{
		// The string is split at the first colon, so the password keeps any further colons. ":pw"
		// gives an empty user ID and "pw". Input without a colon is rejected.
		int index = basicCredentials.indexOf(":");
		if (index >= 0)
		{
			String userId = basicCredentials.substring(0, index);
			String password = basicCredentials.substring(index + 1);
			return new String[] { userId, password };
		}
		else
		{
			throw new IllegalArgumentException("Incorrect format in login credentials string: missing separator");
		}
	}
	
	public static void useSendFile(HttpServletRequest request, File file, long fileSize) throws IOException
	{
		// These request attributes ask Tomcat to send the file itself after the servlet returns.
		// The range starts at offset 0 and ends at fileSize, which covers the whole file. Both
		// offsets are boxed as Long.
		request.setAttribute("org.apache.tomcat.sendfile.filename", file.getAbsolutePath());
		request.setAttribute("org.apache.tomcat.sendfile.start", 0L);
		request.setAttribute("org.apache.tomcat.sendfile.end", fileSize);
	}
	
	public static boolean canUseSendFile(HttpServletRequest request)
	{
		// A missing or non-Boolean attribute counts as no sendfile support.
		return Boolean.TRUE.equals(request.getAttribute("org.apache.tomcat.sendfile.support"));
	}

}
