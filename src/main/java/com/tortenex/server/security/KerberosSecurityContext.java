/*
 * Holds the result of a Kerberos login: the user, the domain, and the GSS name, credential and
 * response token. Only the nested AuthContext's toSecurityContext builds it, because the
 * constructor is private. Logout disposes the GSS credential.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.config.AuthMethod;

import org.apache.logging.log4j.Logger;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;

/**
 * The internal security context for a Kerberos-authenticated user.
 */
public final class KerberosSecurityContext extends InternalSecurityContext {

	private static final long serialVersionUID = -855658182218493391L;
	private static final Logger s_log = LogManager.getLogger(KerberosSecurityContext.class.getName());

	private final GSSName m_gssName;
	private final GSSCredential m_gssCredential;
	private final String m_gssResponseToken;

	private KerberosSecurityContext(String username, String domainName, SecurityContext publicSecurityContext, GSSName gssName,
			GSSCredential gssCredential, String gssResponseToken) {
		super(username, domainName, AuthMethod.KERBEROS, publicSecurityContext);
		m_gssName = gssName;
		m_gssCredential = gssCredential;
		m_gssResponseToken = gssResponseToken;
	}

	public GSSName getGSSName() {
		return m_gssName;
	}

	public GSSCredential getGSSCredential() {
		return m_gssCredential;
	}

	public String getGSSResponseToken() {
		return m_gssResponseToken;
	}

	@Override
	protected void doLogout() {
		// A null credential is skipped, and a dispose failure is logged only at trace level so
		// logout carries on.
		try {
			if (m_gssCredential != null) {
				s_log.trace("Disposing GSS credentials");
				m_gssCredential.dispose();
			}
		} catch (GSSException e) {
			s_log.trace("Error disposing GSS credentials", e);
		}
	}

	/**
	 * The internal authentication context for a Kerberos-authenticated user.
	 */
	static class AuthContext extends InternalAuthContext {

		private final GSSName m_gssName;
		private final GSSCredential m_gssCredential;
		private final String m_gssResponseToken;

		AuthContext(String username, String domainName, GSSName gssName, GSSCredential gssCredential, String gssResponseToken) {
			// Passes null for the last two base-class arguments; the GSS values are kept here
			// until toSecurityContext hands them to the new security context.
			super(username, domainName, null, null);
			m_gssName = gssName;
			m_gssCredential = gssCredential;
			m_gssResponseToken = gssResponseToken;
		}

		@Override
		public InternalSecurityContext toSecurityContext() {
			return new KerberosSecurityContext(getUsername(), getDomainName(), getPublicSecurityContext(), m_gssName, m_gssCredential, m_gssResponseToken);
		}

	}

}
