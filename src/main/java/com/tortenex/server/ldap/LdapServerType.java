package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The LDAP server types from which a Tortenex user is authenticated.
 */
@XmlType(namespace = "http://product.example/ws/2008/11/login.xsd")
public enum LdapServerType {

    /**
     * A Microsoft Windows Active Directory server.
     */
    @XmlEnumValue("ActiveDirectory")
    ACTIVE_DIRECTORY("Microsoft Active Directory"),

    /**
     * A Sun ONE Directory server.
     */
    @XmlEnumValue("SunOne")
    SUN_ONE("Sun ONE Directory Server"),

    /**
     * A Sun Java System Directory server.
     */
    @XmlEnumValue("SunJavaSystem")
    SUN_JAVA_SYSTEM("Sun Java System Directory Server"),

    /**
     * A custom LDAP server.
     */
    @XmlEnumValue("Custom")
    CUSTOM("Custom LDAP Server");

    private final String m_displayName;

    private LdapServerType(final String displayName) {
        m_displayName = displayName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * Parses the given value as a technical name for a LDAP server type.
     * 
     * @param technicalName a technical name for a type of LDAP server.
     * @return an LDAP server type represented by the given string.
     */
    public static LdapServerType parse(final String technicalName) {
        // Matching is case-insensitive and accepts several aliases per type. A null name matches
        // nothing and ends in the exception below.
        if ("activeDirectory".equalsIgnoreCase(technicalName)
                || "ad".equalsIgnoreCase(technicalName)) {
            return ACTIVE_DIRECTORY;
        }
        if ("netscape".equalsIgnoreCase(technicalName)
                || "iPlanet".equalsIgnoreCase(technicalName)
                || "sunOne".equalsIgnoreCase(technicalName)
                || "sunOneDirectoryServer".equalsIgnoreCase(technicalName)) {
            return SUN_ONE;
        }
        if ("sunJavaSystem".equalsIgnoreCase(technicalName)
                || "sunJavaSystemDirectoryServer".equalsIgnoreCase(technicalName)
                || "sun".equalsIgnoreCase(technicalName)) {
            return SUN_JAVA_SYSTEM;
        }
        if ("custom".equalsIgnoreCase(technicalName)) {
            return CUSTOM;
        }
        // Unknown and null names both throw, so callers never receive a null type.
        throw new IllegalArgumentException("Invalid LDAP server type: " + technicalName);
    }

    @Override
    public String toString() {
        return m_displayName;
    }
}
