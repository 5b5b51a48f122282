package com.tortenex.ws.pub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The name of a group.
 */
@XmlType(name = "GroupName", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public final class GroupName extends PrincipalName
{

    /**
     * Creates a new, empty instance.
     */
    public GroupName()
    {
    }

    /**
     * Creates a new instance.
     *
     * @param name The name of the group.
     * @param domainName The name of the domain in which the group resides.
     */
    @JsonCreator
    public GroupName(@JsonProperty("name") final String name, @JsonProperty("domainName") final String domainName)
    {
        // Name and domain are passed to PrincipalName. @JsonCreator lets Jackson build the object
        // through this constructor from the name and domainName properties.
        super(name, domainName);
    }

    /** {@inheritDoc} */
    @Override
    protected String getType()
    {
        // LibraryConversionUtil puts this label into its "No %s principal" error message.
        return "group";
    }
}
