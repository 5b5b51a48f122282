package com.tortenex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A key value collection which can be serialized easily.  This class
 * works with JAXB and @XmlAnyElement.
 * 
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/collections.xsd")
@XmlRootElement(name="key-value-collection")
public class KeyValueCollection<E extends KeyValuePair<K, V>, K, V> implements Collection<E>
{
	/** Map actually holding contents of this collection. */
	@XmlTransient private Map<K, V> m_items;

	/** The class to use when creating new instances. */
	@XmlTransient private Class<E> m_class;

	/**
	 * Creates an instance of the class. The class to instantiate is taken
	 * from the first added item.
	 * 
	 * @Deprecated Use {@link #KeyValueCollection(Class, Map)} or {@link #KeyValueCollection(Class)}.
	 */
	@Deprecated public KeyValueCollection()
	{
		m_items = new HashMap<K, V>();
	}

	/**
	 * Creates an instance of the class.
	 * 
	 * @param clazz the class to instantiate when creating new objects.  The
	 *   class must be public and must have a default constructor.
	 * @throws IllegalArgumentException if <tt>clazz</tt> is null.
	 */
	public KeyValueCollection(Class<E> clazz)
	{
		Robustness.validateArgumentNotNull("clazz", clazz);

		m_class = clazz;
		m_items = new HashMap<K, V>();
	}

	/**
	 * Creates an instance of this class and populates it with the values from
	 * a map.
	 * 
	 * @param clazz the class to instantiate when creating new objects.
	 * @throws IllegalArgumentException if <tt>clazz</tt> or <tt>map</tt> is null.
	 */
	public KeyValueCollection(Class<E> clazz, Map<K, V> map)
	{
		this(clazz);
		Robustness.validateArgumentNotNull("map", map);
		
		// Entries are copied into this collection's own HashMap, so later changes to map do not
		// show here.
		for (Map.Entry<K,V> e : map.entrySet())
			m_items.put(e.getKey(), e.getValue());
	}
	
	/**
	 * Pairs are stored by key only, so adding a pair whose key already exists replaces the earlier
	 * value and size does not grow.
	 */
	public boolean add(E e)
	{
		// Set m_class from the first added item if it has not previously been set.
		if (m_class == null)
			m_class = (Class<E>)e.getClass();

		m_items.put(e.getKey(), e.getValue());

		return true;
	}

	/**
	 * Unlike add, this never sets m_class.
	 */
	public V put(K key, V value)
	{
		return m_items.put(key, value);
	}

	public boolean addAll(Collection<? extends E> c)
	{
		for (E e : c)
			add(e);

		return true;
	}

	public void clear()
	{
		m_items.clear();
	}

	/**
	 * Membership compares keys only; a pair with the same key but a different value still counts
	 * as contained.
	 */
	public boolean contains(Object o)
	{
		if (!(o instanceof KeyValuePair))
			return false;
		
		KeyValuePair<?, ?> p = (KeyValuePair)o;
		
		return m_items.containsKey(p.getKey());
	}
	
	public boolean containsAll(Collection<?> c)
	{
		for (Object o : c)
			if (!this.contains(o))
				return false;
		
		return true;
	}

	public boolean isEmpty()
	{
		return m_items.isEmpty();
	}

	/**
	 * Elements are new instances built from m_class and filled from the map, so changing them or
	 * removing through this iterator leaves the collection unchanged; order follows the HashMap
	 * and is unspecified.
	 */
	public Iterator<E> iterator()
	{
		Collection<E> c = new ArrayList<E>(m_items.size());
		Factory<E> f = new Factory<E>();
		
		for (Map.Entry<K,V> e : m_items.entrySet())
		{
			// m_class needs a public no-argument constructor; when instantiation fails,
			// createContents throws IllegalStateException carrying the cause.
			E entry = f.createContents(m_class);
			entry.setKey(e.getKey());
			entry.setValue(e.getValue());
			c.add(entry);
		}

		return c.iterator();
	}

	public boolean remove(Object o)
	{
		if (!(o instanceof KeyValuePair))
			return false;
		
		KeyValuePair<?, ?> pair = (KeyValuePair)o;

		boolean present = m_items.containsKey(pair.getKey());
		m_items.remove(pair.getKey());
		
		return present;
	}

	public boolean removeAll(Collection<?> c)
	{
		boolean result = false;

		for (Object o : c)
			result |= remove(o);

		return result;
	}

	public boolean retainAll(Collection<?> c)
	{
		// c is asked about newly built pairs, so it finds them only through its own contains
		// logic, such as key matching when c is a KeyValueCollection.
		Collection toRemove = new ArrayList();

		Iterator iterator = iterator();
		while (iterator.hasNext())
		{
			Object o = iterator.next();
			if (!c.contains(o))
				toRemove.add(o);
		}

		return removeAll(toRemove);
	}
	
	public int size()
	{
		return m_items.size();
	}

	public Object[] toArray()
	{
		Object[] entries = new Object[size()];

		int i = 0;
		for (E e : this)
			entries[i++] = e;

		return entries;
	}

	/**
	 * Follows Collection.toArray(T[]): a too-small array is replaced by a new one of the same
	 * runtime type, and a larger one gets null after the last element, e.g. size 2 into length 4
	 * sets a[2] to null.
	 */
	public <T> T[] toArray(T[] a)
	{
		if (a.length < size())
			return (T[])Arrays.copyOf(toArray(), size(), a.getClass());

		System.arraycopy(toArray(), 0, a, 0, size());
        if (a.length > size())
            a[size()] = null;
        
        return a;
	}


	
	/**
	 * Live key view of the backing map; removing a key here removes the entry.
	 */
	public Set<K> keySet()
	{
		return m_items.keySet();
	}

	public V get(K key)
	{
		return m_items.get(key);
	}

	/**
	 * Returns the backing map itself, so changes made through it change this collection.
	 */
	public Map<K, V> getMap()
	{
		return m_items;
	}

	private static class Factory<E>
	{
		E createContents(Class<E> clazz)
		{
			try
			{
				return clazz.newInstance();
			}
			catch (InstantiationException e)
			{
				throw new IllegalStateException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
}
