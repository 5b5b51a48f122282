/*
 * Builds the application JAAS configuration from the security.jaas.jaas-configs property and
 * installs it as the JVM-wide Configuration. destroy has an effect only after init has created the
 * configuration, and it restores the system configuration that was captured during registration.
 */
package com.tortenex.server.jaas.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;

import java.util.ArrayList;
import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;

/**
 * The class constructs a JAAS configuration by reading settings from configuration properties.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class JaasInitializer {

    private static Logger s_log = LogManager.getLogger(JaasInitializer.class.getName());

    private final ConfigurationProperties m_configProps;
    private JAASConfiguration m_config;

    public JaasInitializer(ConfigurationProperties configProps) {
        m_configProps = configProps;
    }

    // Skips the reset when init never ran or failed before creating the configuration.
    void destroy() {
        if (m_config != null) {
            m_config.reset();
        }
    }

    public void init() throws ConfigurationException {
        s_log.debug("Retrieving the JAAS application configurations from the security.jaas configuration property");
        // Passing true expands system properties in option values as they are read.
        AppConfigurationsXmlAdapter adapter = new AppConfigurationsXmlAdapter(true);
        Class<AppConfigurationsXmlAdapter.AppConfigurations> type = AppConfigurationsXmlAdapter.AppConfigurations.class;
        HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs = m_configProps
                .getValue("security.jaas.jaas-configs", type, adapter);

        // The constructor copies the returned map, so the property source keeps no reference to
        // the live configuration.
        m_config = new JAASConfiguration(appConfigs);

        s_log.debug("Configuring JAAS");
        m_config.registerConfiguration();
    }
}
