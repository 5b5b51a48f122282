/*
 * A plain JAXB-bound bean for one stored preference object: the key it is stored under, its string
 * value and a flag marking it as the default object for its class.
 */
package com.tortenex.server.preferences;

import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd", name = "PreferenceObjectEntry")
public class PreferenceObjectEntry {
	private PreferenceObjectKey m_key;
	private String m_value;
	private boolean m_default;

	/**
	 * Left empty so JAXB can create the bean before filling it through the setters.
	 */
	public PreferenceObjectEntry() {
	}
	public PreferenceObjectEntry(PreferenceObjectKey key, String value, boolean dflt) {
		m_key = key;
		m_value = value;
		m_default = dflt;
	}

	public PreferenceObjectKey getPreferenceObjectKey() {
		return m_key;
	}
	public void setPreferenceObjectKey(PreferenceObjectKey v) {
		m_key = v;
	}
	
	public String getValue() {
		return m_value;
	}
	public void setValue(String v) {
		m_value = v;
	}
	
	public boolean getDefault() {
		return m_default;
	}
	public void setDefault(boolean v) {
		m_default = v;
	}
}
