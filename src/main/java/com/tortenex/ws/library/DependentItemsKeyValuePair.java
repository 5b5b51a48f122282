package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * A class to express a GUID key to an array of LibraryItem values.
 */
@XmlType(name = "DependentItemsKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public class DependentItemsKeyValuePair implements KeyValuePair<Guid, List<LibraryItem>> {
	/**
	 * The key is checked for null only by the two-argument constructor. The no-argument
	 * constructor and setKey can leave it null.
	 */
	private Guid m_key;
	/**
	 * The value list is stored as given and may be null.
	 */
	private List<LibraryItem> m_value;

	/**
	 * Constructor called by JAX-WS, do not call in client code.
	 */
	@Deprecated
	public DependentItemsKeyValuePair() {
	}

	/**
	 * Creates a new DependentItemsKeyValuePair instance with the provided values.
	 * 
	 * @param key the key
	 * @param value the dependant library items for the specified key
	 */
	public DependentItemsKeyValuePair(Guid key, List<LibraryItem> value) {
		// Only the key is required here. A null value list is accepted.
		Robustness.validateArgumentNotNull("key", key);

		m_key = key;
		m_value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Guid getKey() {
		return m_key;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<LibraryItem> getValue() {
		return m_value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setKey(Guid key) {
		m_key = key;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValue(List<LibraryItem> value) {
		m_value = value;
	}

}
