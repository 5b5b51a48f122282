package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.Option;
import com.tortenex.server.security.auth.WebAuthErrorType;
import com.tortenex.server.security.auth.WebAuthUtil;
import com.tortenex.server.security.config.CustomWebAuthenticationConfiguration;
import com.tortenex.server.util.CollectionUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

/**
 * This class wraps custom Web Authenticators (i.e., {@link CustomWebAuthenticator}s) and adapts
 * user authentication to Tortenex's security model.
 */
public class CustomWebAuthenticatorWrapper
{
    /**
     * Session attribute holding the per-session map shared between getAuthenticationEndpoint and
     * authenticateWeb.
     */
    private static final String SESSION_ATTR_NAME_SESSION_CONTEXT = "tortenex.custom-web-auth.session-context";
    private static final Logger s_log = LogManager.getLogger(CustomWebAuthenticatorWrapper.class);

    private final boolean m_enabled;
    private final CustomWebAuthenticator m_customWebAuthenticator;

    /**
     * Creates a new {@link CustomWebAuthenticatorWrapper}.
     * 
     * @param config the configuration property loader; never null
     * @param connectorConfiguration the Tortenex Server connector configuration to use; never null
     * @throws ServerInitializationException if the {@link CustomWebAuthenticator} cannot be
     *             instantiated or initialized, or if it lists no providers
     */
    public CustomWebAuthenticatorWrapper(ConfigurationProperties config, ConnectorConfiguration connectorConfiguration) throws ServerInitializationException
    {
        CustomWebAuthenticationConfiguration customWebAuthConfig = config.getValue("security.custom-web-authentication",
                CustomWebAuthenticationConfiguration.class);

        // When disabled, m_customWebAuthenticator stays null; each public method checks m_enabled
        // before using it.
        if (customWebAuthConfig == null || !customWebAuthConfig.isEnabled())
        {
            s_log.debug("No Custom Web Authentication configuration found or the Custom Web Authentication method is disabled");
            m_enabled = false;
            m_customWebAuthenticator = null;
            return;
        }

        m_enabled = true;
        String authenticatorClass = customWebAuthConfig.getAuthenticatorClass();
        List<Option> initParams = customWebAuthConfig.getInitParameters();
        m_customWebAuthenticator = createCustomWebAuthenticator(authenticatorClass, initParams, connectorConfiguration);

        // Checked after init, so the provider list may depend on the init parameters; a list with
        // no providers stops server startup.
        if (CollectionUtil.isEmpty(m_customWebAuthenticator.getProviders()))
        {
            throw new ServerInitializationException(
                    "The " + CustomWebAuthenticator.class.getName() + " must list at least one provider");
        }
    }

    /**
     * Returns true if Custom Web Authentication is enabled.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Called when the client requests to be authenticated through Custom Web Authentication.
     * Returns an authentication context for the principal identified by the
     * {@link CustomWebAuthenticator}.
     * 
     * @param request the HTTP servlet request; never null
     * @param response the HTTP servlet response; never null
     * @throws RedirectionHttpException redirecting to the error page if the authentication fails
     */
    public InternalAuthContext authenticate(HttpServletRequest request, HttpServletResponse response) throws RedirectionHttpException
    {
        try
        {
            // The endpoint can still be called while the feature is off; the client is sent to the
            // server-error page instead of hitting a null authenticator.
            if (!m_enabled)
            {
                s_log.error("Call made to the /tortenex/auth/custom/authenticate endpoint although Custom Web Authentication is disabled");
                String errorPageUrl = WebAuthUtil.createErrorUrl(WebAuthErrorType.SERVER_ERROR, null, null);
                throw new RedirectionHttpException(HttpServletResponse.SC_FOUND, errorPageUrl);
            }

            WebAuthenticationContext authContext = new AuthenticationContextImpl(request, true);
            CustomWebAuthenticatorResult result = m_customWebAuthenticator.authenticateWeb(authContext);

            // The interface promises a non-null result, so null is treated as an implementation
            // error rather than a rejected login.
            if (result == null)
            {
                s_log.error("The Custom Web Authenticator returned null (this is an implementation error)");
                String errorPageUrl = WebAuthUtil.createErrorUrl(WebAuthErrorType.SERVER_ERROR, null, null);
                throw new RedirectionHttpException(HttpServletResponse.SC_FOUND, errorPageUrl);
            }

            // The target URL may be null; it is stored on the request for later redirect handling.
            request.setAttribute("tortenex.target-url", result.getTargetUrl());
            CustomAuthenticatorPrincipal principal = result.getPrincipal();
            return new CustomWebAuthSecurityContext.AuthContext(principal.getUsername(), principal.getDomainName(), principal.getDisplayName(),
                    principal.getEmailAddress());
        }
        catch (CustomWebAuthenticatorException e)
        {
            // Expected failures log at warn and keep the exception's provider name and target URL
            // for the error page; runtime failures below log at error and drop them.
            s_log.warn("The CustomWebAuthenticator threw a CustomWebAuthenticatorException", e);
            String providerName = e.getProviderName();
            String targetUrl = e.getTargetUrl();
            String errorPageUrl = WebAuthUtil.createErrorUrl(WebAuthErrorType.SERVER_ERROR, providerName, targetUrl);
            throw new RedirectionHttpException(HttpServletResponse.SC_FOUND, errorPageUrl);
        }
        catch (RuntimeException e)
        {
            s_log.error("The CustomWebAuthenticator threw a RuntimeException", e);
            String errorPageUrl = WebAuthUtil.createErrorUrl(WebAuthErrorType.SERVER_ERROR, null, null);
            throw new RedirectionHttpException(HttpServletResponse.SC_FOUND, errorPageUrl);
        }
    }

