package com.tortenex.server.security;

/**
 * Thrown when a resource is redirected, optionally carrying the redirect location.
 */
public class RedirectionHttpException extends HttpException {
	
	/**
	 * Null when built with the status-only constructor.
	 */
	private final String m_location;
	
	
	public RedirectionHttpException(int statusCode) {
		this(statusCode, null);
	}
	
	public RedirectionHttpException(int statusCode, String location) {
		super(statusCode);
		m_location = location;
	}
	
	
	public String getLocation() {
		return m_location;
	}
	
}
