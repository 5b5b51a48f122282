package com.tortenex.ws.library;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration for selecting the fields which will get retrieved for an item.
 */
@XmlType(name = "Fields", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public enum Fields {
	/**
	 * Just get the default fields, i.e. no optional data.
	 */
	@XmlEnumValue("Default")
	DEFAULT,

	/**
	 * Items properties.
	 */
	@XmlEnumValue("Properties")
	PROPERTIES,

	/**
	 * Item's permissions.
	 */
	@XmlEnumValue("Permissions")
	PERMISSIONS,

	/**
	 * Item's dependencies.
	 */
	@XmlEnumValue("Dependencies")
	DEPENDENDENCIES,

	/**
	 * Full path to the item.
	 */
	@XmlEnumValue("Path")
	PATH,

	/**
	 * Item contents.
	 */
	@XmlEnumValue("Content")
	CONTENT;
}
