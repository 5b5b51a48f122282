/*
 * Handles username/password logins done through JAAS. The nested AuthContext holds the
 * LoginContext from authentication and turns it into a JAASSecurityContext via toSecurityContext.
 * When the session unbinds, the inherited logout calls doLogout, which logs out that LoginContext.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.config.AuthMethod;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

/**
 * Contains information about an authenticated user.
 */
public final class JAASSecurityContext extends InternalSecurityContext
{
	private static final long serialVersionUID = -6568526751626070819L;

	private static final Logger s_log = LogManager.getLogger(JAASSecurityContext.class.getName());

	/**
	 * Transient, so it is null after deserialization, and doLogout then skips the JAAS logout.
	 */
	private final transient LoginContext m_loginContext;

	private JAASSecurityContext(String username, String domainName, SecurityContext publicSecurityContext, LoginContext loginContext) {
		super(username, domainName, AuthMethod.USERNAME_PASSWORD, publicSecurityContext);

		m_loginContext = loginContext;
	}

	@Override
	protected void doLogout() {
		if (m_loginContext != null)
		{
			try
			{
				m_loginContext.logout();
			}
			catch (LoginException ex)
			{
				// The failure is logged rather than rethrown, so the base logout still logs out
				// the public security context.
				s_log.warn("Cannot properly logout user '" + getPrincipal() + "'", ex);
			}
		}
	}

	static class AuthContext extends InternalAuthContext {
		private final LoginContext m_loginContext;

		AuthContext(String username, String domainName, LoginContext loginContext) {
			// InternalAuthContext accepts null display name and email.
			super(username, domainName, /*displayName=*/null, /*emailAddress=*/null);

			m_loginContext = loginContext;
		}

		@Override
		public InternalSecurityContext toSecurityContext() {
			return new JAASSecurityContext(getUsername(), getDomainName(), getPublicSecurityContext(), m_loginContext);
		}
	}
}
