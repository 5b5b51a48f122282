package com.tortenex.ws.library.acl;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Permissions that can be granted on library items.
 */
@XmlType (name = "Permission", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public enum Permission {
	/**
	 * The permission to enumerate the elements of the container and to read
	 * asset items of the container.
	 */
    @XmlEnumValue(value = "Read") READ('R'),
    /**
     * The permission to modify the metadata of the container or to delete the container.
     */
    @XmlEnumValue(value = "Write") WRITE('W'),
    /**
     * The permission (stronger than WRITE) to change the access list of the container.
     */
    @XmlEnumValue(value = "Owner") OWNER('O'),
    /**
     * The permission to execute the asset item of the container.
     */
    @XmlEnumValue(value = "Execute") EXECUTE('X');

    // Single character used as the stored form of the permission and decoded by valueOf(char).
    private final char m_representation;
    Permission(char c) {
    	m_representation = c;
    }
    
    public String stringValue() {
    	return Character.toString(m_representation);
    }
    
    public char charValue() {
    	return m_representation;
    }
    
    // Inverse of charValue that also accepts lower case. Any other character raises AssertionError
    // instead of returning null, so callers never receive null.
    public static Permission valueOf(char c) {
    	switch (c) {
    	case 'R':
    	case 'r':
    		return READ;
    	case 'W':
    	case 'w':
    		return WRITE;
    	case 'O':
    	case 'o':
    		return OWNER;
    	case 'X':
    	case 'x':
    		return EXECUTE;
    	default:
    		throw new AssertionError("Unknown permission: " + c);
    	}
    }
    
}
