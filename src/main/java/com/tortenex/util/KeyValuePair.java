package com.tortenex.util;

/**
 * All {@link KeyValuePair} implementations must also provide a public default constructor, or it can't be used in
 * {@link KeyValueCollection}. This is because the instances need to be created using reflection.
 */
public interface KeyValuePair<K, V>
{
	/**
	 * KeyValueCollection fills reflectively created instances through setKey and setValue, so both
	 * must work on a freshly constructed object.
	 */
	K getKey();
	void setKey(K key);
	V getValue();
	void setValue(V value);
}
