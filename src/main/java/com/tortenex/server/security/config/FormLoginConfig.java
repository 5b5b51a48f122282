package com.tortenex.server.security.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Defines the behavior of a form based authentication method.
 */
@XmlRootElement(name = "form-login-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class FormLoginConfig {

    /**
     * Both page paths stay null when their elements are absent from form-login-config. Callers
     * need to handle null.
     */
    @XmlElement(name = "form-login-page")
    private String m_formLoginPage;

    @XmlElement(name = "form-error-page")
    private String m_formErrorPage;

    /**
     * Gets the path to the external form page where the user enters the login data.
     */
    public String getFormLoginPage() {
        return m_formLoginPage;
    }

    /**
     * Gets the path to the error page that should be sent to the user in case of authentication error.
     */
    public String getFormErrorPage() {
        return m_formErrorPage;
    }

    /**
     * These setters allow the paths to be set outside XML binding, for example in code that builds
     * the configuration.
     */
    public void setFormLoginPage(String formLoginPage) {
        this.m_formLoginPage = formLoginPage;
    }

    public void setFormErrorPage(String formErrorPage) {
        this.m_formErrorPage = formErrorPage;
    }
}
