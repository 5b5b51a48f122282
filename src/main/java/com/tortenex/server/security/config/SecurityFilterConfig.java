/*
 * Top-level model of the filter configuration: a global auth method, a login config, and the
 * security configs in the order they were added.
 */
package com.tortenex.server.security.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to model the security-filter.xml config.
 */
public class SecurityFilterConfig {

    private ConfiguredAuthMethod m_authMethod;

    private LoginConfig m_loginConfig;

    private final List<SecurityConfig> m_securityConfigs = new ArrayList<>();

    public ConfiguredAuthMethod getAuthMethod() {
        return m_authMethod;
    }

    public void setAuthMethod(ConfiguredAuthMethod authMethod) {
        this.m_authMethod = authMethod;
    }

    public LoginConfig getLoginConfig() {
        return m_loginConfig;
    }

    public void setLoginConfig(LoginConfig loginConfig) {
        this.m_loginConfig = loginConfig;
    }

    public List<SecurityConfig> getSecurityConfigs() {
        // Returns the live list, so callers can add to it directly as well as through
        // addSecurityConfig.
        return m_securityConfigs;
    }

    public void addSecurityConfig(SecurityConfig securityConfig) {
        m_securityConfigs.add(securityConfig);
    }

    void validate() throws ConfigurationException {
        // Only the security configs are validated; the auth method and login config are not
        // checked.
        for (SecurityConfig config : m_securityConfigs) {
            config.validate();
        }
    }
}
