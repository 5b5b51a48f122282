package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>FileType</code> enumeration classifies files included in packages and distributions.
 */
@XmlType(name = "FileType")
@XmlEnum
public enum FileType {
	/**
	 * The package file
	 * 
	 */
	@XmlEnumValue("Package")
	PACKAGE("Package"),
	/**
	 * The package description file
	 * 
	 */
	@XmlEnumValue("Description")
	DESCRIPTION("Description");

	private final String m_value;
	
	FileType(final String value) {
		m_value = value;
	}

	/**
	 * Gets the value of the file type
	 * 
	 */
	public String value() {
		return m_value;
	}

	/**
	 * Creates a file type from its value.
	 * 
	 * @param value the value of the file type
	 * @return the file type
	 */
	public static FileType fromValue(final String value) {
		// The match is on the XML value and is case-sensitive: "Package" gives PACKAGE, but
		// "PACKAGE" throws.
		for (final FileType c : values()) {
			if (c.m_value.equals(value)) {
				return c;
			}
		}
		// A null value also ends here, because equals(null) is false.
		throw new IllegalArgumentException("The value '" + value + "' is not a valid FileType.");
	}

}
