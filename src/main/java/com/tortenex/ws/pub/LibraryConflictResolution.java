package com.tortenex.ws.pub;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration used to set the conflict resolution strategy.
 */
@XmlType(name = "LibraryConflictResolution", namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd")
public enum LibraryConflictResolution
{
    /** Keep the new item. */
    @XmlEnumValue("KeepNew")
    KEEP_NEW,

    /** Keep both the new and the existing item. */
    @XmlEnumValue("KeepBoth")
    KEEP_BOTH,

    /** Keep the existing item. */
    @XmlEnumValue("KeepOld")
    KEEP_OLD,
}
