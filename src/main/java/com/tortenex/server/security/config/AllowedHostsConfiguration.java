package com.tortenex.server.security.config;

import com.tortenex.server.util.CollectionUtil;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration of allowed host addresses.
 */
@XmlRootElement(name = "allowed-hosts-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class AllowedHostsConfiguration {

    @XmlElementWrapper(name = "allowed-hosts")
    @XmlElement(name = "allowed-host")
    private Set<String> m_allowedHosts;

    @XmlElementWrapper(name = "allowed-ip-regexps")
    @XmlElement(name = "allowed-ip-regexp")
    private Set<String> m_allowedIpRegexps;


    /**
     * Both sets start out empty, and the setters always replace them with new sets, so neither
     * setter leaves a field null.
     */
    public AllowedHostsConfiguration() {
        m_allowedHosts = new HashSet<String>();
        m_allowedIpRegexps = new HashSet<String>();
    }


    /**
     * This returns the live set, so a caller's changes modify this configuration directly.
     */
    public Set<String> getAllowedHosts() {
        return m_allowedHosts;
    }

    /**
     * Copying means later changes to the caller's set do not reach this configuration. Passing
     * null leaves the set empty.
     */
    public void setAllowedHosts(Set<String> allowedHosts) {
        /*
         * Explicitly create a new Set before adding to it, to avoid situations where an unmodifiable
         * Set is passed.
         */
        m_allowedHosts = new HashSet<String>();
        if (allowedHosts != null) {
            m_allowedHosts.addAll(allowedHosts);
        }
    }

    public Set<String> getAllowedIpRegexps() {
        return m_allowedIpRegexps;
    }

    /**
     * This has the same copy semantics as setAllowedHosts: null gives an empty set.
     */
    public void setAllowedIpRegexps(Set<String> allowedIpRegexps) {
        /*
         * Explicitly create a new Set before adding to it, to avoid situations where an unmodifiable
         * Set is passed.
         */
        m_allowedIpRegexps = new HashSet<String>();
        if (allowedIpRegexps != null) {
            m_allowedIpRegexps.addAll(allowedIpRegexps);
        }
    }


    @Override
    public String toString() {
        return "AllowedHostsConfiguration[allowedHosts=" + CollectionUtil.toString(m_allowedHosts)
                + ", allowedIpRegexps=" + CollectionUtil.toString(m_allowedIpRegexps) + "]";
    }
}
