/*
 * Holds a class name and an object name, and compares by the two values rather than by identity,
 * so equal pairs find each other in hash-based collections. Both fields can be changed through
 * setters, which JAXB also uses. Changing either field after the key is stored in a hash set or
 * map changes its hash code, so the stored entry can no longer be found by lookup.
 */
package com.tortenex.server.preferences;

import java.util.Objects;

import javax.xml.bind.annotation.XmlType;

/**
 * The key of a preference object: the name of its class and the name of the object.
 */
@XmlType(name = "PreferenceObjectKey", namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd")
public class PreferenceObjectKey {

    private String m_className;
    private String m_name;

    /**
     * Creates this key. Used by JAXB.
     */
    public PreferenceObjectKey() {
    }

    public PreferenceObjectKey(String className, String name) {
        m_className = className;
        m_name = name;
    }

    public String getClassName() {
        return m_className;
    }

    public void setClassName(String className) {
        m_className = className;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    @Override
    public String toString() {
        return String.format("PreferenceObjectKey[className=%s,name=%s]", m_className, m_name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreferenceObjectKey)) {
            return false;
        }
        PreferenceObjectKey other = (PreferenceObjectKey) obj;
        // Objects.equals treats two nulls as equal, so two keys made by the no-argument
        // constructor are equal to each other.
        return Objects.equals(m_className, other.m_className) && Objects.equals(m_name, other.m_name);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and uses the same two fields as equals, so equal keys
        // always give equal hash codes.
        return Objects.hash(m_className, m_name);
    }
}
