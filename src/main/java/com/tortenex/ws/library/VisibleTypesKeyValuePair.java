package com.tortenex.ws.library;

import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * A class to express a purpose (application) key to the list of item types visible for it.
 */
@XmlType(name = "VisibleTypesKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public class VisibleTypesKeyValuePair implements KeyValuePair<String, List<StorageItemType>> {
	private String m_key;
	private List<StorageItemType> m_value;

	/**
	 * Constructor called by JAX-WS, do not call in client code.
	 */
	@Deprecated
	public VisibleTypesKeyValuePair() {
	}

	public VisibleTypesKeyValuePair(String key, List<StorageItemType> value) {
		Robustness.validateArgumentNotNull("key", key);

		m_key = key;
		m_value = value;
	}

	@Override
	public String getKey() {
		return m_key;
	}

	@Override
	public List<StorageItemType> getValue() {
		return m_value;
	}

	@Override
	public void setKey(String key) {
		m_key = key;
	}

	@Override
	public void setValue(List<StorageItemType> value) {
		m_value = value;
	}
}
