/*
 * Decides, per request, whether to hand an HTTP request to an externally configured authentication
 * Filter or pass it straight down the chain. setConfigurationProperties and setRequestMatcher have
 * to run before init, because init reads the configuration and the request checks use the matcher.
 * init loads and initializes the filter by reflection and caches the flags that doFilter tests
 * later. If external auth is disabled or no filter class is configured, the delegate stays null
 * and every request skips it. destroy releases the delegate only when init created one.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.Option;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.security.config.AuthenticationFilterConfiguration;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * This class wraps custom Authentication filters (i.e., {@link Filter}s implementing external
 * authentication logic).
 */
public final class CustomAuthFilterWrapper extends AbstractFilter
{
    private static final Logger s_log = LogManager.getLogger(CustomAuthFilterWrapper.class.getName());

    private ConfigurationProperties m_configProps;
    private RequestMatcher m_requestMatcher;
    private Filter m_authFilter;
    /**
     * Set from the filter configuration; when true, requests from PROFESSIONAL clients bypass the
     * delegate.
     */
    private boolean m_skipAnalyst;
    private boolean m_anonymousAuthEnabled;
    /**
     * True only when the configured auth method is external auth and the external-auth
     * configuration declares web auth.
     */
    private boolean m_externalWebAuth;

    public CustomAuthFilterWrapper()
    {
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        // Every condition must hold for delegation. isAuthenticated is tested before
        // isAnonymousAndMayElevate, and the || short-circuits, so the latter only reads a security
        // context that exists. Example: an anonymous session requesting a protected resource that
        // disallows anonymous access is delegated.
        if (m_authFilter != null && isFrontEndRequest(request) && authenticationRequired(request) &&
                !isExternalWebPrimaryAndRequestForNonActionUrl(request) && !skipAnalystClient(request) &&
                (!isAuthenticated(request) || isAnonymousAndMayElevate(request)))
        {
            s_log.trace("Passing on request for " + request.getRequestURI() + " to Custom Authentication Filter");
            // The delegate receives the original chain, so it decides whether the request
            // continues down the chain.
            m_authFilter.doFilter(request, response, chain);
        }
        else
        {
            s_log.trace("Skipping Custom Authentication Filter for request for " + request.getRequestURI());
            chain.doFilter(request, response);
        }
    }

