/*
 * Converts between an XML-bindable list of named JAAS application configurations and a map from
 * each configuration name to its ordered AppConfigurationEntry list. unmarshal walks
 * AppConfigurations, then AppConfig, then Entry, then Option; it parses each control-flag keyword
 * and, if enabled, expands system properties in option values. marshal walks the same chain in
 * reverse and writes each flag back as a lowercase keyword. The nested classes only hold values.
 * The adapter's one piece of state is the expansion flag, fixed at construction.
 */
package com.tortenex.server.jaas.config;

import com.tortenex.server.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

@SuppressWarnings({ "rawtypes" })
public class AppConfigurationsXmlAdapter extends
        XmlAdapter<AppConfigurationsXmlAdapter.AppConfigurations, HashMap<String, ArrayList<AppConfigurationEntry>>> {

    // A list subclass that exposes its contents as repeated jaas-config elements through the
    // getAppConfigs/setAppConfigs property pair.
    @XmlRootElement
    public static class AppConfigurations extends ArrayList<AppConfig> {

        public AppConfigurations() {
            super();
        }

        /**
         * Copies each element into this list, so later changes to the argument list are not
         * reflected here.
         */
        public AppConfigurations(ArrayList<AppConfig> appConfigs) {
            super();
            for (AppConfig appConfig : appConfigs) {
                add(appConfig);
            }
        }

        @XmlElement(name = "jaas-config", required = false)
        public AppConfig[] getAppConfigs() {
            // Builds a new array sized to the current contents, so writing into the returned array
            // does not change the list.
            return toArray(new AppConfig[size()]);
        }

        public void setAppConfigs(AppConfig[] appConfigs) {
            // Clearing first makes the setter replace the contents instead of appending. A null
            // array throws NullPointerException in the loop, after the list is already empty.
            clear();

            for (AppConfig appConfig : appConfigs) {
                add(appConfig);
            }
        }

    }

    @XmlRootElement
    public static class AppConfig {

        @XmlElement(name = "name", required = true)
        private String m_name;

        /**
         * Entries are nested as entry elements inside an entries wrapper.
         */
        @XmlElementWrapper(name = "entries", required = true)
        @XmlElement(name = "entry", required = true)
        private ArrayList<Entry> m_entries;

        /**
         * No-argument constructor for JAXB, which creates the object and then sets the annotated
         * fields.
         */
        public AppConfig() {
            super();
        }

        /**
         * Keeps the given list itself rather than a copy.
         */
        public AppConfig(String name, ArrayList<Entry> entries) {
            super();
            m_name = name;
            m_entries = entries;
        }

        public String getName() {
            return m_name;
        }

        public ArrayList<Entry> getEntries() {
            return m_entries;
        }

    }

    @XmlRootElement
    public static class Entry {

        @XmlElement(name = "login-module-name", required = true)
        private String m_loginModuleName;

        @XmlElement(name = "control-flag", required = true)
        private String m_controlFlag;

        /**
         * The options wrapper must be present, but it may contain no option elements.
         */
        @XmlElementWrapper(name = "options", required = true)
        @XmlElement(name = "option", required = false)
        private ArrayList<Option> m_options;

        public Entry() {
            super();
        }

        public Entry(String loginModuleName, String controlFlag, ArrayList<Option> options) {
            super();
            m_loginModuleName = loginModuleName;
            m_controlFlag = controlFlag;
            m_options = options;
        }

        public String getLoginModuleName() {
            return m_loginModuleName;
        }

        public String getControlFlag() {
            return m_controlFlag;
        }

        public ArrayList<Option> getOptions() {
            return m_options;
        }

    }

    @XmlRootElement
    public static class Option {

        @XmlElement(name = "key", required = true)
        private String m_key;

        @XmlElement(name = "value", required = true)
        private String m_value;

        public Option() {
            super();
        }

        public Option(String key, String value) {
            super();
            m_key = key;
            m_value = value;
        }

        public String getKey() {
            return m_key;
        }

        public String getValue() {
            return m_value;
        }

    }

    // These lowercase keywords are the text parseControlFlag accepts, ignoring case, and the text
    // formatControlFlag writes.
    private static final String CONTROL_FLAG_OPTIONAL = "optional";
    private static final String CONTROL_FLAG_REQUIRED = "required";
    private static final String CONTROL_FLAG_REQUISITE = "requisite";
    private static final String CONTROL_FLAG_SUFFICIENT = "sufficient";

    // When true, every option value is passed through PropertiesUtil.expandSystemProperties during
    // unmarshal. marshal never applies or reverses this.
    private boolean m_expandSystemProperties;

    // Defaults to leaving option values untouched.
    public AppConfigurationsXmlAdapter() {
        this(false);
    }

    public AppConfigurationsXmlAdapter(boolean expandSystemProperties) {
        super();
        m_expandSystemProperties = expandSystemProperties;
    }

    // A LinkedHashMap keeps the configurations in document order. If two AppConfigs share a name,
    // the later one's entries replace the earlier ones, and the name keeps its first position.
    @Override
    public LinkedHashMap<String, ArrayList<AppConfigurationEntry>> unmarshal(AppConfigurations appConfigs)
            throws Exception {
        LinkedHashMap<String, ArrayList<AppConfigurationEntry>> map = new LinkedHashMap<String, ArrayList<AppConfigurationEntry>>(
                appConfigs.size());

        for (AppConfig appConfig : appConfigs) {
            String name = appConfig.getName();
            ArrayList<AppConfigurationEntry> entries = unmarshal(appConfig.getEntries());

            map.put(name, entries);
        }

        return map;
    }

    // Keeps entry order, which matters because JAAS runs login modules in list order. A null list
    // throws NullPointerException.
    private ArrayList<AppConfigurationEntry> unmarshal(ArrayList<Entry> entries) {
        ArrayList<AppConfigurationEntry> list = new ArrayList<AppConfigurationEntry>();

        for (Entry entry : entries) {
            list.add(convert(entry));
        }

        return list;
    }

    // If two options share a key, the later value wins in the map. A null options list throws
    // NullPointerException at options.size().
    private AppConfigurationEntry convert(Entry entry) {
        String loginModuleName = entry.getLoginModuleName();
        AppConfigurationEntry.LoginModuleControlFlag controlFlag = parseControlFlag(entry.getControlFlag());
        ArrayList<Option> options = entry.getOptions();
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(options.size());

        for (Option option : options) {
            if (m_expandSystemProperties) {
                map.put(option.getKey(), PropertiesUtil.expandSystemProperties(option.getValue()));
            } else {
                map.put(option.getKey(), option.getValue());
            }
        }

        return new AppConfigurationEntry(loginModuleName, controlFlag, map);
    }

    // Trims and ignores case, so " Required " becomes REQUIRED. Any other text throws
    // IllegalArgumentException quoting the untrimmed value, and null throws NullPointerException
    // at trim().
    private AppConfigurationEntry.LoginModuleControlFlag parseControlFlag(String controlFlag) {
        String trimmedControlFlag = controlFlag.trim();

        if (CONTROL_FLAG_OPTIONAL.equalsIgnoreCase(trimmedControlFlag)) {
            return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
        }

        if (CONTROL_FLAG_REQUIRED.equalsIgnoreCase(trimmedControlFlag)) {
            return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
        }

        if (CONTROL_FLAG_REQUISITE.equalsIgnoreCase(trimmedControlFlag)) {
            return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
        }

        if (CONTROL_FLAG_SUFFICIENT.equalsIgnoreCase(trimmedControlFlag)) {
            return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
        }

        throw new IllegalArgumentException("Illegal LoginModuleControlFlag value: " + controlFlag);
    }

    // Output order follows the map's entrySet. For a LinkedHashMap that is insertion order; for a
    // plain HashMap it is unspecified.
    @Override
    public AppConfigurations marshal(HashMap<String, ArrayList<AppConfigurationEntry>> map) throws Exception {
        ArrayList<AppConfig> appConfigs = new ArrayList<AppConfig>(map.size());

        for (Map.Entry<String, ArrayList<AppConfigurationEntry>> entry : map.entrySet()) {
            String name = entry.getKey();
            ArrayList<Entry> entries = marshal(entry.getValue());

            AppConfig appConfig = new AppConfig(name, entries);

            appConfigs.add(appConfig);
        }

        return new AppConfigurations(appConfigs);
    }

    private ArrayList<Entry> marshal(ArrayList<AppConfigurationEntry> entries) {
        ArrayList<Entry> list = new ArrayList<Entry>();

        for (AppConfigurationEntry entry : entries) {
            list.add(convert(entry));
        }

        return list;
    }

    private Entry convert(AppConfigurationEntry entry) {
        String loginModuleName = entry.getLoginModuleName();
        String controlFlag = formatControlFlag(entry.getControlFlag());
        // getOptions is typed Map<String, ?>, so this cast is unchecked. Option order follows that
        // map's iteration order.
        Map<String, String> entryOptions = (Map<String, String>) entry.getOptions();
        ArrayList<Option> options = new ArrayList<Option>(entryOptions.size());

        for (Map.Entry<String, String> mapEntry : entryOptions.entrySet()) {
            options.add(new Option(mapEntry.getKey(), mapEntry.getValue()));
        }

        return new Entry(loginModuleName, controlFlag, options);
    }

    // Looks for each keyword as a substring of the flag's toString text. The order of the checks
    // does not matter, because none of the four keywords contains another (for example, "required"
    // and "requisite" diverge after "requi").
    private static String formatControlFlag(AppConfigurationEntry.LoginModuleControlFlag controlFlag) {
        String s = controlFlag.toString();

        if (s.indexOf(CONTROL_FLAG_OPTIONAL) >= 0) {
            return CONTROL_FLAG_OPTIONAL;
        }

        if (s.indexOf(CONTROL_FLAG_REQUIRED) >= 0) {
            return CONTROL_FLAG_REQUIRED;
        }

        if (s.indexOf(CONTROL_FLAG_REQUISITE) >= 0) {
            return CONTROL_FLAG_REQUISITE;
        }

        if (s.indexOf(CONTROL_FLAG_SUFFICIENT) >= 0) {
            return CONTROL_FLAG_SUFFICIENT;
        }

        throw new IllegalArgumentException("Unsupported LoginModuleControlFlag: " + controlFlag);
    }

}
