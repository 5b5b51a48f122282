/*
 * Groups one security configuration entry: an id, a security constraint, an optional welcome-file
 * list, resource properties and an auth method. validate checks the required parts and calls the
 * validate method of each nested part present, stopping at the first ConfigurationException.
 */
package com.tortenex.server.security.config;

public class SecurityConfig {

    private String m_id;

    private SecurityConstraint m_securityConstraint;

    private WelcomeFileList m_welcomeFileList;

    private ResourceProperties m_resourceProperties;

    private ConfiguredAuthMethod m_authMethod;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }
    
    public SecurityConstraint getSecurityConstraint() {
        return m_securityConstraint;
    }

    public void setSecurityConstraint(SecurityConstraint securityConstraint) {
        this.m_securityConstraint = securityConstraint;
    }

    public WelcomeFileList getWelcomeFileList() {
        return m_welcomeFileList;
    }

    public void setWelcomeFileList(WelcomeFileList welcomeFileList) {
        this.m_welcomeFileList = welcomeFileList;
    }

    public ConfiguredAuthMethod getAuthMethod() {
        return m_authMethod;
    }

    public void setAuthMethod(ConfiguredAuthMethod authMethod) {
        this.m_authMethod = authMethod;
    }

    public ResourceProperties getResourceProperties() {
        return m_resourceProperties;
    }

    public void setResourceProperties(ResourceProperties resourceProperties) {
        this.m_resourceProperties = resourceProperties;
    }

    public void validate() throws ConfigurationException {
        // Order matters: a missing constraint is reported before any other problem, and the
        // constraint's own checks run before the welcome list and resource properties are looked
        // at.
        if (m_securityConstraint == null) {
            throw new ConfigurationException("Missing security-constraint in security-config");
        }
        m_securityConstraint.validate();
        
        // The welcome-file list is optional, while resource properties are required; the auth
        // method is not checked here.
        if (m_welcomeFileList != null) {
            m_welcomeFileList.validate();
        }
        if (m_resourceProperties == null) {
            throw new ConfigurationException("Missing resource-properties in security-config");
        }
        m_resourceProperties.validate();
    }

    @Override
    public String toString() {
        // Shows only the id, so two configs with a null id print alike.
        return "SecurityConfig" + "[" + m_id + "]";
    }
}
