/*
 * Lists the change states a deployment package can carry. createDTO treats every value except
 * UNCHANGED as a pending change, and JAXB writes each constant under its XML name, for example
 * MODIFIED_NEW as ModifiedNew.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enum declaring Deplyment state.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeploymentState")
public enum DeploymentState {
    @XmlEnumValue("Added")
    ADDED,

    @XmlEnumValue("ModifiedNew")
    MODIFIED_NEW,

    @XmlEnumValue("ModifiedOld")
    MODIFIED_OLD,

    @XmlEnumValue("Removed")
    REMOVED,

    @XmlEnumValue("Unchanged")
    UNCHANGED
}
