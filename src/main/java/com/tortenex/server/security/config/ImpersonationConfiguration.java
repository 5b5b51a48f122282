/*
 * Holds impersonation settings bound from an impersonation XML element by JAXB field access: an
 * on/off switch, a TLS requirement, an allowed-hosts configuration, and whether a
 * post-authentication filter is used. Field initializers serve as defaults for elements the XML
 * omits.
 */
package com.tortenex.server.security.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impersonation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImpersonationConfiguration {

    @XmlElement(name = "enabled")
    private boolean m_enabled = false;

    @XmlElement(name = "require-tls")
    private boolean m_requireTLS = false;

    @XmlElement(name = "allowed-hosts-config")
    private AllowedHostsConfiguration m_allowedHostsConfig;

    @XmlElement(name = "use-post-authentication-filter")
    private Boolean m_usePostAuthenticationFilter = true;

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean getRequireTLS() {
        return m_requireTLS;
    }

    public void setRequireTLS(boolean requireTLS) {
        m_requireTLS = requireTLS;
    }

    public AllowedHostsConfiguration getAllowedHostsConfig() {
        // With no allowed-hosts element configured, each call returns a new empty configuration
        // that is not kept, so edits to it do not persist.
        return m_allowedHostsConfig != null ? m_allowedHostsConfig : new AllowedHostsConfiguration(); /* empty */
    }

    public void setAllowedHostsConfig(AllowedHostsConfiguration allowedHostsConfig) {
        m_allowedHostsConfig = allowedHostsConfig;
    }

    public void setUsePostAuthenticationFilter(boolean use) {
        m_usePostAuthenticationFilter = use;
    }

    public boolean usePostAuthenticationFilter() {
        return m_usePostAuthenticationFilter.booleanValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[enabled=");
        sb.append(m_enabled);
        sb.append(", requireTLS=");
        sb.append(m_requireTLS);
        sb.append(", allowedHostsConfig=");
        // Prints the stored field, so an absent allowed-hosts element shows as null even though
        // the getter supplies an empty object.
        sb.append(m_allowedHostsConfig);
        sb.append(", usePostAuthenticationFilter=");
        sb.append(m_usePostAuthenticationFilter);
        sb.append("]");
        return sb.toString();
    }
}
