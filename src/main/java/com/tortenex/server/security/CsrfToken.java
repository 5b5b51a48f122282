package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

public class CsrfToken implements Serializable
{
	private static final long serialVersionUID = 9178282297278353041L;

	private static final Logger s_log = LogManager.getLogger(CsrfToken.class.getName());

	/** Configuration property, which if true enables the CSRF protection (default is true). */
	public static final String CSRF_PROTECTION_CONFIGURATION_PROPERTY = "security.csrf-protection.enabled";

	/** Configuration property, which if true the csrf cookie will be set with path "/". Else the context path is used.*/
	public static final String ROOT_CONTEXT_COOKIE_PATH_CONFIG_PROP = "security.csrf-protection.use-root-context-cookie-path";

	public static final boolean CSRF_PROTECTION_ENABLED_DEFAULT = true;

	public static final String SESSION_KEY = "tortenex.csrf-token";

	/** Name of the cookie carrying the CSRF token. */
	public static final String COOKIE_NAME = "XSRF-TOKEN";

	/** Name of the HTTP header in which the client sends back the CSRF token. */
	public static final String HTTP_HEADER_NAME = "X-XSRF-TOKEN";

	/**
	 * 128 random bits, rendered as exactly 32 lowercase hex characters.
	 */
	public static final int TOKEN_NUMBER_OF_BITS = 128;

	private final String m_token;

	public CsrfToken()
	{
		m_token = generateToken();
	}

	private static String generateToken()
	{
		// Uses the platform default algorithm
		final SecureRandom secureRandom = new SecureRandom();

		final BigInteger tokenNumber = new BigInteger(TOKEN_NUMBER_OF_BITS, secureRandom);
		final String tokenString = tokenNumber.toString(16);
		// BigInteger.toString drops leading zeros. A value whose top four bits are zero gives 31
		// digits and is padded with one "0" to keep the length at 32.
		if (tokenString.length() == TOKEN_NUMBER_OF_BITS / 4)
		{
			return tokenString;
		}
		else
		{
			final StringBuilder sb = new StringBuilder(TOKEN_NUMBER_OF_BITS / 4);
			for (int i = tokenString.length(); i < TOKEN_NUMBER_OF_BITS / 4; i++)
			{
				sb.append("0");
			}
			sb.append(tokenString);
			return sb.toString();
		}
	}

	/**
	 * Returns false when the header is missing or empty, or the session holds no token. getSession
	 * creates a session if needed, and a fresh one has no token.
	 */
	public static boolean isCurrentTokenValid(HttpServletRequest request)
	{
		final String requestCsrfToken = request.getHeader(CsrfToken.HTTP_HEADER_NAME);
		if (StringUtil.isEmpty(requestCsrfToken))
		{
			s_log.trace("The request does not contain any CSRF token in the HTTP headers");
			return false;
		}

		final HttpSession session = request.getSession();
		CsrfToken expectedCsrfToken = (CsrfToken) session.getAttribute(CsrfToken.SESSION_KEY);
		if (expectedCsrfToken == null)
		{
			s_log.trace("The HTTP session does not contain any CSRF token");
			return false;
		}

		// Exact, case-sensitive match against the lowercase hex token.
		return requestCsrfToken.equals(expectedCsrfToken.toString());
	}

	@Override
	public String toString()
	{
		return m_token;
	}
}
