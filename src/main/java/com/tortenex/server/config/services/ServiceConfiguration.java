/*
 * Holds the summary fields of one stored service configuration as an immutable value. The
 * modification date is copied on the way in and on the way out, so neither the caller's Date nor a
 * returned one can change the stored time.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.util.Guid;

import java.util.Date;

public class ServiceConfiguration {

    private final Guid m_id;
    private final String m_name;
    private final String m_capability;
    private final String m_packageVersion;
    private final boolean m_isDefault;
    private final Date m_modificationDate;
    /**
     * Boxed, so a configuration may carry no version.
     */
    private final Integer m_configVersion;

    public ServiceConfiguration(Guid id, String name, String capability, String packageVersion, boolean isDefault, Date modificationDate, Integer configVersion) {
        m_id = id;
        m_name = name;
        m_capability = capability;
        m_packageVersion = packageVersion;
        m_isDefault = isDefault;
        // Copying the date detaches the object from the caller's Date; a null modificationDate
        // throws NullPointerException here.
        m_modificationDate = new Date(modificationDate.getTime());
        m_configVersion = configVersion;
    }

    public Guid getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getCapability() {
        return m_capability;
    }

    public String getPackageVersion() {
        return m_packageVersion;
    }

    public boolean isDefault() {
        return m_isDefault;
    }

    /**
     * @return the last modification date/time of the configuration
     */
    public Date getModificationDate() {
        // Returns a fresh copy each time, so changes made to the result do not affect this object.
        return new Date(m_modificationDate.getTime());
    }

    /**
     * @return the version of the configuration
     */
    public final Integer getConfigVersion() {
        return m_configVersion;
    }

}
