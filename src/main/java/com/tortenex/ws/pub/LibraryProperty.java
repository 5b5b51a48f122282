package com.tortenex.ws.pub;

import com.tortenex.util.Robustness;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a property of a library item.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd", name = "LibraryProperty")
@XmlAccessorType(XmlAccessType.FIELD)
public class LibraryProperty {
	/**
	 * Default constructor. Used for JAXB serialization.
	 */
	public LibraryProperty() {
	}

	/**
	 * Rejects a null or empty key. The values set is not checked and may be null.
	 */
	LibraryProperty(String key, Set<String> values) {
		super();
		Robustness.validateArgumentNotNullOrEmptyString("key", key);
		m_key = key;
		// The caller's set is stored as given, not copied, so later changes to it alter this
		// property.
		m_values = values;
	}

	/**
	 * The key (i.e. name) of the property. Mandatory.
	 */
	@XmlElement(name = "key", required = true)
	private String m_key;
	public String getKey() {
		return m_key;
	}

	/**
	 * The value(s) of the property.
	 */
	@XmlElementWrapper(name = "values", required = true)
	@XmlElement(name = "value")
	private Set<String> m_values;
	/**
	 * Returns the stored set itself; changing it changes this property.
	 */
	public Set<String> getValues() {
		return m_values;
	}
}
