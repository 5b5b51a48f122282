/*
 * A 401 HttpException that can carry a response token for the client; the no-argument form leaves
 * the token null.
 */
package com.tortenex.server.security;

import javax.servlet.http.HttpServletResponse;

public class KerberosHttpException extends HttpException {

	private final String m_responseToken;

	public KerberosHttpException() {
		super(HttpServletResponse.SC_UNAUTHORIZED);
		m_responseToken = null;
	}

	public KerberosHttpException(String responseToken) {
		super(HttpServletResponse.SC_UNAUTHORIZED);
		m_responseToken = responseToken;
	}

	public String getResponseToken() {
		return m_responseToken;
	}

}
