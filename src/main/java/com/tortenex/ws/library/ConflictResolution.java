/*
 * Conflict resolution options; the XML names come from XmlEnumValue, and Jackson builds values
 * through fromJson, which falls back to keeping both.
 */
package com.tortenex.ws.library;

import com.fasterxml.jackson.annotation.JsonCreator;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the conflict resolution options.
 * 
 */
@XmlType(name = "ConflictResolution", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public enum ConflictResolution
{
    /** Keep new bookmark. */
    @XmlEnumValue("KeepNew")
    KEEP_NEW,

    /** Keep both old and new bookmarks. */
    @XmlEnumValue("KeepBoth")
    KEEP_BOTH,

    /** Keep old bookmark. */
    @XmlEnumValue("KeepOld")
    KEEP_OLD;

    /**
     * Matches the exact XML names, case-sensitive; any other text, for example "keepnew" or
     * "KEEP_NEW", gives KEEP_BOTH. A null value throws NullPointerException, because switching on
     * a null String does.
     */
    @JsonCreator
    public static ConflictResolution fromJson(String value)
    {
        switch(value)
        {
            case "KeepNew":
                return KEEP_NEW;
            case "KeepBoth":
                return KEEP_BOTH;
            case "KeepOld":
                return KEEP_OLD;
            default:
                return KEEP_BOTH;
        }
    }
}
