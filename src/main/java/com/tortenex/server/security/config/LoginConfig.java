/*
 * Holds login settings bound from a login-config XML element: an authentication error page, a
 * realm name and an optional nested form-login configuration, each null when its element is
 * absent.
 */
package com.tortenex.server.security.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "login-config")
@XmlAccessorType(XmlAccessType.FIELD)
public final class LoginConfig {

    @XmlElement(name = "auth-error-page")
    private String m_authErrorPage;

    @XmlElement(name = "realm-name")
    private String m_realmName;

    @XmlElement(name = "form-login-config")
    private FormLoginConfig m_formLoginConfig;

    public String getAuthErrorPage() {
        return m_authErrorPage;
    }

    public String getRealmName() {
        return m_realmName;
    }

    public void setRealmName(String realmName) {
        this.m_realmName = realmName;
    }

    public FormLoginConfig getFormLoginConfig() {
        return m_formLoginConfig;
    }

    public void setFormLoginConfig(FormLoginConfig formLoginConfig) {
        this.m_formLoginConfig = formLoginConfig;
    }
}
