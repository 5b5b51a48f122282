/*
 * Performs Negotiate (SPNEGO/Kerberos) authentication of HTTP requests, acting as the service
 * whose subject KerberosCredentialsManager supplies. authenticate decodes the Base64 token,
 * rejects NTLM tokens, and runs KerberosAuthenticationAction as that subject. The action keeps a
 * GSSContext in the HTTP session between round trips and removes it once the context is
 * established or acceptance fails. A finished handshake yields an AuthContext with the user,
 * domain, GSS name, any delegated credential and the response token. An unfinished one throws
 * KerberosHttpException carrying the next token, so a multi-step handshake needs the client to
 * return with the same session.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.Base64;
import com.sun.security.jgss.ExtendedGSSContext;
import com.sun.security.jgss.GSSUtil;
import com.sun.security.jgss.InquireType;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosAuthenticator {

	/**
	 * Session attribute that holds the partly established GSSContext between requests.
	 */
	private static final String GSS_CONTEXT_ATTRIBUTE = "gss.context";

	private static final Logger s_log = LogManager.getLogger(KerberosAuthenticator.class.getName());

	private final boolean m_parseUserAndDomainName;
	private final String m_defaultDomain;
	private final KerberosCredentialsManager m_kerberosCredentialsManager;

	KerberosAuthenticator(ConfigurationProperties config, KerberosCredentialsManager kerberosCredentialsManager)
			throws ServerInitializationException {

		try {
			m_parseUserAndDomainName = config.getBoolean("security.parse-user-and-domain-name", Boolean.TRUE);
			m_defaultDomain = config.getString("security.default-domain", "TORTENEX");
			m_kerberosCredentialsManager = kerberosCredentialsManager;
		}
		catch (ConfigurationException e) {
			final String msg = "Unable to parse configuration";
			s_log.error(msg, e);
			throw new ServerInitializationException(msg, e);
		}
	}

	/**
	 * Error mapping: a missing token, an NTLM token, a GSSException during acceptance, or a
	 * completed name without a parsable domain all give 401. Any other failure in the privileged
	 * action gives 500, and an unfinished handshake throws KerberosHttpException.
	 */
	InternalAuthContext authenticate(HttpServletRequest request, AuthorizationHeader authHeader) throws HttpException {

		final String encodedToken = authHeader.getParameter();
		if (encodedToken == null) {
			throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "No credentials provided");
		}
		s_log.trace("Found negotiate token: '" + encodedToken + "'");

		final byte[] requestToken = Base64.decodeString(encodedToken);
		s_log.trace("Negotiate token hex dump: " + getHexBytes(requestToken));

		// A client that falls back to NTLM sends an NTLM message inside Negotiate, which this
		// acceptor cannot process.
		if (NtlmAuthenticator.isNtlm(requestToken)) {
			s_log.info("NTLM token detected instead of Kerberos ticket, probably indicating a problem with the SPNs");
			s_log.trace("We've got an NTLM token, return an HTTP 401 Unauthorized response code");
			throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "NTLM authentication scheme not supported");
		}

		// getSession() creates a session when none exists, which the action needs to store the
		// context for the next round trip.
		final KerberosAuthenticationAction authAction = new KerberosAuthenticationAction(request.getSession(), requestToken);

		final AuthenticationInfo authInfo;
		try {
			s_log.trace("Performing 'Negotiate handshake'");

			// Runs as the service subject, so that createCredential with a null name can find the
			// service's Kerberos keys in that subject.
			authInfo = Subject.doAs(m_kerberosCredentialsManager.getServiceSubject(), authAction);

			s_log.trace("...done performing 'Negotiate handshake'");
		}
		catch (PrivilegedActionException e) {
			// PrivilegedActionException wraps the checked exception thrown by run(), so the cause
			// decides between 401 and 500.
			Throwable cause = e.getCause();
			s_log.error("Failure when executing privileged Kerberos authentication action", cause);
			if (cause instanceof GSSException) {
				// A GSSException is treated as invalid client credentials
				throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Kerberos credentials");
			}
			else {
				throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Kerberos error");
			}
		}

		final byte[] responseToken = authInfo.getResponseToken();
		// The encoded token is returned with the AuthContext on success, or carried by
		// KerberosHttpException when another round is needed.
		final String encodedResponseToken = responseToken != null ? Base64.encodeBytes(responseToken) : null;

		if (authInfo.isHandshakeComplete() && authInfo.getGSSName() != null) {
			final String gssName = authInfo.getGSSName().toString();
			s_log.debug("Authentication handshake completed for principal '" + gssName + "'");

			if (m_parseUserAndDomainName) {
				final CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(gssName);
				if (userAndDomainName == null) {
					s_log.debug("Kerberos principal does not contain any domain name: '" + gssName + "'");
					throw new HttpException(HttpServletResponse.SC_UNAUTHORIZED, "Invalid Kerberos credentials");
				}

				final GSSCredential gssCredential = authInfo.getGSSCredential();
				if (gssCredential != null) {
					s_log.debug("Successfully authenticated user '" + userAndDomainName + "' with GSS credentials");
				}
				else {
					s_log.debug("Successfully authenticated user '" + userAndDomainName + "' without any GSS credentials ");
				}
				// Only this branch lowercases the domain; the default-domain branch below uses
				// m_defaultDomain as configured.
				return new KerberosSecurityContext.AuthContext(userAndDomainName.getName(), userAndDomainName.getDomainName().toLowerCase(),
						authInfo.getGSSName(), authInfo.getGSSCredential(), encodedResponseToken);
			}
			else { // domain name parsing is disabled: use the default domain

				s_log.debug("Successfully authenticated user '" + gssName + "' in the default domain '" + m_defaultDomain + "'");
				return new KerberosSecurityContext.AuthContext(gssName, m_defaultDomain, authInfo.getGSSName(), authInfo.getGSSCredential(),
						encodedResponseToken);
			}
		}

		// Not finished yet: the client must send another token built from this response token, on
		// the same session.
		if (encodedResponseToken != null) {
			s_log.trace("Kerberos authentication handshake, returning '401 Unauthorized' and a response token");
			throw new KerberosHttpException(encodedResponseToken);
		}
		else {
			s_log.trace("Kerberos authentication handshake, returning '401 Unauthorized' without any response token");
			throw new KerberosHttpException();
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits plus a space; masking with 0x0F avoids sign
	 * extension, so byte -1 (0xFF) gives 15 and 15, that is "ff ".
	 */
	private static String getHexBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Integer.toHexString((b >> 4) & 0x0F));
			sb.append(Integer.toHexString(0x0F & b));
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * The one-argument constructor marks an unfinished handshake with no name or credential; the
	 * three-argument one marks a completed handshake.
	 */
	private static class AuthenticationInfo {
		private final boolean m_handshakeComplete;
		private final byte[] m_responseToken;
		private final GSSName m_gssName;
		private final GSSCredential m_gssCredential;

		AuthenticationInfo(byte[] responseToken) {
			m_handshakeComplete = false;
			m_gssName = null;
			m_gssCredential = null;
			m_responseToken = responseToken;
		}

		AuthenticationInfo(GSSName gssName, GSSCredential gssCredential, byte[] responseToken) {
			m_handshakeComplete = true;
			m_gssName = gssName;
			m_gssCredential = gssCredential;
			m_responseToken = responseToken;
		}

		public boolean isHandshakeComplete() {
			return m_handshakeComplete;
		}

		public GSSName getGSSName() {
			return m_gssName;
		}

		//Note, this may be NULL even if a full hand-shake has been performed, since the client may not delegate its credentials.
		public GSSCredential getGSSCredential() {
			return m_gssCredential;
		}

		public byte[] getResponseToken() {
			return m_responseToken;
		}
	}

	/**
	 * Handles one Negotiate round trip. It is run under Subject.doAs, and its GSSException reaches
	 * authenticate wrapped in a PrivilegedActionException.
	 */
	private static class KerberosAuthenticationAction implements PrivilegedExceptionAction<AuthenticationInfo> {
		private final HttpSession m_session;
		private final byte[] m_requestToken;

		KerberosAuthenticationAction(HttpSession session, byte[] requestToken) {
			m_session = session;
			m_requestToken = requestToken;
		}

		@Override
		public AuthenticationInfo run() throws GSSException {
			s_log.trace("Executing privileged action");
			try {
				final GSSContext gssContext = getGSSContext();

				s_log.trace("Accepting negotiate token");
				byte[] responseToken;
				try {
					// The whole decoded token is consumed; responseToken may be null when there is
					// nothing to send back.
					responseToken = gssContext.acceptSecContext(m_requestToken, 0, m_requestToken.length);
				}
				catch (GSSException e) {
					// A failed context cannot continue, so it is disposed and removed from the session.
					clearGSSContext();
					throw e;
				}

				if (!gssContext.isEstablished()) {
					s_log.trace("Kerberos context not yet established");
					// The context stays in the session so the client's next token continues the
					// same handshake.
					return new AuthenticationInfo(responseToken);
				}

				s_log.trace("Kerberos context established");
				final GSSName clientName = gssContext.getSrcName();
				String principalName = clientName.toString();
				s_log.trace("Successfully authenticated Kerberos principal " + principalName);
				// A delegated credential exists only when the client allowed delegation; otherwise
				// it is null even after a full handshake.
				final GSSCredential clientCredentials = gssContext.getCredDelegState() ? gssContext.getDelegCred() : null;
				if (clientCredentials != null) {
					s_log.trace("Found delegated GSS credentials for Kerberos principal " + principalName);
				}

				// Diagnostics only, when debug logging is on; nothing in this block changes the
				// result, and its GSS and security errors are only logged.
				if (s_log.isDebugEnabled()) {
					if (gssContext instanceof ExtendedGSSContext) {
						try {
							final ExtendedGSSContext extendedGSSContext = (ExtendedGSSContext)gssContext;
							final boolean[] ticketFlags = (boolean[])extendedGSSContext.inquireSecContext(InquireType.KRB5_GET_TKT_FLAGS);
							// Index 1 of the Kerberos ticket flags is the forwardable flag.
							if (ticketFlags.length > 2 && ticketFlags[1] == true) {
								s_log.debug("The service ticket for '" + principalName + "' is forwardable");
							}
							else {
								s_log.debug("The service ticket for '" + principalName + "' is not forwardable");
							}
							if (s_log.isTraceEnabled()) {
								s_log.trace("Ticket flags: " + Arrays.toString(ticketFlags));
							}
						}
						catch (GSSException e) {
							s_log.debug("There was an error inquiring the ExtendedGSSContext about the service ticket", e);
						}
						catch (SecurityException e) {
							s_log.debug("Not permitted to inquire the ExtendedGSSContext about the service ticket", e);
						}
					}
					try {
						// Builds a Subject from the client name and delegated credential only to
						// list any delegated tickets in the log.
						final Subject subject = GSSUtil.createSubject(clientName, clientCredentials);
						final Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
						if (tickets == null || tickets.isEmpty()) {
							s_log.debug("No delegated Kerberos ticket found in the private credentials of " + principalName);
						}
						else {
							if (s_log.isTraceEnabled()) {
								for (KerberosTicket t : tickets) {
									s_log.trace("KerberosTicket for " + principalName + ": " + t);
								}
							}
						}
					}
					catch (SecurityException e) {
						s_log.debug("Not permitted to get the subject's private credentials", e);
					}
				}

				// Removing the established context makes the next authentication in the same
				// session start a fresh handshake.
				clearGSSContext();

				return new AuthenticationInfo(clientName, clientCredentials, responseToken);
			}
			finally {
				s_log.trace("...done executing privileged action");
			}
		}

		/**
		 * Called only after getGSSContext has stored the context under GSS_CONTEXT_ATTRIBUTE; a
		 * failed dispose is only traced, and the attribute is removed either way.
		 */
		private void clearGSSContext() {
			final GSSContext gssContext = (GSSContext)m_session.getAttribute(GSS_CONTEXT_ATTRIBUTE);
			try {
				gssContext.dispose();
			}
			catch (GSSException e) {
				s_log.trace("Error disposing GSS context", e);
			}
			m_session.removeAttribute(GSS_CONTEXT_ATTRIBUTE);
		}

		/**
		 * Reuses the session's context across round trips, and creates and stores a new one only
		 * when none is present.
		 */
		private GSSContext getGSSContext() throws GSSException {
			GSSContext gssContext = (GSSContext)m_session.getAttribute(GSS_CONTEXT_ATTRIBUTE);
			if (gssContext == null) {
				s_log.trace("Creating new GSSContext");
				gssContext = createGSSContext();
				m_session.setAttribute(GSS_CONTEXT_ATTRIBUTE, gssContext);
			}
			else {
				s_log.trace("Using saved GSSContext from session object");
			}
			return gssContext;
		}

		private GSSContext createGSSContext() throws GSSException {
			s_log.trace("Creating GSSCredentials");

			// OID of the SPNEGO mechanism, so the acceptor handles Negotiate tokens instead of raw
			// Kerberos tokens.
			final Oid spnegoOid = new Oid("1.3.6.1.5.5.2");
			final GSSManager manager = GSSManager.getInstance();
			// A null name with ACCEPT_ONLY and an indefinite lifetime takes the default acceptor
			// credential from the current subject, the service subject set up by Subject.doAs.
			final GSSCredential myCredentials = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, spnegoOid, GSSCredential.ACCEPT_ONLY);

			s_log.trace("Creating GSSContext");
			return manager.createContext(myCredentials);
		}
	}
}
