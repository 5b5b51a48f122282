package com.tortenex.server.security.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration of authentication constraints.
 */
public class AuthConstraint {

    private String m_description;
    private List<String> m_roleNames;


    public AuthConstraint() {
        m_roleNames = new ArrayList<String>();
    }


    /**
     * Validates the configuration and throws an exception if unsupported values are discovered.
     */
    void validate() throws ConfigurationException {
        // No requirements for now.
    }


    public void setDescription(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    public void addRoleName(String roleName) {
        // The name is stored trimmed. A null roleName throws NullPointerException.
        m_roleNames.add(roleName.trim());
    }

    public List<String> getRoleNames() {
        // This is a read-only view, so it also shows names added later through addRoleName.
        return Collections.unmodifiableList(m_roleNames);
    }
}
