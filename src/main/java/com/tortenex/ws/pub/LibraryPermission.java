package com.tortenex.ws.pub;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 	Defines the permissions one may assign to a subject.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/pub/2013/03/library.xsd", name = "LibraryPermission")
public enum LibraryPermission {
	/**
	 * The XmlEnumValue strings, not the constant names, are what goes on the wire, so renaming a
	 * constant leaves the schema unchanged.
	 */
	@XmlEnumValue("Read")
	READ,
	@XmlEnumValue("Write")
	WRITE,
	@XmlEnumValue("Owner")
	OWNER,
	@XmlEnumValue("Execute")
	EXECUTE
}
