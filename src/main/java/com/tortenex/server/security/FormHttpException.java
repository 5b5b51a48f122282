package com.tortenex.server.security;

import javax.servlet.http.HttpServletResponse;

/**
 * To be used when the client must be requested to redirect to the login form.
 * An HTTP error code 401 will eventually be returned to the client.
 */
public class FormHttpException extends HttpException {

	/**
	 * Carries only the 401 status, with no message.
	 */
	public FormHttpException() {
		super(HttpServletResponse.SC_UNAUTHORIZED);
	}

}
