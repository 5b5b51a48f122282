/*
 * Selects JDOM elements of a given name whose site attribute, when present, equals one configured
 * site name; elements without the attribute always pass. equals and hashCode cover the site name
 * on top of the superclass state.
 */
package com.tortenex.server.config;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

public class SiteConfigurationFilter extends ElementFilter {
    private final String m_siteName;

    public SiteConfigurationFilter(String propertyName, String siteName) {
        super(propertyName);
        m_siteName = siteName;
    }

    @Override
    public boolean matches(Object obj) {
        if (!super.matches(obj)) {
            return false;
        }

        Element e = (Element)obj;

        String siteAttribute = e.getAttributeValue("site");

        // Example with site name "east": site="west" is rejected, while site="east" or no site
        // attribute at all is accepted.
        if (siteAttribute != null && !m_siteName.equals(siteAttribute)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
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
        SiteConfigurationFilter other = (SiteConfigurationFilter)obj;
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
