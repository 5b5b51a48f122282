/*
 * Loads the filter configuration from a fixed web-application resource, parses it with
 * ConfigurationParser using the supplied configuration properties, validates the result and
 * returns it. Spring must call setServletContext before createSecurityFilterConfiguration, since
 * the resource is read through that context.
 */
package com.tortenex.server.security.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;

import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

public class SecurityFilterConfigFactory implements ServletContextAware {

    private static final String CONFIG_FILE_NAME = "/WEB-INF/security-filter.xml";

    private static final Logger s_log = LogManager.getLogger(SecurityFilterConfigFactory.class.getName());

    private ServletContext m_servletContext;

    private ConfigurationProperties m_configProps;

    public SecurityFilterConfigFactory(ConfigurationProperties configProps) {
        this.m_configProps = configProps;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.m_servletContext = servletContext;
    }

    /**
     * Parses security-filter.xml and creates SecurityFilterConfig.
     *
     * @return the SecurityFilterConfig
     */
    public SecurityFilterConfig createSecurityFilterConfiguration() throws ServerInitializationException {

        s_log.debug("Creating the SecurityFilterConfig");
        ConfigurationParser parser = new ConfigurationParser();
        try {
            // ServletContext.getResourceAsStream returns null when the resource does not exist;
            // that value is handed to the parser unchanged.
            InputStream is = m_servletContext.getResourceAsStream(CONFIG_FILE_NAME);

            SecurityFilterConfig filterConfig = parser.parse(m_configProps, is);
            // Validation runs before returning, so a caller never receives a config that failed
            // these checks.
            filterConfig.validate();

            return filterConfig;
        } catch (ConfigurationException e) {
            String msg = "Error parsing SecurityFilter configuration file";
            s_log.error(msg, e);
            throw new ServerInitializationException(msg, e);
        }
    }
}
