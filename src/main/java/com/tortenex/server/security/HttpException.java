/*
 * A checked exception that carries the HTTP status code the caller should send, with an optional
 * message.
 */
package com.tortenex.server.security;

public class HttpException extends Exception {

	private final int m_statusCode;

	public HttpException(int statusCode) {
		this(statusCode, null);
	}


	public HttpException(int statusCode, String message) {
		super(message);
		m_statusCode = statusCode;
	}


	public int getStatusCode() {
		return m_statusCode;
	}

}
