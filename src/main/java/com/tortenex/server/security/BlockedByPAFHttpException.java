/*
 * HttpException subtype that carries only a status code.
 */
package com.tortenex.server.security;

public class BlockedByPAFHttpException extends HttpException {



	public BlockedByPAFHttpException(int statusCode) {
		super(statusCode);
	}

}
