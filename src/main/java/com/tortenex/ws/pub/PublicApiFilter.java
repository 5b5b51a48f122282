/*
 * Blocks the public web service endpoints unless a configuration flag turns them on. init reads
 * the boolean property once and caches it in m_enabled, so setConfigurationProperties must be
 * called before init, and the property is not read again afterwards. doFilter then either passes
 * the request down the chain or answers 403 Forbidden without calling the chain.
 */
package com.tortenex.ws.pub;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.AbstractFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * This filter rejects all requests if the public WS API is disabled.
 * 
 */
public class PublicApiFilter extends AbstractFilter {

    private static final Logger s_log;

    static {
        s_log = LogManager.getLogger(PublicApiFilter.class.getName());
    }

    public static final String PUBLIC_API_WEB_SERVICES_CONFIG_PROPERTY = "public-api.web-services.enabled";

    private ConfigurationProperties m_config;

    private boolean m_enabled;

    public void setConfigurationProperties(final ConfigurationProperties config) {
        m_config = config;
    }

    @Override
    protected void init() throws ServletException {
        try {
            // A missing property falls back to false, so the API stays off unless it is explicitly
            // enabled; a ConfigurationException aborts filter initialization as a
            // ServletException.
            m_enabled = m_config.getBoolean(PUBLIC_API_WEB_SERVICES_CONFIG_PROPERTY, Boolean.FALSE);

            s_log.debug("Public WS API enabled: " + m_enabled);
        } catch (final ConfigurationException e) {
            throw new ServletException("Unable to initialize the Public API filter", e);
        }
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response,
            final FilterChain chain) throws IOException, ServletException {

        if (m_enabled) {
            chain.doFilter(request, response);
        } else {
            denyAccess(response);
        }
    }

    /**
     * An IOException from sendError is only logged, and the request is still not passed on.
     */
    private static void denyAccess(final HttpServletResponse response) {
        try {
            s_log.debug("The public WS API is disabled, denying access");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (final IOException e) {
            s_log.warn("Error sending response with status code " + HttpServletResponse.SC_FORBIDDEN, e);
        }
    }

}
