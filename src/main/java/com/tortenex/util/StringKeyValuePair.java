/*
 * Holds one String key and a trimmed String value, serialized by JAXB. KeyValueCollection rebuilds
 * it through the public no-argument constructor and the setters. Blank values are stored as null.
 */
package com.tortenex.util;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple String-String key-value pair. This class works with JAXB and @XmlAnyElement.
 * 
 */
@XmlType(name="StringKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/11/collections.xsd")
@XmlRootElement(name = "key-value-pair")
public class StringKeyValuePair implements KeyValuePair<String, String>
{

	private String m_key;
	private String m_value;

	public StringKeyValuePair()
	{
		// Default constructor is needed for KeyValueCollection.
	}

	public StringKeyValuePair(String key, String value)
	{
		// Only this constructor rejects a null or empty key; setKey accepts anything.
		Robustness.validateArgumentNotNullOrEmptyString("key", key);

		m_key = key;

		// Routed through setValue so the constructor applies the same trimming.
		setValue(value);
	}

	public String getKey()
	{
		return m_key;
	}

	public String getValue()
	{
		return m_value;
	}
	
	public void setKey(String key)
	{
		m_key = key;
	}

	public void setValue(String value)
	{
		// For example, "  a b " becomes "a b", while "   " or null becomes null.
		if (value != null && value.trim().length() > 0)
			m_value = value.trim();
		else
			m_value = null;
	}
	
	public String toString()
	{
		return m_key + "=" + m_value;
	}

}
