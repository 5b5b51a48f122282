/*
 * Authenticates a request that arrived on the backend connector as the user named in the
 * IMPERSONATE_USER header. The connector is checked first, then the header is parsed into a user
 * name and a domain name. The result is a SimpleInternalAuthContext marked as backend
 * impersonation.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/*
 * Authenticates requests that come through the backend port as the user named in a header.
 */
public class BackendAuthenticator {
	/**
	 * Header carrying the user to impersonate
	 */
	public static final String HEADER_NAME = "IMPERSONATE_USER";

	private static final Logger s_log = LogManager.getLogger(BackendAuthenticator.class.getName());

	public InternalAuthContext authenticate(HttpServletRequest request) throws HttpException {
		// The connector check runs before the header is read, so a request on another connector
		// fails with 500 rather than 403, whatever its headers.
		verifyBackendPort();
		
		String header = request.getHeader(HEADER_NAME);
		if (StringUtil.isEmpty(header)) {
			s_log.error("No " + HEADER_NAME + " header provided");
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN);
		}
		// A null parse result is treated as an invalid value and answered with 403, the same as a
		// missing header.
		CompositeName compositeName = LdapDomainName.parseUserAndDomainName(header);
		if (compositeName == null ) {
			s_log.error("Invalid value of " + HEADER_NAME + " header: " + header);
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN);
		}
		return new SimpleInternalAuthContext(compositeName.getName(), compositeName.getDomainName(), AuthMethod.BACKEND_IMPERSONATION);
	}

	private static void verifyBackendPort() throws HttpException {
		if (RequestContext.getCurrent().getServerConnector() != ServerConnector.BACKEND) {
			s_log.error("Backend Authenticator called for a request that didn't come through the backend port");
			throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