    /**
     * Retrieves an endpoint from Custom Authentication for the specified provider.
     * 
     * @param request the HTTP request; never null
     * @param providerName the name of the provider
     * @param returnUrl the URL to return to
     * @return an URL to the next step in the authentication process, or null if Custom Web
     *         Authentication is disabled
     * @throws WebAuthenticatorException if the endpoint cannot be obtained
     */
    public String getAuthenticationEndpoint(HttpServletRequest request, String providerName, String returnUrl) throws WebAuthenticatorException
    {
        if (!m_enabled)
        {
            return null;
        }

        try
        {
            // The map lives in the HTTP session, so the later authenticateWeb call in the same
            // session sees the same instance.
            Map<String, Object> context = getSessionContext(request);
            return m_customWebAuthenticator.getAuthenticationEndpoint(context, providerName, returnUrl);
        }
        catch (CustomAuthenticatorException e)
        {
            // Both checked and runtime failures from the authenticator are wrapped, so callers
            // handle a single exception type.
            throw new WebAuthenticatorException("An error occurred", e);
        }
        catch (RuntimeException e)
        {
            throw new WebAuthenticatorException("An unexpected error occurred", e);
        }
    }

    /**
     * Returns all available providers from the associated {@link CustomWebAuthenticator}, or an
     * empty list if Custom Web Authentication is disabled.
     * 
     * @return a list of {@link WebAuthProviderDescription} objects
     */
    public List<WebAuthProviderDescription> getProviders()
    {
        if (!m_enabled)
        {
            // Disabled yields an empty list, never null.
            return Collections.emptyList();
        }

        return m_customWebAuthenticator.getProviders();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> getSessionContext(HttpServletRequest request)
    {
        HttpSession session = request.getSession();
        // The attribute name is private to this class, and the only value written under it is the
        // HashMap created below.
        Map<String, Object> context = (Map<String, Object>) session.getAttribute(SESSION_ATTR_NAME_SESSION_CONTEXT);

        if (context == null)
        {
            context = new HashMap<>();
            session.setAttribute(SESSION_ATTR_NAME_SESSION_CONTEXT, context);
        }

        return context;
    }

    private static CustomWebAuthenticator createCustomWebAuthenticator(String customAuthenticatorClass, List<Option> initParams,
            ConnectorConfiguration connectorConfiguration) throws ServerInitializationException
    {
        s_log.debug("Creating a Custom Web Authenticator of class " + customAuthenticatorClass);

        try
        {
            Class<?> clazz = Class.forName(customAuthenticatorClass);
            Object instance = clazz.newInstance();

            // A class of the wrong type is rejected before init is called on it.
            if (!(instance instanceof CustomWebAuthenticator))
            {
                throw new ServerInitializationException("Could not create a Custom Web Authenticator: Class " + customAuthenticatorClass +
                        " does not implement the " + CustomWebAuthenticator.class.getName() + " interface");
            }

            CustomWebAuthenticator authenticator = (CustomWebAuthenticator) instance;
            CustomWebAuthenticatorInitContext initContext = createInitContext(initParams, connectorConfiguration);
            // A CustomAuthenticatorException from init aborts server startup through the catch
            // below.
            authenticator.init(initContext);
            return authenticator;
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
        {
            throw new ServerInitializationException("Could not instantiate a Custom Web Authenticator of class " + customAuthenticatorClass, e);
        }
        catch (CustomAuthenticatorException e)
        {
            throw new ServerInitializationException("Could not initialize the Custom Web Authenticator", e);
        }
    }

    private static CustomWebAuthenticatorInitContext createInitContext(List<Option> initParams, ConnectorConfiguration connectorConfiguration)
    {
        // The public address is joined directly to "tortenex/", so it must end with a slash;
        // address P yields P + "tortenex/auth/custom/authenticate", the endpoint named in
        // authenticate's error log.
        String returnEndpoint = new StringBuilder()
                .append(connectorConfiguration.getPublicAddress().toString())
                .append("tortenex/")
                .append("auth/custom/authenticate")
                .toString();
        // Encrypted parameter values are decrypted before the authenticator sees them.
        Map<String, String> parameters = SecurityUtils.decryptApiParameters(Option.toMap(initParams));
        return new CustomWebAuthenticatorInitContext(parameters, returnEndpoint);
    }
}
