/*
 * Pair of a property name and its value set, implementing the KeyValuePair contract for XML
 * exchange.
 */
package com.tortenex.ws.library;

import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType( name = "PropertyKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd" )
public class PropertyKeyValuePair implements KeyValuePair<String, Set<String>> {

	private String m_key;
	private Set<String> m_value;
	
	/**
	 * Leaves both key and value null.
	 */
	@Deprecated
	public PropertyKeyValuePair(){} 
	
	/**
	 * Only the key is validated, and only here: setKey accepts any value, and the value set may be
	 * null.
	 */
	public PropertyKeyValuePair(String key, Set<String> value){
		Robustness.validateArgumentNotNullOrEmptyString("key", key);
		
		m_key = key;
		m_value = value;
	}
	
	@Override
	public String getKey() {
		return m_key;
	}

	@Override
	public Set<String> getValue() {
		return m_value;
	}

	@Override
	public void setKey(String key) {
		m_key = key;		
	}

	@Override
	public void setValue(Set<String> value) {
		m_value = value;
		
	}

}
