package com.tortenex.server.preferences;

import javax.xml.bind.annotation.XmlType;

/**
 * A preference: the key that defines it and its value as text.
 */
@XmlType(name = "Preference", namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd")
public class Preference {

    private PreferenceKey m_key;
    private String m_value;

    /**
     * Creates this preference. Used by JAXB.
     */
    public Preference() {
    }

    /**
     * @param key The key that defines this preference
     * @param value The value of this preference
     */
    public Preference(PreferenceKey key, String value) {
        m_key = key;
        m_value = value;
    }

    public PreferenceKey getKey() {
        return m_key;
    }

    public void setKey(PreferenceKey key) {
        m_key = key;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    /**
     * Shows the key only; values are not logged, as they may hold secrets.
     */
    @Override
    public String toString() {
        return "Preference[" + m_key + "]";
    }
}
