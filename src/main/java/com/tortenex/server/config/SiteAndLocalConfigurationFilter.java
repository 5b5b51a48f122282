/*
 * Selects JDOM elements with a given name whose optional site and local attributes agree with one
 * site name and one server alias. ElementFilter does the element-name matching. This class adds
 * only the attribute checks, and it includes both fields in equals and hashCode.
 */
package com.tortenex.server.config;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class SiteAndLocalConfigurationFilter extends ElementFilter {
    private final String m_siteName;
    private final String m_serverAlias;

    public SiteAndLocalConfigurationFilter(
            String propertyName,
            String siteName,
            String serverAlias) {
        super(propertyName);
        m_siteName = siteName;
        m_serverAlias = serverAlias;
    }

    @Override
    public boolean matches(Object obj) {
        // The superclass test runs first, so obj is known to be an Element with the wanted name
        // before the cast below.
        if (!super.matches(obj)) {
            return false;
        }

        Element e = (Element)obj;

        String siteAttribute = e.getAttributeValue("site");
        String localAttribute = e.getAttributeValue("local");

        // Rejects when either attribute is present and differs. An element with neither
        // attribute always matches.
        if ((siteAttribute != null && !siteAttribute.equals(m_siteName)) || (localAttribute != null && !localAttribute.equals(m_serverAlias))) {
            // Example: site="east" with no local attribute passes a filter for site "east", while
            // local="nodeA" fails a filter whose alias is "nodeB".
            return false;
        }

        return true;
    }

    /**
     * Combines the superclass hash with both fields, a null field counting as 0, which matches the
     * fields compared in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((m_serverAlias == null) ? 0 : m_serverAlias.hashCode());
        result = prime * result + ((m_siteName == null) ? 0 : m_siteName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SiteAndLocalConfigurationFilter other = (SiteAndLocalConfigurationFilter)obj;
        if (m_serverAlias == null) {
            if (other.m_serverAlias != null) {
                return false;
            }
        } else if (!m_serverAlias.equals(other.m_serverAlias)) {
            return false;
        }
        if (m_siteName == null) {
            if (other.m_siteName != null) {
                return false;
            }
        } else if (!m_siteName.equals(other.m_siteName)) {
            return false;
        }
        return true;
    }

}
