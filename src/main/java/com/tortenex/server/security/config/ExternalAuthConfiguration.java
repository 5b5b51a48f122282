/*
 * Holds settings, bound from an external-auth XML element by JAXB field access, that say whether
 * authentication is delegated to an external source. They also set which declared method it
 * reports, where the user name comes from and how it is shaped, and which hosts and transport
 * rules apply. JAXB builds the object with its no-arg constructor and then writes the annotated
 * fields, so field initializers act as defaults for elements the XML leaves out. The nested
 * DeclaredAuthMethod enum maps the XML text of the declared method to constants and parses the
 * same text, plus some aliases, from plain strings.
 */
package com.tortenex.server.security.config;

import com.tortenex.server.config.Option;
import com.tortenex.server.security.ExternalAuthSourceType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "external-auth")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ExternalAuthConfiguration {

    @XmlElement(name = "enabled")
    private boolean m_enabled;

    @XmlElement(name = "declared-auth-method")
    private DeclaredAuthMethod m_declaredAuthMethod = DeclaredAuthMethod.NTLM_AUTH;

    @XmlElement(name = "source-type")
    private ExternalAuthSourceType m_sourceType;

    @XmlElement(name = "source-name")
    private String m_sourceName;

    @XmlElement(name = "expression")
    private String m_expression;

    @XmlElement(name = "downcase")
    private boolean m_downcaseEnabled;

    @XmlElement(name = "require-tls")
    private boolean m_requireTLS;

    @XmlElement(name = "allowed-hosts-config")
    private AllowedHostsConfiguration m_allowedHostsConfig;

    @XmlElementWrapper(name = "custom-authenticator-init-parameters")
    @XmlElement(name = "parameter")
    private List<Option> m_customAuthenticatorInitParameters = new ArrayList<Option>();

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public DeclaredAuthMethod getDeclaredAuthMethod() {
        return m_declaredAuthMethod;
    }

    public void setDeclaredAuthMethod(DeclaredAuthMethod declaredAuthMethod) {
        m_declaredAuthMethod = declaredAuthMethod;
    }

    public String getSourceName() {
        return m_sourceName;
    }

    public void setSourceName(String sourceName) {
        m_sourceName = sourceName;
    }

    public String getExpression() {
        return m_expression;
    }

    public void setExpression(String expression) {
        m_expression = expression;
    }

    public boolean getDowncaseEnabled() {
        return m_downcaseEnabled;
    }

    public void setDowncaseEnabled(boolean downcaseEnabled) {
        m_downcaseEnabled = downcaseEnabled;
    }

    public AllowedHostsConfiguration getAllowedHostsConfig() {
        // A missing allowed-hosts element yields a new empty configuration on each call; it is not
        // stored, so changes made to the returned object are lost unless passed back through the
        // setter.
        return m_allowedHostsConfig != null ? m_allowedHostsConfig : new AllowedHostsConfiguration(); /* empty */
    }

    public void setAllowedHostsConfig(AllowedHostsConfiguration allowedHostsConfig) {
        m_allowedHostsConfig = allowedHostsConfig;
    }

    public ExternalAuthSourceType getSourceType() {
        return m_sourceType;
    }

    public void setSourceType(ExternalAuthSourceType sourceType) {
        m_sourceType = sourceType;
    }

    public boolean getRequireTLS() {
        return m_requireTLS;
    }

    public void setRequireTLS(boolean requireTLS) {
        m_requireTLS = requireTLS;
    }

    public List<Option> getCustomAuthenticatorInitParameters() {
        // Returns the live list, so callers adding to it change this configuration.
        return m_customAuthenticatorInitParameters;
    }

    public void setCustomAuthenticatorInitParameters(List<Option> initParameters) {
        // Copies into a fresh list so later changes to the caller's list do not reach this object;
        // a null argument leaves an empty list rather than null.
        m_customAuthenticatorInitParameters = new ArrayList<Option>();

        if (initParameters != null) {
            m_customAuthenticatorInitParameters.addAll(initParameters);
        }
    }

    @Override
    public String toString() {
        // Prints the raw allowed-hosts field, so an absent element shows as null here although the
        // getter returns an empty object; the init parameters are not printed.
        return "ExternalAuthConfiguration" + "[enabled=" + m_enabled + ", declaredAuthMethod=" + m_declaredAuthMethod + ", sourceType=" + m_sourceType
                            + ", sourceName=" + m_sourceName + ", expression=" + m_expression + ", downcaseEnabled=" + m_downcaseEnabled + ", requireTLS="
                            + m_requireTLS + ", allowedHostsConfig=" + m_allowedHostsConfig + "]";
    }

    public static enum DeclaredAuthMethod {
        @XmlEnumValue("CLIENT_CERT")
        CLIENT_CERT_AUTH,

        @XmlEnumValue("NTLM")
        NTLM_AUTH,

        @XmlEnumValue("KERBEROS")
        KERBEROS_AUTH,

        @XmlEnumValue("WEB")
        WEB_AUTH;

        @Override
        public String toString() {
            // Each case returns the same text as the constant's XmlEnumValue; the default branch
            // is reached only if a constant is added without a matching case.
            switch (this) {
                case CLIENT_CERT_AUTH:
                    return "CLIENT_CERT";
                case NTLM_AUTH:
                    return "NTLM";
                case KERBEROS_AUTH:
                    return "KERBEROS";
                case WEB_AUTH:
                    return "WEB";
                default:
                    throw new RuntimeException("Internal error: unexpected enum value: " + this);
            }
        }

        public static DeclaredAuthMethod parse(String authMethod) throws IllegalArgumentException {
            // All comparisons ignore case: CLIENT_CERT, client-cert and ssl all give
            // CLIENT_CERT_AUTH, and kerberos matches KERBEROS_AUTH through toString. A null
            // argument matches nothing, since equalsIgnoreCase returns false for null, and ends in
            // the IllegalArgumentException below.
            if (CLIENT_CERT_AUTH.toString().equalsIgnoreCase(authMethod) || "CLIENT-CERT".equalsIgnoreCase(authMethod) || "SSL".equalsIgnoreCase(authMethod)) {
                return CLIENT_CERT_AUTH;
            } else if (NTLM_AUTH.toString().equalsIgnoreCase(authMethod)) {
                return NTLM_AUTH;
            } else if (KERBEROS_AUTH.toString().equalsIgnoreCase(authMethod)) {
                return KERBEROS_AUTH;
            } else if (WEB_AUTH.toString().equalsIgnoreCase(authMethod)) {
                return WEB_AUTH;
            } else {
                throw new IllegalArgumentException("Invalid auth-method value: " + authMethod);
            }
        }
    }
}
