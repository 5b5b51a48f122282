package com.tortenex.ws.pub;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * This class represents a globally unique identifier.
 */
@XmlType(name = "GUID", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/common.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonAutoDetect
public final class Guid
{

    /**
     * Creates a new, empty instance.
     */
    public Guid()
    {
    }

    /**
     * Creates a new instance with the specified value.
     * 
     * @param value The value of the guid.
     */
    Guid(String value)
    {
        // No format check: any string, null included, is accepted.
        m_guid = value;
    }

    /**
     * {@inheritDoc}
     * 
     * @return Returns the string representation of the guid.
     */
    @Override
    public String toString()
    {
        // Returns the raw value, which ConversionUtil uses to convert between the two Guid types.
        // An empty instance returns null.
        return m_guid;
    }

    @XmlValue
    @JsonProperty
    private String m_guid;
}
