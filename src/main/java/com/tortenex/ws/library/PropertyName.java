/*
 * Item properties that can be named as a sort order, each bound to its XML string;
 * SearchParameters uses NONE as its default order.
 */
package com.tortenex.ws.library;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "PropertyName", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd" )
public enum PropertyName {
	@XmlEnumValue( "None" ) NONE,
	@XmlEnumValue( "Title" ) TITLE,
	@XmlEnumValue( "Modified" ) MODIFIED,
	@XmlEnumValue( "Created" ) CREATED,
	@XmlEnumValue( "Accessed" ) ACCESSED,
	@XmlEnumValue( "Content-size" ) CONTENT_SIZE,
	@XmlEnumValue( "Description" ) DESCRIPTION
}
