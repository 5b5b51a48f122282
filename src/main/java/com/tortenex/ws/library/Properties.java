/*
 * Multi-valued map from a property name to a set of string values, exposed as an XML type; adding
 * the same value twice keeps a single copy.
 */
package com.tortenex.ws.library;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType( name = "Properties", namespace = "http://tortenex.tibco.com/ws/2008/11/library.xsd" )
public class Properties {

    private final Map<String, Set<String>> m_properties;

    public Properties() {
    	m_properties = new HashMap<String, Set<String>>();
    }

    /**
     * The supplied map is used as given, not copied, so a change made through either reference is
     * seen by both; null yields an empty map.
     */
    public Properties( Map<String, Set<String>> map ) {
    	if(map == null) {
    		m_properties = new HashMap<String, Set<String>>();
   		}else {
    		m_properties = map;
    	}
    }

    /**
     * The blank checks use trim, but the untrimmed strings are stored. Only the name has a length
     * cap, so a 151-character name is rejected. A name's value set is created on its first add.
     */
    public void add( String p, String v ) throws StorageException {
		if( p == null )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The property name cannot be null." );
		if( v == null )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The property value cannot be null." );
		if( p.trim().isEmpty() )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The property name cannot be empty" );
		if( v.trim().isEmpty() )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The property value cannot be empty" );
		if( p.length() > 150 )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The length of the property name cannot be more than 150 characters" );

    	Set<String> s = m_properties.get(p);

    	if(s == null){
    		s = new HashSet<String >();
			m_properties.put( p, s );
    	}

        s.add(v);
    }

    public void remove( String p ) {
    	m_properties.remove(p);
    }

    public Map<String, Set<String>> getProperties() {
        return m_properties;
    }

    /**
     * Returns one element of the set; with several values, which one is not fixed, because HashSet
     * has no order. A missing or empty set gives null.
     */
    public String getValue( String p ) {
    	Set<String> ss = m_properties.get( p );
    	return ss == null || ss.isEmpty() ? null : ss.iterator().next();
    }

    /**
     * Returns the live set, or null when the name is absent.
     */
    public Set<String> getValues( String p ) {
    	return m_properties.get( p );
    }

	public boolean isEmpty() {
		return m_properties.isEmpty();
	}
}
