/*
 * Holds a non-null GUID key paired with a GUID value for XML binding; the key is checked only in
 * the two-argument constructor, and toString renders the pair as key=value.
 */
package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StringKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/11/collections.xsd")
@XmlRootElement(name = "key-value-pair")
public class GuidKeyValuePair implements KeyValuePair<Guid, Guid> {

	public GuidKeyValuePair() {
	}

	public GuidKeyValuePair(Guid key, Guid value) {
		// A null key fails here, but setKey and the no-argument constructor can still leave m_key
		// null.
		Robustness.validateArgumentNotNull("key", key);
		m_key = key;
		m_value = value;
	}

	@Override
	public Guid getKey() {
		return m_key;
	}

	@Override
	public Guid getValue() {
		return m_value;
	}

	@Override
	public void setKey(Guid key) {
		m_key = key;
	}

	@Override
	public void setValue(Guid value) {
		m_value = value;
	}

	@Override
	public String toString() {
		// A null value prints as the text null, e.g. "<key>=null".
		return m_key + "=" + m_value;
	}

	private Guid m_key;
	private Guid m_value;
}
