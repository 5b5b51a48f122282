/*
 * Names a user principal; it adds no state to PrincipalName and only supplies the type string
 * "user", with a no-argument constructor for JAXB and a Jackson creator mapping the JSON
 * properties name and domainName.
 */
package com.tortenex.ws.pub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UserName", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public final class UserName extends PrincipalName {
    public UserName() {
        /* For JAXB */
    }

    @JsonCreator
    public UserName(@JsonProperty("name") String name, @JsonProperty("domainName") String domainName) {
        super(name, domainName);
    }

    @Override
    protected String getType() {
        return "user";
    }
}
