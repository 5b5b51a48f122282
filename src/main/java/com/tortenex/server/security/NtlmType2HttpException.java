/*
 * A 401 HttpException carrying the Base64 NTLM response token that authenticate throws midway
 * through the handshake.
 */
package com.tortenex.server.security;

import javax.servlet.http.HttpServletResponse;

public class NtlmType2HttpException extends HttpException {

	private final String m_responseToken;

	public NtlmType2HttpException(String responseToken) {
		super(HttpServletResponse.SC_UNAUTHORIZED);
		m_responseToken = responseToken;
	}

	public String getResponseToken() {
		return m_responseToken;
	}

}
