/*
 * Pair that links an item Guid to the set of RequiredItem entries it depends on, implementing
 * KeyValuePair for XML exchange.
 */
package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType( name = "RequiredItemsKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd" )
public class RequiredItemsKeyValuePair implements KeyValuePair<Guid, Set<RequiredItem>> {

	private Guid m_key;
	private Set<RequiredItem> m_value;
	
	/**
	 * Leaves both key and value null.
	 */
	@Deprecated
	public RequiredItemsKeyValuePair(){} 
	
	/**
	 * Only the key is checked, and only here, for null; the value set may be null, and setKey
	 * performs no check.
	 */
	public RequiredItemsKeyValuePair(Guid key, Set<RequiredItem> value){
		Robustness.validateArgumentNotNull("key", key);
		
		m_key = key;
		m_value = value;
	}

	@Override
	public Guid getKey() {
		return m_key;
	}

	@Override
	public Set<RequiredItem> getValue() {
		return m_value;
	}

	@Override
	public void setKey(Guid key) {
		m_key = key;
	}

	@Override
	public void setValue(Set<RequiredItem> value) {
		m_value = value;
	}

}
