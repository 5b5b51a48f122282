/*
 * Lists the kinds of source from which external authentication takes the user identity, bound to
 * XML names such as "header" or "auth-filter".
 */
package com.tortenex.server.security;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "source-type")
public enum ExternalAuthSourceType
{
    @XmlEnumValue("attribute")
    ATTRIBUTE,

    @XmlEnumValue("header")
    HEADER,

    @XmlEnumValue("cookie")
    COOKIE,
    
    @XmlEnumValue("custom-authenticator")
    CUSTOM_AUTHENTICATOR,
    
    @XmlEnumValue("auth-filter")
    AUTHENTICATION_FILTER;
    
    @Override
    public String toString() {
        // Lower-cases the constant name, e.g. AUTHENTICATION_FILTER gives "authentication_filter",
        // which differs from its XML value.
        return name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Upper-cases and looks up the constant, so parse inverts toString, while "auth-filter" makes
     * valueOf throw IllegalArgumentException.
     */
    public static ExternalAuthSourceType parse(String name) {
        return ExternalAuthSourceType.valueOf(name.toUpperCase(Locale.ENGLISH));
    }

}
