/*
 * Holds the settings of a servlet authentication filter: its class name, its init parameters as
 * Option elements, and whether to skip the analyst. With field access JAXB writes the fields
 * directly, so the setters' handling of null and empty values applies only to values set in code.
 */
package com.tortenex.server.security.config;

import com.tortenex.server.config.Option;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the servlet filter for pre-authentication and possibly pre-authorization.
 */
@XmlRootElement(name = "authentication-filter")
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationFilterConfiguration {

    @XmlElement(name = "filter-class")
    private String m_filterClass;

    @XmlElementWrapper(name = "init-parameters")
    @XmlElement(name = "parameter")
    private List<Option> m_initParameters = new ArrayList<Option>();

    @XmlElement(name = "skip-analyst")
    private Boolean m_skipAnalyst;


    public String getFilterClass() {
        return m_filterClass;
    }

    public void setFilterClass(String filterClass) {
        // Input that StringUtil.isEmpty reports as empty is stored as an empty string instead.
        if (StringUtil.isEmpty(filterClass)) {
            m_filterClass = "";
        } else {
            m_filterClass = filterClass;
        }
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this configuration.
     */
    public List<Option> getInitParameters() {
        return m_initParameters;
    }

    public void setInitParameters(List<Option> initParameters) {
        /*
         * Explicitly create a new List before adding to it, to avoid situations where an
         * unmodifiable List is passed.
         */
        m_initParameters = new ArrayList<Option>();
        // A null argument leaves the parameters as an empty list.
        if (initParameters != null) {
            m_initParameters.addAll(initParameters);
        }
    }

    public void setSkipAnalyst(boolean skipAnalyst) {
        m_skipAnalyst = skipAnalyst;
    }

    public boolean getSkipAnalyst() {
        // The field stays null when no skip-analyst element was read and the setter was never
        // called; that case reads as false instead of failing on unboxing.
        return m_skipAnalyst != null ? m_skipAnalyst : false;
    }
}
