/*
 * Holds NTLM-related settings bound from an ntlm XML element by JAXB field access: DNS domain and
 * servers, a service account, an AD site, a cache lifetime, a connection-id header name, trust
 * cache values, a log level and a map of extra properties. String fields start as empty strings
 * and the other fields carry initializers, so elements the XML omits keep those defaults. toString
 * renders every field but prints a fixed mask in place of the password.
 */
package com.tortenex.server.security.config;

import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "ntlm")
@XmlAccessorType(XmlAccessType.FIELD)
public final class JespaConfiguration {

    /**
     * Named log levels for m_logLevel, ordered from 0 to 4; the setter does not check that a value
     * lies in this range.
     */
    public static final int LOG_LEVEL_NOTHING = 0;
    public static final int LOG_LEVEL_CRITICAL = 1;
    public static final int LOG_LEVEL_BASIC_INFO = 2;
    public static final int LOG_LEVEL_ALMOST_EVERYTHING = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    public static final int CANONICAL_FORM_USERNAME = 2;
    public static final int CANONICAL_FORM_NETBIOS = 3;
    public static final int CANONICAL_FORM_PRINCIPAL = 4;

    @XmlElement(name = "dns-domain")
    private String m_dnsDomain = "";

    @XmlElement(name = "service-account-name")
    private String m_serviceAccountName = "";

    @XmlElement(name = "service-account-password")
    @XmlJavaTypeAdapter(CredentialTransformXmlAdapter.class)
    private String m_serviceAccountPassword = "";

    @XmlElement(name = "dns-servers")
    private String m_dnsServers = "";

    @XmlElement(name = "resolve-dns-domain")
    private boolean m_resolveDnsDomain = true;

    @XmlElement(name = "ad-site")
    private String m_adSite = "";

    @XmlElement(name = "dns-cache-ttl")
    private int m_dnsCacheTTL = 5000;

    @XmlElement(name = "connection-id-header-name")
    private String m_connectionIdHeaderName = "";

    @XmlElement(name = "domain-trust-cache-values")
    private String m_domainTrustCacheValues = "";

    @XmlElement(name = "log-level")
    private int m_logLevel = LOG_LEVEL_CRITICAL;

    @XmlElementWrapper(name = "jespa-properties")
    @XmlElement(name = "property")
    private HashMap<String, String> m_jespaProperties = new HashMap<String, String>();

    public String getDnsDomain() {
        return m_dnsDomain;
    }

    public void setDnsDomain(String dnsDomain) {
        m_dnsDomain = dnsDomain;
    }

    public String getServiceAccountName() {
        return m_serviceAccountName;
    }

    public void setServiceAccountName(String serviceAccountName) {
        m_serviceAccountName = serviceAccountName;
    }

    public String getServiceAccountPassword() {
        return m_serviceAccountPassword;
    }

    public void setServiceAccountPassword(String serviceAccountPassword) {
        m_serviceAccountPassword = serviceAccountPassword;
    }

    public String getDnsServers() {
        return m_dnsServers;
    }

    public void setDnsServers(String dnsServers) {
        m_dnsServers = dnsServers;
    }

    public boolean getResolveDnsDomain() {
        return m_resolveDnsDomain;
    }

    public void setResolveDnsDomain(boolean resolveDnsDomain) {
        m_resolveDnsDomain = resolveDnsDomain;
    }

    public String getAdSite() {
        return m_adSite;
    }

    public void setAdSite(String adSite) {
        m_adSite = adSite;
    }

    public int getDnsCacheTTL() {
        return m_dnsCacheTTL;
    }

    public void setDnsCacheTTL(int dnsCacheTTL) {
        m_dnsCacheTTL = dnsCacheTTL;
    }

    public String getConnectionIdHeaderName() {
        return m_connectionIdHeaderName;
    }

    public void setConnectionIdHeaderName(String connectionIdHeaderName) {
        m_connectionIdHeaderName = connectionIdHeaderName;
    }

    public String getDomainTrustCaheValues() {
        return m_domainTrustCacheValues;
    }

    public void setDomainTrustCacheValues(String domainTrustCacheValues) {
        m_domainTrustCacheValues = domainTrustCacheValues;
    }

    public int getLogLevel() {
        return m_logLevel;
    }

    public void setLogLevel(int logLevel) {
        m_logLevel = logLevel;
    }

    public HashMap<String, String> getJespaProperties() {
        return m_jespaProperties;
    }

    public void setJespaProperties(HashMap<String, String> jespaProperties) {
        m_jespaProperties = jespaProperties;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[dnsDomain=");
        quoteAndAppend(sb, m_dnsDomain);
        sb.append(", serviceAccountName=");
        quoteAndAppend(sb, m_serviceAccountName);
        sb.append(", serviceAccountPassword=");
        // The mask is written whatever the stored value is, so the password itself never appears
        // in this string.
        sb.append("*****");
        sb.append(", dnsServers=");
        quoteAndAppend(sb, m_dnsServers);
        sb.append(", resolveDnsDomain=");
        sb.append(m_resolveDnsDomain);
        sb.append(", adSite=");
        quoteAndAppend(sb, m_adSite);
        sb.append(", dnsCacheTTL=");
        sb.append(m_dnsCacheTTL);
        sb.append(", connectionIdHeaderName=");
        quoteAndAppend(sb, m_connectionIdHeaderName);
        sb.append(", domainTrustCacheValues=");
        quoteAndAppend(sb, m_domainTrustCacheValues);
        sb.append(", logLevel=");
        sb.append(m_logLevel);
        sb.append(", jespaProperties=");
        sb.append(CollectionUtil.toString(m_jespaProperties));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Wraps a non-empty value in single quotes, for example a dnsDomain of corp prints as 'corp';
     * any value StringUtil.isEmpty rejects is written as the word null instead.
     */
    private void quoteAndAppend(StringBuilder sb, String s) {
        if (!StringUtil.isEmpty(s)) {
            sb.append("'");
            sb.append(s);
            sb.append("'");
        } else {
            sb.append("null");
        }
    }
}
