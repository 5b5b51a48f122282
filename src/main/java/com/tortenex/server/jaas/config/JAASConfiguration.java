/*
 * Holds named JAAS application configurations in insertion order, populated from XML through
 * AppConfigurationsXmlAdapter or from a map. registerConfiguration captures the current JVM-wide
 * Configuration and then installs this object in its place. getAppConfigurationEntry falls back to
 * that captured configuration for names it does not hold. reset reinstalls the captured
 * configuration, so it is meaningful only after registerConfiguration. The toString variants
 * render text shaped like a JAAS login configuration file.
 */
package com.tortenex.server.jaas.config;

import com.tortenex.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.logging.log4j.Logger;

/**
 * An application configuration. vs. System configuration for JAAS
 * 
 */
@XmlRootElement(name = "tortenex-jaas-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class JAASConfiguration extends Configuration {

    private static Logger s_log = LogManager.getLogger(JAASConfiguration.class.getName());

    /**
     * Filled by field access, with the adapter turning the jaas-configs element into this
     * name-to-entries map.
     */
    @XmlElement(name = "jaas-configs", required = true)
    @XmlJavaTypeAdapter(AppConfigurationsXmlAdapter.class)
    private LinkedHashMap<String, ArrayList<AppConfigurationEntry>> m_appConfigs;

    // The default system JAAS Configuration, if any
    @XmlTransient
    private Configuration m_defaultSystemConfig;

    /**
     * Used by JAXB. Until unmarshalling fills m_appConfigs it is null, so lookups on a bare
     * instance throw NullPointerException.
     */
    public JAASConfiguration() {
    }

    public JAASConfiguration(HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs) {
        super();

        // Copies the outer map, keeping the source's iteration order. The entry lists themselves
        // are shared with the caller.
        m_appConfigs = new LinkedHashMap<String, ArrayList<AppConfigurationEntry>>(appConfigs);
    }

    /**
     * Returns the live internal map, so changes made through it affect lookups.
     */
    public HashMap<String, ArrayList<AppConfigurationEntry>> getApplicationConfigurations() {
        return m_appConfigs;
    }

    /**
     * Each call returns a new array. A name not held here is delegated to the captured system
     * configuration, and null is returned if there is none.
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appConfig) {
        ArrayList<AppConfigurationEntry> entries = m_appConfigs.get(appConfig);

        if (entries != null) {
            return entries.toArray(new AppConfigurationEntry[entries.size()]);
        }

        if (m_defaultSystemConfig != null) {
            return m_defaultSystemConfig.getAppConfigurationEntry(appConfig);
        }

        return null;
    }

    /**
     * Replaces any existing entries for the name. A new name goes to the end of the iteration
     * order.
     */
    public void setAppConfigurationEntry(String appConfig, ArrayList<AppConfigurationEntry> entries) {
        m_appConfigs.put(appConfig, entries);
    }

    public ArrayList<AppConfigurationEntry> removeAppConfigurationEntry(String appConfig) {
        return m_appConfigs.remove(appConfig);
    }

    /**
     * The system configuration must be captured before setConfiguration(this). Otherwise
     * getConfiguration would return this object, and a lookup of an unknown name would delegate to
     * itself without end.
     */
    public void registerConfiguration() {
        try {
            m_defaultSystemConfig = Configuration.getConfiguration();
            s_log.info("Using default system JAAS configuration as backing configuration");
        } catch (SecurityException e) {
            s_log.info("No default system JAAS configuration found");
        }

        s_log.info("Registering the application JAAS configuration");

        Configuration.setConfiguration(this);
    }

    /**
     * Reinstalls whatever registerConfiguration captured, which is null if it found none or was
     * never called.
     */
    public void reset() {
        s_log.debug("Resetting the default system JAAS Configuration");
        Configuration.setConfiguration(m_defaultSystemConfig);
    }

    /**
     * Lists only the configuration names; for example, names a and b give "JAASConfiguration[a,
     * b]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());
        sb.append("[");
        boolean firstName = true;
        for (String appConfigName : m_appConfigs.keySet()) {
            if (firstName) {
                firstName = false;
            } else {
                sb.append(", ");
            }
            sb.append(appConfigName);
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * An unknown name is rendered as an empty block rather than returning null.
     */
    public String toString(String appConfig) {
        HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs = getApplicationConfigurations();
        ArrayList<AppConfigurationEntry> entries = appConfigs.get(appConfig);

        if (entries == null) {
            entries = new ArrayList<AppConfigurationEntry>();
        }

        return toString(appConfig, entries);
    }

    /**
     * For name "app" with one entry (module M, required, option debug=true), the output is: app,
     * then {, blank line, four spaces M, eight spaces required, eight spaces debug="true";, blank
     * line, then };. A flag matching none of the four constants writes no flag line.
     */
    public static String toString(String appConfig, ArrayList<AppConfigurationEntry> entries) {
        StringBuilder sb = new StringBuilder();

        sb.append(appConfig);
        sb.append("\n{\n\n");

        boolean first = true;

        for (AppConfigurationEntry entry : entries) {
            if (first) {
                first = false;
            } else {
                sb.append("\n\n");
            }

            sb.append("    ");
            sb.append(entry.getLoginModuleName());
            sb.append("\n        ");

            if (entry.getControlFlag().equals(AppConfigurationEntry.LoginModuleControlFlag.REQUIRED)) {
                sb.append("required");
            } else if (entry.getControlFlag().equals(AppConfigurationEntry.LoginModuleControlFlag.REQUISITE)) {
                sb.append("requisite");
            } else if (entry.getControlFlag().equals(AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL)) {
                sb.append("optional");
            } else if (entry.getControlFlag().equals(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT)) {
                sb.append("sufficient");
            }

            Map<String, ?> options = entry.getOptions();

            for (Map.Entry<String, ?> option : options.entrySet()) {
                sb.append("\n        ");
                sb.append(option.getKey());
                sb.append("=\"");
                sb.append(option.getValue());
                sb.append("\"");
            }

            sb.append(";");
        }

        sb.append("\n\n};");

        return sb.toString();
    }

}
