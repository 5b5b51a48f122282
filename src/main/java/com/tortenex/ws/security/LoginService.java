package com.tortenex.ws.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.AuthenticationContextImpl;
import com.tortenex.server.security.ClientCertificateAuthenticator;
import com.tortenex.server.security.HttpException;
import com.tortenex.server.security.ImpersonationManager;
import com.tortenex.server.security.InternalAuthContext;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.PostAuthenticationFilterFactory;
import com.tortenex.server.security.PostAuthenticationFilterImpl;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.SessionUtil;
import com.tortenex.server.security.SimpleInternalAuthContext;
import com.tortenex.server.security.X509CertUtil;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Implementation of the login web service.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/09/login.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class LoginService
{
	/**
	 * Application logger
	 */
	private static final Logger s_log = LogManager.getLogger(LoginService.class.getName());

	/**
	 * Logger for tracking how often services are used
	 */
	private static final Logger s_usageLog = LogManager.getLogger("com.tortenex.server.security.USAGE");

	/**
	 * Used to map a submitted certificate to the identity being impersonated.
	 */
	private final ClientCertificateAuthenticator m_clientCertificateAuthenticator;

	private final ImpersonationManager m_impersonationManager;

	private final UserDirectoryImpl m_userDirectory;

	private final ConfigurationProperties m_config;

	private final boolean m_parseUserAndDomainName;

	public LoginService(ClientCertificateAuthenticator clientCertificateAuthenticator, ImpersonationManager impersonationManager,
			UserDirectoryImpl userDirectory, ConfigurationProperties config)
	{
		m_clientCertificateAuthenticator = clientCertificateAuthenticator;
		m_impersonationManager = impersonationManager;
		m_userDirectory = userDirectory;
		m_config = config;
		// Read once at construction, defaulting to true. Later configuration changes do not affect
		// this instance.
		m_parseUserAndDomainName = m_config.getBoolean("security.parse-user-and-domain-name", true);
	}

	/**
	 * Returns the User Directory Guid of the authenticated user. The user is automatically authenticated for this operation; no login parameters needed.
	 */
	@WebMethod
	public Guid login() throws LoginWebServiceException
	{
		try
		{
			// No need to do anything else but return the current user's id since the login operation makes sure that the user has to be properly
			// authenticated before this method is invoked.
			TortenexPrincipalImpl principal = RequestContext.getCurrent().getPrincipal();
			// A null principal means the request reached this operation unauthenticated. It is
			// reported as an internal error, not a login failure.
			if (principal == null)
			{
				s_log.warn("Authenticated principal is null for LoginService, which should require authentication");
				throw new LoginWebServiceException(LoginWebServiceException.Keys.INTERNAL_SERVER_ERROR);
			}
			return principal.getGuid();
		}
		catch (RuntimeException e)
		{
			// Every runtime failure is logged and reduced to INTERNAL_SERVER_ERROR, so the caller
			// never sees exception details.
			throw toLoginWebServiceException("login", e);
		}
	}

	/**
	 * Returns the name of the authenticated user.
	 */
	@WebMethod
	public String whoAmI() throws LoginWebServiceException
	{
		try
		{
			Principal p = RequestContext.getCurrent().getPrincipal();
			if (p == null)
			{
				s_log.warn("Authenticated principal is null for LoginService, which should require authentication");
				throw new LoginWebServiceException(LoginWebServiceException.Keys.INTERNAL_SERVER_ERROR);
			}
			String name = p.getName();
			if (s_log.isDebugEnabled())
			{
				s_log.debug("whoAmI returned " + name);
			}
			return name;
		}
		catch (RuntimeException e)
		{
			throw toLoginWebServiceException("whoAmI", e);
		}
	}

	/**
	 * Deprecated ticket method. No longer implemented.
	 */
	@WebMethod
	public void invalidateTicket(@WebParam(name = "ticket") String ticketGuid) throws LoginWebServiceException
	{
		// The ticket argument is ignored, and the call has no effect.
		s_log.trace("LoginService.invalidateTicket called. This method has been deprecated and will be removed without replacement");
	}

	/**
	 * Logs out the current user.
	 */
	@WebMethod
	public void logout() throws LoginWebServiceException
	{
		try
		{
			SessionUtil.logout(true);
		}
		catch (RuntimeException e)
		{
			throw toLoginWebServiceException("logout", e);
		}
	}

	/**
	 * Deprecated ticket method. No longer implemented.
	 */
	@WebMethod
	public boolean refreshTicket(@WebParam(name = "ticket") String ticketGuid) throws LoginWebServiceException
	{
		s_log.trace("LoginService.refreshTicket called. This method has been deprecated and will be removed without replacement");
		// Always returns false, whatever the ticket.
		return false;
	}

	/**
	 * Impersonates a user with a base64 encoded certificate.
	 *
	 * @param certificateData
	 *            the client certificate, encoded in base 64
	 * @return the GUID of the impersonated user
	 */
	@WebMethod
	public Guid impersonateWithCertificateBase64Encoded(@WebParam(name = "clientCertificate") String certificateData) throws LoginWebServiceException
	{
		try
		{
			// A runtime failure during decoding is caught below and surfaces as
			// INTERNAL_SERVER_ERROR, not IMPERSONATION_FAILED.
			byte[] certificateBytes = Base64.decodeString(certificateData);
			return impersonateWithCertificate(certificateBytes);
		}
		catch (RuntimeException e)
		{
			throw toLoginWebServiceException("impersonateWithCertificateBase64Encoded", e);
		}
	}

	/**
	 * Impersonates a user with a certificate.
	 *
	 * @param certificateBytes
	 *            the encoded client certificate
	 * @return the GUID of the impersonated user
	 */
	@WebMethod
	public Guid impersonateWithCertificate(@WebParam(name = "clientCertificate") byte[] certificateBytes) throws LoginWebServiceException
	{
		try
		{
			X509Certificate certificate;

			try
			{
				// Bytes that do not form a certificate give IMPERSONATION_FAILED and a FAIL usage
				// entry, not an internal error.
				certificate = X509CertUtil.createCertificate(certificateBytes);
			}
			catch (CertificateException e)
			{
				s_log.debug("Error creating certificate", e);
				s_usageLog.info("FAIL");
				throw new LoginWebServiceException(LoginWebServiceException.Keys.IMPERSONATION_FAILED);
			}

			// An HttpException from the authenticator is caught by the outer handler and also
			// reported as IMPERSONATION_FAILED.
			InternalAuthContext internalAuthContext = m_clientCertificateAuthenticator.authenticate(certificate);
			return doImpersonate(internalAuthContext, certificate);
		}
		catch (HttpException e)
		{
			s_usageLog.info("FAIL");
			throw new LoginWebServiceException(LoginWebServiceException.Keys.IMPERSONATION_FAILED);
		}
		catch (RuntimeException e)
		{
			throw toLoginWebServiceException("impersonateWithCertificate", e);
		}
	}

	/**
	 * Impersonates a user.
	 *
	 * @param user
	 *            the user to impersonate
	 * @return the GUID of the impersonated user
	 */
	@WebMethod
	public Guid impersonate(@WebParam(name = "asNewUser") String user) throws LoginWebServiceException
	{
		try
		{
			// Null and empty names are rejected before any parsing or permission check.
			if (StringUtil.isEmpty(user))
			{
				s_log.debug("Error trying to impersonate a user: the name is an empty string");
				s_usageLog.info("FAIL");
				throw new LoginWebServiceException(LoginWebServiceException.Keys.IMPERSONATION_FAILED);
			}

			s_log.debug("Trying to impersonate user '" + user + "'");

			InternalAuthContext internalAuthContext = null;

			// If the user and domain name parser is enabled, try to split the user string into name and domain.
			if (m_parseUserAndDomainName)
			{
				// The parser may return null. Execution then falls through to the default-domain
				// branch below.
				CompositeName compositeName = LdapDomainName.parseUserAndDomainName(user);
				if (compositeName != null)
				{
					internalAuthContext = new SimpleInternalAuthContext(compositeName.getName(), compositeName.getDomainName(),
							AuthMethod.IMPERSONATION);
				}
			}

			if (internalAuthContext == null)
			{
				// Not using the domain name parser or the user could not be parsed. We assume that the user belongs to the default domain
				if (s_log.isDebugEnabled())
				{
					s_log.debug("User '" + user + "' is assumed to belong to the default domain ("
							+ m_userDirectory.getDefaultDomainName() + ")");
				}

				// The whole input string becomes the user name, with no splitting.
				internalAuthContext = new SimpleInternalAuthContext(user, m_userDirectory.getDefaultDomainName(), AuthMethod.IMPERSONATION);
			}

			return doImpersonate(internalAuthContext, null);
		}
		catch (RuntimeException e)
		{
			throw toLoginWebServiceException("impersonate", e);
		}
	}

	/**
	 * The permission check is made against the calling principal, not the target. The certificate
	 * argument is null for name-based impersonation.
	 */
	private Guid doImpersonate(InternalAuthContext internalAuthContext, X509Certificate certificate) throws LoginWebServiceException
	{
		s_log.debug("Checking for permission to impersonate user '" + internalAuthContext + "'");

		// Ask the impersonation manager if this user is allowed to impersonate.
		RequestContext requestContext = RequestContext.getCurrent();
		HttpServletRequest request = requestContext.getHttpServletRequest();
		// This assumes the calling principal is a UserPrincipalImpl. Any other type fails here
		// with a ClassCastException, which callers turn into INTERNAL_SERVER_ERROR.
		UserPrincipalImpl principal = (UserPrincipalImpl) requestContext.getPrincipal();
		// This check runs before any request attribute is set, so a rejected caller leaves the
		// request unchanged.
		if (!m_impersonationManager.isImpersonationAllowed(principal, request))
		{
			s_usageLog.info("FAIL");
			throw new LoginWebServiceException(LoginWebServiceException.Keys.IMPERSONATION_FAILED);
		}

		// Set a request attribute with the identity of the impersonating user.
		// It will then be accessible from the PostAuthenticationFilter.
		s_log.debug("Setting up the authentication context for the PostAuthenticationFilter");
		// These attributes must be set before the AuthenticationContextImpl is built from the
		// request, so the filter can see them.
		request.setAttribute("com.tortenex.server.security.impersonator", principal);

		if (certificate != null)
		{
			X509Certificate[] certificates = {certificate};
			// Stored as an X509Certificate array under the standard servlet attribute name, the
			// same form a TLS client certificate takes.
			request.setAttribute("javax.servlet.request.X509Certificate", certificates);
		}

		request.setAttribute("com.tortenex.server.security.PostAuthenticationFilter.chaining.enabled",
				m_impersonationManager.useCustomPostAuthenticationFilter());

		// Construct the authentication context that is expected by the PostAuthenticationFilter
		AuthenticationContextImpl authContext = new AuthenticationContextImpl(request);

		// Apply the post authentication filter
		PostAuthenticationFilterImpl postAuthFilter = PostAuthenticationFilterFactory.getPostAuthenticationFilter();
		// The filter may substitute a different context or return null to reject. Only the
		// returned context is used from here on.
		internalAuthContext = postAuthFilter.filter(internalAuthContext, authContext);
		if (internalAuthContext == null)
		{
			// The post authentication filter said no
			s_log.debug("Impersonation blocked by the PostAuthenticationFilter");
			s_usageLog.info("FAIL");

			// The action log records only filter rejections and successes. Earlier failures appear
			// only in the usage log.
			ActionLog.logImpersonate(false, principal);
			throw new LoginWebServiceException(LoginWebServiceException.Keys.IMPERSONATION_FAILED);
		}

		if (s_log.isDebugEnabled())
		{
			s_log.debug("Impersonating user '" + internalAuthContext + "'");
		}

		// The session is renewed before the new security context is stored, so the impersonated
		// identity goes into the renewed session. This is enabled by default.
		if (m_config.getBoolean("security.session-fixation-protection-enabled", true))
		{
			SessionUtil.renewSessionIfNeeded(request);
		}

		ActionLog.logImpersonate(true, principal);

		// Create the security context for the impersonated user
		InternalSecurityContext securityContext = internalAuthContext.toSecurityContext();

		// Set the security context
		SessionUtil.setSecurityContext(securityContext, true, true);

		s_log.debug("The user '" + securityContext + "' is successfully impersonated");
		s_usageLog.info("OK");
		// Returns the impersonated user's GUID, not the caller's.
		return securityContext.getPrincipal().getGuid();
	}

	/**
	 * Returns a new LoginWebServiceException with generic error information.
	 */
	private static LoginWebServiceException toLoginWebServiceException(String method, RuntimeException e)
	{
		// The full stack trace stays in the server log. The returned fault carries only the
		// generic key.
		s_log.error(String.format("A runtime exception occurred in method '%s'.", method), e);
		return new LoginWebServiceException(LoginWebServiceException.Keys.INTERNAL_SERVER_ERROR);
	}
}
