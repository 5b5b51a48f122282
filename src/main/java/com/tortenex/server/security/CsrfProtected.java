package com.tortenex.server.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Implemented by servlets that can tell whether a request is subject to CSRF protection.
 */
public interface CsrfProtected
{
	/**
	 * True when the request must carry a matching CSRF header.
	 */
	boolean isCsrfProtected(HttpServletRequest request);
}
