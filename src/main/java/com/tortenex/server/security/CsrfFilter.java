package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

/**
 * Cross-site request forgery protection filter.
 * <p>
 * Attaches a so called anti-CSRF token to every new user session and sends it to the client as a cookie.
 * <p>
 * The client sends the token back as an HTTP header, which is then compared against the token stored in the session.
 */
public class CsrfFilter extends AbstractFilter
{
	private static final Logger s_log = LogManager.getLogger(CsrfFilter.class.getName());

	private final boolean m_csrfProtectionEnabled;
	private final boolean m_useRootContextCookiePath;

	public CsrfFilter(ConfigurationProperties configProps)
	{
		// Both settings default to true when not configured.
		m_csrfProtectionEnabled = configProps.getBoolean(CsrfToken.CSRF_PROTECTION_CONFIGURATION_PROPERTY, Boolean.valueOf(true));
		m_useRootContextCookiePath = configProps.getBoolean(CsrfToken.ROOT_CONTEXT_COOKIE_PATH_CONFIG_PROP, Boolean.valueOf(true));

		s_log.debug("CSRF protection is " + (m_csrfProtectionEnabled ? "enabled" : "disabled"));
	}

	@Override
	protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException
	{
		if (m_csrfProtectionEnabled)
		{
			// CSRF protection is only added for the frontend connectors.
			ServerConnector serverConnector = RequestContext.getCurrent().getServerConnector();
			// Only frontend requests get a token. Backend and registration requests pass through
			// untouched.
			if (serverConnector == ServerConnector.FRONTEND)
			{
				// Creates a session if none exists, so every frontend request ends up with a
				// session while protection is enabled.
				HttpSession session = request.getSession();
				// Serializes concurrent first requests of one session so only one token is
				// generated and stored.
				synchronized (session)
				{
					CsrfToken csrfToken = (CsrfToken) session.getAttribute(CsrfToken.SESSION_KEY);
					if (csrfToken == null)
					{
						csrfToken = new CsrfToken();
						s_log.debug("Generated a new CSRF token for the new session");
						session.setAttribute(CsrfToken.SESSION_KEY, csrfToken);
						setCookie(request, response, csrfToken, m_useRootContextCookiePath);
					}
					else if (!hasCookie(request, csrfToken))
					{
						setCookie(request, response, csrfToken, m_useRootContextCookiePath);
					}
				}
			}
		}
		// This filter never rejects a request. Checking the header is left to
		// CsrfToken.isCurrentTokenValid.
		chain.doFilter(request, response);
	}

	private boolean hasCookie(final HttpServletRequest request, CsrfToken csrfToken)
	{
		final Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				final Cookie cookie = cookies[i];
				if (CsrfToken.COOKIE_NAME.equals(cookie.getName()) && csrfToken.toString().equals(cookie.getValue()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The client is allowed to read the value from the CSRF cookie, thereafter this value is posted as a HTTP header. The server inspects the received
	 * CSRF token and compares it against the session data.
	 */
	private static void setCookie(final HttpServletRequest request, final HttpServletResponse response, CsrfToken csrfToken, boolean useRootContextCookiePath)
	{
		final Cookie cookie = new Cookie(CsrfToken.COOKIE_NAME, csrfToken.toString());
		if (useRootContextCookiePath)
		{
			cookie.setPath("/");
		}
		else
		{
			cookie.setPath(request.getContextPath() + "/");
		}
		// Cookie lasts for the browser session. It is not HttpOnly so client script can read it
		// and echo it in the header. Secure follows the request.
		cookie.setMaxAge(-1);
		cookie.setHttpOnly(false);
		cookie.setSecure(request.isSecure());
		response.addCookie(cookie);
	}
}