    /**
     * This method is internal to Tortenex Server.
     */
    @Override
    public void init() throws ServletException 
    {
        AuthenticationFilterConfiguration authFilterConfig = m_configProps.getValue("security.authentication-filter", AuthenticationFilterConfiguration.class);
        boolean externalAuthEnabled = m_configProps.getBoolean("security.external-auth.enabled", false);

        // Returning here leaves m_authFilter null, which makes the first test in doFilter false
        // for every request.
        if (!externalAuthEnabled)
        {
            s_log.debug("External authentication is not enabled");
            return;
        }
        
        if (authFilterConfig == null || StringUtil.isEmpty(authFilterConfig.getFilterClass()))
        {
            s_log.debug("No Authentication Filter has been configured");
            return;
        }

        String filterClass = authFilterConfig.getFilterClass();

        try
        {
            Class<?> clazz = Class.forName(filterClass);
            Object instance = clazz.newInstance();

            if (!(instance instanceof Filter))
            {
                String msg = "Cannot create the configured Authentication Filter: Class " + filterClass +
                        " does not implement the " + Filter.class.getName() + " interface";
                s_log.error(msg);
                throw new ServletException(msg);
            }

            m_authFilter = (Filter) instance;
            // The delegate sees this filter's name and servlet context, but only the init
            // parameters from the authentication-filter configuration.
            m_authFilter.init(new AuthFilterConfig(m_config, authFilterConfig.getInitParameters()));
            m_skipAnalyst = authFilterConfig.getSkipAnalyst();
            // These flags are read only after the delegate has initialized successfully; on any
            // earlier exit they keep their false defaults.
            m_anonymousAuthEnabled = m_configProps.getBoolean("security.anonymous-auth.enabled", false);
            ConfiguredAuthMethod authMethod = m_configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
            ExternalAuthConfiguration externalAuthConfig = m_configProps.getValue("security.external-auth", ExternalAuthConfiguration.class);
            // The external-auth configuration is dereferenced only when the auth method is
            // EXTERNAL_AUTH, because && short-circuits.
            m_externalWebAuth = authMethod == ConfiguredAuthMethod.EXTERNAL_AUTH &&
                    externalAuthConfig.getDeclaredAuthMethod() == ExternalAuthConfiguration.DeclaredAuthMethod.WEB_AUTH;
            s_log.debug("Successfully created the configured Authentication Filter of class " + filterClass);
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
        {
            // Failures here, and the ServletException for a class that is not a Filter, propagate
            // out of init, so a misconfigured class stops filter initialization instead of being
            // ignored.
            String msg = "Cannot create the configured Authentication Filter of class " + filterClass;
            s_log.error(msg, e);
            throw new ServletException(msg, e);
        }
    }

    @Override
    public void destroy()
    {
        if (m_authFilter != null)
        {
            m_authFilter.destroy();
        }
    }

    public void setConfigurationProperties(ConfigurationProperties configProps)
    {
        m_configProps = configProps;
    }

    public void setRequestMatcher(RequestMatcher requestMatcher)
    {
        m_requestMatcher = requestMatcher;
    }

    private boolean isFrontEndRequest(HttpServletRequest request)
    {
        boolean isFrontEndRequest = RequestContext.getCurrent().getServerConnector() == ServerConnector.FRONTEND;

        if (s_log.isTraceEnabled())
        {
            s_log.trace("The request is " + (isFrontEndRequest ? "" : "not ") + "a front-end request");
        }

        return isFrontEndRequest;
    }

    private boolean authenticationRequired(HttpServletRequest request)
    {
        SecurityConfig securityConfig = SecurityConfigUtil.getSecurityConfig(request, m_requestMatcher);

        // Both the global anonymous switch and the resource's own setting must allow anonymous
        // access before authentication is waived.
        if (m_anonymousAuthEnabled && securityConfig.getResourceProperties().isAnonymousAuthenticationAllowed())
        {
            s_log.trace("Authentication is not required, because the resource is open for anonymous access");
            return false;
        }

        // The standard form-login action URL is never routed to the delegate, even for a protected
        // resource.
        if (HttpUtils.isFormLoginActionUrl(request))
        {
            s_log.trace("Authentication is not possible through an authentication filter, because this is the standard login form handler URL");
            return false;
        }

        // A resource counts as protected exactly when the security config resolved for this
        // request has an auth constraint.
        boolean isProtectedResource = SecurityConfigUtil.getAuthConstraint(securityConfig) != null;

        if (s_log.isTraceEnabled())
        {
            s_log.trace("Authentication is " + (isProtectedResource ? "required for protected resource" : "not required for open resource"));
        }

        return isProtectedResource;
    }

    private boolean isAuthenticated(HttpServletRequest request)
    {
        // This calls getSession() without arguments, which per the Servlet API creates a session
        // if none exists.
        boolean isAuthenticated = SessionUtil.getSecurityContext(request.getSession()) != null;

        if (s_log.isTraceEnabled())
        {
            s_log.trace("The client is " + (isAuthenticated ? "" : "not ") + "authenticated");
        }

        return isAuthenticated;
    }

    private boolean skipAnalystClient(HttpServletRequest request)
    {
        if (!m_skipAnalyst)
        {
            s_log.trace("Skip analyst is disabled");
            return false;
        }

        // Reached only when skip-analyst is enabled; the client type of the current request
        // context decides.
        boolean isAnalystClient = RequestContext.getCurrent().getConnectedClient().getClientType() == ClientType.PROFESSIONAL;

        if (s_log.isTraceEnabled())
        {
            s_log.trace("Skip analyst is enabled and the client is " + (isAnalystClient ? "" : "not ") + "an analyst client");
        }

        return isAnalystClient;
    }

    private boolean isAnonymousAndMayElevate(HttpServletRequest request)
    {
        InternalSecurityContext securityContext = SessionUtil.getSecurityContext(request.getSession());
        SecurityConfig securityConfig = SecurityConfigUtil.getSecurityConfig(request, m_requestMatcher);

        // Sessions authenticated by any method other than ANONYMOUS never elevate, so an already
        // fully authenticated client skips the delegate.
        boolean isAnonymouslyAuthenticated = securityContext.getAuthMethod() == AuthMethod.ANONYMOUS;

        if (!isAnonymouslyAuthenticated)
        {
            s_log.trace("The client is not anonymously authenticated and may thus not elevate");
            return false;
        }

        // Elevation applies only where the resource forbids anonymous access; an anonymous client
        // requesting an anonymous-allowed resource is not sent to the delegate.
        boolean mayElevate = !securityConfig.getResourceProperties().isAnonymousAuthenticationAllowed();

        if (s_log.isTraceEnabled())
        {
            s_log.trace("The client is anonymously authenticated and may " + (mayElevate ? "" : "not ") +
                    "elevate privileges for the requested resource");
        }

        return mayElevate;
    }
    
    private boolean isExternalWebPrimaryAndRequestForNonActionUrl(HttpServletRequest request)
    {
        // When external web auth is primary, only the external-auth login action URL may reach the
        // delegate. Every other URL makes this true and skips it.
        return m_externalWebAuth && !HttpUtils.isExternalAuthLoginActionUrl(request);
    }

    /**
     * Adapts the configured option list to the FilterConfig interface expected by the delegate,
     * forwarding name and context to the wrapped config.
     */
    private static class AuthFilterConfig implements FilterConfig
    {
        private final FilterConfig m_filterConfig;
        private final HashMap<String, String> m_initParameters;

        AuthFilterConfig(FilterConfig filterConfig, List<Option> initParameters)
        {
            m_filterConfig = filterConfig;
            m_initParameters = new HashMap<>();

            // Options with duplicate keys collapse to one entry, and the last value in list order
            // wins.
            for (Option initParameter : initParameters)
            {
                m_initParameters.put(initParameter.getKey(), initParameter.getValue());
            }
        }

        @Override
        public String getFilterName()
        {
            return m_filterConfig.getFilterName();
        }

        @Override
        public String getInitParameter(String name)
        {
            // Returns null for a name that was never configured.
            return m_initParameters.get(name);
        }

        @Override
        public Enumeration<String> getInitParameterNames()
        {
            // Enumerates the map's key set, so names come out in HashMap order, not configuration
            // order.
            return Collections.enumeration(m_initParameters.keySet());
        }

        @Override
        public ServletContext getServletContext()
        {
            return m_filterConfig.getServletContext();
        }
    }
}
